package at.brirono.android.r2mail2.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.Attachment;
import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.OEMVariables;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.activity.CustomDialog;
import at.brirono.android.r2mail2.ui.AttachmentAdapter;
import at.brirono.android.r2mail2.ui.EmailAddressAdapter;
import at.brirono.android.r2mail2.ui.RecipientAutoCompleteView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Compose screen: recipients, subject, body, quote, signature, attachments, and the sign/encrypt
 * options. Its state comes from fragment arguments on first creation, from the saved bundle on
 * re-creation, and then from a share or view intent if one was passed in.
 */
public class MessageComposerFragment extends BasicFragment implements View.OnClickListener, Constants {
	private RecipientAutoCompleteView multiTvTo;
	private RecipientAutoCompleteView multiTvCc;
	private RecipientAutoCompleteView multiTvBcc;
	private EditText subject;
	private EditText mailText;
    private EditText mailTextSignature;
    private EditText mailTextQuote;
    private WebView mailHTMLSignature;

	private Button btnAddTo, btnAddCc, btnAddBcc;
	private Spinner accountSpinner;

	private LinearLayout attachmentLayout;

	private CheckBox chkSign, chkEnc, chkAppendSignature, chkAppendQuote;

	private Spinner spnEncStandard, spnPGPStandard;
	private ArrayAdapter<String> encStandardAdapter;
	private ArrayAdapter<String> pgpStandardAdapter;

	private boolean emptySubjectWarning;
	private boolean signatureBelowQuote;
	private boolean signatureInDraft;
	private boolean showAdd;
	private boolean showCc;
	private boolean showCrypto;
	private int processedID, processCode;
	private int draftDBid;
	private String references;
	private String inreplaymsgid;
	private boolean useSKIinSMIME;
	private boolean strictCertChecking;

	private boolean rcptOnlyEmail;

	private EmailAddressAdapter rcptToAdapter;

	private String imageCompressStrategie;

	private AttachmentAdapter attachmentAdapter;

	private Handler bgHandler;
	private HandlerThread bgThread;

	private Intent callIntent;
    private Context context;
    private MessageComposerHandler customHandler;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        context = getActivity();

		// This worker thread belongs to the fragment. The handler built on its looper runs work
		// off the UI thread.
		bgThread = new HandlerThread("R2Mail2 Composer Worker");
		bgThread.start();
		bgHandler = new Handler(bgThread.getLooper());

		app.getTempLock();

		customHandler = new MessageComposerHandler();

		attachmentAdapter = new AttachmentAdapter(getActivity(), true, attachmentLayout);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		emptySubjectWarning = settings.getBoolean("prefKeyWarnOnEmtpySubject", true);
		signatureBelowQuote = settings.getBoolean("prefKeySignatureEndOfMessage", false);
		signatureInDraft = settings.getBoolean("prefKeySignatureInDraft", false);
		showAdd = settings.getBoolean("prefKeyComposerViewAdd", true);
		showCc = settings.getBoolean("prefKeyComposerShowCC", false);
		showCrypto = settings.getBoolean("prefKeyComposerShowCryptoOpt", true);
		useSKIinSMIME = settings.getBoolean("prefKeyUseSKIinSMIME", true);
		strictCertChecking = settings.getBoolean("prefKeyStrictCertCheck", true);

		if (settings.getBoolean("prefKeyComposerNoLandscape", true)) {
			multiTvTo.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			multiTvCc.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			multiTvBcc.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			subject.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			mailText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			mailTextSignature.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			mailTextQuote.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		}

		// Any recipient format other than the full one means that only the bare address is
		// inserted. The OEM flag below overrides the preference.
		rcptOnlyEmail = !settings.getString("prefKeyComposerRcptFormat",
				"prefKeyComposerRcptFormatFull").equals(
				"prefKeyComposerRcptFormatFull");

		if (OEMVariables.USE_ONLY_EMAIL_ADDRESS_OF_RCPT) {
			rcptOnlyEmail = true;
		}

		imageCompressStrategie = settings.getString("prefKeyComposerCompressImage", "prefKeyComposerCompressImageAsk");

		Account[] accounts = Account.getAccounts(getActivity(), true);
		ArrayAdapter<Account> adapter = new ArrayAdapter<Account>(getActivity(), android.R.layout.simple_spinner_item, accounts);
		adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		accountSpinner.setAdapter(adapter);

		encStandardAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.encStandard));
		encStandardAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		spnEncStandard.setAdapter(encStandardAdapter);

		pgpStandardAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.pgpStandard));
		pgpStandardAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		spnPGPStandard.setAdapter(pgpStandardAdapter);

		// With no saved state this is a fresh compose, so it is built from arguments and account
		// defaults. Otherwise only what onSaveInstanceState stored is restored, and account
		// defaults are not applied again.
		if (savedInstanceState == null) {
			String accountID = null;
			String alias_email = null;

			// Initial state from the fragment arguments
			if (getArguments() != null) {

				if (getArguments().containsKey("at.brirono.android.r2mail2.intent.accountid")) {
					accountID = getArguments().getString(
							"at.brirono.android.r2mail2.intent.accountid");
				}

				if (getArguments().containsKey("at.brirono.android.r2mail2.intent.alias_email")) {
					alias_email = getArguments().getString(
							"at.brirono.android.r2mail2.intent.alias_email");
				}

				if (getArguments().containsKey("at.brirono.android.r2mail2.intent.mailtext")) {
					mailText.setText(getArguments().getString("at.brirono.android.r2mail2.intent.mailtext"));
					mailText.setSelection(0);
				}

				if (getArguments().containsKey("at.brirono.android.r2mail2.intent.quote")) {
					mailTextQuote.setText(getArguments().getString("at.brirono.android.r2mail2.intent.quote"));
					mailTextQuote.setSelection(0);
				}

				if (getArguments().containsKey("at.brirono.android.r2mail2.intent.subject")) subject.setText(getArguments().getString("at.brirono.android.r2mail2.intent.subject"));
				// A trailing ", " is added so the next address the user types starts a new entry.
				// Focus moves to the body because the recipient is already filled in.
				if (getArguments().containsKey("at.brirono.android.r2mail2.intent.to") && getArguments().getString("at.brirono.android.r2mail2.intent.to") != null) {
					multiTvTo.setText(getArguments().getString("at.brirono.android.r2mail2.intent.to") + ", ");
					mailText.requestFocus();
				}

				if (getArguments().containsKey("at.brirono.android.r2mail2.intent.cc") && getArguments().getString("at.brirono.android.r2mail2.intent.cc") != null) {
					multiTvCc.setText(getArguments().getString("at.brirono.android.r2mail2.intent.cc") + ", ");
					showCC();
					mailText.requestFocus();
				}

				if (getArguments().containsKey("at.brirono.android.r2mail2.intent.attachments")) {
					ArrayList<String> atts = getArguments().getStringArrayList(
							"at.brirono.android.r2mail2.intent.attachments");
					if (atts != null) {
						for (String att : atts) {
							attachmentAdapter.add(new Attachment(new File(att)));
						}
					}
				}

				references = getArguments().getString(
						"at.brirono.android.r2mail2.intent.replay_msg_id");

				// The last space-separated id is used as the In-Reply-To value. For example,
				// "<a@x> <b@y>" gives "<b@y>". split never returns an empty array for a non-empty
				// string, so the else branch is reached only when references is made only of
				// spaces.
				if (references != null) {
					String[] refs = references.split(" ");
					if (refs.length > 0)  {
						inreplaymsgid = refs[refs.length - 1];
					} else {
						inreplaymsgid = references;
					}
				}

				// Index 1 of the PGP spinner is PGP/MIME and index 0 is inline text. This matches
				// the case groups below.
				if (R2Mail2.PGPMIME) {
					spnPGPStandard.setSelection(1);
				} else {
					spnPGPStandard.setSelection(0);
				}

				// The global default standard is selected by its value, not by a fixed index. If
				// no value matches, the spinner keeps its current selection.
				String[] encStdValues = getResources().getStringArray(R.array.encStandardValues);
				for (int i = 0; i < encStdValues.length; i++) {
					if (encStdValues[i].equals(R2Mail2.SMIMEvsPGP)) {
						spnEncStandard.setSelection(i);
						break;
					}
				}

				// The smime argument asks for a crypto preset. Index 3 of the encryption spinner
				// is S/MIME and index 2 is PGP. Cases 1/3 and 2/4 do the same thing. Values that
				// are not listed leave the defaults set above unchanged.
				if (getArguments().containsKey("at.brirono.android.r2mail2.intent.smime")) {
					switch (getArguments().getInt("at.brirono.android.r2mail2.intent.smime", 0)) {
						//S/MIME
						case 1:
							chkSign.setChecked(true);
							spnEncStandard.setSelection(3);
							break;
						case 2:
							chkEnc.setChecked(true);
							spnEncStandard.setSelection(3);
							showCryptoOpt(true, false);
							break;
						case 3:
							chkSign.setChecked(true);
							spnEncStandard.setSelection(3);
							break;
						case 4:
							chkEnc.setChecked(true);
							spnEncStandard.setSelection(3);
							showCryptoOpt(true, false);
							break;
						case 5:
							chkSign.setChecked(true);
							chkEnc.setChecked(true);
							spnEncStandard.setSelection(3);
							showCryptoOpt(true, false);
							break;

						//PGP
						case 10:
							chkSign.setChecked(true);
							spnPGPStandard.setSelection(1);
							spnEncStandard.setSelection(2);
							showCryptoOpt(true, false);
							break;
						case 11:
							chkEnc.setChecked(true);
							spnPGPStandard.setSelection(1);
							spnEncStandard.setSelection(2);
							showCryptoOpt(true, false);
							break;
						case 12:
							chkSign.setChecked(true);
							chkEnc.setChecked(true);
							spnPGPStandard.setSelection(1);
							spnEncStandard.setSelection(2);
							showCryptoOpt(true, false);
							break;

						//PGP/TEXT
						case 13:
							chkSign.setChecked(true);
							spnPGPStandard.setSelection(0);
							spnEncStandard.setSelection(2);
							showCryptoOpt(true, false);
							break;
						case 14:
							chkEnc.setChecked(true);
							spnPGPStandard.setSelection(0);
							spnEncStandard.setSelection(2);
							showCryptoOpt(true, false);
							break;
						case 15:
							chkSign.setChecked(true);
							chkEnc.setChecked(true);
							spnPGPStandard.setSelection(0);
							spnEncStandard.setSelection(2);
							showCryptoOpt(true, false);
							break;
						default:
							break;
					}
				}

				// -1 means "not set" for each of these three ids. A draft id that is not -1
				// triggers checkSignature at the end of this method.
				draftDBid = getArguments().getInt(
						"at.brirono.android.r2mail2.intent.draftid", -1);

				processedID = getArguments().getInt(
						"at.brirono.android.r2mail2.intent.processedid", -1);

				processCode = getArguments().getInt(
						"at.brirono.android.r2mail2.intent.processcode", -1);

			}

		    // Welcher Account?
		    // Showing error if no account was found
		    if (accounts.length == 0) {
		            // With no accounts nothing can be sent, so confirming the dialog closes the
		            // composer.
		            new CustomDialog(getActivity(), getString(R.string.messagecomposer_error_no_accounts), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							handler.exit();
						}
		            });

		    // one account
		    } else
		    if (accounts.length == 1) {
		    	// With a single account there is nothing to choose, so the spinner is hidden.
		    	accountSpinner.setSelection(0);
		    	accountSpinner.setVisibility(View.GONE);

		    // several accounts
		    } else {
		    	int selectedPos = -1;
		    	Account acc = null;
		     	// "smartInbox_ID" is not a real account, so it falls back to the default account.
		     	// The loop keeps going past an account-id match only when an alias email was given
		     	// and does not match. In that case the last matching position is used.
		     	if (accountID != null && !accountID.equals("smartInbox_ID")) {
		    		acc = new Account(getActivity(), accountID);
		    	} else {
		    		acc = Account.getDefaultAccount(getActivity());
		    	}
		    	for (int a = 0; a < accounts.length; a++) {
		    		if (accounts[a].getId().equals(acc.getId())) {
		    			selectedPos = a;
		    			if (alias_email == null || accounts[a].getAccountEmail().equalsIgnoreCase(alias_email)) {
		    				break;
		    			}
		    		}
		    	}
		    	if (selectedPos != -1) {
		    		accountSpinner.setSelection(selectedPos);
		    	}
		    }

		    // The signature rules mirror the account-spinner listener further down. Keep both in
		    // step when you change either one.
		    if (accounts.length > 0) {
				Account sel = (Account) accountSpinner.getSelectedItem();
				// Three modes: no signature at all hides every signature control; a plain-text
				// signature goes into the editable field; an HTML signature is shown in the
				// WebView.
				if (sel.getSignature().length() < 1 && sel.getHtml_signature() == null) {
                    mailTextSignature.setVisibility(View.GONE);
                    mailHTMLSignature.setVisibility(View.GONE);
                    chkAppendSignature.setVisibility(View.GONE);
                    chkAppendSignature.setChecked(false);
                } else
                if (sel.getHtml_signature() == null) {
					mailTextSignature.setVisibility(View.VISIBLE);
                    mailHTMLSignature.setVisibility(View.GONE);
                    chkAppendSignature.setVisibility(View.VISIBLE);
                    chkAppendSignature.setChecked(true);
					mailTextSignature.setText(sel.getSignature());

					// If the body already ends with this signature, the signature is removed from
					// the body, and then the "-- \n" separator is removed too. This stops it from
					// appearing twice when the separate signature field is appended. The separator
					// is 4 characters: dash, dash, space, newline.
					String text = mailText.getText().toString();
					if (text.endsWith(sel.getSignature())) {
						text = text.substring(0, text.length() - sel.getSignature().length());
						//Säubern
						if (text.endsWith("-- " + "\n")) {
							text = text.substring(0, text.length() - 4);
						}
						mailText.setText(text);
					}
                } else {
                    // The check is > 1, so a one-character text signature is not copied when an
                    // HTML signature exists.
                    if (sel.getSignature().length() > 1) mailTextSignature.setText(sel.getSignature());
					mailTextSignature.setVisibility(View.GONE);
                    mailHTMLSignature.setVisibility(View.VISIBLE);
                    chkAppendSignature.setChecked(true);
                    mailHTMLSignature.loadUrl("file:///" + sel.getHtml_signature());
                }
				if (sel.isAlwaysSign()) chkSign.setChecked(true);

				// chkEnc is enabled again first, so a lock set by an earlier account does not stay
				// in place. It is disabled only when the account always encrypts and the OEM flag
				// forces it.
				chkEnc.setEnabled(true);
				if (sel.isAlwaysEnc()) {
					chkEnc.setChecked(true);
					if (OEMVariables.FORCE_ENCRYPTION_IF_ACCOUNT_ALWAYS_ENC) chkEnc.setEnabled(false);
				}

				// When an account restricts the crypto method, the standard spinner is locked. The
				// PGP format spinner is locked only when exactly one of MIME or text is allowed.
				if (sel.hasCryptoMethodLimitation()) {
					if (sel.allowCryptoOnlySMIME()) {
						spnEncStandard.setSelection(3);
					} else if (sel.allowCryptoOnlyPGP()) {
						spnEncStandard.setSelection(2);
						if (sel.allowCryptoMethodPGPMIME() && !sel.allowCryptoMethodPGPTEXT()) {
							spnPGPStandard.setSelection(1);
							spnPGPStandard.setEnabled(false);
						} else if (!sel.allowCryptoMethodPGPMIME() && sel.allowCryptoMethodPGPTEXT()) {
							spnPGPStandard.setSelection(0);
							spnPGPStandard.setEnabled(false);
						} else {
							spnPGPStandard.setEnabled(true);
						}
					}
					spnEncStandard.setEnabled(false);
				} else {
					spnEncStandard.setEnabled(true);
					spnPGPStandard.setEnabled(true);
				}
			}
		} else if (savedInstanceState != null) {
			// The "from" key and the "account_pos" key both set the account spinner. When both
			// exist, account_pos is applied last and wins.
			if (savedInstanceState.containsKey("r2mail.messagecomposer.from")) accountSpinner.setSelection(savedInstanceState.getInt("r2mail.messagecomposer.from"));
			if (savedInstanceState.containsKey("r2mail.messagecomposer.to")) multiTvTo.setText(savedInstanceState.getString("r2mail.messagecomposer.to"));
			if (savedInstanceState.containsKey("r2mail.messagecomposer.cc")) multiTvCc.setText(savedInstanceState.getString("r2mail.messagecomposer.cc"));
			if (savedInstanceState.containsKey("r2mail.messagecomposer.bcc")) multiTvBcc.setText(savedInstanceState.getString("r2mail.messagecomposer.bcc"));
			if (savedInstanceState.containsKey("r2mail.messagecomposer.account_pos")) accountSpinner.setSelection(savedInstanceState.getInt("r2mail.messagecomposer.account_pos"));
			if (savedInstanceState.containsKey("r2mail.messagecomposer.signature")) mailTextSignature.setText(savedInstanceState.getString("r2mail.messagecomposer.signature"));
			if (savedInstanceState.containsKey("r2mail.messagecomposer.encstandardpos")) spnEncStandard.setSelection(savedInstanceState.getInt("r2mail.messagecomposer.encstandardpos"));
			if (savedInstanceState.containsKey("r2mail.messagecomposer.pgpstandardpos")) spnPGPStandard.setSelection(savedInstanceState.getInt("r2mail.messagecomposer.pgpstandardpos"));
			if (savedInstanceState.containsKey("r2mail.messagecomposer.atts_file")) {
				ArrayList<String> filepath = savedInstanceState.getStringArrayList("r2mail.messagecomposer.atts_file");
				// File attachments that no longer exist are skipped without a message. URI
				// attachments are added back without any existence check.
				for (String path : filepath) {
					File file = new File(path);
					if (file.exists()) addAttachment(file);
				}
			}
			if (savedInstanceState.containsKey("r2mail.messagecomposer.atts_uri")) {
				ArrayList<String> filepath = savedInstanceState.getStringArrayList("r2mail.messagecomposer.atts_uri");
				for (String path : filepath) {
					addAttachment(Uri.parse(path));
				}
			}
		}

		// The quote controls are shown only when there is quoted text. This holds both for
		// arguments and for restored state.
		if (mailTextQuote.getText().length() > 0) {
			chkAppendQuote.setVisibility(View.VISIBLE);
			chkAppendQuote.setChecked(true);
			mailTextQuote.setVisibility(View.VISIBLE);
		} else {
			chkAppendQuote.setVisibility(View.GONE);
			mailTextQuote.setVisibility(View.GONE);
		}

		chkAppendQuote.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					mailTextQuote.setVisibility(View.VISIBLE);
				} else {
					mailTextQuote.setVisibility(View.GONE);
				}
			}
		});


		// This runs when the account changes, and may also run once for the initial selection.
		// Unlike the setup path, an account with no restriction here resets the standards to the
		// global defaults.
		accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Account sel = (Account) accountSpinner.getSelectedItem();
				if (sel.getSignature().length() < 1 && sel.getHtml_signature() == null) {
                    mailTextSignature.setVisibility(View.GONE);
                    mailHTMLSignature.setVisibility(View.GONE);
                    chkAppendSignature.setVisibility(View.GONE);
                    chkAppendSignature.setChecked(false);
                } else
                if (sel.getHtml_signature() == null) {
                    mailTextSignature.setVisibility(View.VISIBLE);
                    mailHTMLSignature.setVisibility(View.GONE);
                    chkAppendSignature.setVisibility(View.VISIBLE);
                    chkAppendSignature.setChecked(true);
                    mailTextSignature.setText(sel.getSignature());

					String text = mailText.getText().toString();
					if (text.endsWith(sel.getSignature())) {
						text = text.substring(0, text.length() - sel.getSignature().length());
						//Säubern
						if (text.endsWith("-- " + "\n")) {
							text = text.substring(0, text.length() - 4);
						}
						mailText.setText(text);
					}
                } else {
                    if (sel.getSignature().length() > 1) mailTextSignature.setText(sel.getSignature());
                    mailTextSignature.setVisibility(View.GONE);
                    mailHTMLSignature.setVisibility(View.VISIBLE);
                    chkAppendSignature.setChecked(true);
                    mailHTMLSignature.loadUrl("file:///" + sel.getHtml_signature());
                }
				if (sel.isAlwaysSign()) chkSign.setChecked(true);

				chkEnc.setEnabled(true);
				if (sel.isAlwaysEnc()) {
					chkEnc.setChecked(true);
					if (OEMVariables.FORCE_ENCRYPTION_IF_ACCOUNT_ALWAYS_ENC) chkEnc.setEnabled(false);
				}
				
				if (sel.hasCryptoMethodLimitation()) {
					if (sel.allowCryptoOnlySMIME()) {
						spnEncStandard.setSelection(3);
					} else if (sel.allowCryptoOnlyPGP()) {
						spnEncStandard.setSelection(2);
						if (sel.allowCryptoMethodPGPMIME() && !sel.allowCryptoMethodPGPTEXT()) {
							spnPGPStandard.setSelection(1);
							spnPGPStandard.setEnabled(false);
						} else if (!sel.allowCryptoMethodPGPMIME() && sel.allowCryptoMethodPGPTEXT()) {
							spnPGPStandard.setSelection(0);
							spnPGPStandard.setEnabled(false);
						} else {
							spnPGPStandard.setEnabled(true);
						}
					}
					spnEncStandard.setEnabled(false);
				} else {
					spnEncStandard.setEnabled(true);
					spnPGPStandard.setEnabled(true);

					String[] encStdValues = getResources().getStringArray(R.array.encStandardValues);
					for (int i = 0; i < encStdValues.length; i++) {
						if (encStdValues[i].equals(R2Mail2.SMIMEvsPGP)) {
							spnEncStandard.setSelection(i);
							break;
						}
					}

					if (R2Mail2.PGPMIME) {
						spnPGPStandard.setSelection(1);
					} else {
						spnPGPStandard.setSelection(0);
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapter) {}
		});

		rcptToAdapter = new EmailAddressAdapter(getActivity(), null, msgDb);
		multiTvTo.getAutoCompleteTextView().setAdapter(rcptToAdapter);
		multiTvCc.getAutoCompleteTextView().setAdapter(rcptToAdapter);
		multiTvBcc.getAutoCompleteTextView().setAdapter(rcptToAdapter);

		spnEncStandard.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Positions 0 to 2 keep the PGP format spinner visible. Only position 3 (S/MIME)
				// hides it.
				switch (position) {
				case 0:
					spnPGPStandard.setVisibility(View.VISIBLE);
					break;
				case 1:
					spnPGPStandard.setVisibility(View.VISIBLE);
					break;
				case 2:
					spnPGPStandard.setVisibility(View.VISIBLE);
					break;
				case 3:
					spnPGPStandard.setVisibility(View.GONE);
					break;
				default:
					break;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapter) {	}
		});

		chkEnc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Encryption needs a key of the sender's own: either an S/MIME signing alias or a
				// PGP encryption key for the account email (compared in lower case). Without one,
				// the box is unchecked again and the crypto options are hidden.
				if (isChecked) {
					Account selAcc = (Account) accountSpinner.getSelectedItem();
					if (selAcc != null) {
						List<String> cAliases = certDb.getSigningKeyAliasFromEmail(selAcc.getAccountEmail());
						List<String> PGPEmails = certDb.getPGPEmailAdressesForEncryption(strictCertChecking);
						if (cAliases.isEmpty() && !PGPEmails.contains(selAcc.getAccountEmail().toLowerCase())) {
							handler.showError(getString(R.string.messagecomposer_error_no_key_for_enc_sign));
							chkEnc.setChecked(false);
							showCryptoOpt(false, true);
						} else {
							rcptToAdapter.setEncryption(false);
							showCryptoOpt(true, false);
						}
					}
				} else {
					rcptToAdapter.setEncryption(false);
					// The crypto options are hidden only when neither sign nor encrypt is still
					// checked.
					if (!chkSign.isChecked()) showCryptoOpt(false, true);
				}

			}
		});

		chkSign.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Account selAcc = (Account) accountSpinner.getSelectedItem();
					if (selAcc != null) {
						List<String> aliases = certDb.getSigningKeyAliasFromEmail(selAcc.getAccountEmail());

						List<String> PGPEmails = certDb.getPGPEmailAdressesForEncryption(strictCertChecking);

						if (aliases.isEmpty() && !PGPEmails.contains(selAcc.getAccountEmail().toLowerCase())) {
							handler.showError(getString(R.string.messagecomposer_error_no_key_for_enc_sign));
							chkSign.setChecked(false);
							showCryptoOpt(false, true);
						} else {
							// The options are expanded only when the account has both an S/MIME
							// alias and a PGP key.
							if (!aliases.isEmpty() && PGPEmails.contains(selAcc.getAccountEmail().toLowerCase())) showCryptoOpt(true, false);
						}
					}
				} else {
					if (!chkEnc.isChecked()) showCryptoOpt(false, true);
				}
			}
		});

        chkAppendSignature.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only visibility is toggled here. The signature content itself is not touched.
				Account sel = (Account) accountSpinner.getSelectedItem();
				if (sel != null) {
					if (isChecked) {
						if (sel.getHtml_signature() == null) {
							mailTextSignature.setVisibility(View.VISIBLE);
						} else {
							mailHTMLSignature.setVisibility(View.VISIBLE);
						}
					} else {
						mailTextSignature.setVisibility(View.GONE);
						mailHTMLSignature.setVisibility(View.GONE);
					}
				}
            }
        });
		
		// Intent data is applied after arguments or saved state, so it can fill fields on top of
		// them.
		if (callIntent != null && (Intent.ACTION_VIEW.equals(callIntent.getAction()) ||
				Intent.ACTION_SENDTO.equals(callIntent.getAction()) || 
				Intent.ACTION_SEND.equals(callIntent.getAction()) || 
				Intent.ACTION_SEND_MULTIPLE.equals(callIntent.getAction()))) {
	        initFromIntent(callIntent);
		}

		if (draftDBid != -1) {
			checkSignature();
		}

		if (showCc) showCC();
		// The adapter is shared by To, Cc and Bcc, so this one setting applies to all three
		// fields.
		if (rcptOnlyEmail) rcptToAdapter.setReturnOnlyAddress(true);
		if (!showAdd) {
			btnAddTo.setVisibility(View.GONE);
			btnAddCc.setVisibility(View.GONE);
			btnAddBcc.setVisibility(View.GONE);
		}
	}
}
