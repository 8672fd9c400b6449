package at.brirono.ews;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.UUID;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.IllegalWriteException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import microsoft.exchange.webservices.data.AttachmentCollection;
import microsoft.exchange.webservices.data.BasePropertySet;
import microsoft.exchange.webservices.data.BodyType;
import microsoft.exchange.webservices.data.EmailAddress;
import microsoft.exchange.webservices.data.EmailAddressCollection;
import microsoft.exchange.webservices.data.EmailMessage;
import microsoft.exchange.webservices.data.EmailMessageSchema;
import microsoft.exchange.webservices.data.ExchangeService;
import microsoft.exchange.webservices.data.ExtendedProperty;
import microsoft.exchange.webservices.data.ExtendedPropertyCollection;
import microsoft.exchange.webservices.data.ExtendedPropertyDefinition;
import microsoft.exchange.webservices.data.Importance;
import microsoft.exchange.webservices.data.Item;
import microsoft.exchange.webservices.data.ItemId;
import microsoft.exchange.webservices.data.ItemSchema;
import microsoft.exchange.webservices.data.MapiPropertyType;
import microsoft.exchange.webservices.data.MessageBody;
import microsoft.exchange.webservices.data.PropertySet;
import microsoft.exchange.webservices.data.ServiceLocalException;

import org.bouncycastle.mail.smime.util.SharedFileInputStream;

/**
 * Read-only JavaMail view of one Exchange item. Attributes, headers, body/attachment info and the
 * full MIME content are each fetched lazily by a separate bind on first use and then cached.
 */
public class ExchangeMessage extends MimeMessage
{
	//prop definitions
	private static final ExtendedPropertyDefinition PR_TRANSPORT_MESSAGE_HEADERS =
			new ExtendedPropertyDefinition(0x007D, MapiPropertyType.String);

	protected static final PropertySet PROPERTY_SET_ATTRIBUTES = new PropertySet(BasePropertySet.FirstClassProperties,
			EmailMessageSchema.Size,
			EmailMessageSchema.ItemClass);

	/**
	 * Adds the transport headers to the attribute set, so one bind serves both header and
	 * attribute getters.
	 */
	protected static final PropertySet PROPERTY_SET_HEADERS = new PropertySet(BasePropertySet.FirstClassProperties,
			EmailMessageSchema.Size,
			EmailMessageSchema.ItemClass,
			ItemSchema.InternetMessageHeaders,
			PR_TRANSPORT_MESSAGE_HEADERS);

	/**
	 * Shared static instance; loadTextAndAttachmentInfo sets the requested body type on a copy of
	 * it, so concurrent loads don't see each other's setting.
	 */
	protected static final PropertySet PROPERTY_SET_TEXT_AND_ATT = new PropertySet(
			EmailMessageSchema.Body,
			ItemSchema.HasAttachments,
			ItemSchema.Attachments);

	private ExchangeService service = null;
	private MimeMessage mimeMessage = null;
	private EmailMessage item = null;
	private ItemId id = null;

	private boolean headerIsSet = false;
	private boolean bodyAndAttLoaded = false;
	private String textBody = null;
	private String htmlBody = null;
	private AttachmentCollection attachments = null;

	private File tempFolder = null;

	/**
	 * Wraps an item that is already bound. A header parse failure is swallowed so that
	 * construction still succeeds, and loadHeaders retries later.
	 */
	protected ExchangeMessage(ExchangeService service, EmailMessage item, boolean loadHeaders) throws ServiceLocalException
	{
		// Every instance gets a session built from empty properties; mail properties from
		// elsewhere are not used.
		super(Session.getDefaultInstance(new Properties()));
		this.service = service;
		this.id = item.getId();
		this.item = item;
		if (loadHeaders)
		{
			try
			{
				setHeaders();
				headerIsSet = true;
			}
			catch (MessagingException e)
			{
				//headers stay unset and are loaded on demand
			}
		}
	}


	/**
	 * Construct a ExchangeMessage object for the given id.  The actual
	 * item isn't retrieved until some attribute of it is needed.
	 *
	 * @param service    the exchange service to load the item from
	 * @param id         the id of the item
	 * @param tempFolder folder for temporary mime files or null to load into memory
	 */
	public ExchangeMessage(ExchangeService service, ItemId id, File tempFolder)
	{
		super(Session.getDefaultInstance(new Properties()));
		this.service = service;
		this.id = id;
		this.tempFolder = tempFolder;
	}

	public ExchangeMessage(ExchangeService service)
	{
		this(service, null, null);
	}

	public ExchangeMessage(ExchangeService service, ItemId id)
	{
		this(service, id, null);
	}


	/**
	 * Return the InputStream too the content.
	 */
	@Override
	public InputStream getInputStream() throws IOException, MessagingException
	{
		loadMessage();
		return mimeMessage.getDataHandler().getInputStream();
	}

	/**
	 * Return the RAW InputStream too the content.
	 */
	@Override
	public InputStream getRawInputStream() throws MessagingException
	{
		loadMessage();
		return mimeMessage.getRawInputStream();
	}

	/**
	 * Return a stream to read just the content, without any header lines.
	 */
	@Override
	protected InputStream getContentStream() throws MessagingException
	{
		loadMessage();
		return mimeMessage.getRawInputStream();
	}

	/**
	 * Write this object out as an RFC 822 Internet format message.
	 */
	@Override
	public void writeTo(OutputStream os) throws IOException, MessagingException
	{
		loadMessage();
		mimeMessage.writeTo(os);
	}


	/**
	 * return the gets the id of the exchangemessage
	 *
	 * @return id
	 */
	public String getId()
	{
		return (id != null ? id.getUniqueId() : null);
	}


	/**
	 * Set the from address.  This operation is not supported.
	 */
	@Override
	public void setFrom(Address address) throws MessagingException
	{
		throw new IllegalWriteException("ExchangeMessage is read-only");
	}

	/**
	 * Add to the from addresses.  This operation is not supported.
	 */
	@Override
	public void addFrom(Address[] addresses) throws MessagingException
	{
		throw new IllegalWriteException("ExchangeMessage is read-only");
	}

	/**
	 * Set the sender.  This operation is not supported.
	 */
	@Override
	public void setSender(Address address) throws MessagingException
	{
		throw new IllegalWriteException("ExchangeMessage is read-only");
	}

	/**
	 * Set the recipients.  This operation is not supported.
	 */
	@Override
	public void setRecipients(Message.RecipientType type, Address[] addresses) throws MessagingException
	{
		throw new IllegalWriteException("ExchangeMessage is read-only");
	}

	/**
	 * Add to the list of recipients.  This operation is not supported.
	 */
	@Override
	public void addRecipients(Message.RecipientType type, Address[] addresses) throws MessagingException
	{
		throw new IllegalWriteException("ExchangeMessage is read-only");
	}

	/**
	 * Set the addresses this message should be replied to.  This operation is not supported.
	 */
	@Override
	public void setReplyTo(Address[] addresses) throws MessagingException
	{
		throw new IllegalWriteException("ExchangeMessage is read-only");
	}

	/**
	 * Set the subject header.  This operation is not supported.
	 */
	@Override
	public void setSubject(String subject, String charset) throws MessagingException
	{
		throw new IllegalWriteException("ExchangeMessage is read-only");
	}

	/**
	 * Set the sent date header.  This operation is not supported.
	 */
	@Override
	public void setSentDate(Date d) throws MessagingException
	{
		throw new IllegalWriteException("ExchangeMessage is read-only");
	}

	/**
	 * Return all the values for the specified header. Will return <code>null</code> if no headers with the specified
	 * name exist.
	 */
	@Override
	public String[] getHeader(String name) throws MessagingException
	{
		loadHeaders();
		return headers.getHeader(name);
	}

	/**
	 * Return all values for the specified header, as a single String, with headers
	 * separated by the delimiter. If the delimiter is <code>null</code>, only the
	 * first header is returned.
	 */
	@Override
	public String getHeader(String name, String delimiter) throws MessagingException
	{
		loadHeaders();
		return headers.getHeader(name, delimiter);
	}

	/**
	 * Get all headers of this message.
	 */
	@Override
	public Enumeration getAllHeaders() throws MessagingException
	{
		loadHeaders();
		return super.getAllHeaders();
	}

	/**
	 * Get the headers whose names are in the given list.
	 */
	@Override
	public Enumeration getMatchingHeaders(String[] names) throws MessagingException
	{
		loadHeaders();
		return super.getMatchingHeaders(names);
	}

	/**
	 * Get the headers whose names are not in the given list.
	 */
	@Override
	public Enumeration getNonMatchingHeaders(String[] names)
			throws MessagingException
	{
		loadHeaders();
		return super.getNonMatchingHeaders(names);
	}

	/**
	 * Add a raw header line.  This operation is not supported.
	 */
	@Override
	public void addHeaderLine(String line)
			throws MessagingException
	{
		throw new IllegalWriteException("ExchangeMessage is read-only");
	}

	/**
	 * Get all header lines
	 */
	@Override
	public Enumeration getAllHeaderLines() throws MessagingException
	{
		loadHeaders();
		return super.getAllHeaderLines();
	}

	/**
	 * Get matching header lines
	 */
	@Override
	public Enumeration getMatchingHeaderLines(String[] names) throws MessagingException
	{
		loadHeaders();
		return super.getMatchingHeaderLines(names);
	}

	/**
	 * Get non-matching header lines
	 */
	@Override
	public Enumeration getNonMatchingHeaderLines(String[] names) throws MessagingException
	{
		loadHeaders();
		return super.getNonMatchingHeaderLines(names);
	}

	/**
	 * Returns the size of the message.
	 */
	@Override
	public int getSize()
			throws MessagingException
	{
		loadAttributes();
		try
		{
			return item.getSize();
		}
		catch (ServiceLocalException e)
		{
			return -1;
		}
	}

	/**
	 * Return a Flags object containing the flags of this message.
	 */
	@Override
	public Flags getFlags()
	{
		Flags flags = new Flags();
		try
		{
			loadAttributes();
			if (item.getIsDraft())
			{
				flags.add(Flags.Flag.DRAFT);
			}
			if (item.getIsRead())
			{
				flags.add(Flags.Flag.SEEN);
			}
		}
		catch (MessagingException | ServiceLocalException e)
		{
			//return unchanged flags
		}
		return flags;
	}

	/**
	 * Return the value of the READ flag
	 */
	public boolean isRead() throws MessagingException
	{
		try
		{
			loadAttributes();
			return item.getIsRead();
		}
		catch (ServiceLocalException e)
		{
			throw new MessagingException("Could not determine read state!");
		}
	}

	/**
	 * Get the Date this message was sent. Can return <code>null</code> if not available.
	 */
	@Override
	public Date getSentDate()
			throws MessagingException
	{
		Date d = null;
		try
		{
			loadAttributes();
			Calendar cal = Calendar.getInstance();
			Date dts = item.getDateTimeSent();
			if (dts != null)
			{
				cal.setTimeInMillis(dts.getTime());
				d = cal.getTime();
			}
		}
		catch (ServiceLocalException e)
		{
			//no valid Date
		}
		return d;
	}

	/**
	 * Get the subject of this message.
	 */
	@Override
	public String getSubject()
			throws MessagingException
	{
		loadAttributes();
		try
		{
			return item.getSubject();
		}
		catch (ServiceLocalException e)
		{
			return null;
		}
	}

	/**
	 * The "From" attribute contains the identity of the person(s) who wished this message to be sent.
	 * The "From" attribute must be present in Message, but the implementation can also allow this method
	 * to retrun null if the from line is missing.
	 */
	@Override
	public Address[] getFrom()
			throws MessagingException
	{
		loadHeaders();
		try
		{
			return super.getFrom();
		}
		catch (AddressException e)
		{
			return null; //invalid address
		}
	}

	/**
	 * The "From" attribute contains the identity of the person(s) who wished this message to be sent. The "From"
	 * attribute must be present in Message, but the implementation can also allow this method to retrun null if the
	 * from line is missing.
	 */
	public Address[] getExFrom()
	{
		try
		{
			loadAttributes();
			InternetAddress addr = null;
			EmailAddress bind = item.getSender();
			if (bind != null)
			{
				addr = new InternetAddress();
				// The literal text "null" is treated as absent, like a real null.
				if (bind.getAddress() != null && !bind.getAddress().equals("null"))
				{
					addr.setAddress(bind.getAddress());
				}
				if (bind.getName() != null && !bind.getName().equals("null"))
				{
					try
					{
						addr.setPersonal(bind.getName());
					}
					catch (UnsupportedEncodingException e)
					{
						//no problem - the personal name just stays unset
					}
				}
				// A sender with neither a usable address nor a name still gives a one-element
				// array holding an empty InternetAddress.
				return new Address[]{addr};
			}
		}
		catch (ServiceLocalException | MessagingException e)
		{
			//no email address could be extracted
		}
		return null;
	}

	/**
	 * Get the recipients of the given type from the message headers.
	 */
	@Override
	public Address[] getRecipients(Message.RecipientType type) throws MessagingException
	{
		loadHeaders();
		try
		{
			return super.getRecipients(type);
		}
		catch (AddressException e)
		{
			return null; //invalid address
		}
	}

	/**
	 * Get the TO, CC or BCC recipients of the given type from the exchange item.
	 */
	public Address[] getExRecipients(Message.RecipientType type)
	{
		ArrayList addrList = new ArrayList<InternetAddress>();
		try
		{
			loadAttributes();
			EmailAddressCollection recipients = null;
			if (type == Message.RecipientType.TO)
			{
				recipients = item.getToRecipients();
			}
			else if (type == Message.RecipientType.CC)
			{
				recipients = item.getCcRecipients();
			}
			else if (type == Message.RecipientType.BCC)
			{
				recipients = item.getBccRecipients();
			}
			else
			{
				// An exchange item has no recipients of any other type.
				return null;
			}
			for (EmailAddress recipient : recipients)
			{
				InternetAddress addr = new InternetAddress();
				if (recipient.getAddress() != null && !recipient.getAddress().equals("null"))
				{
					addr.setAddress(recipient.getAddress());
				}
				if (recipient.getName() != null && !recipient.getName().equals("null"))
				{
					try
					{
						addr.setPersonal(recipient.getName());
					}
					catch (UnsupportedEncodingException e)
					{
						//no problem the name just stays unset
					}
				}
				addrList.add(addr);
			}
			// Returns an empty array, not null, when the collection has no entries.
			return (Address[]) addrList.toArray(new InternetAddress[addrList.size()]);
		}
		catch (ServiceLocalException | MessagingException e)
		{
			//if something goes wrong no addresses can be retrieved
		}
		return null;
	}

	/**
	 * Returns all the addresses this message has to be replied to. This method will always return null if this
	 * information is not present.
	 */
	@Override
	public Address[] getReplyTo() throws MessagingException
	{
		loadHeaders();
		try
		{
			return super.getReplyTo();
		}
		catch (AddressException e)
		{
			return null; //invalid address
		}
	}

	/**
	 * Returns all the addresses this message has to be replied to. This method will always return null if this
	 * information is not present.
	 */
	public Address[] getExReplyTo()
	{
		ArrayList addrList = new ArrayList<InternetAddress>();
		try
		{
			loadAttributes();
			EmailAddressCollection recipients = null;
			recipients = item.getReplyTo();
			for (EmailAddress recipient : recipients)
			{
				InternetAddress addr = new InternetAddress();
				if (recipient.getAddress() != null && !recipient.getAddress().equals("null"))
				{
					addr.setAddress(recipient.getAddress());
				}
				if (recipient.getName() != null && !recipient.getName().equals("null"))
				{
					try
					{
						addr.setPersonal(recipient.getName());
					}
					catch (UnsupportedEncodingException e)
					{
						//no problem
					}
				}
				addrList.add(addr);
			}
			return (Address[]) addrList.toArray(new InternetAddress[addrList.size()]);
		}
		catch (ServiceLocalException | MessagingException e)
		{
			//no valid addresses could be extracted
		}
		return null;
	}

	/**
	 * Get the Message-ID for this particular Message.
	 */
	@Override
	public String getMessageID() throws MessagingException
	{
		loadHeaders();
		return super.getMessageID();
	}

	/**
	 * Get the Internet Message ID for this particular Message.
	 */
	public String getExMessageID()
	{
		try
		{
			loadAttributes();
			return item.getInternetMessageId();
		}
		catch (ServiceLocalException | MessagingException e)
		{
			//no internetmessageid available
		}
		// Unlike the other Ex getters, this returns an empty string rather than null on failure.
		return "";
	}

	/**
	 * Get the PRIORITY of this message.
	 */
	public String getImportance()
			throws MessagingException
	{
		String importanceVal = "";
		// Only headers are loaded here; the importance comes from whichever item the header bind
		// produced.
		loadHeaders();
		try
		{
			Importance importance = item.getImportance();
			// If the importance is null, this throws a NullPointerException, which the catch does
			// not handle. Any value other than these three leaves the result empty.
			if (importance.equals(Importance.High))
			{
				importanceVal = "high";
			}
			else if (importance.equals(Importance.Normal))
			{
				importanceVal = "normal";
			}
			else if (importance.equals(Importance.Low))
			{
				importanceVal = "low";
			}
		}
		catch (ServiceLocalException e)
		{
			//no importance available
		}
		return importanceVal;
	}


	/**
	 * Is this Part of the specified MIME type? Note that this test must be case-insensitive. Parameters on the MIME
	 * type are ignored. This method can be used both for singlepart and multipart messages.
	 */
	@Override
	public boolean isMimeType(String mime_type) throws MessagingException
	{
		loadHeaders();
		return super.isMimeType(mime_type);
	}

	/**
	 * Returns the Content-Type of the content of this message. The returned String must not be null. If the
	 * Content-type header field is unavailable, it's value must be defaulted as described in RFC 2045.
	 */
	@Override
	public String getContentType() throws MessagingException
	{
		loadHeaders();
		return super.getContentType();
	}

	/**
	 * Gets the text body if any or null.
	 *
	 * @return the text body or null
	 * @throws MessagingException on access exceptions or load errors
	 */
	public String getTextBody() throws MessagingException
	{
		loadTextAndAttachmentInfo();
		return textBody;
	}

	/**
	 * Gets the html body if any or null.
	 *
	 * @return the html body if exists or null
	 * @throws MessagingException on access exceptions or load errors
	 */
	public String getHTMLBody() throws MessagingException
	{
		loadTextAndAttachmentInfo();
		return htmlBody;
	}

	/**
	 * Gets the attached files if available or null.
	 *
	 * @return attachment collection or null
	 * @throws MessagingException on access exceptions or load errors
	 */
	public AttachmentCollection getAttachments() throws MessagingException
	{
		loadTextAndAttachmentInfo();
		return attachments;
	}

	/**
	 * Get a reference to the ews item.
	 *
	 * @return the item or null
	 */
	public Item getItem()
	{
		return item;
	}

	/**
	 * Will test if the binding to the item is available.
	 *
	 * @return true if binding was successful - otherwise false
	 */
	public boolean bindTest()
	{
		try
		{
			// Replaces any previously bound item, even one bound with a larger property set, with
			// an attribute-only bind.
			item = EmailMessage.bind(service, id, PROPERTY_SET_ATTRIBUTES);
		}
		catch (Exception e)
		{
			//bind could not be made
		}
		return (item != null);
	}

	/**
	 * Load the item if necessary.
	 */
	private void loadAttributes() throws MessagingException
	{
		// Any already bound item is accepted as is, including one bound by loadHeaders.
		if (item == null)
		{
			try
			{
				item = EmailMessage.bind(service, id, PROPERTY_SET_ATTRIBUTES);
			}
			catch (Exception e)
			{
				throw new MessagingException("Error loading attributes: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Loads all headers of the given message to memory.
	 *
	 * @throws MessagingException on a loading error
	 */
	private void loadHeaders() throws MessagingException
	{
		if (!headerIsSet)
		{
			// A failed bind still marks the headers as set, so later calls never retry and see an
			// empty header store. Keep this assignment before the null check.
			try
			{
				// On success this replaces the item field. Getters that read item fields then see
				// the header property set.
				item = EmailMessage.bind(service, id, PROPERTY_SET_HEADERS);
			}
			catch (Exception e)
			{
				headerIsSet = true;
				//no access to the message for whatever reason
			}
			if (item != null)
			{
				try
				{
					setHeaders();
					headerIsSet = true;
				}
				catch (Exception e)
				{
					throw new MessagingException("Error loading headers: " + e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Load text and attachment infos.
	 *
	 * @throws MessagingException on a loading error
	 */
	private void loadTextAndAttachmentInfo() throws MessagingException
	{
		if (!bodyAndAttLoaded)
		{
			MessageBody msgBody = null;
			try
			{
				// Headers are loaded first, so a header bind failure is raised here before any
				// body bind is attempted.
				loadHeaders();
				EmailMessage emailMsg;
				PropertySet localPropertySet = new PropertySet(ExchangeMessage.PROPERTY_SET_TEXT_AND_ATT.getBasePropertySet(),
						ExchangeMessage.PROPERTY_SET_TEXT_AND_ATT.iterator());
				// Two binds are needed because each one returns the body in one format only. The
				// text pass runs first, and the HTML bind's item is then reused for attachments.
				localPropertySet.setRequestedBodyType(BodyType.Text);

				emailMsg = EmailMessage.bind(service, id, localPropertySet);
				msgBody = emailMsg.getBody();
				if (BodyType.Text.equals(msgBody.getBodyType()))
				{
					textBody = MessageBody.getStringFromMessageBody(msgBody);
				}

				localPropertySet.setRequestedBodyType(BodyType.HTML);

				emailMsg = EmailMessage.bind(service, id, localPropertySet);
				msgBody = emailMsg.getBody();
				if (BodyType.HTML.equals(msgBody.getBodyType()))
				{
					htmlBody = MessageBody.getStringFromMessageBody(msgBody);
				}

				// Attachments stay null when the item has none. They are not an empty collection.
				if (emailMsg.getHasAttachments())
				{
					attachments = emailMsg.getAttachments();
				}

				// Set only after both binds succeed, so a failure is retried on the next call.
				bodyAndAttLoaded = true;
			}
			catch (Exception e)
			{
				throw new MessagingException("Error loading message text and attachment info: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Load the mime message if necessary.
	 */
	private void loadMessage() throws MessagingException
	{
		EmailMessage emailMsg;

		if (mimeMessage == null)
		{
			try
			{
				// With no temp folder, the whole MIME content is held in memory as a byte array.
				if (tempFolder == null)
				{
					PropertySet localPropertySet;
					localPropertySet = new PropertySet(ItemSchema.MimeContent);
					emailMsg = EmailMessage.bind(service, id, localPropertySet);
					mimeMessage = new MimeMessage((Session) null, new ByteArrayInputStream(emailMsg.getMimeContent()
							.getContent()));
				}
				else
				{
					// The folder is created on demand. The writable check runs only when the
					// folder already existed or was just created.
					if (!tempFolder.exists() && !tempFolder.mkdirs())
					{
						throw new MessagingException("Error loading message cannot create tempfolder");
					}
					else if (!tempFolder.canWrite())
					{
						throw new MessagingException("Error loading message tempfolder not writeable");
					}
					else
					{
						PropertySet localPropertySet;
						localPropertySet = new PropertySet(ItemSchema.MimeContent);
						// A random UUID name keeps concurrent loads into the same folder from
						// colliding. The file is not deleted here.
						File localTempFilefile = new File(tempFolder, UUID.randomUUID().toString() + ".mime");
						BufferedOutputStream localBufferedOutputStream =
								new BufferedOutputStream(new FileOutputStream(localTempFilefile));
						// Streams the MIME content straight to the file. The shared stream then
						// reads the message back from disk.
						ExchangeServices.bind(service, id, localPropertySet, localBufferedOutputStream);
						SharedFileInputStream localSharedFileInputStream = new SharedFileInputStream(localTempFilefile);
						this.mimeMessage = new MimeMessage((Session) null, localSharedFileInputStream);
					}
				}
			}
			catch (Exception e)
			{
				// Only the message text is kept; the original exception is not attached as the
				// cause.
				throw new MessagingException("Error loading message: " + e.getMessage());
			}
		}
	}

	/**
	 * Set headers not available over the exchangewebservice.
	 *
	 * @throws MessagingException on a header loading error
	 */
	private void setHeaders() throws MessagingException
	{
		if (item != null)
		{
			ExtendedPropertyCollection propertys = null;
			try
			{
				propertys = item.getExtendedProperties();
			}
			catch (ServiceLocalException ex)
			{
				//property loading exception handled later
			}
			if (propertys != null)
			{
				for (ExtendedProperty property : propertys)
				{
					// Each extended property value is cast to String and encoded with the platform
					// default charset before being parsed as header lines.
					ByteArrayInputStream localByteArrayInputStream =
							new ByteArrayInputStream(((String) property.getValue()).getBytes());
					headers.load(localByteArrayInputStream);
				}
			}
			String itemCls = null;
			try
			{
				itemCls = item.getItemClass();
			}
			catch (Exception localException)
			{
				//class could not get loaded
			}
			// S/MIME items may have no Content-Type among the transport headers. A default is set
			// from the item class, so isMimeType and getContentType still report signed or
			// encrypted content. A header that already exists is never overwritten.
			if (itemCls != null && itemCls.equals("IPM.Note.SMIME.MultipartSigned"))
			{
				if (headers.getHeader("Content-Type") == null)
				{
					headers.setHeader("Content-Type", "multipart/signed; protocol=\"application/pkcs7-signature\"");
				}
			}
			else
			{
				if (itemCls != null && itemCls.equals("IPM.Note.SMIME"))
				{
					if (headers.getHeader("Content-Type") == null)
					{
						headers.setHeader("Content-Type", "application/pkcs7-mime");
					}
				}
			}
		}
	}
}
