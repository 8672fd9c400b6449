/*
 * Static factories that each return an IMAPFolder.ProtocolCommand, which IMAPFolder.doCommand runs
 * with the folder's IMAPProtocol connection. Copy and move commands encode the target folder name
 * with the IMAP mailbox encoder. They parse the server responses through getCopyUID or getCopyUIDs
 * to report the new UIDs. The label, delete and expunge commands return a Boolean taken from the
 * status of the last, tagged response.
 */
package at.brirono.javamailext;

import com.sun.mail.iap.Argument;
import com.sun.mail.iap.ProtocolException;
import com.sun.mail.iap.Response;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.protocol.BASE64MailboxEncoder;
import com.sun.mail.imap.protocol.IMAPProtocol;
import com.sun.mail.imap.protocol.UIDSet;

/**
 * Raw IMAP commands (UID COPY/MOVE/EXPUNGE, Gmail label handling).
 */
public class R2IMAPProtocol {
  
  /**
   * Sends a single UID COPY and returns a Long. It holds the new UID, -1 if the server sent no
   * COPYUID code, or -2 if the command was not OK.
   */
  public static IMAPFolder.ProtocolCommand getCopyMessageByUIDCommand(final long uid, final String foldername) {
    IMAPFolder.ProtocolCommand pc = new IMAPFolder.ProtocolCommand() {
      public Object doCommand(IMAPProtocol protocol) throws ProtocolException {
        String mailboxTo = BASE64MailboxEncoder.encode(foldername);
        Argument args = new Argument();
        args.writeNumber(uid);
        args.writeString(mailboxTo);
        return getCopyUID(protocol.command("UID COPY", args));
      }
    };
    return pc;
  }
  
  public static IMAPFolder.ProtocolCommand getCopyMessagesByUIDCommand(final long[] uids, final String foldername) {
    IMAPFolder.ProtocolCommand pc = new IMAPFolder.ProtocolCommand() {
      public Object doCommand(IMAPProtocol protocol) throws ProtocolException {
        String mailboxTo = BASE64MailboxEncoder.encode(foldername);
        Argument args = new Argument();
        // UIDSet.createUIDSets collapses the UIDs into ranges, so {3,4,5,9} becomes "3:5,9".
        // Writing it as an atom sends it unquoted, as the set syntax needs.
        args.writeAtom(UIDSet.toString(UIDSet.createUIDSets(uids)));
        args.writeString(mailboxTo);
        return getCopyUIDs(protocol.command("UID COPY", args));
      }
    };
    return pc;
  }
  
  /**
   * Works like the single copy but uses UID MOVE. A COPYUID code sent by the server is parsed the
   * same way to get the new UID.
   */
  public static IMAPFolder.ProtocolCommand getMoveMessageByUIDCommand(final long uid, final String foldername) {
    IMAPFolder.ProtocolCommand pc = new IMAPFolder.ProtocolCommand() {
      public Object doCommand(IMAPProtocol protocol) throws ProtocolException {
        String mailboxTo = BASE64MailboxEncoder.encode(foldername);
        Argument args = new Argument();
        args.writeNumber(uid);
        args.writeString(mailboxTo);
        return getCopyUID(protocol.command("UID MOVE", args));
      }
    };
    return pc;
  }
  
  /**
   * Plain COPY addresses the message by sequence number. That number shifts after expunges, unlike
   * the UIDs used by the other commands.
   */
  public static IMAPFolder.ProtocolCommand getCopyMessageBySeqNrCommand(final int seqnr, final String foldername) {
    IMAPFolder.ProtocolCommand pc = new IMAPFolder.ProtocolCommand() {
      public Object doCommand(IMAPProtocol protocol) throws ProtocolException {
        String mailboxTo = BASE64MailboxEncoder.encode(foldername);
        Argument args = new Argument();
        args.writeNumber(seqnr);
        args.writeString(mailboxTo);
        return getCopyUID(protocol.command("COPY", args));
      }
    };
    return pc;
  }
  
  public static IMAPFolder.ProtocolCommand getExpungeByUIDCommand(final long uid) {
    IMAPFolder.ProtocolCommand pc = new IMAPFolder.ProtocolCommand() {
      public Object doCommand(IMAPProtocol protocol) throws ProtocolException {
        Argument args = new Argument();
        args.writeNumber(uid);
        Response[] response = protocol.command("UID EXPUNGE", args);
        // Only the tagged completion, the last response, decides the Boolean result.
        if (!response[response.length-1].isOK()) return false;
        return true;
      }
    };
    return pc;
  }
  
  /**
   * Moves a Gmail message by labels: the target label is added first, then the source label is
   * removed. If adding fails, false is returned and the source label stays in place.
   */
  public static IMAPFolder.ProtocolCommand getGmailMoveCommand(final int msgnr, final String fromfoldername, final String tofoldername) {
    IMAPFolder.ProtocolCommand pc = new IMAPFolder.ProtocolCommand() {
      public Object doCommand(IMAPProtocol protocol) throws ProtocolException {
        
        Argument arg = new Argument();
        arg.writeNumber(msgnr);
        arg.writeString("+X-GM-LABELS");
        // The label name is wrapped in parentheses and written unquoted as an atom, forming the
        // label list for STORE.
        arg.writeAtom("("+tofoldername+")");
        Response[] response = protocol.command("STORE", arg);
        if (!response[response.length - 1].isOK()) {
          return false;
        }
        arg = new Argument();
        arg.writeNumber(msgnr);
        arg.writeString("-X-GM-LABELS");
        arg.writeAtom("("+fromfoldername+")");
        response = protocol.command("STORE", arg);
        if (!response[response.length - 1].isOK()) {
          return false;
        }
        return true;

      }
    };
    return pc;
  }
  
  
  /**
   * Deleting here means adding the Trash label to the message given by its sequence number.
   */
  public static IMAPFolder.ProtocolCommand getGmailDeleteCommand(final int msgnr) {
    IMAPFolder.ProtocolCommand pc = new IMAPFolder.ProtocolCommand() {
      public Object doCommand(IMAPProtocol protocol) throws ProtocolException {
        
        Argument arg = new Argument();
        arg.writeNumber(msgnr);
        arg.writeString("+X-GM-LABELS");
        arg.writeAtom("(Trash)");
        Response[] response = protocol.command("STORE", arg);
        if (!response[response.length - 1].isOK()) {
          return false;
        }
        return true;

      }
    };
    return pc;
  }
  
  /**
   * Returns -2 when the tagged response is not OK. Otherwise it scans every response for a '['
   * that opens a response code. If that code is COPYUID, its third value is the new UID, so
   * "[COPYUID 38505 304 3956]" yields 3956. A later COPYUID overwrites an earlier one, and -1
   * means none was found.
   */
  private static long getCopyUID(Response[] r) {
    if (!r[r.length-1].isOK()) return -2;
    long longresult = -1; // COPY response (old -> new UID)
    for (Response element : r) {
      byte b;
      while (true) {
        b = element.readByte();
        // The scan stops at '[' or at any byte of 0 or below. Only 0 (end of data) skips the
        // response; any other stop goes on to read an atom.
        if (b <= 0) break;
        if (b == (byte)'[')
          break;
      }
      // end of response reached without a response code
      if (b == 0) continue;
      String s = element.readAtom();
      if (s.equalsIgnoreCase("COPYUID")) {
        @SuppressWarnings("unused")
        long uidvalidity = element.readLong();
        @SuppressWarnings("unused")
        long olduid = element.readLong();
        longresult = element.readLong(); // new UID if successful
      }

    }
    return longresult;
  }
  
  /**
   * Uses the same scan as getCopyUID, but COPYUID here carries UID sets. The source set is skipped
   * and the destination set is split at ':'. A not-OK tagged response gives {-2}, and no COPYUID
   * code gives {-1}.
   */
  private static long[] getCopyUIDs(Response[] r) {
    if (!r[r.length-1].isOK()) return new long[]{-2}; // COPY response (old -> new UIDs)
    long[] longresult = new long[]{-1};
    for (Response element : r) {
      byte b;
      while (true) {
        b = element.readByte();
        if (b <= 0) break;
        if (b == (byte)'[')
          break;
      }
      // end of response reached without a response code
      if (b == 0) continue;
      String s = element.readAtom();
      if (s.equalsIgnoreCase("COPYUID")) {
        @SuppressWarnings("unused")
        long uidvalidity = element.readLong();
        @SuppressWarnings("unused")
        String olduids = element.readAtom();
        s = element.readAtom();
        
        String[] range = s.split(":");
        if (range.length==2){
          // "[COPYUID 38505 304:306 3956:3958]" yields {3956, 3958}, the first and last new UID. A
          // single destination UID such as "3956" splits into one piece and gives {-1}.
          longresult = new long[]{Long.valueOf(range[0]), Long.valueOf(range[1])};
        } else {longresult = new long[]{-1};}
      }
    }
    return longresult;
  }

}
