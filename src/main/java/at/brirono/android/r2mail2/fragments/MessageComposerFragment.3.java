package at.brirono.android.r2mail2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.ToggleButton;
import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.provider.Note;
import at.brirono.android.r2mail2.ui.RecipientAutoCompleteView;
import java.util.ArrayList;

public class MessageComposerFragment extends BasicFragment 
		implements View.OnClickListener, Constants {
	
	/** The UI - layouts */
	private LinearLayout ccLayout, bccLayout, attachmentLayout;
	/** The UI - Checkboxes */
	private CheckBox chkSign, chkEnc, chkAppendSignature, chkAppendQuote;
	/** The UI - Spinners */
	private Spinner spnEncStandard, spnPGPStandard, accountSpinner;
	/** The UI - add recipient buttons */
	private Button btnAddTo, btnAddCc, btnAddBcc;
	/** The UI - Edittexte */
	private EditText subject, mailText, mailTextSignature, mailTextQuote;
	/** The UI - recepient fields */
	private RecipientAutoCompleteView multiTvTo, multiTvCc, multiTvBcc;
	/** The UI - To display signature as HTML */
	private WebView mailHTMLSignature;
	/** The UI - Rich-text-composer container */
	private LinearLayout richTextLayout;
	/** The UI - Rich-text buttons */
	private ToggleButton tglBtnBold, tglBtnUnderline, tglBtnItalic;
	
	public static MessageComposerFragment newInstance(String accountId, 
			String to, String cc, String subject, String mailText, 
			String quote, int smime, int mailId, ArrayList<String> attachments, 
			String replyMsgId, String aliasMailAdr, int processCode,
			int processFlag) {
		MessageComposerFragment messageComposerFragment = 
				new MessageComposerFragment();
		// Each String extra is written only when non-null, so a reader sees an absent key instead
		// of a stored null and falls back to its own default.
		Bundle args = new Bundle();
		args.putString("at.brirono.android.r2mail2.intent.accountid", accountId);
		if (to != null) {
			args.putString("at.brirono.android.r2mail2.intent.to", to);
		}
		if (cc != null) {
			args.putString("at.brirono.android.r2mail2.intent.cc", cc);
		}
		if (subject != null) {
			args.putString("at.brirono.android.r2mail2.intent.subject", subject);
		}
		if (mailText != null) {
			args.putString("at.brirono.android.r2mail2.intent.mailtext", mailText);
		}
		if (quote != null) {
			args.putString("at.brirono.android.r2mail2.intent.quote", quote);
		}
		if (replyMsgId != null) {
			args.putString("at.brirono.android.r2mail2.intent.replay_msg_id", replyMsgId);
		}
		if (aliasMailAdr != null) {
			args.putString("at.brirono.android.r2mail2.intent.alias_email", aliasMailAdr);
		}
		// The smime value and draft id are always stored, since primitives cannot be null.
		args.putInt("at.brirono.android.r2mail2.intent.smime", smime);
		args.putInt("at.brirono.android.r2mail2.intent.draftid", mailId);
		// The attachment list is stored as a reference to the caller's list, so it should not be
		// changed after this call.
		if (attachments != null) {
			args.putStringArrayList("at.brirono.android.r2mail2.intent.attachments", attachments);
		}
		args.putInt("at.brirono.android.r2mail2.intent.processedid", processCode);
		// Both int extras are always written, even when zero, so a reader gets these values rather
		// than a missing key.
		args.putInt("at.brirono.android.r2mail2.intent.processcode", processFlag);
		messageComposerFragment.setArguments(args);
		return messageComposerFragment;
	}
	
	/**
	 * Builds a composer prefilled from a note. Only the subject and mail text are set, so no
	 * account id, recipients, draft id or process values are present in the arguments.
	 */
	public static MessageComposerFragment newInstance(Note note) {
		MessageComposerFragment messageComposerFragment = 
				new MessageComposerFragment();
		Bundle args = new Bundle();
		// A note without a title leaves the subject key absent rather than storing null.
		if (note.getTitle() != null) {
			args.putString("at.brirono.android.r2mail2.intent.subject", note.getTitle());
		}
		if (note.getContent() != null) {
			args.putString("at.brirono.android.r2mail2.intent.mailtext", note.getContent());
		}
		messageComposerFragment.setArguments(args);
		return messageComposerFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself. Attaching it here too would give the view a second parent.
		View v = inflater.inflate(R.layout.message_composer_fragment,
				container, false);
		
		/** all layouts */
		ccLayout = (LinearLayout) v.findViewById(R.id.sendMailLayoutCc);
		bccLayout = (LinearLayout) v.findViewById(R.id.sendMailLayoutBcc);
		attachmentLayout = (LinearLayout)
				v.findViewById(R.id.sendMailAttachmentList);
		richTextLayout = (LinearLayout)
				v.findViewById(R.id.sendMailRichTextLayout);
		
		/** all spinners*/
		accountSpinner = (Spinner) v.findViewById(R.id.sendMailAccountSpinner);
		
		/** all checkboxes */
		chkSign = (CheckBox) v.findViewById(R.id.sendMailchkSign);
		chkEnc = (CheckBox) v.findViewById(R.id.sendMailchkEnc);
		chkAppendSignature = (CheckBox)
				v.findViewById(R.id.sendMailAppendSignatureChk);
		
		/** edit texts for mail text, signature and quote*/
		mailText = (EditText) v.findViewById(R.id.sendMailmailText);
		mailTextSignature = (EditText)
				v.findViewById(R.id.sendMailmailSignatureText);
		mailHTMLSignature = (WebView)
				v.findViewById(R.id.sendMailmailSignatureHTML);
		chkAppendQuote = (CheckBox)
				v.findViewById(R.id.sendMailAppendQuoteChk);
		mailTextQuote = (EditText)
				v.findViewById(R.id.sendMailQuotedText);
		
		/** edit text for subject*/
		subject = (EditText) v.findViewById(R.id.sendMaileditSubject);
		
		/** the multi recepient fields */
		multiTvTo = (RecipientAutoCompleteView) 
				v.findViewById(R.id.sendMailmultiACTVTo);
		multiTvCc = (RecipientAutoCompleteView) 
				v.findViewById(R.id.sendMailmultiACTVCc);
		multiTvBcc = (RecipientAutoCompleteView) 
				v.findViewById(R.id.sendMailmultiACTVBcc);
		/** request focus on the TO field */
		multiTvTo.requestFocus();
	
		/** the spinners for S/MIME and PGP standards */
		spnEncStandard = (Spinner) v.findViewById(R.id.sendMailspnEncStandard);
		// The S/MIME standard spinner starts hidden and is shown only by code that makes it
		// visible.
		spnEncStandard.setVisibility(View.GONE);
		spnPGPStandard = 
				(Spinner) v.findViewById(R.id.sendMailspnPGPStandard);
		// The PGP standard spinner also starts hidden, for the same reason.
		spnPGPStandard.setVisibility(View.GONE);
		
		/** the Add To, CC and BCC buttons */
		btnAddTo = (Button) v.findViewById(R.id.sendMailbtnAddTo);
		btnAddCc = (Button) v.findViewById(R.id.sendMailbtnAddCc);
		btnAddBcc = (Button) v.findViewById(R.id.sendMailbtnAddBcc);
		
		/** the Buttons for rich text composer */
		tglBtnBold = (ToggleButton) 
				v.findViewById(R.id.sendMailRichTextButtonBold);
		tglBtnUnderline = (ToggleButton) 
				v.findViewById(R.id.sendMailRichTextButtonUnderline);
		tglBtnItalic = (ToggleButton) 
				v.findViewById(R.id.sendMailRichTextButtonItalic);
		
		/**
		 * initialize all listeners
		 */
		btnAddTo.setOnClickListener(this);
		btnAddCc.setOnClickListener(this);
		btnAddBcc.setOnClickListener(this);
		
		// The returned view becomes the fragment's root, and every field above holds a child of
		// it.
		return v;
	}
}
