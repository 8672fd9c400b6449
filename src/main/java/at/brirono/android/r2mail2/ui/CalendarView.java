/*
 * Shows an iCalendar invitation carried in a mail as a vertical panel. The constructor parses the
 * calendar text with a local time zone registry and keeps its METHOD and first VEVENT; only then
 * does init build the views. The event is rendered as HTML in a WebView, and buttons hand its
 * start time or fields to the system calendar through intents. For REQUEST invitations, the accept
 * and reject buttons first notify the optional listeners. They then build an iCalendar REPLY on a
 * background thread, store it in the outbox and ask the mail service to send it.
 */
package at.brirono.android.r2mail2.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.activity.MessageComposer;
import at.brirono.android.r2mail2.provider.MessageDatabase;
import at.brirono.android.r2mail2.service.MailService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.ParameterList;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.ValidationException;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VTimeZone;
import net.fortuna.ical4j.model.parameter.PartStat;
import net.fortuna.ical4j.model.parameter.Value;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.Method;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Version;
import net.fortuna.ical4j.util.CompatibilityHints;
import net.fortuna.ical4j.util.ResourceLoader;

public class CalendarView extends LinearLayout {

	private FileLogger log = FileLogger.getInstance();
	
	/**
	 * Sender string exactly as passed in. It is parsed once for email below and is also placed
	 * unparsed into the text part of the reply.
	 */
	private String fullMail;
	/**
	 * Address of the first entry parsed from fullMail. It stays null when fullMail is null, empty
	 * or unparsable, and then the reply carries no ATTENDEE.
	 */
	private String email;
	
	LayoutParams match_wrap = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	/**
	 * A width of 0 with weight 0.5 makes two buttons in one horizontal row share it equally, half
	 * each.
	 */
	LayoutParams split_wrap = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.5f);
	
	private VEvent event;
	/**
	 * Starts as an empty string so the equals checks in init work when the calendar has no METHOD.
	 * In that case none of the four branches match, and only the WebView is added.
	 */
	private String method = "";
	/**
	 * Kept after parsing so createReply can copy its non-event components, such as VTIMEZONE, into
	 * the reply.
	 */
	private Calendar cal;
	private Account account;
	
	private OnAcceptClickListener onAcceptClickListener = null;
	private OnRejectClickListener onRejectClickListener = null;
	
	public CalendarView(Context context) {
		super(context);
		init();
	}
	
	/**
	 * calendarContent is the raw iCalendar text, fullMail the sender string and accountName
	 * selects the Account used as the reply's From.
	 */
	public CalendarView(Context context, String calendarContent, String fullMail, String accountName) {
		super(context);

		this.account = new Account(context, accountName);
		this.fullMail = fullMail;
		
		if(fullMail != null){
			try {
				InternetAddress[] ias = InternetAddress.parse(fullMail, true);
				if(ias.length > 0) email = ias[0].getAddress();  
			} catch (AddressException e) {
				// unparsable sender: reply is sent without an attendee
			}
		}
		
		// Parsing with this registry makes TZID lookups go through
		// TimeZoneRegistryCopy.getTimeZone below.
		CalendarBuilder cb = new CalendarBuilder(new TimeZoneRegistryCopy());
		try {
			cal = cb.build(new StringReader(calendarContent));
			Method m = cal.getMethod();
			if(m != null) method = m.getValue();
			
			ComponentList components = cal.getComponents(Component.VEVENT);
			// Only the first VEVENT is shown and answered; any further events are ignored here and
			// dropped from the reply.
			if(components.size() > 0) event = (VEvent)components.get(0);
			
			
		} catch (IOException e) {
			log.e("error loading event: " + e.getMessage(), e.getStackTrace());
		} catch (ParserException e) {
			log.e("error loading event: " + e.getMessage(), e.getStackTrace());
		}
		
		// On a parse error or with no VEVENT, event stays null and init is never run, so the view
		// has no children.
		if(event != null){
			init();
		}
	}
	
	/**
	 * Creates every widget, then adds only those that fit the calendar's METHOD. It reads event
	 * without a null check, so it needs a parsed event.
	 */
	private void init(){
		setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout ll = new LinearLayout(getContext());
		ll.setLayoutParams(match_wrap);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		
		LinearLayout ll2 = new LinearLayout(getContext());
		ll2.setLayoutParams(match_wrap);
		ll2.setOrientation(LinearLayout.HORIZONTAL);
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		TextView tv = (TextView) inflater.inflate(R.layout.styled_textview, null);
		tv.setText(getString(R.string.calendar_invitation));
		
		Button btnOpen = new Button(getContext());
		btnOpen.setText(getString(R.string.calendar_btn_open_cal));
		btnOpen.setLayoutParams(split_wrap);
		
		Button btnCreate = new Button(getContext());
		btnCreate.setText(getString(R.string.calendar_btn_create_event));
		btnCreate.setLayoutParams(split_wrap);

		TextView tv2 = (TextView) inflater.inflate(R.layout.styled_textview, null);
		tv2.setText(getString(R.string.calendar_sent_reply));
				
		Button btnAccept = new Button(getContext());
		btnAccept.setText(getString(R.string.calendar_btn_accept));
		btnAccept.setLayoutParams(split_wrap);
		
		Button btnReject = new Button(getContext());
		btnReject.setText(getString(R.string.calendar_btn_reject));
		btnReject.setLayoutParams(split_wrap);
		
		WebView wv = new WebView(getContext());

		// The HTML comes from getHtml. Link clicks in it reach the WebViewClient set below.
		wv.loadDataWithBaseURL("email://", getHtml(), "text/html", "utf-8", null);
		wv.setWebViewClient(new WebViewClient() {
			// Returning true for every URL keeps the WebView from navigating anywhere; only mailto
			// links act, by opening the composer.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				if (url.toLowerCase().startsWith("mailto")) {
					Intent intent = new Intent(getContext(),
							MessageComposer.class);
					intent.putExtra("at.brirono.android.r2mail2.intent.to", Util.decodeEmailString(url
							.substring(7)));
					getContext().startActivity(intent);						
				}
				
				return true;
			}
		});
		
		btnOpen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(event.getStartDate() == null) return;
				
				Intent intent;
				// Below API 14 the calendar URI is written out by hand; from API 14 it is built
				// from CalendarContract.CONTENT_URI. Both end in /time/ followed by the start in
				// epoch milliseconds.
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					Uri uri = Uri.parse("content://com.android.calendar/time/"+ event.getStartDate().getDate().getTime());
					intent = new Intent(Intent.ACTION_VIEW,uri);
					intent.setAction("android.intent.action.VIEW");
				} else { // ICS & newer
					Uri.Builder uri = CalendarContract.CONTENT_URI.buildUpon(); 
					uri.appendPath("time");
					uri.appendPath(Long.toString(event.getStartDate().getDate().getTime()));
					intent = new Intent(Intent.ACTION_VIEW, uri.build());					
				} 
				// startActivity is only called when some activity resolves the intent, so a device
				// without a calendar app just does nothing.
				if(getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0){
					getContext().startActivity(intent);
				}
			}
		});
		
		btnCreate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent;
				// Below API 14, ACTION_EDIT is used with plain string extra keys. The newer branch
				// uses ACTION_INSERT with CalendarContract keys and also passes RRULE and
				// ORGANIZER.
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					intent = new Intent(Intent.ACTION_EDIT);
					intent.setType("vnd.android.cursor.item/event");
					if(event.getSummary() != null) intent.putExtra("title", event.getSummary().getValue());
					if(event.getLocation() != null) intent.putExtra("eventLocation", event.getLocation().getValue());
					if(event.getDescription() != null) intent.putExtra("description", event.getDescription().getValue());
					if(event.getStartDate() != null) {
						intent.putExtra("beginTime", event.getStartDate().getDate().getTime());
						if(event.getStartDate().getTimeZone() != null) intent.putExtra("eventTimeZone", event.getStartDate().getTimeZone().getID());
					}
					if(event.getEndDate() != null) {
						intent.putExtra("endTime", event.getEndDate().getDate().getTime());
						if(event.getEndDate().getTimeZone() != null) intent.putExtra("eventEndTimeZone", event.getEndDate().getTimeZone().getID());
					}
					// All-day events carry VALUE=DATE on DTSTART; an event without DTSTART is
					// tolerated here as in the lines above.
					if(event.getStartDate() != null && Value.DATE.equals(event.getStartDate().getParameter(Parameter.VALUE))) {
						intent.putExtra("allDay", true);
					}
					
				} else { // ICS & newer
					intent = new Intent(Intent.ACTION_INSERT);
					intent.setType("vnd.android.cursor.item/event");
					if(event.getSummary() != null) intent.putExtra(Events.TITLE, event.getSummary().getValue());
					if(event.getLocation() != null) intent.putExtra(Events.EVENT_LOCATION, event.getLocation().getValue());
					if(event.getDescription() != null) intent.putExtra(Events.DESCRIPTION, event.getDescription().getValue());
					if(event.getStartDate() != null) {
						intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getStartDate().getDate().getTime());
						if(event.getStartDate().getTimeZone() != null) intent.putExtra(Events.EVENT_TIMEZONE, event.getStartDate().getTimeZone().getID());
					}
					if(event.getEndDate() != null) {
						intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getEndDate().getDate().getTime());
						if(event.getEndDate().getTimeZone() != null) intent.putExtra(Events.EVENT_END_TIMEZONE, event.getEndDate().getTimeZone().getID());
					}
					if(event.getStartDate() != null && Value.DATE.equals(event.getStartDate().getParameter(Parameter.VALUE))) {
						intent.putExtra(Events.ALL_DAY, true);
					}
					if(event.getProperty(Property.RRULE) != null) {
						log.d("RRULE: "+event.getProperty(Property.RRULE).getValue());
						intent.putExtra(Events.RRULE, event.getProperty(Property.RRULE).getValue());
					}
					if(event.getOrganizer() != null) {
						log.d("ORGANIZER: " + event.getOrganizer().getValue());
						intent.putExtra(Events.ORGANIZER, event.getOrganizer().getValue());
					}
					// Attendees are only logged; the insert intent does not receive them.
					if(event.getProperty(Property.ATTENDEE) != null) log.d("ATTENDEE: "+event.getProperty(Property.ATTENDEE).getValue());
				}
				if(getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0){
					getContext().startActivity(intent);
				}
			}
		});

		btnAccept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(event != null){
					// The listener runs before createReply, which only queues the reply on a
					// background thread.
					onAcceptClick();
					createReply(true);
				}
			}
		});

		btnReject.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(event != null){
					onRejectClick();
					createReply(false);
				}
			}
		});

		// REQUEST shows the heading, the open and create buttons, then the reply heading with
		// accept and reject. CANCEL, PUBLISH and REPLY show only a heading and a full-width open
		// button. Any other METHOD leaves just the WebView.
		if(method.equals(Method.REQUEST.getValue())){
			ll.addView(btnOpen);
			ll.addView(btnCreate);

			ll2.addView(btnAccept);
			ll2.addView(btnReject);

			addView(tv);
			addView(ll);
			addView(tv2);
			addView(ll2);
			
		} else if(method.equals(Method.CANCEL.getValue())) {
			tv.setText(getString(R.string.calendar_invitation_cancle));
			addView(tv);
			
			// Alone in the panel, the open button is switched from half width to full width.
			btnOpen.setLayoutParams(match_wrap);
			addView(btnOpen);
		} else if(method.equals(Method.PUBLISH.getValue())) {
			tv.setText(getString(R.string.calendar_invitation_publish));
			addView(tv);
			btnOpen.setLayoutParams(match_wrap);
			addView(btnOpen);
		} else if(method.equals(Method.REPLY.getValue())) {
			tv.setText(getString(R.string.calendar_invitation_reply));
			addView(tv);
			btnOpen.setLayoutParams(match_wrap);
			addView(btnOpen);
		}
		
		addView(wv);
	}
	
	/**
	 * Builds the HTML summary by appending each label, followed by the value when the property
	 * exists. Summary, location, organizer and attendees are HTML-encoded first, so their text
	 * cannot inject markup. Start and end are each shown as date, " - ", time.
	 */
	private String getHtml(){
		StringBuffer result = new StringBuffer();
		result.append("<html><body>");
		
		result.append(getString(R.string.calendar_text_title)).append(": ");
		if(event.getSummary() != null) result.append(TextUtils.htmlEncode(event.getSummary().getValue()));
		
		result.append("</br>");
		
		result.append(getString(R.string.calendar_text_location)).append(": ");
		if(event.getLocation() != null) result.append(TextUtils.htmlEncode(event.getLocation().getValue()));
		
		result.append("</br>");
		
		result.append(getString(R.string.calendar_text_start)).append(": ");
		if(event.getStartDate() != null) {
			result.append(R2Mail2.DATE_FORMAT.format(event.getStartDate().getDate().getTime())).append(" - ");
			result.append(R2Mail2.TIME_FORMAT.format(event.getStartDate().getDate().getTime()));
		}
		if(event.getEndDate() != null) {
			result.append("</br>");
			result.append(getString(R.string.calendar_text_end)).append(": ");
			result.append(R2Mail2.DATE_FORMAT.format(event.getEndDate().getDate().getTime())).append(" - ");
			result.append(R2Mail2.TIME_FORMAT.format(event.getEndDate().getDate().getTime()));
		}
		
		result.append("</br>");
		
		if(event.getOrganizer() != null) {
			result.append(getString(R.string.calendar_text_organizer)).append(": ");
			String tmp = TextUtils.htmlEncode(event.getOrganizer().getValue());
			if(tmp.toLowerCase().startsWith("mailto:")){
				tmp = "<a href=\"" + tmp + "\">" + tmp.substring(7) + "</a>";
			}
			result.append(tmp).append("</br>");
		}

		// Each ATTENDEE gets its own line, with mailto values turned into links as for the
		// organizer.
		if(!event.getProperties("ATTENDEE").isEmpty()) {
			result.append(getString(R.string.calendar_text_attendees)).append(": ");
			for(Object o: event.getProperties("ATTENDEE")){
				String tmp = TextUtils.htmlEncode(((Attendee)o).getValue());
				if(tmp.toLowerCase().startsWith("mailto:")){
					tmp = "<a href=\"" + tmp + "\">" + tmp.substring(7) + "</a>";
				}
				result.append(tmp).append("<br/>");
			}
		}
		
		result.append("</br>");
		
		result.append(getString(R.string.calendar_text_desc)).append(":<br/>");
		if(event.getDescription() != null) Util.appendTextToHTML(event.getDescription().getValue(), result);
		
		result.append("</br>");
		
		result.append("</body></html>");
		return result.toString();
	}
	
	private String getString(int id){
		return getContext().getString(id);
	}
	
	/**
	 * Runs on a newly started HandlerThread so building, storing and queueing the reply stay off
	 * the UI thread. Each click starts another thread. accept selects PARTSTAT ACCEPTED or
	 * DECLINED.
	 */
	private void createReply(final boolean accept){
		HandlerThread t = new HandlerThread("R2Mail2 MessageComposer");
		t.start();
        Handler h = new Handler(t.getLooper());
        h.post(new Runnable() {
			@Override
			public void run() {
				try {
					Calendar reply = new Calendar();
					// The reply always declares METHOD:REPLY, regardless of the METHOD of the
					// received calendar.
					reply.getProperties().add(Method.REPLY);
					reply.getProperties().add(new ProdId("-//R2Mail2 - using iCal4j//"));
					reply.getProperties().add(Version.VERSION_2_0);
					
					// copy all non-event components (e.g. time zones)
					for(Object o : cal.getComponents()){					
						// Every VEVENT is skipped here, not just the first. The single rebuilt
						// event is added after the loop.
						if(o instanceof VEvent){
						} else reply.getComponents().add((Component)o);
					}
					
					// copy the event without its attendees and timestamp
					VEvent ve = new VEvent();
					// The same Property objects of the received event are added to the new one.
					// ATTENDEE is left out so that only this user's answer is present, and DTSTAMP
					// is left out as well.
					for(int i=0;i< event.getProperties().size(); i++){
						Property property = (Property) event.getProperties().get(i);
						if(!property.getName().equals("ATTENDEE") &&
								!property.getName().equals("DTSTAMP")){
							ve.getProperties().add(property);
						}
					}
					
					ParameterList pl = new ParameterList();
					if(accept){
						pl.add(PartStat.ACCEPTED);
					}else{
						pl.add(PartStat.DECLINED);
					}
					// Without a parsed sender address no ATTENDEE is added, so the reply states no
					// participation status.
					if(email != null){
						Attendee a = new Attendee(pl, "MAILTO:"+email);
						ve.getProperties().add(a);
					}
					reply.getComponents().add(ve);
					
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					CalendarOutputter co = new CalendarOutputter();
					// Serialising can throw ValidationException, which is caught below.
					co.output(reply, bos);
					
					MimeMessage mm = new MimeMessage((Session) null);
					// A multipart/alternative with the plain text first and the calendar last.
					// Mail clients prefer the last alternative they understand, so calendar-aware
					// clients use the iCalendar part.
					MimeMultipart mixedMp = new MimeMultipart("alternative");
					
					//text
					MimeBodyPart mbpText = new MimeBodyPart();
					// A null sender becomes an empty string, so the text then reads " accepted
					// your invitation!".
					if(fullMail == null) fullMail = "";
					if(accept){
						mbpText.setText(fullMail + " accepted your invitation!");
					}else{
						mbpText.setText(fullMail + " rejected your invitation!");
					}
					
					//calendar
					MimeBodyPart mbpCal = new MimeBodyPart();
					// The content type repeats method=REPLY so it matches the METHOD property
					// inside the calendar.
					mbpCal.setContent(bos.toString(), "text/calendar; charset=\"UTF-8\"; method=REPLY");

					
					mixedMp.addBodyPart(mbpText);
					mixedMp.addBodyPart(mbpCal);
					
					mm.setContent(mixedMp);
					// The From address and name come from the account chosen in the constructor.
					mm.setFrom(new InternetAddress(account.getAccountEmail(), account.getDisplayName()));
					// Assumes the organizer value is a "mailto:" URI and strips its first 7
					// characters; an invitation without an organizer has no one to reply to, so
					// nothing is sent.
					if(event.getOrganizer() == null) {
						log.d("no organizer, reply not sent");
						return;
					}
					mm.setRecipient(Message.RecipientType.TO, new InternetAddress(event.getOrganizer().getValue().substring(7)));
					mm.setSentDate(new java.util.Date());
					// Uses an empty title when the event has no SUMMARY.
					mm.setSubject(getString(R.string.reply_prefix)+" "+(event.getSummary() != null ? event.getSummary().getValue() : ""));		
					mm.addHeader("X-Mailer", "R2Mail2");
					// Headers are brought up to date before the message is written to the
					// database.
					mm.saveChanges();
					
					MessageDatabase msgDb = R2Mail2.getMsgDb(getContext());
						
					log.d("store message to sent to db");
					// Stores the reply in the "R2Mail2.OUTBOX" folder of this account. The
					// returned id links the stored message contents in the next call.
					int newMsgId = msgDb.storeMessage(account.getId(), "R2Mail2.OUTBOX", mm, "-1");
					
					log.d("store message to mbox file");
					msgDb.downloadAndStore(newMsgId, mm, null);
					
					log.d("call service to send email");
					// The database is closed before the mail service is asked to upload and send
					// queued messages.
					R2Mail2.closeMsgDb(getContext());
					
					MailService.actionUploadSendMsgs(getContext(), false);
					
				} catch (URISyntaxException e) {
					log.e("error generating reply: " + e.getMessage(), e.getStackTrace());
				} catch (IOException e) {
					log.e("error generating reply: " + e.getMessage(), e.getStackTrace());
				} catch (ValidationException e) {
					log.e("error generating reply: " + e.getMessage(), e.getStackTrace());
				} catch (MessagingException e) {
					log.e("error generating reply: " + e.getMessage(), e.getStackTrace());
				} catch (InvalidKeyException e) {
					log.e("error generating reply: " + e.getMessage(), e.getStackTrace());
				} catch (NoSuchAlgorithmException e) {
					log.e("error generating reply: " + e.getMessage(), e.getStackTrace());
				} catch (InvalidKeySpecException e) {
					log.e("error generating reply: " + e.getMessage(), e.getStackTrace());
				} catch (NoSuchPaddingException e) {
					log.e("error generating reply: " + e.getMessage(), e.getStackTrace());
				} catch (IllegalBlockSizeException e) {
					log.e("error generating reply: " + e.getMessage(), e.getStackTrace());
				} catch (BadPaddingException e) {
					log.e("error generating reply: " + e.getMessage(), e.getStackTrace());
				} catch (InvalidAlgorithmParameterException e) {
					log.e("error generating reply: " + e.getMessage(), e.getStackTrace());
				}				
			}
		});
	}
	
	/**
	 * Only one accept listener is kept; a new one replaces the previous, and null removes it.
	 */
	public void setOnAcceptClickListener(OnAcceptClickListener onAcceptClickListener){
		this.onAcceptClickListener = onAcceptClickListener;
	}
	
	/**
	 * Despite its name, this sets the listener that the reject button calls.
	 */
	public void setOnCancelClickListener(OnRejectClickListener onRejectClickListener){
		this.onRejectClickListener = onRejectClickListener;
	}
	
	public static interface OnAcceptClickListener{
		public void onAcceptClick();
	}
	
	public static interface OnRejectClickListener{
		public void onRejectClick();
	}
	
	/**
	 * Null-safe, so clicks work without any listener registered.
	 */
	private void onAcceptClick(){
		if(onAcceptClickListener != null){
			onAcceptClickListener.onAcceptClick();
		}
	}
	
	private void onRejectClick(){
		if(onRejectClickListener != null){
			onRejectClickListener.onRejectClick();
		}
	}
	
	/**
	 * Time zone registry used while parsing. A lookup checks zones registered during the parse,
	 * then a cache of zones already loaded, then loads "<prefix><id>.ics" through ResourceLoader.
	 */
	private class TimeZoneRegistryCopy implements TimeZoneRegistry {

	    private String resourcePrefix;
	    
	    /**
	     * Matches the last two path segments after a slash, so "/x/Europe/Vienna" yields
	     * "Europe/Vienna". "Europe/Vienna" itself has no preceding slash, so it yields no match.
	     */
	    private final Pattern TZ_ID_SUFFIX = Pattern.compile("(?<=/)[^/]*/[^/]*$");
	    
	    /**
	     * Cache of loaded zones, also used as the lock for loading them. It is an instance field,
	     * and the constructor creates a new registry for every CalendarView, so it lasts only for
	     * one parse.
	     */
	    private final HashMap<String, TimeZone> DEFAULT_TIMEZONES = new HashMap<String, TimeZone>();
	    
	    /**
	     * Zones that the parser registers from the calendar's own VTIMEZONE components; these win
	     * over loaded ones.
	     */
	    private HashMap<String, TimeZone> timezones;
	    
	    private static final String DEFAULT_RESOURCE_PREFIX = "zoneinfo/";
	    
	    /**
	     * Default constructor.
	     */
	    public TimeZoneRegistryCopy() {
	        this(DEFAULT_RESOURCE_PREFIX);
	    }
	    
	    /**
	     * @param resourcePrefix the resource path prefix for default time zone
	     * definitions
	     */
	    public TimeZoneRegistryCopy(String resourcePrefix) {
	        this.resourcePrefix = resourcePrefix;
	        this.timezones = new HashMap<String, TimeZone>();
	    }
	    
	    /**
	     * Registers the specified timezone under its ID.
	     * @param timezone a timezone to register
	     */
	    public final void register(TimeZone timezone) {
	        register(timezone, false);
	    }
	    
	    public final void register(TimeZone timezone, boolean update) {
	        // Zones are keyed by their ID, so a second zone with the same ID replaces the first.
	        this.timezones.put(timezone.getID(), timezone);
	    }
	    
	    public final void clear() {
	        timezones.clear();
	    }
	    
	    /**
	     * Returns null when the id is neither registered, cached nor loadable.
	     */
	    public final TimeZone getTimeZone(String id) {
	        TimeZone zone = timezones.get(id);
	        if (zone == null) {
	            zone = DEFAULT_TIMEZONES.get(id);
	            if (zone == null) {
	    synchronized (DEFAULT_TIMEZONES) {
	        // Checked again under the lock so two threads asking for the same id load it only
	        // once.
	        zone = DEFAULT_TIMEZONES.get(id);
	        if (zone == null) {
	            try {
	                VTimeZone vTimeZone = loadVTimeZone(id);
	                if (vTimeZone == null) {
	                    // in relaxed mode retry with the last two path segments of the ID
	                    if (CompatibilityHints.isHintEnabled(CompatibilityHints.KEY_RELAXED_PARSING)) {
	                        final Matcher matcher = TZ_ID_SUFFIX.matcher(id);
	                        if (matcher.find()) {
	                            // Retries with the shortened id, for example "/x/Europe/Vienna"
	                            // becomes "Europe/Vienna". The recursive call takes the same lock
	                            // again, which Java monitors allow.
	                            return getTimeZone(matcher.group());
	                        }
	                    }
	                }
	                else {
	                    zone = new TimeZone(vTimeZone);
	                    // Cached under the ID the loaded zone reports, which later lookups must
	                    // use to hit the cache.
	                    DEFAULT_TIMEZONES.put(zone.getID(), zone);
	                }
	            }
	            catch (Exception e) {
	                // Any load error is logged and the lookup returns null.
	                Log.w("Error occurred loading VTimeZone", e);
	            }
	        }
	    }
	            }
	        }
	        return zone;
	    }
	    
	    private VTimeZone loadVTimeZone(String timezone) throws IOException, ParserException {
	        // With the default prefix, id "Europe/Vienna" looks for "zoneinfo/Europe/Vienna.ics";
	        // a missing resource returns null.
	        final URL resource = ResourceLoader.getResource(resourcePrefix + timezone + ".ics");
	        if (resource != null) {
	            CalendarBuilder builder = new CalendarBuilder();
	            final Calendar cal = builder.build(resource.openStream());
	            // Only the first VTIMEZONE of that file is used; the result is null if the file
	            // has none.
	            return (VTimeZone) cal.getComponent(VTimeZone.VTIMEZONE);
	        }
	        return null;
	    }
	}
}
