package at.brirono.javamailext;

import com.sun.mail.util.CRLFOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import javax.activation.ActivationDataFlavor;
import javax.activation.CommandMap;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.activation.MailcapCommandMap;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.mail.smime.SMIMEStreamingProcessor;

/**
 * Content handlers for the S/MIME types (multipart/signed, application/(x-)pkcs7-signature and
 * application/(x-)pkcs7-mime) that work with android-activation.
 * <p>
 * Bouncy Castle's mail jar registers its own handlers for these types (from its META-INF/mailcap
 * and again programmatically whenever one of its S/MIME classes is loaded). They are built against
 * java.awt.datatransfer.DataFlavor, which android-activation does not use (and Android does not
 * have): loading them fails with an ArrayStoreException or NoClassDefFoundError, so every
 * getContent() or writeTo() of a signed or encrypted message would fail. This command map answers
 * for these types itself and leaves all others to the mailcap files. Bouncy Castle adds its entries
 * to whatever MailcapCommandMap is the default, which keeps this one in place.
 */
public class SMIMECommandMap extends MailcapCommandMap {

	/**
	 * Makes this command map the default one (once).
	 */
	public static synchronized void install() {
		// Repeated calls keep the installed map, together with the entries Bouncy Castle added to
		// it.
		if (!(CommandMap.getDefaultCommandMap() instanceof SMIMECommandMap)) {
			CommandMap.setDefaultCommandMap(new SMIMECommandMap());
		}
	}

	@Override
	public synchronized DataContentHandler createDataContentHandler(String mimeType) {
		if (mimeType != null) {
			String type = mimeType;
			// Parameters such as "; protocol=..." are dropped before comparing.
			int semi = type.indexOf(';');
			if (semi >= 0)
				type = type.substring(0, semi);
			// Locale.ENGLISH keeps lower-casing independent of the device locale.
			type = type.trim().toLowerCase(Locale.ENGLISH);
			if (type.equals("multipart/signed"))
				return new MultipartSignedHandler();
			if (type.equals("application/pkcs7-signature") || type.equals("application/x-pkcs7-signature")
					|| type.equals("application/pkcs7-mime") || type.equals("application/x-pkcs7-mime"))
				return new PKCS7Handler(type);
		}
		// All other types, and a null type, are answered by the mailcap entries.
		return super.createDataContentHandler(mimeType);
	}

	/**
	 * multipart/signed: read as MimeMultipart; written with CRLF line ends throughout, the
	 * canonical form the signature of the first part was made over.
	 */
	private static class MultipartSignedHandler implements DataContentHandler {
		private final ActivationDataFlavor flavor = new ActivationDataFlavor(MimeMultipart.class, "multipart/signed", "Multipart Signed");

		@Override
		public ActivationDataFlavor[] getTransferDataFlavors() {
			return new ActivationDataFlavor[]{flavor};
		}

		@Override
		public Object getTransferData(ActivationDataFlavor df, DataSource ds) throws IOException {
			if (flavor.equals(df))
				return getContent(ds);
			// Any other flavor gives null.
			return null;
		}

		@Override
		public Object getContent(DataSource ds) throws IOException {
			try {
				return new MimeMultipart(ds);
			} catch (MessagingException e) {
				IOException ioe = new IOException("Error parsing multipart/signed content: " + e.getMessage());
				ioe.initCause(e);
				throw ioe;
			}
		}

		@Override
		public void writeTo(Object obj, String mimeType, OutputStream os) throws IOException {
			if (!(obj instanceof MimeMultipart))
				throw new IOException("unknown object in writeTo " + obj);
			// CRLFOutputStream turns every bare CR or LF into CRLF.
			CRLFOutputStream out = new CRLFOutputStream(os);
			try {
				((MimeMultipart) obj).writeTo(out);
			} catch (MessagingException e) {
				IOException ioe = new IOException("Error writing multipart/signed content: " + e.getMessage());
				ioe.initCause(e);
				throw ioe;
			}
			// Flushed but not closed, since the stream belongs to the caller.
			out.flush();
		}
	}

	/**
	 * PKCS#7 signatures and envelopes: read as the decoded byte stream; written from the objects
	 * Bouncy Castle's generators put into the parts (body part, bytes, stream or streaming
	 * processor).
	 */
	private static class PKCS7Handler implements DataContentHandler {
		private final ActivationDataFlavor flavor;

		PKCS7Handler(String mimeType) {
			flavor = new ActivationDataFlavor(InputStream.class, mimeType, "PKCS7");
		}

		@Override
		public ActivationDataFlavor[] getTransferDataFlavors() {
			return new ActivationDataFlavor[]{flavor};
		}

		@Override
		public Object getTransferData(ActivationDataFlavor df, DataSource ds) throws IOException {
			if (flavor.equals(df))
				return getContent(ds);
			return null;
		}

		@Override
		public Object getContent(DataSource ds) throws IOException {
			// The caller has to close the returned stream.
			return ds.getInputStream();
		}

		@Override
		public void writeTo(Object obj, String mimeType, OutputStream os) throws IOException {
			if (obj instanceof MimeBodyPart) {
				try {
					((MimeBodyPart) obj).writeTo(os);
				} catch (MessagingException e) {
					IOException ioe = new IOException("Error writing PKCS7 content: " + e.getMessage());
					ioe.initCause(e);
					throw ioe;
				}
			} else if (obj instanceof byte[]) {
				os.write((byte[]) obj);
			} else if (obj instanceof InputStream) {
				InputStream in = (InputStream) obj;
				byte[] buf = new byte[4096];
				int read;
				// read() gives -1 at end of stream, which ends the loop.
				while ((read = in.read(buf)) > 0)
					os.write(buf, 0, read);
				in.close();
			} else if (obj instanceof SMIMEStreamingProcessor) {
				((SMIMEStreamingProcessor) obj).write(os);
			} else {
				throw new IOException("unknown object in writeTo " + obj);
			}
		}
	}
}
