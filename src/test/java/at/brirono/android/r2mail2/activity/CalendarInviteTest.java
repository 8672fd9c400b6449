/*
 * Builds an invitation with a plain text part and a text/calendar part as alternatives, delivers
 * it through MailFixture, syncs the inbox and opens it in MessageView. It checks the HTML that the
 * CalendarView loads into its WebView, then clicks the accept button and fetches the sent reply
 * with MessageComposerTest.received. find is a depth-first view search, used for both the calendar
 * view and the WebView inside it.
 */
package at.brirono.android.r2mail2.activity;

import static at.brirono.android.r2mail2.activity.MailFixture.ALICE;
import static at.brirono.android.r2mail2.activity.MailFixture.BOB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.ui.CalendarView;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 6: an iCal invitation (METHOD:REQUEST) from Bob to Alice is shown in MessageView's calendar
 * view, and its accept button sends Bob the METHOD:REPLY with PARTSTAT=ACCEPTED through SMTP.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarInviteTest {

	/**
	 * Lines end in CRLF as iCalendar requires, and the attendee starts with PARTSTAT=NEEDS-ACTION;
	 * the reply must carry the same UID with PARTSTAT=ACCEPTED.
	 */
	static final String ICS = "BEGIN:VCALENDAR\r\nPRODID:-//Bob//Test//EN\r\nVERSION:2.0\r\nMETHOD:REQUEST\r\n"
			+ "BEGIN:VEVENT\r\nUID:meeting-1@example.org\r\nDTSTAMP:20300101T080000Z\r\n"
			+ "DTSTART:20300115T100000Z\r\nDTEND:20300115T110000Z\r\nSUMMARY:Project meeting\r\nLOCATION:Room 4\r\n"
			+ "ORGANIZER:mailto:" + BOB + "\r\nATTENDEE;PARTSTAT=NEEDS-ACTION;RSVP=TRUE:mailto:" + ALICE + "\r\n"
			+ "END:VEVENT\r\nEND:VCALENDAR\r\n";

	/** the first view of this class in the tree, or null */
	static <T extends View> T find(View v, Class<T> cls) {
		// Checks the view itself before its children, so the outermost match wins; for a view that
		// is not a ViewGroup the loop below does not run.
		if (cls.isInstance(v))
			return cls.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), cls);
			if (t != null)
				return t;
		}
		return null;
	}

	@Test
	public void invitationShowsAndAcceptSendsReply() throws Exception {
		try (MailFixture f = new MailFixture()) {
			MimeMessage invite = MailCrypto.message(BOB, ALICE, "Invitation: Project meeting");
			MimeMultipart alt = new MimeMultipart("alternative");
			alt.addBodyPart(MailCrypto.text("Bob invites you to the project meeting."));
			MimeBodyPart cal = new MimeBodyPart();
			// The method parameter in the content type matches METHOD:REQUEST in the body.
			cal.setContent(ICS, "text/calendar; charset=UTF-8; method=REQUEST");
			alt.addBodyPart(cal);
			invite.setContent(alt);
			invite.saveChanges();
			f.deliver(ALICE, MailFixture.bytes(invite));
			f.syncInbox(1);

			// the message view shows the event in its calendar view
			MessageView v = f.open(f.messageIds("INBOX").get("Invitation: Project meeting"));
			// The calendar view appears after the message is loaded, so the test waits for it
			// before reading it.
			f.waitFor("calendar view", () -> find(v.getWindow().getDecorView(), CalendarView.class) != null);
			CalendarView cv = find(v.getWindow().getDecorView(), CalendarView.class);
			// Reads the last HTML the calendar's WebView was given, which is where the event
			// details are rendered.
			String html = shadowOf(find(cv, WebView.class)).getLastLoadDataWithBaseURL().data;
			Date start = new Date(1894701600000L); // 2030-01-15 10:00 UTC
			// The expected date uses the app's own DATE_FORMAT and TIME_FORMAT, so the check
			// follows whatever zone and pattern those formats use.
			assertTrue(html, html.contains("Project meeting") && html.contains("Room 4") && html.contains(BOB)
					&& html.contains(R2Mail2.DATE_FORMAT.format(start) + " - " + R2Mail2.TIME_FORMAT.format(start)));

			// accept: the reply goes to the organizer
			Button accept = (Button) ((ViewGroup) cv.getChildAt(3)).getChildAt(0);
			assertEquals(v.getString(R.string.calendar_btn_accept), accept.getText().toString());
			accept.performClick();
			// The reply is found by its subject: the reply prefix followed by the event summary.
			MimeMessage got = MessageComposerTest.received(f, v.getString(R.string.reply_prefix) + " Project meeting");
			assertEquals(BOB, ((InternetAddress) got.getRecipients(Message.RecipientType.TO)[0]).getAddress());
			assertEquals(ALICE, ((InternetAddress) got.getFrom()[0]).getAddress());
			MimeMultipart reply = (MimeMultipart) got.getContent();
			assertTrue(reply.getBodyPart(1).getContentType(), reply.getBodyPart(1).isMimeType("text/calendar"));
			// Removing CRLF-space sequences unfolds folded iCalendar lines, so long property lines
			// can be matched whole.
			String ics = new String(reply.getBodyPart(1).getInputStream().readAllBytes(), StandardCharsets.UTF_8).replace("\r\n ", "");
			assertTrue(ics, ics.contains("METHOD:REPLY") && ics.contains("ATTENDEE;PARTSTAT=ACCEPTED:MAILTO:" + ALICE)
					&& ics.contains("UID:meeting-1@example.org"));
		}
	}
}
