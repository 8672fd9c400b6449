package at.brirono.ews;

import java.util.ArrayList;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.FolderNotFoundException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.MethodNotSupportedException;

import microsoft.exchange.webservices.data.BasePropertySet;
import microsoft.exchange.webservices.data.DeleteMode;
import microsoft.exchange.webservices.data.EmailMessage;
import microsoft.exchange.webservices.data.ExchangeService;
import microsoft.exchange.webservices.data.FindItemsResults;
import microsoft.exchange.webservices.data.FolderId;
import microsoft.exchange.webservices.data.FolderSchema;
import microsoft.exchange.webservices.data.Item;
import microsoft.exchange.webservices.data.ItemView;
import microsoft.exchange.webservices.data.PropertySet;
import microsoft.exchange.webservices.data.SearchFilter;
import microsoft.exchange.webservices.data.ServiceLocalException;
import microsoft.exchange.webservices.data.ServiceResponseException;
import microsoft.exchange.webservices.data.WellKnownFolderName;

/**
 * JavaMail view of one EWS folder. Opening, exists() and the count getters bind the folder anew
 * (one GetFolder request each), so counts are always the server's current ones. Messages are found
 * with FindItem and wrapped as ExchangeMessage. Full names are the store's paths ("Inbox/Sub").
 */
public class ExchangeFolder extends Folder
{
	/**
	 * bind() loads only these properties, and every getter below reads only from this set.
	 */
	private static final PropertySet PROPERTY_SET_FOLDER = new PropertySet(BasePropertySet.IdOnly,
			FolderSchema.ParentFolderId,
			FolderSchema.ChildFolderCount,
			FolderSchema.TotalCount,
			FolderSchema.UnreadCount,
			FolderSchema.DisplayName);

	private final ExchangeStore exchangeStore;
	private final ExchangeService service;
	private final FolderId folderId;
	private microsoft.exchange.webservices.data.Folder folder = null;
	private String fullName = null;
	private boolean open = false;

	/**
	 * The folder with the given EWS unique id.
	 */
	public ExchangeFolder(ExchangeStore store, ExchangeService service, String folderId) throws MessagingException
	{
		super(store);
		this.exchangeStore = store;
		this.service = service;
		try
		{
			this.folderId = new FolderId(folderId);
		}
		catch (Exception e)
		{
			throw new MessagingException("Invalid folder id " + folderId + ": " + e.getMessage(), e);
		}
		// May be null for a folder the store does not know; getFullName() then binds and falls
		// back to the display name.
		this.fullName = store.getFullFolderName(folderId);
	}

	/**
	 * A folder the store has already found, with its full name.
	 */
	public ExchangeFolder(ExchangeStore store, ExchangeService service,
			microsoft.exchange.webservices.data.Folder folder, String fullName)
	{
		super(store);
		this.exchangeStore = store;
		this.service = service;
		this.folderId = folder.getId();
		this.folder = folder;
		this.fullName = fullName;
	}

	public ExchangeFolder(ExchangeStore store, ExchangeService service, WellKnownFolderName name)
	{
		super(store);
		this.exchangeStore = store;
		this.service = service;
		// Neither the bound folder nor the full name is known yet: getId() and getFullName() bind
		// on first use.
		this.folderId = new FolderId(name);
	}

	/**
	 * Binds the folder and keeps it. A folder the server does not give out is reported as not found.
	 */
	private microsoft.exchange.webservices.data.Folder bind() throws MessagingException
	{
		try
		{
			// Every call is one GetFolder request and replaces the kept folder, so later name and
			// parent reads see the server's current state.
			folder = microsoft.exchange.webservices.data.Folder.bind(service, folderId, PROPERTY_SET_FOLDER);
			return folder;
		}
		catch (ServiceResponseException e)
		{
			// exists() depends on this mapping to answer false; every other failure stays a plain
			// MessagingException.
			throw new FolderNotFoundException(this, e.getMessage());
		}
		catch (Exception e)
		{
			throw new MessagingException("Error binding folder: " + e.getMessage(), e);
		}
	}

	/**
	 * The EWS unique id of this folder (well-known folders are bound to learn it), or null if the
	 * folder cannot be read.
	 */
	public String getId()
	{
		try
		{
			// A well-known folder id has no unique id until the folder is bound.
			return (folder != null ? folder : bind()).getId().getUniqueId();
		}
		catch (MessagingException e)
		{
			return null;
		}
	}

	@Override
	public String getName()
	{
		try
		{
			// Without a bound folder the name comes from the full name, which may bind it.
			if (folder != null)
			{
				return folder.getDisplayName();
			}
		}
		catch (ServiceLocalException e)
		{
			//fall back to the last part of the full name
		}
		String name = getFullName();
		// With no '/' lastIndexOf gives -1 and the whole name is kept: "Inbox/Sub" gives "Sub",
		// "Inbox" gives "Inbox".
		return (name != null ? name.substring(name.lastIndexOf('/') + 1) : null);
	}

	/**
	 * The path the store gave this folder; for a folder the store does not know (yet), its display
	 * name. Null if the folder cannot be read.
	 */
	@Override
	public String getFullName()
	{
		if (fullName == null)
		{
			try
			{
				microsoft.exchange.webservices.data.Folder f = (folder != null ? folder : bind());
				// Once set, fullName is never computed again, not even after delete().
				fullName = exchangeStore.getFullFolderName(f.getId().getUniqueId());
				if (fullName == null)
				{
					fullName = f.getDisplayName();
				}
			}
			catch (MessagingException | ServiceLocalException e)
			{
				//no name: the folder could not be read
			}
		}
		return fullName;
	}

	@Override
	public Folder getParent() throws MessagingException
	{
		try
		{
			FolderId parentId = (folder != null ? folder : bind()).getParentFolderId();
			// The parent is built from its unique id, so its full name comes from the store.
			return (parentId != null ? new ExchangeFolder(exchangeStore, service, parentId.getUniqueId()) : null);
		}
		catch (ServiceLocalException e)
		{
			throw new MessagingException("Error getting parent folder: " + e.getMessage(), e);
		}
	}

	@Override
	public boolean exists() throws MessagingException
	{
		try
		{
			// A found folder stays bound as a side effect.
			bind();
			return true;
		}
		catch (FolderNotFoundException e)
		{
			return false;
		}
	}

	@Override
	public Folder[] list(String pattern) throws MessagingException
	{
		throw new MethodNotSupportedException("ExchangeFolder cannot list folders, use ExchangeStore.getMessageFolders()");
	}

	@Override
	public char getSeparator() throws MessagingException
	{
		// Matches the '/' in the store's full names and the split in getName().
		return '/';
	}

	@Override
	public int getType() throws MessagingException
	{
		return HOLDS_FOLDERS | HOLDS_MESSAGES;
	}

	@Override
	public boolean create(int type) throws MessagingException
	{
		throw new MethodNotSupportedException("ExchangeFolder cannot create folders");
	}

	@Override
	public boolean hasNewMessages() throws MessagingException
	{
		throw new MethodNotSupportedException("EWS folders have no recent messages");
	}

	@Override
	public Folder getFolder(String name) throws MessagingException
	{
		throw new MethodNotSupportedException("ExchangeFolder has no folders by name, use ExchangeStore.getFolder(id)");
	}

	/**
	 * Moves the folder, with its subfolders and messages, to the deleted items, as messages are
	 * deleted. Without recurse a folder that has subfolders is kept.
	 */
	@Override
	public boolean delete(boolean recurse) throws MessagingException
	{
		// Bound outside the try so that a missing folder stays a FolderNotFoundException, and the
		// child count is current.
		microsoft.exchange.webservices.data.Folder f = bind();
		try
		{
			if (!recurse && f.getChildFolderCount() > 0)
			{
				throw new MessagingException("Folder has subfolders: " + getFullName());
			}
			f.delete(DeleteMode.MoveToDeletedItems);
		}
		catch (MessagingException e)
		{
			// Passes the subfolder error through as it is, so the generic catch below does not
			// wrap it.
			throw e;
		}
		catch (Exception e)
		{
			throw new MessagingException("Error deleting folder " + getFullName() + ": " + e.getMessage(), e);
		}
		// Later getters bind again and then report the folder as not found; the full name is kept.
		folder = null;
		open = false;
		return true;
	}

	@Override
	public boolean renameTo(Folder f) throws MessagingException
	{
		throw new MethodNotSupportedException("ExchangeFolder cannot rename folders");
	}

	/**
	 * Binds the folder; it is then open in any mode, EWS has no folder sessions.
	 */
	@Override
	public void open(int mode) throws MessagingException
	{
		bind();
		// The inherited field that getMode() returns.
		this.mode = mode;
		open = true;
	}

	/**
	 * Deleted messages are gone on the server already, so there is nothing to expunge.
	 */
	@Override
	public void close(boolean expunge) throws MessagingException
	{
		// No request is made; the folder stays bound.
		open = false;
	}

	@Override
	public boolean isOpen()
	{
		return open;
	}

	@Override
	public Flags getPermanentFlags()
	{
		// Only the read state can be changed on an item; draft is reported but fixed.
		return new Flags(Flags.Flag.SEEN);
	}

	@Override
	public int getMessageCount() throws MessagingException
	{
		try
		{
			// Binds every time, one request per call, so the count is never a cached one.
			return bind().getTotalCount();
		}
		catch (ServiceLocalException e)
		{
			throw new MessagingException("Error getting message count: " + e.getMessage(), e);
		}
	}

	@Override
	public int getUnreadMessageCount() throws MessagingException
	{
		try
		{
			return bind().getUnreadCount();
		}
		catch (ServiceLocalException e)
		{
			throw new MessagingException("Error getting unread message count: " + e.getMessage(), e);
		}
	}

	@Override
	public Message getMessage(int msgnum) throws MessagingException
	{
		throw new MethodNotSupportedException("EWS has no message numbers, use getMessages(ItemView, SearchFilter)");
	}

	@Override
	public void appendMessages(Message[] msgs) throws MessagingException
	{
		throw new MethodNotSupportedException("ExchangeFolder cannot append messages");
	}

	@Override
	public Message[] expunge() throws MessagingException
	{
		throw new MethodNotSupportedException("ExchangeFolder has nothing to expunge, deletions are immediate");
	}

	/**
	 * Finds the items of this folder in the view that match the filter.
	 */
	public FindItemsResults<Item> findItems(ItemView view, SearchFilter filter) throws MessagingException
	{
		try
		{
			// Uses the folder id, not the bound folder, so it works on a folder that is neither
			// open nor bound.
			return service.findItems(folderId, filter, view);
		}
		catch (Exception e)
		{
			throw new MessagingException("Error finding items in folder " + getFullName() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The mails among the found items, in the view's order, each holding its found item. Other
	 * items (contacts, appointments) are left out.
	 */
	public ArrayList<ExchangeMessage> getMessages(ItemView view, SearchFilter filter) throws MessagingException
	{
		ArrayList<ExchangeMessage> messages = new ArrayList<ExchangeMessage>();
		for (Item item : findItems(view, filter))
		{
			// Because non-mail items are skipped, the list can be shorter than the view's page.
			if (item instanceof EmailMessage)
			{
				try
				{
					messages.add(new ExchangeMessage(service, (EmailMessage) item, false));
				}
				catch (ServiceLocalException e)
				{
					// One unreadable item fails the whole call, and the messages gathered so far
					// are dropped.
					throw new MessagingException("Error reading found message: " + e.getMessage(), e);
				}
			}
		}
		return messages;
	}
}
