/*
 * Exposes an Exchange mailbox as a JavaMail store. connect builds the ExchangeService from the
 * stored trust, key and credential settings, and the folder getters wrap that service in
 * ExchangeFolder objects. The service field doubles as the connection state: close nulls it, and
 * checkConnection throws IllegalStateException while it is null. loadFolderIDNameMap walks the
 * whole folder tree once, filling the id-to-path map read by getFullFolderName and the list
 * returned by getMessageFolders.
 */
package at.brirono.ews;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import microsoft.exchange.webservices.data.BasePropertySet;
import microsoft.exchange.webservices.data.ExchangeService;
import microsoft.exchange.webservices.data.ExchangeVersion;
import microsoft.exchange.webservices.data.FindFoldersResults;
import microsoft.exchange.webservices.data.FolderId;
import microsoft.exchange.webservices.data.FolderSchema;
import microsoft.exchange.webservices.data.FolderTraversal;
import microsoft.exchange.webservices.data.FolderView;
import microsoft.exchange.webservices.data.PropertySet;
import microsoft.exchange.webservices.data.WebCredentials;
import microsoft.exchange.webservices.data.WellKnownFolderName;

public class ExchangeStore extends Store
{
	private ExchangeService service;
	File tempFolder = null;

	/**
	 * Maps a folder's unique id to its slash-separated path below the mailbox root; stays empty
	 * until loadFolderIDNameMap runs.
	 */
	private HashMap<String, String> folderIDMap = new HashMap<String, String>();
	/**
	 * Gets ExchangeFolder wrappers for folders whose class is IPF.Note or unset, built during the
	 * same load as the path map.
	 */
	private ArrayList<ExchangeFolder> messageFolders = new ArrayList<ExchangeFolder>();

	/**
	 * These three settings are read only inside connect, so the setters must be called before
	 * connecting to affect the service.
	 */
	private KeyManager keyManager = null;
	private TrustManager trustManager = null;
	private boolean trustAll = false;

	private String host;

	public ExchangeStore(Session session, URLName urlname, String host, File tempFolder)
	{
		super(session, urlname);
		this.tempFolder = tempFolder;
		this.host = host;
	}

	public ExchangeStore(String host, File tempFolder)
	{
		// Uses a fresh session built from empty properties and passes no URL name.
		this(Session.getInstance(new Properties()), null, host, tempFolder);
	}

	@Override
	public Folder getDefaultFolder() throws MessagingException
	{
		checkConnection();
		return new ExchangeFolder(this, service, WellKnownFolderName.Inbox);
	}

	@Override
	public Folder getFolder(String folderId) throws MessagingException
	{
		checkConnection();
		if (folderId != null)
		{
			return new ExchangeFolder(this, service, folderId);
		}
		else
		{
			throw new MessagingException("Error getting folder id is NULL");
		}
	}


	public Folder getFolder(WellKnownFolderName folderId)
	{
		checkConnection();
		return new ExchangeFolder(this, service, folderId);
	}

	@Override
	public Folder getFolder(URLName urlname) throws MessagingException
	{
		return null;
	}

	@Override
	public void close() throws MessagingException
	{
		// Dropping the service is the whole disconnect: isConnected then reports false and the
		// checked folder getters throw.
		service = null;
	}

	@Override
	public void connect(String username, String password, String domain) throws MessagingException
	{
		// When no version is given, Exchange2010_SP1 is used, the first with streaming notifications (push).
		connect(username, password, domain, ExchangeVersion.Exchange2010_SP1);
	}

	@Override
	public void connect(String username, String password) throws MessagingException
	{
		// A null domain selects the two-argument credentials in the overload below.
		connect(username, password, null, ExchangeVersion.Exchange2010_SP1);
	}


	public void connect(String username, String password, String domain, ExchangeVersion exchangeVersion)
			throws MessagingException
	{
		service = new ExchangeService(exchangeVersion);
		ExchangeServices.setTrustAll(service, trustAll);
		ExchangeServices.setTrustManager(service, trustManager);
		ExchangeServices.setKeyManager(service, keyManager);

		WebCredentials credentials = null;
		// An empty domain is treated the same as a missing one.
		if (domain == null || domain.length() == 0)
		{
			credentials = new WebCredentials(username, password);
		}
		else
		{
			credentials = new WebCredentials(username, password, domain);
		}

		service.setCredentials(credentials);

		try
		{
			// A value starting with http is taken as the full endpoint URL; a bare host name gets
			// the https scheme and the /EWS/Exchange.asmx path added.
			if (host.startsWith("http"))
			{
				service.setUrl(new URI(host));
			}
			else
			{
				service.setUrl(new URI("https://" + host + "/EWS/Exchange.asmx"));
			}
		}
		catch (URISyntaxException e)
		{
			throw new MessagingException("Error parsing exchange url: " + host + " : " + e.getMessage());

		}
		catch (Exception e)
		{
			throw new MessagingException("Error getting folders: " + e.getMessage());
		}
	}

	@Override
	public boolean isConnected()
	{
		synchronized (this)
		{
			return (service != null);
		}
	}

	private void checkConnection() throws IllegalStateException
	{
		if (!isConnected())
		{
			throw new IllegalStateException("Not connected.");
		}
	}

	public File getTempFolder()
	{
		return tempFolder;
	}

	public ExchangeService getService()
	{
		return service;
	}

	public void loadFolderIDNameMap() throws Exception
	{
		// The load runs only while the map is empty; if the server returns no folders, the next
		// call queries it again.
		if (folderIDMap.isEmpty())
		{
			checkConnection();
			folderIDMap = new HashMap<String, String>();

			HashMap<FolderId, String> tmpFolderIDMap = new HashMap<FolderId, String>();
			HashMap<FolderId, FolderId> parentFolderIdMap = new HashMap<FolderId, FolderId>();

			FolderId rootFolderId = new FolderId(WellKnownFolderName.MsgFolderRoot);
			// A page size of Integer.MAX_VALUE with deep traversal asks for every folder below the
			// root in one request.
			FolderView view = new FolderView(Integer.MAX_VALUE);
			view.setPropertySet(new PropertySet(BasePropertySet.IdOnly, FolderSchema.ParentFolderId,
					FolderSchema.ChildFolderCount,
					FolderSchema.ParentFolderId,
					FolderSchema.TotalCount,
					FolderSchema.UnreadCount,
					FolderSchema.DisplayName,
					FolderSchema.FolderClass));
			view.setTraversal(FolderTraversal.Deep);

			FindFoldersResults findFolderResults = service.findFolders(WellKnownFolderName.MsgFolderRoot, view);

			for (microsoft.exchange.webservices.data.Folder f : findFolderResults.getFolders())
			{
				tmpFolderIDMap.put(f.getId(), f.getDisplayName());

				// Folders whose parent equals the root id get no parent entry, so the upward walk
				// below ends at them.
				if (!rootFolderId.equals(f.getParentFolderId()))
				{
					parentFolderIdMap.put(f.getId(), f.getParentFolderId());
				}
			}

			for (microsoft.exchange.webservices.data.Folder folder : findFolderResults.getFolders())
			{
				if (folder == null)
				{
					continue;
				}

				String folderName = "";
				FolderId parentId = folder.getParentFolderId();

				// build the full path by walking up the parent chain below the root folder
				while (null != parentId && tmpFolderIDMap.containsKey(parentId))
				{
					// Example: for Alpha under Projects under Inbox, Projects' name gives
					// "Projects/", then Inbox gives "Inbox/Projects/"; Inbox has no parent entry,
					// so the loop ends and "Alpha" is appended.
					folderName = tmpFolderIDMap.get(parentId) + "/" + folderName;
					parentId = parentFolderIdMap.get(parentId);
				}

				folderName = folderName + folder.getDisplayName();

				folderIDMap.put(folder.getId().getUniqueId(), folderName);

				// A folder with no class is treated as a message folder too.
				if (folder.getFolderClass() == null || folder.getFolderClass().equals("IPF.Note"))
				{
					messageFolders.add(new ExchangeFolder(this, service, folder, folderName));
				}
			}
		}
	}

	public String getFullFolderName(String folderId)
	{
		// Returns null for an id not found by the last load, including any lookup made before a
		// load.
		return ((folderIDMap != null) ? folderIDMap.get(folderId) : null);
	}

	public ArrayList<ExchangeFolder> getMessageFolders()
	{
		return messageFolders;
	}

	public void setTrustManager(TrustManager trustManager)
	{
		this.trustManager = trustManager;
	}


	public void setKeyManager(KeyManager keyManager)
	{
		this.keyManager = keyManager;
	}

	public void setTrustAll(boolean trustAll)
	{
		this.trustAll = trustAll;
	}
}
