/*
 * Identifies which CMS structure a piece of DER data holds by reading only the content-type OID of
 * its outer ContentInfo. The byte-array and InputStream overloads parse the first ASN.1 object,
 * require it to be a sequence, and pass it to the sequence-parser overload, which compares the OID
 * with the known CMS types. An unrecognised OID, a non-sequence first object or a caught
 * IOException all come back as UNKNOWN rather than an exception, the latter two being logged.
 */
package at.brirono.android.r2mail2.crypto;

import at.brirono.android.r2mail2.FileLogger;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfoParser;

/*
SMIME specific helper functions
 */
public class SMIMEInspector
{
	/**
	 * Get CMSContentType from a ASN1SequenceParser
	 * @param data initialised ASN1SequenceParser
	 * @return CMSContentType
	 */
	public static CMSContentType getContentType(ASN1SequenceParser data) {
		// UNKNOWN is the default kept when the OID matches none of the branches or reading it
		// fails.
		CMSContentType ct = CMSContentType.UNKNOWN;
		try {
			// ContentInfoParser reads the content-type OID as the first element of the sequence;
			// the content itself is never parsed here.
			ContentInfoParser cip = new ContentInfoParser(data);
			ASN1ObjectIdentifier type = cip.getContentType();
			// Calling equals on the constant keeps a null type from throwing; it simply falls
			// through to UNKNOWN.
			if (CMSObjectIdentifiers.data.equals(type)) {
				ct = CMSContentType.DATA;
			} else if (CMSObjectIdentifiers.signedData.equals(type)) {
				ct = CMSContentType.SIGNEDDATA;
			} else if (CMSObjectIdentifiers.envelopedData.equals(type)) {
				ct = CMSContentType.ENVELOPEDDATA;
			} else if (CMSObjectIdentifiers.signedAndEnvelopedData.equals(type)) {
				ct = CMSContentType.SIGNEDANDENVELOPEDDATA;
			} else if (CMSObjectIdentifiers.digestedData.equals(type)) {
				ct = CMSContentType.DIGESTEDDATA;
			} else if (CMSObjectIdentifiers.encryptedData.equals(type)) {
				ct = CMSContentType.ENCRYPTEDDATA;
			} else if (CMSObjectIdentifiers.compressedData.equals(type)) {
				ct = CMSContentType.COMPRESSEDDATA;
			}
		}
		catch (IOException e)
		{
			// The failure is logged and UNKNOWN returned, so callers can't tell a read error from
			// an unrecognised type.
			FileLogger.ERROR("IOException retrieving CMS content type", e.getStackTrace());
		}
		return ct;
	}

	/**
	 * Get CMSContentType from a byte[]
	 * @param incoming binary data
	 * @return CMSContentType
	 */
	public static CMSContentType getContentType(byte[] incoming) {
		CMSContentType ct = CMSContentType.UNKNOWN;
		try {
			// Only the first ASN.1 object in the array is read; any bytes after it are ignored.
			ASN1StreamParser asp = new ASN1StreamParser(incoming);
			// Checks the type before casting, so non-sequence or empty input is logged and gives
			// UNKNOWN instead of throwing, as in the InputStream overload.
			ASN1Encodable obj = asp.readObject();
			if (obj instanceof ASN1SequenceParser) {
				ASN1SequenceParser sp = (ASN1SequenceParser) obj;
				ct = getContentType(sp);
			} else {
				FileLogger.INFO("Object is not a ASN1SequenceParser.");
			}
		}
		catch (IOException e)
		{
			FileLogger.ERROR("IOException retrieving CMS content type", e.getStackTrace());
		}
		return ct;
	}

	/**
	 * Get CMSContentType from a InputStream
	 * @param incoming binary data stream
	 * @return CMSContentType
	 */
	public static CMSContentType getContentType(InputStream incoming) {
		CMSContentType ct = CMSContentType.UNKNOWN;
		try {
			// Parsing pulls bytes from the caller's stream, so afterwards the stream is no longer
			// at its start, and it isn't closed here.
			ASN1StreamParser asp = new ASN1StreamParser(incoming);
			ASN1Encodable obj = asp.readObject();
			if (obj instanceof ASN1SequenceParser) {
				ASN1SequenceParser sp = (ASN1SequenceParser) obj;
				ct = getContentType(sp);
			} else {
				FileLogger.INFO("Object is not a ASN1SequenceParser.");
			}
		}
		catch (IOException e)
		{
			FileLogger.ERROR("IOException retrieving CMS content type", e.getStackTrace());
		}
		return ct;
	}

	/**
	 * UNKNOWN doubles as the result for parse failures and non-sequence input, not only for
	 * unlisted OIDs.
	 */
	public enum CMSContentType {
		UNKNOWN,
		DATA,
		SIGNEDDATA,
		ENVELOPEDDATA,
		SIGNEDANDENVELOPEDDATA,
		DIGESTEDDATA,
		ENCRYPTEDDATA,
		COMPRESSEDDATA
	}
}
