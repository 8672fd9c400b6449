package at.brirono.android.r2mail2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import at.brirono.android.r2mail2.activity.PasswordDialog;
import at.brirono.android.r2mail2.crypto.FullPGPKey;
import at.brirono.android.r2mail2.crypto.FullX509Certificate;
import at.brirono.android.r2mail2.crypto.MemoryHoleHeaders;
import at.brirono.android.r2mail2.crypto.SMimeProcessor;
import at.brirono.android.r2mail2.crypto.ValidationResult;
import at.brirono.android.r2mail2.exceptions.MasterPasswordNotEnteredException;
import at.brirono.android.r2mail2.exceptions.PasswordException;
import at.brirono.android.r2mail2.provider.MessageDatabase;
import at.brirono.android.r2mail2.provider.X509Database;
import at.brirono.android.r2mail2.service.ForegroundMailService;
import at.brirono.android.r2mail2.service.KeyCacheService;
import at.brirono.android.r2mail2.service.MasterKeyCacheService;
import at.brirono.android.r2mail2.ui.CalendarView;
import at.brirono.android.r2mail2.ui.MessageWebView;
import at.brirono.android.r2mail2sdcard.EncryptionDecryptionException;
import at.brirono.android.r2mail2sdcard.PackageNotInstalledException;
import at.brirono.android.r2mail2sdcard.R2Mail2SDCardHandler;
import at.brirono.android.util.Base64;
import at.brirono.javamailext.MimeParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.StoreException;

/**
 * Class that represents a local Message.
 * A Message consists of Header, text content (text/html or text/plain) and attachments
 */
public class LocalMessage implements Constants
{
	//Logger
	private FileLogger log = FileLogger.getInstance();
	//database connection to the local messags database
	private MessageDatabase msgDb = null;
	//database connection to the certificate database
	private X509Database certDb = null;
	//context
	private Context context = null;
		
	//header values	
	//id of account this message belongs to
	private String accountid = null;
	//the folder
	private String folder = null;
	//the uid of the message from the imap server (null if not downloaded)
	private String remoteuid = null;
	//from string
	private String from = null;	
	//to string
	private String to = null;
	//cc string
	private String cc = null;
	//bbc string
	private String bcc = null;	
	//the date of the message
	private Date date = null;
	//the "reply-to"
	private String replyto = null;
	//the subject
	private String subject = null;
	//the message id
	private String msgId = null;
	//the reference header
	private String references = null;
	//the size of the message in byte
	private int size = -1;
	
	//content values
	
	//text/plain
	private String textPlain = null;
	//text/html
	private String textHtml = null;
	//text/calendar etc
	private String textAlternate = null;
	//mime type of alternate text
	private String textAlternateType = null;
	
	//attachments
	private ArrayList<Attachment> attachmentAdapter = new ArrayList<Attachment>();
	
	//flags
	//has remote images?
	public boolean hasRemoteImages = false;
	//has this message been downloaded already? (only header info or full message)
	public boolean downloaded = false;
	//has this message been flagged already?
	public boolean flagged = false;
	//is this message encrypted and / or signed?
	private int dbSMime = 0;
	//has this message been read already?
	public boolean isread = false;
	//processed flags (reply, reply all, forward, draft)
	private int processed = 0;
	
	//local values
	//the localuid + store where the message is stored locally (if stored on SD card)
	private String localuid = null;
	private String store = null; 
	private long storeStart=0; // offset in file
	private long storeEnd=0; // end of range in bytes
	//database id of this message
	private int databaseid = 0;
	
	//the mimemessage (if downloaded already or already parsed)
	private MimeMessage mimeMessage = null;
	//decrypted message as mimemassage
	private MimeMessage decryptedMimeMessage = null;
	//do we have a file instead of a mime message?
	private boolean fromfile = false;
	//may the content still be downloaded?
	private boolean getcontent = true;
	//S/MIME recipient ID
	private RecipientId recipientId = null;
	//S/MIME decryptionkey ID
	private int smimeDecryptionKeyId = -1;
	//key to decrypt PGP message - -2 signals the message is encrypted with a password 
	public int pgpKeyDbId = -1;
	//are smime decryption / validation results available?
	public ValidationResult.SMIMEDecryptionResult smimeDecryptionResult = null;
	public ValidationResult.PGPDecryptionResult pgpDecryptionResult = null;
	public ValidationResult.SignatureValidationResult smimeValidationResult = null;
	public ValidationResult.PGPSignatureValidationResult pgpValidationResult = null;
	
	//do we have changed message content? ( e.g. wg. decryption / signature verification )
	public boolean contentChanged = false;
	//do we have to reload on open ?
	public boolean reloadonopen = false;
	
	private CallbackHandler handler = null;
	
	private LoadMessageTask loadMsgTask = null;
	private DecryptMessageTask decryptTask = null;
	private MimeParser mimeParser = null;
	private boolean pgpIgnoreIntegrityProtection = false;

	
	/**
	 * Rebuild a message with data stored in the local message database
	 */
	public LocalMessage(int databaseid, Context context, CallbackHandler handler)
	{
		this.msgDb = R2Mail2.getMsgDb(context);
		this.certDb = R2Mail2.getCertDb(context);
		this.context = context;	
		
		// A dummy handler is substituted so that every handler call in this class can skip null
		// checks.
		if(handler == null) this.handler = new CallbackHandlerDummy();
		else this.handler = handler;
		
		this.databaseid = databaseid;
		
		loadDataFromDB();
	}
	

	/**
	 * Create a new localMessage from URI
	 * 
	 * @throws MessagingException 
	 * @throws FileNotFoundException 
	 */
	public LocalMessage(Uri filename, Context context, CallbackHandler handler) throws FileNotFoundException, MessagingException
	{
		this.msgDb = R2Mail2.getMsgDb(context);
		this.certDb = R2Mail2.getCertDb(context);
		this.context = context;		
		
		if(handler == null) this.handler = new CallbackHandlerDummy();
		else this.handler = handler;
		
		InputStream stream = context.getContentResolver().openInputStream(filename);
		// A null session is passed, so only the default properties are used for parsing.
		mimeMessage = new MimeMessage(null, stream);

		this.setFrom(mimeMessage.getHeader("From", null));
		// Repeated To/Cc/Bcc headers are joined with commas. From and Reply-To use a null
		// delimiter, which keeps only the first occurrence.
		this.setTo(mimeMessage.getHeader("To", ","));
		this.setCc(mimeMessage.getHeader("Cc", ","));
		this.setBcc(mimeMessage.getHeader("Bcc", ","));
		this.setSubject(mimeMessage.getSubject());
		this.setReplyto(mimeMessage.getHeader("Reply-To", null));
		this.setDate(mimeMessage.getSentDate());
		this.setMsgId(mimeMessage.getMessageID());
		
		// A message opened from a URI counts as downloaded and is never treated as a draft.
		downloaded = true;
		fromfile = true;
	}
	
	/**
	 * Create a new localMessage with the localuid of the message used
	 * 
	 * 
	 * @param accountid - account id
	 * @param folder - the folder
	 * @param localUID - local uid of the message
	 */
	public LocalMessage(String accountid, String folder, String localUID, Context context, CallbackHandler handler)
	{
		this.msgDb = R2Mail2.getMsgDb(context);
		this.certDb = R2Mail2.getCertDb(context);
		this.context = context;		
		
		if(handler == null) this.handler = new CallbackHandlerDummy();
		else this.handler = handler;
		
		Cursor c = null;
		try
		{
			SQLiteDatabase db = msgDb.getReadableDatabase();		
			c = db.query("messages", new String[] {"_id"}, 
					"m_account = ? AND m_folder = ? AND m_local_uid = ?",
					new String[] {accountid, folder, localUID}, null, null, null);
					
			// If no row matches, databaseid stays 0 and no fields are loaded.
			if(c.moveToFirst()) 
			{			
				databaseid = c.getInt(0);
				
				//load rest of data
				loadDataFromDB();
			}
		}
		finally
		{
			if(c != null) c.close();
		}
	}
	
	@Override
	protected void finalize() throws Throwable 
	{
		super.finalize();
		
		// Each instance releases its own database references when it is collected, matching the
		// get calls in the constructors.
		if(msgDb != null) R2Mail2.closeMsgDb(context);
		if(certDb != null) R2Mail2.closeCertDb(context);
	}
	
	
	/**
	 * Load message from bakend
	 */
	public void load()
	{
		// A blocked store only prevents loading messages whose full content is stored there.
		// Messages that are not downloaded still load.
		if(R2Mail2.blockedStores.contains(store) && downloaded)
		{
			handler.showError(context.getString(R.string.localmsg_error_store_blocked_for_cleanup));
		}
		else
		{
			// Each call creates a new task, because an AsyncTask instance can only execute once.
			// abortTasks cancels only the latest one.
			loadMsgTask = new LoadMessageTask();
			loadMsgTask.execute(null, null, null);
		}
	}	
	
	/**
	 * Load data from database into this object
	 */
	public void loadDataFromDB()
	{
		Cursor c = null;
		
		try
		{
			SQLiteDatabase db = msgDb.getReadableDatabase();
			c = db.query("messages", new String[] {	"m_remote_uuid",
													"m_from",
													"m_to",
													"m_cc",
													"m_bcc",
													"m_date",
													"m_reply_to",
													"m_suject",
													"m_lodaed",
													"m_smime",
													"m_read",
													"m_processed",
													"m_store",
													"m_store_start",
													"m_store_end",
													"m_size",
													"m_account",
													"m_local_uid",
													"m_folder",
													"m_msgid",
													"m_reference",
													"m_flagged"},
										"_id = ?", new String[] {""+databaseid}, null, null, null);
			
			if(c.moveToFirst())
			{
				this.setRemoteuid(c.getString(c.getColumnIndex("m_remote_uuid")));
				this.setLocaluid(c.getString(c.getColumnIndex("m_local_uid")));
				this.setAccountid(c.getString(c.getColumnIndex("m_account")));
				this.setFolder(c.getString(c.getColumnIndex("m_folder")));
				this.setFrom(c.getString(c.getColumnIndex("m_from"))); 
				this.setTo(c.getString(c.getColumnIndex("m_to")));
				this.setCc(c.getString(c.getColumnIndex("m_cc")));
				this.setBcc(c.getString(c.getColumnIndex("m_bcc")));
				this.setDate(new Date(c.getLong(c.getColumnIndex("m_date"))));
				this.setReplyto(c.getString(c.getColumnIndex("m_reply_to")));
				this.setSubject(c.getString(c.getColumnIndex("m_suject")));
				this.setSize(c.getInt(c.getColumnIndex("m_size")));
				this.setMsgId(c.getString(c.getColumnIndex("m_msgid")));
				this.references = c.getString(c.getColumnIndex("m_reference"));
				
				// Integer flags in the database count as true when greater than 0.
				this.downloaded = c.getInt(c.getColumnIndex("m_lodaed")) > 0 ? true : false;
				this.flagged = c.getInt(c.getColumnIndex("m_flagged")) > 0 ? true : false;
				this.dbSMime = c.getInt(c.getColumnIndex("m_smime"));
				this.isread = c.getInt(c.getColumnIndex("m_read")) > 0 ? true : false;
				this.processed = c.getInt(c.getColumnIndex("m_processed"));
				this.store = c.getString(c.getColumnIndex("m_store"));
				this.storeStart = c.getLong(c.getColumnIndex("m_store_start"));
				this.storeEnd = c.getLong(c.getColumnIndex("m_store_end"));
			}
		} 
		finally
		{
			if(c != null)
			{
				c.close();
				c = null;
			}
		}		
	}	
		
	
	/**
	 * Get the View for this message
	 * @param preferText - wether to display the plain text in case both, plaintext and HTML are available
	 * @param enableScripts - if HTML content is displayed, should scripts be allowed?
	 * @param loadImages - should inline images be loaded (if available)
	 * @return Browser with content
	 */
	@SuppressWarnings("deprecation")
	public View getView(boolean preferText, boolean enableScripts, boolean loadImages)
	{
		MessageWebView web = new MessageWebView(context,enableScripts);
		web.configure();
		
		TextView text = (TextView)LayoutInflater.from(context).inflate(R.layout.styled_textview, null);
		text.setMovementMethod(LinkMovementMethod.getInstance());
		
		//first look if we have a calendar / icalendar alternate mime body part
		View v = getAlternateView(textAlternate, textAlternateType);
		// Calendar content takes priority over both text and HTML.
		if(v != null) return v; //return if we have a body part of text/calendar mimetype
		
		//otherwise get text and html content and return appropriate mime part
		if(textHtml != null && !preferText)
		{
			if(loadImages && hasInlineImages() && downloaded) prepareInlineImages();
			web.loadHTMLString(textHtml, false);
			return web;
		}
		else if(textHtml != null && preferText && textPlain == null)
		{
			if(R2Mail2.THEME_ID == R.style.R2Mail2Dark) web.setBackgroundColor(context.getResources().getColor(R.color.black_bg));
			else web.setBackgroundColor(context.getResources().getColor(R.color.white_bg));
			
			web.loadHTMLString(textHtml, true);
			return web;
		}
		else if(textPlain != null)
		{
			if(R2Mail2.THEME_ID == R.style.R2Mail2Dark) web.setBackgroundColor(context.getResources().getColor(R.color.black_bg));
			else web.setBackgroundColor(context.getResources().getColor(R.color.white_bg));
			
			web.loadTEXTString(textPlain);
			return web;
		}
		else
		{
			// With no displayable text, the security state only selects which placeholder string
			// is shown.
			int encstate = this.getSecurityState();
			
			if(encstate == 3)
			{
				text.setText(context.getString(R.string.localmsg_enveloped_content));
				return text;
			}
			else if(encstate != 0 && encstate != 1 && encstate != 10 && encstate != 13)
			{
				text.setText(context.getString(R.string.localmsg_encrypted_content));
				return text;
			}
			else
			{
				text.setText(context.getString(R.string.localmsg_no_text_content));
				return text;
			}
		}
	}
	
	private void prepareInlineImages()
	{
		for(Attachment att : attachmentAdapter)
		{
			//only inline attachments with a content id
			if(att.getDisposition() == 1 && att.getContentID() != null)
			{
				File tempfile = null;
				try
				{
					tempfile = saveAttachmentToTemp(att.getMsgPart());
				} 
				catch (MessagingException e)
				{
					log.e("Error storing attachment to temp",e.getStackTrace());
				}
				catch (IOException e)
				{
					log.e("Error storing attachment to temp",e.getStackTrace());
				}
				
				// If saving fails, the cid: reference stays in the HTML unchanged.
				if(tempfile != null) 
				{
					final String REPLACE_REGEX = "\\s+(?i)src=\"cid(?-i):\\Q"+att.getContentID()+"\\E\"";
					String REPLACE_WITH = " src=\"file://"+tempfile.getAbsolutePath()+"\"";
					textHtml = textHtml.replaceAll(REPLACE_REGEX, REPLACE_WITH);
				}
			}
		}
	}
	
	/**
	 * @return the attachmentAdapter
	 */
	public ArrayList<Attachment> getAttachments()
	{
		return attachmentAdapter;
	}
	
	/**
	 * Refresh the attachment view to get saved attachments
	 */
	public void refreshAttachmentView(boolean updateUI)
	{
		attachmentAdapter.clear();
		attachmentAdapter.addAll(msgDb.getAttachments(databaseid));
		if(updateUI) handler.updateUI(5);
	}
	
	/**
	 * set the id of the account this message belongs to
	 * @param accountid
	 */
	public void setAccountid(String accountid)
	{
		this.accountid = accountid;
	}
	
	/**
	 * get the id of the account this message belongs to
	 * @return the accountid
	 */
	public String getAccountid()
	{
		// An account id that is still null falls back to the default account's id. The field
		// itself stays null.
		if(accountid == null)
		{
			Account acc = Account.getDefaultAccount(context);
			if(null != acc) return acc.getId();
		}
		
		return accountid;
	}

	/**
	 * Get the account belonging to this local message
	 * @return
	 */
	public Account getAccount()
	{
		return new Account(context, accountid);
	}

	/**
	 * @param folder the folder to set
	 */
	public void setFolder(String folder)
	{
		this.folder = folder;
	}

	/**
	 * @return the folder
	 */
	public String getFolder()
	{
		return folder;
	}

	/**
	 * Set the uid of the message on the remote server
	 * @param remoteuid
	 */
	public void setRemoteuid(String remoteuid)
	{
		this.remoteuid = remoteuid;
	}
	
	/**
	 * Get the uid of the message on the remote server
	 * @return the remoteuid
	 */
	public String getRemoteuid()
	{
		return remoteuid;
	}	
	
	/**
	 * @param from the from to set
	 */
	public void setFrom(String from)
	{
		this.from = from;
	}

	/**
	 * @return the from
	 */
	public String getFrom()
	{
		return from;
	}
	
	public String getFromPerson()
	{
		InternetAddress a = null;
		try
		{
			// When the From value cannot be parsed as an address, the raw string is returned
			// unchanged.
			a = new InternetAddress(from);
		}
		catch (AddressException e)
		{
			//most likely just unparseable text in from name... we have the original hander
		}
		
		if(a != null && a.getPersonal() != null) return a.getPersonal();
		else return from;
	}
	
	public String getFromEmail()
	{
		InternetAddress a = null;
		try
		{
			a = new InternetAddress(from);
		}
		catch (AddressException e)
		{
			//most likely just unparseable text in from name... we have the original hander
		}
		
		if(a != null && a.getAddress() != null) return a.getAddress();
		else return from;
	}

	/**
	 * @param to the to to set
	 */
	public void setTo(String to)
	{
		this.to = to;
	}

	/**
	 * @return the to
	 */
	public String getTo()
	{
		return to;
	}

	/**
	 * @param cc the cc to set
	 */
	public void setCc(String cc)
	{
		this.cc = cc;
	}

	/**
	 * @return the cc
	 */
	public String getCc()
	{
		return cc;
	}

	/**
	 * @param bcc the bcc to set
	 */
	public void setBcc(String bcc)
	{
		this.bcc = bcc;
	}

	/**
	 * @return the bcc
	 */
	public String getBcc()
	{
		return bcc;
	}

	/**
	 * @param date the date to set
	 */
	public void setDate(Date date)
	{
		this.date = date;
	}

	/**
	 * @return the date
	 */
	public Date getDate()
	{
		return date;
	}
	
	public String getDateAsString()
	{
		if(this.date != null) return R2Mail2.DATE_FORMAT.format(date)+" - "+R2Mail2.TIME_FORMAT.format(date);
		else return "";
	}

	/**
	 * @param replyto the replyto to set
	 */
	public void setReplyto(String replyto)
	{
		this.replyto = replyto;
	}

	/**
	 * @return the replyto
	 */
	public String getReplyto()
	{
		return replyto;
	}

	/**
	 * @return the msgId
	 */
	public String getMsgId()
	{
		return msgId;
	}


	/**
	 * @param msgId the msgId to set
	 */
	public void setMsgId(String msgId)
	{
		this.msgId = msgId;
	}


	/**
	 * @param subject the subject to set
	 */
	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	/**
	 * @return the subject
	 */
	public String getSubject()
	{
		if(subject == null) return "";
		else return subject;
	}

	/**
	 * @param size the size to set
	 */
	public void setSize(int size)
	{
		this.size = size;
	}

	/**
	 * @return the size
	 */
	public int getSize()
	{
		return size;
	}
	
	public String getSizeString()
	{
		String s = "";
		
		if(size > 0)
		{
			// Integer division rounds down: 1536 bytes gives "1 KB", and 1 to 1023 bytes give "0
			// KB". A size of 0 or less (unknown is -1) gives an empty string.
			s = (size/1024) + " KB";
		}
		
		return s;
	}

	/**
	 * @param localuid the localuid to set
	 */
	public void setLocaluid(String localuid)
	{
		this.localuid = localuid;
	}

	/**
	 * @return the localuid
	 */
	public String getLocaluid()
	{
		return localuid;
	}
	
	/**
	 * @return the database id
	 */
	public int getDatabaseId()
	{
		return databaseid;
	}
	
	/**
	 * Get the text/plain content of this message, or the html content as plain text
	 * @return
	 */
	public String getTextPlain()
	{
		if(textPlain != null) return textPlain;
		else if(textHtml != null) return Html.fromHtml(textHtml).toString();
		else return null;
	}
	
	/**
	 * Get the text/html content of this message
	 * @return
	 */
	public String getTextHTML()
	{
		return this.textHtml;
	}
	
	/**
	 * @return the references
	 */
	public String getReferences()
	{
		return references;
	}

	/**
	 * any attachments?
	 */
	public boolean hasAttachments()
	{
		return (attachmentAdapter.size() > 0);
	}
	
	/*
	 * is this a draft?
	 */
	public boolean isDraft()
	{
		// Messages opened from a file are never drafts. Otherwise bit 8 of processed, or being in
		// the account's drafts folder, makes a message a draft.
		if(fromfile) return false;
		
		Account acc = new Account(context, accountid);
		return ((processed & 8) == 8 ||
				(folder != null && acc.getFolderDrafts() != null && folder.equals(acc.getFolderDrafts())));
	}
	
	/**
	 * is this a reply?
	 */
	public boolean isReply()
	{		
		return ((processed & 2) == 2);
	}
	
	/**
	 * is this a reply to all?
	 */
	public boolean isReplyAll()
	{		
		return ((processed & 4) == 4);
	}
	
	/**
	 * should this message be marked as "forwarded"?
	 */
	public boolean isForward()
	{		
		return ((processed & 1) == 1);
	}
	
	
	/**
	 * does this message have inline images?
	 */
	public boolean hasInlineImages()
	{
		if(mimeParser != null) return mimeParser.hasInlineImages();
		return false;
	}
	
	/**
	 * get the mime message represented by this object
	 * @return
	 */
	public MimeMessage getMimeMessage()
	{
		if(mimeMessage != null) 
		{
			try
			{
				// The R2Mail2 header is stripped from the held message itself before it is handed
				// out, so later uses also no longer have it.
				mimeMessage.removeHeader("R2Mail2");
			}
			catch (MessagingException e)
			{
				//ignore...
			}
			
			return mimeMessage;
		}
		// Downloaded messages not held in memory are read from the mbox store again on every call.
		// Any failure yields null after logging.
		if(downloaded)
		{
			try
			{
				return R2Mail2.getMBoxFileManager().retrieve(localuid, storeStart, storeEnd, store);
			}
			catch (IOException e)
			{
				log.e("Could not retrieve local message with ID "+localuid+" from store "+store+": "+e.getMessage(), e.getStackTrace());
				return null;
			}
			catch (MessagingException e)
			{
				log.e("Could not retrieve local message with ID "+localuid+" from store "+store+": "+e.getMessage(), e.getStackTrace());
				return null;
			}
			catch (InvalidKeyException e)
			{
				log.e("Could not retrieve local message with ID "+localuid+" from store "+store+": "+e.getMessage(), e.getStackTrace());
				return null;
			}
			catch (NoSuchAlgorithmException e)
			{
				log.e("Could not retrieve local message with ID "+localuid+" from store "+store+": "+e.getMessage(), e.getStackTrace());
				return null;
			}
			catch (InvalidKeySpecException e)
			{
				log.e("Could not retrieve local message with ID "+localuid+" from store "+store+": "+e.getMessage(), e.getStackTrace());
				return null;
			}
			catch (NoSuchPaddingException e)
			{
				log.e("Could not retrieve local message with ID "+localuid+" from store "+store+": "+e.getMessage(), e.getStackTrace());
				return null;
			}
			catch (IllegalBlockSizeException e)
			{
				log.e("Could not retrieve local message with ID "+localuid+" from store "+store+": "+e.getMessage(), e.getStackTrace());
				return null;
			}
			catch (BadPaddingException e)
			{
				log.e("Could not retrieve local message with ID "+localuid+" from store "+store+": "+e.getMessage(), e.getStackTrace());
				return null;
			}
			catch (InvalidAlgorithmParameterException e)
			{
				log.e("Could not retrieve local message with ID "+localuid+" from store "+store+": "+e.getMessage(), e.getStackTrace());
				return null;
			}
		}
		else return null;
	}
	
	/**
	 * get integer representation of encryption / signature state
	 * 
	 * values defined in database
	 */
	public int getSecurityState()
	{
		// Without a parser, the value stored in the database is used. The parser's value replaces
		// it only for S/MIME, PGP/MIME or inline PGP messages.
		if(mimeParser == null) return dbSMime;
		if(mimeParser.isSMime()) return mimeParser.getSecurityState();
		if(mimeParser.isPGPMime()) return mimeParser.getSecurityState();
		if(mimeParser.isPGPInline()) return mimeParser.getSecurityState();
		
		return dbSMime;
	}
	
	
	/**
	 * get the decrypted mime message represented by this object
	 * @return
	 */
	public MimeMessage getDecryptedMimeMessage()
	{
		// Precedence: an explicitly set decrypted message, then the parser's processed message,
		// then the raw message. The result can be null.
		if(decryptedMimeMessage != null) return decryptedMimeMessage;
		if(mimeParser != null) return mimeParser.getProcessedMimeMessage();
		else return mimeMessage;
	}
	
	/**
	 * Used by decryption process
	 * @param msg - the decrypted Message
	 */
	public void setDecryptedMimeMessage(MimeMessage msg)
	{
		if(msg != null)
		{
			this.decryptedMimeMessage = msg;
			// Loading again makes createNewMimeParser pick up the decrypted message, since it is
			// checked first.
			load(); // re-load the new decrypted message
		}
		else
		{
			log.e("Error parsing decrypted mail - msg is null!");
			handler.showError(context.getString(R.string.localmsg_error_decrypting_mail));
		}
	}
	
	
	
	
	/**
	 * if stored locally, get a complete input stream
	 * @return
	 */
	public InputStream getMessageInputStream()
	{
		try
		{
			// Returns null after logging if the store cannot be read or decrypted.
			return R2Mail2.getMBoxFileManager().getInputStream(localuid, storeStart, storeEnd, store);
		}
		catch (IOException e)
		{
			log.e("Could not retrieve inputstream with ID "+localuid+" from store "+store+": "+e.getMessage(), e.getStackTrace());
		}
		catch (InvalidKeyException e)
		{
			log.e("Could not retrieve inputstream with ID "+localuid+" from store "+store+": "+e.getMessage(), e.getStackTrace());
		}
		catch (NoSuchAlgorithmException e)
		{
			log.e("Could not retrieve inputstream with ID "+localuid+" from store "+store+": "+e.getMessage(), e.getStackTrace());
		}
		catch (InvalidKeySpecException e)
		{
			log.e("Could not retrieve inputstream with ID "+localuid+" from store "+store+": "+e.getMessage(), e.getStackTrace());
		}
		catch (NoSuchPaddingException e)
		{
			log.e("Could not retrieve inputstream with ID "+localuid+" from store "+store+": "+e.getMessage(), e.getStackTrace());
		}
		catch (IllegalBlockSizeException e)
		{
			log.e("Could not retrieve inputstream with ID "+localuid+" from store "+store+": "+e.getMessage(), e.getStackTrace());
		}
		catch (BadPaddingException e)
		{
			log.e("Could not retrieve inputstream with ID "+localuid+" from store "+store+": "+e.getMessage(), e.getStackTrace());
		}
		catch (InvalidAlgorithmParameterException e)
		{
			log.e("Could not retrieve inputstream with ID "+localuid+" from store "+store+": "+e.getMessage(), e.getStackTrace());
		}
		
		return null;
	}
	
	
	
	/**
	 * get the memory hole headers
	 * @return
	 */
	public MemoryHoleHeaders getMemoryHoleHeaders()
	{
		if(mimeParser != null) return mimeParser.getMemoryHoleHeaders();
		else return new MemoryHoleHeaders();
	}
	
	
	/**
	 * get one specific memory hole header
	 * @param header - the header to get
	 * @return
	 */
	public String getMemoryHoleHeaderValue(String header)
	{
		if(mimeParser != null) return mimeParser.getMemoryHoleHeaders().getHeaderValue(header);
		else return null;
	}
	
	/**
	 * get the value for the pgpIgnoreIntegrityProtection parameter
	 * @return
	 */
	public boolean isPgpIgnoreIntegrityProtection()
	{
		return pgpIgnoreIntegrityProtection;
	}


	/**
	 * set the value for the pgpIgnoreIntegrityProtection parameter
	 * @param pgpIgnoreIntegrityProtection
	 */
	public void setPgpIgnoreIntegrityProtection(boolean pgpIgnoreIntegrityProtection)
	{
		this.pgpIgnoreIntegrityProtection = pgpIgnoreIntegrityProtection;
	}
	
	
	
	/*
	 * save inline images to temporary files
	 */
	public File saveAttachmentToTemp(MimeBodyPart part) throws MessagingException, IOException
	{
		if(part != null)
		{
			String filename = part.getFileName();
			//use some default name if we don't have it.
			if(filename == null) filename = "temp."+getExtension(part.getContentType());

			File tempfile = null;
			if(R2Mail2.OPEN_ATT_AS_FILE)
			{
				//get a temp file on the sdcard
				tempfile = Util.getSDTempFile(context, filename);
				if(tempfile == null) throw new IOException("error creating temporary file - sd card not accessible");
			}
			else
			{
				//get a temp file on the local storage
				tempfile = Util.getTempFile(context, filename);
				if(tempfile == null) throw new IOException("error creating temporary file");
			}
		
			InputStream is = part.getInputStream();
			FileOutputStream os = new FileOutputStream(tempfile);
			
			int read = 0;
			byte[] buf = new byte[1024];
			// Copying stops at the first read that returns 0 or -1.
			while((read = is.read(buf)) > 0)
			{
				os.write(buf, 0, read);
			}
			os.close();
			is.close();
			
			log.d("Returning file: "+tempfile.getAbsolutePath());
			return tempfile;
		}
		else return null;
	}
	
	/*
	 * save attachment to download folder
	 */
	public String saveAttachment(MimeBodyPart part) throws MessagingException, IOException
	{
		if(part != null)
		{
			String filename = part.getFileName();
			//don't save if we don't have a filename
			if(filename == null) return null;

			//get a file in the download folder on the sdcard
			String downloadFolder = android.os.Environment.getExternalStorageDirectory().getAbsolutePath()+"/Download"; 
			// Util.getDownloadFile decides the final name inside the Download folder. The returned
			// path is what the caller should use.
			File file = Util.getDownloadFile(downloadFolder, filename);
		
			InputStream is = part.getInputStream();
			FileOutputStream os = new FileOutputStream(file);
			
			int read = 0;
			byte[] buf = new byte[1024];
			while((read = is.read(buf)) > 0)
			{
				os.write(buf, 0, read);
			}
			os.close();
			is.close();
			
			log.d("Returning file: "+file.getAbsolutePath());
			return file.getAbsolutePath();
		}
		else return null;
	}
	
	/*
	 * get a file extension from a mime type
	 */
	private String getExtension(String mime)
	{
		// Only exact MIME types match, ignoring case. A type carrying parameters, and any other
		// type, returns null.
		if(mime.equalsIgnoreCase("image/gif")) return ".gif";
		if(mime.equalsIgnoreCase("image/tif")) return ".tif";
		if(mime.equalsIgnoreCase("image/png")) return ".png";
		if(mime.equalsIgnoreCase("image/jpeg")) return ".jpg";
		if(mime.equalsIgnoreCase("image/jpg")) return ".jpg";
		
		return null;
	}
	
	/**
	 * Decrypt this message with a private key
	 * @param keyPass - the key password
	 */
	private boolean decryptSMIME(String keyPass)
	{
		String alias = null;
		PrivateKey key = null;
		
		// Decryption needs a password, a resolved key id, and a recipient id. Without all three,
		// nothing happens and false is returned.
		if(keyPass != null && smimeDecryptionKeyId != -1 && recipientId != null)
		{
			alias = certDb.getKeyAlias(smimeDecryptionKeyId);
			
			// A key stored on the card is used through the external handler with request code 19.
			// Its result is returned to the activity asynchronously, so this branch always ends
			// with false here.
			if(certDb.getKeyStorePath(smimeDecryptionKeyId).equals("SD Card")) //decrypt using SD Card!
			{
				try
				{
					// Messages over 1,000,000 bytes are passed as the message object. Smaller ones
					// are first written to a temp file, and its path is passed instead.
					if(size > 1000000) //big message: pass the message object
					{
						R2Mail2SDCardHandler.decrypt((Activity)context, 19, keyPass, alias, mimeMessage);
					}
					else
					{
						//write the MIME message to a temp file
						String rawStr = Util.msgToFile(mimeMessage, R2Mail2.TEMP_DIR, null);
						if(rawStr != null)
						{
							R2Mail2SDCardHandler.decrypt((Activity)context, 19, keyPass, alias, rawStr);
						}
						else
						{
							handler.showError(context.getString(R.string.messagecomposer_error_writing_temp_msg));
						}
					}
				}
				catch (IOException e)
				{
					log.e("Error parsing decrypted mail: ", e.getStackTrace());
					handler.showError(context.getString(R.string.localmsg_error_decrypting_mail));			
				}
				catch (MessagingException e)
				{
					log.e("Error parsing decrypted mail: ", e.getStackTrace());
					handler.showError(context.getString(R.string.localmsg_error_decrypting_mail));
				}
				catch(PackageNotInstalledException e)
				{
					handler.showError(context.getString(R.string.sd_card_app_not_installed));
				}
				catch (EncryptionDecryptionException e)
				{
					handler.showError(context.getString(R.string.sd_card_app_not_installed));
				}
			}
			else //decrypt using local keystore
			{
				try
				{
					key = certDb.getPrivateKey(context, alias, keyPass);
					if(key != null)
					{
						if(size > 1000000) //big message: use tempfiles
						{
							// The boolean selects temp-file processing, using the same
							// 1,000,000-byte threshold as the card path.
							mimeParser.decryptSMIME(key, recipientId, true);
						}
						else
						{
							mimeParser.decryptSMIME(key, recipientId, false);
						}
						// smimeDecryptionResult must already exist, since tryDecryptSMIME creates
						// it before calling here.
						smimeDecryptionResult.isdecrypted = true;
						return true;
					}
					else
					{
						log.e("Error decrypting mail - private key returned from db = null");
						handler.showError(context.getString(R.string.localmsg_error_decrypting_mail_no_keystore));
					}
				}
				catch (KeyStoreException e)
				{
					log.e("Error decrypted mail - cannot access keystore!", e.getStackTrace());
					handler.showError(context.getString(R.string.localmsg_error_decrypting_mail_no_keystore));
				}
				catch (NoSuchAlgorithmException e)
				{
					log.e("Error decrypted mail - cannot access keystore!", e.getStackTrace());
					handler.showError(context.getString(R.string.localmsg_error_decrypting_mail_no_keystore));
				}
				catch (CertificateException e)
				{
					log.e("Error decrypted mail - cannot access keystore! Bad keystore password", e.getStackTrace());
					handler.showError(context.getString(R.string.localmsg_error_decrypting_mail_bad_keystore));
				}
				catch (FileNotFoundException e)
				{
					log.e("Error decrypted mail - cannot access keystore!", e.getStackTrace());
					handler.showError(context.getString(R.string.localmsg_error_decrypting_mail_no_keystore));
				}
				catch (IOException e)
				{
					log.e("Error decrypted mail - cannot access keystore: ", e.getStackTrace());
					handler.showError(context.getString(R.string.localmsg_error_decrypting_mail_no_keystore));
				}
				catch (UnrecoverableKeyException e)
				{
					//clear password from cache
					certDb.removeKeyPass(smimeDecryptionKeyId);
					KeyCacheService.removeCachedKeyPass(smimeDecryptionKeyId);
					
					log.e("Error decrypted mail - wrong password! ", e.getStackTrace());
					
					if(R2Mail2.REENTER_WRONG_PASS && loadMsgTask != null)
					{
						// On a wrong password with re-entry enabled, this calls process() again on
						// the running task, which asks for the password again. That repeats for as
						// long as wrong passwords are entered, and this outer call then reports
						// false.
						loadMsgTask.process();
						return false;
					}
					else
						handler.showError(context.getString(R.string.localmsg_error_decrypting_mail_wrong_pass));
				}
				catch (CMSException e)
				{
					log.e("Error decrypting mail: ", e.getStackTrace());
					handler.showError(context.getString(R.string.localmsg_error_decrypting_mail));
				}
				catch (MessagingException e)
				{
					log.e("Error parsing decrypted mail: ", e.getStackTrace());
					handler.showError(context.getString(R.string.localmsg_error_decrypting_mail));
				}
				catch (SMIMEException e)
				{
					log.e("Error parsing decrypted mail: ", e.getStackTrace());
					handler.showError(context.getString(R.string.localmsg_error_decrypting_mail));
				}
				catch (StoreException e)
				{
					log.e("Error verifying signature of decrypted mail: ", e.getStackTrace());
					handler.showError(context.getString(R.string.localmsg_error_decrypting_mail));
				}
				catch (Exception e)
				{
					log.e("Error decrypting mail: ", e.getStackTrace());
					handler.showError(context.getString(R.string.localmsg_error_decrypting_mail));
				}
			}
		}
		
		return false;		
	}
	
	/*
	 * decrypt message key with password
	 */
	private boolean decryptPGP(String password)
	{
		// -1 means no key was resolved, so nothing is attempted and false is returned.
		if(pgpKeyDbId == -1) return false;
		
		try
		{
			boolean use_temp = false;
			if(size > 1000000) //big message: use tempfiles
			{
				use_temp = true;
			}
			
			if(pgpKeyDbId == -2) //-2 as key id means password-protected message - try with password
			{
				log.d("decrypting pgp message with passphrase...");
				
				//decrypt with password
				mimeParser.decryptPGP(password, certDb, use_temp); 
				// The PGP/MIME result takes precedence over the inline results. For inline
				// results, only the first one is kept. If there are neither, an empty result is
				// created so that the flag below can still be set.
				if(mimeParser.getPgpMimeDecryptionResult() != null) pgpDecryptionResult = mimeParser.getPgpMimeDecryptionResult();
				else if(!mimeParser.getPgpInlineDecryptionResult().isEmpty()) pgpDecryptionResult = mimeParser.getPgpInlineDecryptionResult().get(0);
				else pgpDecryptionResult = new ValidationResult.PGPDecryptionResult();
				pgpDecryptionResult.passwordEncrypted = true;
				return true;
			}
			else
			{
				log.d("decrypting pgp message with key...");
				
				//decrypt with key / password
				PGPSecretKey secKey = certDb.getPGPSecretKey(pgpKeyDbId); 
				if(secKey != null)
				{
					PGPPrivateKey privKey = null;
					try
					{
						// A wrong passphrase surfaces here as a PGPException. The cached
						// passphrase is dropped in both places so the next attempt prompts again
						// instead of reusing the bad one.
						privKey = secKey.extractPrivateKey(new JcePBESecretKeyDecryptorBuilder().setProvider(new BouncyCastleProvider()).build(password.toCharArray()));
					}
					catch (PGPException e)
					{						
						//clear password from cache
						certDb.removePGPKeyPass(pgpKeyDbId);
						KeyCacheService.removeCachedKeyPass(pgpKeyDbId);
						
						log.e("Error decrypted mail - wrong password!", e.getStackTrace());
						if(R2Mail2.REENTER_WRONG_PASS)		
						{
							if(loadMsgTask != null) loadMsgTask.process();
							else handler.showError(context.getString(R.string.localmsg_error_decrypting_mail_wrong_pass));
						}
						else
							handler.showError(context.getString(R.string.localmsg_error_decrypting_mail_wrong_pass));
					}

					// privKey stays null after a failed extraction, so execution falls through to
					// return false without decrypting.
					if(privKey != null)
					{
						mimeParser.decryptPGP(privKey, certDb, use_temp);
						if(mimeParser.getPgpMimeDecryptionResult() != null) 
						{
							pgpDecryptionResult = mimeParser.getPgpMimeDecryptionResult();
							pgpValidationResult = mimeParser.getPgpMimeDecryptionResult().signaturValidationResult;
							
							//update memory holed headers in database
							if(mimeParser.getMemoryHoleHeaders().isNotEmtpy() && R2Mail2.PROTECTED_HEADERS_REPLACE_IN_DB)
							{
								msgDb.updateMemoryHeaders(databaseid, mimeParser.getMemoryHoleHeaders());
								handler.updateMessageList(accountid, folder);
							}
						}
						else if(!mimeParser.getPgpInlineDecryptionResult().isEmpty()) 
						{
							pgpDecryptionResult = mimeParser.getPgpInlineDecryptionResult().get(0);
							pgpValidationResult = mimeParser.getPgpInlineDecryptionResult().get(0).signaturValidationResult;
						}
						else pgpDecryptionResult = new ValidationResult.PGPDecryptionResult();
						// The decryption key is recorded for both the MIME and the inline path,
						// and also when no result object was returned.
						pgpDecryptionResult.decryptionKey = new FullPGPKey(secKey);
						
						return true;
					}
				}
				else
				{
					log.e("Cannot decrypt PGP message: key is NULL");
					handler.showError(context.getString(R.string.localmsg_error_decrypting_mail));
				}
			}
		}
		catch (IOException e)
		{
			log.e("Error decrypted mail - cannot get private key: "+e.getMessage(), e.getStackTrace());
			handler.showError(context.getString(R.string.localmsg_error_decrypting_mail)+": "+e.getMessage());
		}
		catch (PGPException e)
		{
			log.e("Error decrypted mail: "+e.getMessage(), e.getStackTrace());
			handler.showError(context.getString(R.string.localmsg_error_decrypting_mail)+": "+e.getMessage());
		}
		catch (MessagingException e)
		{
			log.e("Error parsing decrypted mail: "+e.getMessage(), e.getStackTrace());
			handler.showError(context.getString(R.string.localmsg_error_decrypting_mail)+": "+e.getMessage());
		}
		
		return false;
	}
	
	/**
	 * If this message has a separate part with calendar type data, return the view
	 */
	@SuppressWarnings("deprecation")
	private View getAlternateView(String text, String type)
	{		
		if(type != null && text != null && type.startsWith("text/calendar"))
		{
			return new CalendarView(context, text, to, accountid);
		}
		else return null;
	}
	
	
	/**
	 * Download content of this single message
	 * 
	 * parse will be handled automatically
	 */
	private void downloadContent()
	{
		log.d("localmsg download content");

		handler.showProgressDialog(context.getString(R.string.localmsg_progress_get_content), true, dlgCancelListener, false, null);
		ForegroundMailService.getInstance().getMessageContent(context, accountid, handler, databaseid, false);
	}
	
	/**
	 * Download the full message
	 * 
	 * parse will be handled automatically later
	 * 
	 */
	public void downloadFullMessage()
	{
		if(R2Mail2.blockedStores.contains(store))
		{
			handler.showError(context.getString(R.string.localmsg_error_store_blocked_for_cleanup));
		}
		else if(store != null && store.startsWith(Constants.SD_PATH) && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			handler.showError(context.getString(R.string.localmsg_error_sd_not_mounted));
		}
		else
		{
			handler.showProgressDialog(context.getString(R.string.localmsg_progress_downloading_message), true, dlgCancelListener, false, null);
			
			log.d("downloadmessage: downloading message");
			// The attachment list is cleared before the full download so that stale entries from
			// the partial content are not shown alongside the new ones.
			attachmentAdapter.clear();
			ForegroundMailService.getInstance().getMessageContent(context, accountid, handler, databaseid, true);
		}
	}
	
	
	/**
	 * get the raw message header
	 * @return
	 */
	public String getMessageHeader()
	{
		if(mimeMessage != null)
		{
			StringBuilder headers = new StringBuilder();
			Enumeration<String> e;
			try
			{
				e = mimeMessage.getAllHeaderLines();
				while(e.hasMoreElements())
				{
					headers.append(e.nextElement()).append("\n");
				}		
			}
			catch (MessagingException e1)
			{
				log.e("error getting message headers:"+e1.getMessage(), e1.getStackTrace());
			}
			return headers.toString();
		}
		else
		{
			return null;
		}
	}
	
	
	/*
	 * download content of message if needed
	 */
	private void downloadContentIfNeeded()
	{
		//download message content if necessary
		if(mimeMessage == null && !downloaded && msgDb.getAttachments(databaseid).isEmpty() && !msgDb.hasContent(databaseid) && getcontent)
		{
			// The flag is cleared before the request starts, so a reload while the download is
			// running does not start a second download.
			getcontent = false;
			downloadContent(); //downloads content, parses message and inserts content into local message view
		}
	}
	
	/*
	 * create a new mimeparser and initialize the values 
	 */
	private void createNewMimeParser() throws IOException, MessagingException
	{
		// Sources are tried in priority order: the decrypted message, an already parsed message,
		// the local store for downloaded messages, and finally the content table in the database.
		if(decryptedMimeMessage != null)
		{
			this.mimeParser = new MimeParser(decryptedMimeMessage, true, Util.getTempFile(context));
		}
		else if(mimeMessage != null)
		{
			this.mimeParser = new MimeParser(mimeMessage, true, Util.getTempFile(context));
		}
		else if(downloaded)
		{
			// When the card is not mounted, the error is shown but retrieval is still attempted.
			// Any failure there is caught and reported again.
			if(!fromfile && store.startsWith(Constants.SD_PATH) && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				log.e("Error loading message from local store - sd card not mounted.");
				handler.showError(context.getString(R.string.localmsg_error_sd_not_mounted));
			}
			
			if(!fromfile)
			{
				try
				{
					mimeMessage = R2Mail2.getMBoxFileManager().retrieve(localuid, storeStart, storeEnd, store);
				}
				catch (Exception e)
				{
					log.e("Error loading message from local store: "+e.getMessage(), e.getStackTrace());
					handler.showError(context.getString(R.string.localmsg_error_loading_from_sd,e.getMessage()));
				}
			}
			
			//build mimeParser object
			if(mimeMessage != null)
			{
				this.mimeParser = new MimeParser(mimeMessage, true, Util.getTempFile(context));
			}
		}
		else
		{
			Cursor c = null;
			
			try
			{
				SQLiteDatabase db = msgDb.getReadableDatabase();
				c = db.query("message_content",
						new String[] {"m_content_html", "m_content_text", "m_content_enckey", "m_content_alt", "m_content_alt_type"}, 
						"m_msgid = ?", new String[] {""+databaseid}, null, null, null);
				// Each content row builds a fresh parser and replaces the previous one, so when
				// several rows share this message id, only the last row is displayed.
				while(c.moveToNext())
				{
					//headers
					String html = c.isNull(0) ? null : c.getString(0);
					String text = c.isNull(1) ? null : c.getString(1);
					String encKey = c.isNull(2) ? null : c.getString(2);
					String alternate = c.isNull(3) ? null : c.getString(3);
					String alternateType = c.isNull(4) ? null : c.getString(4);
					
					//decrypt bodyparts if necessary
					if(encKey != null && encKey.equals("masterkey"))
					{
						if(html != null) html = Util.rsaDecrypt(html,MasterKeyCacheService.getMasterPass());
						if(text != null) text = Util.rsaDecrypt(text,MasterKeyCacheService.getMasterPass());
						if(alternate != null) alternate = Util.rsaDecrypt(alternate,MasterKeyCacheService.getMasterPass());
					} 
					else if(encKey != null)
					{
						byte[] key = Base64.decodeBase64(Util.rsaDecrypt(encKey,MasterKeyCacheService.getMasterPass()));
						// The unwrapped symmetric key must be exactly 48 bytes (32 + 16). Any
						// other length throws here, and the catch below only logs it, so the
						// message is left without a parser and shows no content.
						if(key.length != (32+16)) throw new IOException("Cannot get symmetric key from database!");
						if(html != null) html = Util.decryptBase64String(html, key);
						if(text != null) text = Util.decryptBase64String(text, key);
						if(alternate != null) alternate = Util.decryptBase64String(alternate, key);
					}
					
					// Parts are added in the order HTML, plain text, then the alternate part. A
					// part is added only when its column is non-null, so the multipart can end up
					// empty.
					MimeMultipart mixed = new MimeMultipart("alternative");
					
					//and content
					if(html != null)
					{
						MimeBodyPart htmlPart = new MimeBodyPart();
						htmlPart.setContent(html, "text/html");
						mixed.addBodyPart(htmlPart);
					}
					
					if(text != null)
					{
						MimeBodyPart part = new MimeBodyPart();
						part.setContent(text, "text/plain");
						mixed.addBodyPart(part);
					}
					
					if(alternate != null)
					{
						MimeBodyPart part = new MimeBodyPart();
						part.setContent(alternate, alternateType);
						mixed.addBodyPart(part);
					}
					
					MimeMessage msg = new MimeMessage((Session)null);
					//then add the multipart to the message
					msg.setContent(mixed);
					// saveChanges fills in the MIME headers of the synthetic message before the
					// parser reads it.
					msg.saveChanges();
					
					this.mimeParser = new MimeParser(msg, true, Util.getTempFile(context));
				}
				
				refreshAttachmentView(false);
			}
			catch (Exception e)
			{
				log.e("Error decrypting message content: "+e.getMessage(), e.getStackTrace());
			}		
			finally
			{
				if(c != null)
				{
					c.close();
					c = null;
				}
			}
		}
		
		//continue the parsing if necessary
		if(mimeParser != null)
		{
			// The integrity setting must be handed to the parser before parse(), because parsing
			// is where it applies.
			mimeParser.setPGPIgnoreIntegrityProtection(pgpIgnoreIntegrityProtection);
			mimeParser.parse();	
		}
	}
	
	/*
	 * get text / html / alternate contents
	 */
	private void getDisplayableContent()
	{
		textHtml = mimeParser.getHTMLContent(); 
		textPlain = mimeParser.getTextContent();
		textAlternate = mimeParser.getICalContent();
		// The type is always set to text/calendar, so getAlternateView shows a calendar whenever
		// iCal content is non-null.
		textAlternateType = "text/calendar";
		// Attachments are taken from the parser only for downloaded messages. Otherwise the list
		// loaded from the database by refreshAttachmentView is kept.
		if(downloaded) attachmentAdapter = mimeParser.getAttachments();
		
		if(textHtml != null) //check for remote images
		{					
			Pattern img = Pattern.compile("<(?i)img\\s+");
			Pattern src = Pattern.compile("\\s+(?i)src=\"http");						
			// The two patterns are checked independently anywhere in the HTML. Any img tag
			// together with any http src sets the flag, even when they belong to different
			// elements.
			hasRemoteImages = img.matcher(textHtml).find() && src.matcher(textHtml).find();
		}
	}
	
	
	/*
	 * task to load/parse message
	 */
	private class LoadMessageTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground(Void... params)
		{
			String ret = null;
			
			handler.showProgressDialog(context.getString(R.string.localmsg_progress_loading_message), true, dlgCancelListener, false, null);
			
			try
			{
				downloadContentIfNeeded();
				
				createNewMimeParser();
				ret = process();
			}
			catch (IOException e)
			{
				log.e("Error parsing email: "+e.getMessage(), e.getStackTrace());
				ret = e.getMessage();
			}
			catch (MessagingException e)
			{
				log.e("Error parsing email: "+e.getMessage(), e.getStackTrace());
				ret = e.getMessage();
			}
			
			return ret;
		}
		
		public String process()
		{
			if(mimeParser != null)
			{
				//check if we have parsing errors
				if(mimeParser.hasParsingErrors()) 
				{
					log.e("MimeParser returned following errors: "+mimeParser.getParsingErrors());
				}
				
				//decrypt / verify content if necessary
				boolean retry = true;
				// This loop runs again only while retry stays true. retry comes from the last
				// decrypt attempt in a pass, and tryDecryptPGP always returns false, so any pass
				// that includes PGP ends the loop. A successful S/MIME decryption loops again to
				// handle nested encrypted layers.
				while(retry && (mimeParser.isSMIMEEncryptedToDecrypt() || mimeParser.hasPGPEncryptedPartsToDecrypt()))
				{
					handler.setProgressDialogText(context.getString(R.string.localmsg_progress_decrypting_message));
					
					if(mimeParser.isSMIMEEncryptedToDecrypt()) retry = tryDecryptSMIME();
					if(mimeParser.hasPGPEncryptedPartsToDecrypt()) retry = tryDecryptPGP();
				}
				
				if(mimeParser.isSMIMESignedToVerify())
				{
					handler.setProgressDialogText(context.getString(R.string.localmsg_progress_verifying_message));
					tryVerifySMIME();
				}
				if(mimeParser.hasPGPSignedPartsToVerify())
				{
					handler.setProgressDialogText(context.getString(R.string.localmsg_progress_verifying_message));	
					tryVerifyPGP();
				}
				
				getDisplayableContent();
				// Set after each successful process so that observers know the displayed content
				// was rebuilt.
				contentChanged = true;
				handler.updateUI(4);
				
				return mimeParser.getParsingErrors(); // return errors
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			// Only a non-empty error string is shown, and only then is the progress dialog hidden
			// here.
			if(result != null && !result.isEmpty())
			{
				handler.showError(context.getString(R.string.localmsg_error_parsing_email, result));
				handler.hideProgressDialog();
				return;
			}
		}
		
		protected void abort()
		{
			log.d("Aborting message loading!");
			cancel(true);
		}
			
		
		private boolean tryDecryptSMIME()
		{
			//get the decryption key
			HashMap<FullX509Certificate, Integer> decryptionCerts = certDb.getCertificateForKeys(getAccount().getAccountEmail());
			
			// recipientId is reset so that each attempt searches afresh. For each certificate, the
			// issuer/serial form is tried first, then the subject key identifier. The loop stops
			// at the first certificate the message can be decrypted for.
			recipientId = null;
			FullX509Certificate decCert = null;
			
			Iterator<FullX509Certificate> certs = decryptionCerts.keySet().iterator();
			while(recipientId == null && certs.hasNext())
			{
				decCert = certs.next();
				
				if(mimeParser.canDecryptSmime(new JceKeyTransRecipientId(decCert)))
				{
					recipientId = new JceKeyTransRecipientId(decCert);
				}
				else if(decCert.getSubjectKeyIdentifier() != null 
						&& mimeParser.canDecryptSmime(new KeyTransRecipientId(decCert.getSubjectKeyIdentifier())))
				{
					recipientId = new KeyTransRecipientId(decCert.getSubjectKeyIdentifier());
				}
			}
			
			// If no certificate matched, decCert still holds the last certificate examined, so
			// recipientId is the deciding check here.
			if(recipientId != null && decCert != null)
			{
				try
				{
					smimeDecryptionResult = new ValidationResult.SMIMEDecryptionResult();
					smimeDecryptionResult.encAlgOID = mimeParser.getSmimeEncryptionAlgOID();
					smimeDecryptionResult.decryptionCertificate = decCert;
					smimeDecryptionResult.smimeRecipientStore = mimeParser.getSmimeRecipientStore();
					
					//get cert / key id for this
					smimeDecryptionKeyId = decryptionCerts.get(decCert);
					
					String password = KeyCacheService.getKeyPassword(context, context.getString(R.string.enter_password_for_key, decCert.getSubject()),
							smimeDecryptionKeyId, false);
					if(password != null) return decryptSMIME(password);
				}
				catch (PasswordException e)
				{
					log.e(e.getMessage(), e.getStackTrace());
					handler.showError(e.getMessage());
				} 
				catch (MasterPasswordNotEnteredException e)
				{
					// Without the master password, nothing can be decrypted now. The flag asks for
					// a reload when the message is next opened.
					reloadonopen = true;
				}
			}
			else //no decryption key available
			{
				handler.showError(context.getString(R.string.localmsg_error_no_key_to_decrypt));
			}
			
			return false;
		}
		
		
		private void tryVerifySMIME()
		{
			try
			{
				smimeValidationResult = new ValidationResult.SignatureValidationResult();
				mimeParser.verifySMIME(smimeHelper);
				smimeValidationResult = mimeParser.getSmimeSignatureValidationResult();
				
			}
			catch (MessagingException e)
			{
				log.e("Error verifying smime signature: "+e.getMessage(), e.getStackTrace());
				smimeValidationResult.errors.add("Error verifying signature: "+e.getMessage());
			}
			catch (IOException e)
			{
				log.e("Error verifying smime signature: "+e.getMessage(), e.getStackTrace());
				smimeValidationResult.errors.add("Error verifying signature: "+e.getMessage());
			}
			catch (CMSException e)
			{
				log.e("Error verifying smime signature: "+e.getMessage(), e.getStackTrace());
				smimeValidationResult.errors.add("Error verifying signature: "+e.getMessage());
			}
			catch (CertificateException e)
			{
				log.e("Error verifying smime signature: "+e.getMessage(), e.getStackTrace());
				smimeValidationResult.errors.add("Error verifying signature: "+e.getMessage());
			}
			catch (OperatorCreationException e)
			{
				log.e("Error verifying smime signature: "+e.getMessage(), e.getStackTrace());
				smimeValidationResult.errors.add("Error verifying signature: "+e.getMessage());
			}
		}
		
		private boolean tryDecryptPGP()
		{
			//get the decryption key(s) and find ours
			HashMap<Long, Integer> decryptionKeys = certDb.getPGPKeyIDs();
			
			//check if we have a matching key for this messag
			List<Long> ids = mimeParser.getPgpRecipientKeyIds();
			for(Long keyid : ids)
			{
				if(decryptionKeys.containsKey(keyid))
				{
					// The first recipient key id found in the local key table wins, and the loop
					// stops there. The map value is the key's database id, not the PGP key id.
					pgpKeyDbId = decryptionKeys.get(keyid);
					break;
				}
			}
			
			// With no stored key matching, a recipient id of -123 switches to password decryption.
			// pgpKeyDbId becomes -2, which decryptPGP reads as "use the passphrase".
			if(pgpKeyDbId == -1 && ids.contains(-123L)) //recipient key id -123 marks a message encrypted with a password
			{
				pgpKeyDbId = -2;
				
				//ask for password
				PasswordDialog.askKeyPassword(context, context.getString(R.string.enter_password), -1, true, false);
			} 
			else if(pgpKeyDbId == -1) //no decryption key available
			{
				handler.showError(context.getString(R.string.localmsg_error_no_key_to_decrypt));
			} 
			else
			{
				try
				{
					String password = KeyCacheService.getKeyPassword(context, 
							context.getString(R.string.enter_password_for_key, certDb.getPGPSubject(pgpKeyDbId)),
							pgpKeyDbId, true);
					// The decryptPGP result is not used, so the loop in process() ends after this
					// attempt either way.
					if(password != null) decryptPGP(password);
				} 
				catch (PasswordException e)
				{
					log.e(e.getMessage(), e.getStackTrace());
					handler.showError(e.getMessage());
				} 
				catch (MasterPasswordNotEnteredException e)
				{
					reloadonopen = true;
				}
			}
			
			return false;
		}
		
		
		private void tryVerifyPGP()
		{
			try
			{
				mimeParser.verifyPGP(certDb);
				if(mimeParser.getPgpInlineVerificationResult().isEmpty()) pgpValidationResult = mimeParser.getPgpMimeVerificationResult();
				else pgpValidationResult = mimeParser.getPgpInlineVerificationResult().get(0);
			}
			catch (MessagingException e)
			{
				log.e("Error verifying pgp signature: ", e.getStackTrace());
			}
			catch (PGPException e)
			{
				log.e("Error verifying pgp signature: ", e.getStackTrace());
			}
			catch (IOException e)
			{
				log.e("Error verifying pgp signature: ", e.getStackTrace());
			}
		}
	}
	
	/*
	 * Message decryption if necessary
	 */
	private class DecryptMessageTask extends AsyncTask<String, Void, Void>
	{
		boolean isPGP = false;
		
		public DecryptMessageTask(boolean isPGP)
		{
			this.isPGP = isPGP;
		}
		
		@Override
		protected Void doInBackground(String... password)
		{			
			handler.showProgressDialog(context.getString(R.string.localmsg_progress_decrypting_message), true, dlgCancelListener, false, null);
			
			boolean result = false;
			// password[0] is required, so decryptMessage must pass exactly one value.
			if(isPGP) result = decryptPGP(password[0]);
			else result = decryptSMIME(password[0]);
			
			// The dialog is hidden before the result is checked, so it also closes on failure.
			handler.hideProgressDialog();
			
			if(result)
			{
				getDisplayableContent();
				contentChanged = true;
				handler.updateUI(4);
			}
			
			return null;
		}

		protected void abort()
		{
			log.d("Aborting message decryption!");
			cancel(true);
		}
	}
	
	
	/** 
	 * cancel any running tasks 
	 */	
	public void abortTasks()
	{
		handler.hideProgressDialog();
		if(loadMsgTask != null) loadMsgTask.abort();
		if(decryptTask != null) decryptTask.abort();
	}
	
	
	/**
	 * call the MessageDecryption Task
	 * @param isPGP 
	 */
	public void decryptMessage(String password, boolean isPGP)
	{
		decryptTask = new DecryptMessageTask(isPGP);
		decryptTask.execute(password);
	}
	
	/* cancel listener for progress dialog 
	 * 
	 *  finish activity if loading of content is cancelled
	 */
	private DialogInterface.OnCancelListener dlgCancelListener = new DialogInterface.OnCancelListener()
	{
		public void onCancel(DialogInterface dialog)
		{
			// Cancelling the progress dialog aborts both tasks and then closes the screen through
			// the handler.
			abortTasks();
			handler.exit();
		}
	};
	
	private SMimeProcessor.SMIMEProcessorHelper smimeHelper = new SMimeProcessor.SMIMEProcessorHelper()
	{
		@Override
		public String getErrorText(int errorcode)
		{
			if(context != null)
			{
				if(errorcode == 0)
				{
					return context.getString(R.string.sigvalidator_error_noemail);
				}
				else if(errorcode == 1)
				{
					return context.getString(R.string.sigvalidator_error_modified);
				}
				else if(errorcode == 2)
				{
					return context.getString(R.string.sigvalidator_error_wrongkeyusage);
				}
				else if(errorcode == 3)
				{
					return context.getString(R.string.sigvalidator_error_extkeyusagemissing);
				}
				else if(errorcode == 4)
				{
					return context.getString(R.string.sigvalidator_error_extkeyusagemissing);
				}
			}
			
			return "";
		}		
	};
}
