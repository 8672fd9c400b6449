/*
 * Lets the user PGP-encrypt a chosen file for a set of recipients, or decrypt a PGP file with a
 * secret key from the local database, and writes the result into a chosen directory. onCreateView
 * binds the widgets, and onActivityCreated fills the action spinner, applies the arguments built
 * by newInstance and, when no user interaction is requested, starts the action at once. onClick
 * validates the input path, output directory and output name, asks before overwriting, and runs a
 * DeEncryptTask; its background step calls pgpEncrypt or pgpDecrypt, and its result leads either
 * to an error dialog or to finishedCrypto. The inputFile, outputFile and password fields are
 * shared by the click handler, the task and the open and share actions. A temp lock taken from the
 * app object in onActivityCreated is released in onDestroy.
 */
package at.brirono.android.r2mail2.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.activity.CustomDialog;
import at.brirono.android.r2mail2.activity.FileSelector;
import at.brirono.android.r2mail2.activity.RecipientDialog;
import at.brirono.android.r2mail2.crypto.PGPProcessor;
import at.brirono.android.r2mail2.exceptions.MasterPasswordNotEnteredException;
import at.brirono.android.r2mail2.exceptions.PasswordException;
import at.brirono.android.r2mail2.provider.TempFileProvider;
import at.brirono.android.r2mail2.service.KeyCacheService;
import at.brirono.android.r2mail2.ui.EmailAddressAdapter;
import at.brirono.android.r2mail2.ui.RecipientAutoCompleteView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;

/**
 * This Fragment provides the encryption and decryption of files.
 */
public class FileEnDecryptionFragment extends BasicFragment implements Constants, View.OnClickListener {
	private final String TAG = FileEnDecryptionFragment.class.getName();
	
	/**
	 * Argument keys that newInstance writes and onActivityCreated reads back.
	 */
	private static final String EXTRA_DECRYPT = "at.rundquadart.android.r2mail2.EXTRA_DECRYPT";
	private static final String EXTRA_INPUTFILE = "at.rundquadart.android.r2mail2.EXTRA_INPUTFILE";
	private static final String EXTRA_OUTPUTDIR = "at.rundquadart.android.r2mail2.EXTRA_OUTPUTDIR";
	private static final String EXTRA_OUTPUTFILE = "at.rundquadart.android.r2mail2.EXTRA_OUTPUTFILE";
	private static final String EXTRA_NO_USER_INTERACTION = "at.rundquadart.android.r2mail2.EXTRA_NO_USER_INTERACTION";
	private static final String EXTRA_DB_KEYID = "at.rundquadart.android.r2mail2.EXTRA_DB_KEYID";
	private static final String EXTRA_KEY_PASSWORD = "at.rundquadart.android.r2mail2.EXTRA_KEY_PASSWORD";
	
	private Spinner spnAction;
	private ArrayAdapter<String> encActionAdapter;
	private RecipientAutoCompleteView toMultiTV;
	private EmailAddressAdapter rcptToAdapter;
	private EditText edtInputFile;
	private EditText edtOutputFile;
	private EditText edtOutputDir;
	private Button btnAction;
	private Button btnSend;
	
	/**
	 * Labels for encrypt, decrypt and open, in that order; the spinner listener uses indexes 0 and
	 * 1.
	 */
	private String[] btnText;
	/**
	 * Action codes that parallel the spinner entries; onClick and setInputPath compare them with
	 * "ENC_PGP" and "DEC_PGP".
	 */
	private String[] encActionValues;
	private LinearLayout toLayout;
	
	/**
	 * These three are set only in onClick after validation and read by the task and by openFile
	 * and openSentIntent, so they stay null until a run has passed validation.
	 */
	private File inputFile;
	private File outputFile;
	private File outputDir;
	
	/**
	 * Collects every public key found for every recipient; pgpEncrypt clears it at the start of
	 * each run.
	 */
	private ArrayList<PGPPublicKey> encPGPKeys = new ArrayList<>();
	/**
	 * Key passphrase, from the arguments, setPassword or the key cache; it persists between runs
	 * until a failed unlock clears it.
	 */
	private String password = null;
	
	/**
	 * -1 means no key was chosen up front, so pgpDecrypt searches the file's recipient entries for
	 * a local key.
	 */
	private int dbKeyId = -1;

	/**
	 * When true, onActivityCreated starts the action itself, and a finished decryption opens the
	 * result and exits.
	 */
	private boolean noUserInteraction = false;
	/**
	 * Set by the overwrite confirmation so that the re-entered onClick skips the exists check
	 * once.
	 */
	private boolean override = false;
	
	/**
	 * Null strings and a negative dbKeyId are left out of the bundle, so getString later returns
	 * null and dbKeyId stays -1; e.g. newInstance(true, "/sdcard/a.pgp", null, null, true, -1,
	 * null) stores only the decrypt flag, the input path and the no-interaction flag.
	 */
	public static FileEnDecryptionFragment newInstance(boolean decrypt,
								String inputPath, String outputDir, String outputFile, 
								boolean noUserInteraction, int dbKeyId, 
								String password) {
		FileEnDecryptionFragment fragment = new FileEnDecryptionFragment();
		Bundle args = new Bundle();
		args.putBoolean(EXTRA_DECRYPT, decrypt);
		if (inputPath != null) args.putString(EXTRA_INPUTFILE, inputPath);
		if (outputDir != null) args.putString(EXTRA_OUTPUTDIR, outputDir);
		if (outputFile != null) args.putString(EXTRA_OUTPUTFILE, outputFile);
		args.putBoolean(EXTRA_NO_USER_INTERACTION, noUserInteraction);
		if (dbKeyId > -1) args.putInt(EXTRA_DB_KEYID, dbKeyId);
		if (password != null) args.putString(EXTRA_KEY_PASSWORD, password);
		
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.file_encryptor_fragment, container, false);

		spnAction = (Spinner) view.findViewById(R.id.file_encryptor_action);
		toLayout = (LinearLayout) view.findViewById(R.id.file_encryptor_layout_to);
		toMultiTV = (RecipientAutoCompleteView) view.findViewById(R.id.file_encryptor_to);
		
		edtInputFile = (EditText) view.findViewById(R.id.file_encryptor_edit_input_file);
		edtOutputDir = (EditText) view.findViewById(R.id.file_encryptor_edit_output_dir);
		edtOutputFile = (EditText) view.findViewById(R.id.file_encryptor_edit_output_file);
		
		// These three buttons are kept local because onClick tells them apart only by view id.
		Button btnAddTo = (Button) view.findViewById(R.id.file_encryptor_btn_add_to);
		Button btnInputFile = (Button) view.findViewById(R.id.file_encryptor_btn_input_file);
		Button btnOutputDir = (Button) view.findViewById(R.id.file_encryptor_btn_output_dir);
		btnAction = (Button) view.findViewById(R.id.file_encryptor_btn_en_decrypt);
		
		btnSend = (Button) view.findViewById(R.id.file_encryptor_btn_send);
		
		// All five buttons share this fragment as their listener, and onClick dispatches on the
		// id.
		btnSend.setOnClickListener(this);
		btnAction.setOnClickListener(this);
		btnOutputDir.setOnClickListener(this);
		btnInputFile.setOnClickListener(this);
		btnAddTo.setOnClickListener(this);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		btnText = new String[]{getString(R.string.encrypt), getString(R.string.decrypt),getString(R.string.open)};
		encActionValues = getResources().getStringArray(R.array.fileEncActionValues);
		encActionAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, 
				getResources().getStringArray(R.array.fileEncAction));
		encActionAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		spnAction.setAdapter(encActionAdapter);
		
		spnAction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Any code beginning with "ENC" shows the recipient row and the encrypt label;
				// every other code hides the row and shows the decrypt label.
				if (encActionValues[position].startsWith("ENC")) {
					toLayout.setVisibility(View.VISIBLE);
					btnAction.setText(btnText[0]);
				} else {
					toLayout.setVisibility(View.GONE);
					btnAction.setText(btnText[1]);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {	}
		});
		
		// Starts without a cursor; onDestroy detaches it again with changeCursor(null).
		rcptToAdapter = new EmailAddressAdapter(getActivity(), null, msgDb);
		toMultiTV.getAutoCompleteTextView().setAdapter(rcptToAdapter);
		
		if (getArguments() != null) {
			// With the decrypt flag set, the first spinner entry is selected; without it the
			// selection is left as it is.
			if (getArguments().getBoolean(EXTRA_DECRYPT))
				spnAction.setSelection(0);
			// The output directory and file are set before the input path because setInputPath
			// derives them only while those fields are empty, so explicit arguments win over
			// derived values.
			setOutputDir(getArguments().getString(EXTRA_OUTPUTDIR));
			setOutputFile(getArguments().getString(EXTRA_OUTPUTFILE));
			setInputPath(getArguments().getString(EXTRA_INPUTFILE));
			if (getArguments().containsKey(EXTRA_DB_KEYID)) {
				dbKeyId = getArguments().getInt(EXTRA_DB_KEYID);
			}
			// getString yields null when no password was passed, and pgpDecrypt then asks the key
			// cache.
			password = getArguments().getString(EXTRA_KEY_PASSWORD);
			noUserInteraction = getArguments().getBoolean(EXTRA_NO_USER_INTERACTION);
		}
		
		// Paired with releaseTempLock in onDestroy.
		app.getTempLock();
		
		// Takes the same path as a tap on the action button, so the fields filled from the
		// arguments go through the same validation and error messages.
		if (noUserInteraction) {
			onClick(btnAction);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (rcptToAdapter != null) {
            rcptToAdapter.changeCursor(null);
        }
		
		app.releaseTempLock();
	}

	@Override
	public void onClick(View view) {
		// Built on every click but used only by the two picker cases.
		Intent fileSelector = new Intent(getActivity(), FileSelector.class);
		switch (view.getId()) {
		case R.id.file_encryptor_btn_send:
			// The tag is set by finishedCrypto: true after a decryption (open the result), false
			// after an encryption (share it).
			if ((boolean) btnSend.getTag() == true) openFile();
			else openSentIntent();
			break;

		case R.id.file_encryptor_btn_add_to:
			if (!toMultiTV.addCurrentItem()) {
				ArrayList<String> toList = new ArrayList<>();
				for (String s : toMultiTV.getText().split(","))
					if (s.trim().length() > 3) {
						toList.add(s.trim());
					}
				RecipientDialog.rcptTo(getActivity(), toList, false, false);
			}
			break;

		case R.id.file_encryptor_btn_input_file:
			// request code for selecting the input file
			getActivity().startActivityForResult(fileSelector, 15);
			break;
			
		case R.id.file_encryptor_btn_output_dir:
			// request code for selecting the output directory
			getActivity().startActivityForResult(fileSelector, 16);
			break;
			
		case R.id.file_encryptor_btn_en_decrypt:			
			// The checks run in order; the first one that fails marks its field or shows an error
			// and stops this click.
			if (edtInputFile.getText().length() == 0) {
				edtInputFile.setError(getString(R.string.filenc_error_empty_inputfile));
				break;
			}
			if (edtOutputDir.getText().length() == 0) {
				edtOutputDir.setError(getString(R.string.filenc_error_empty_outputdir));
				break;
			}
			if (edtOutputFile.getText().length() == 0) {
				edtOutputFile.setError(getString(R.string.filenc_error_empty_outputfile));
				break;
			}
			
			// A bare file name is required so that the output lands directly in the chosen
			// directory.
			if (edtOutputFile.getText().toString().contains(File.separator)) {
				edtOutputFile.setError(getString(R.string.filenc_error_invalid_outputfile));
				break;
			}
			
			inputFile = new File(edtInputFile.getText().toString());
			if (!inputFile.exists() || !inputFile.canRead()) {
				handler.showError(getString(R.string.filenc_error_reading_inputfile,
						inputFile.getAbsolutePath()));
				break;
			}
			
			outputDir = new File(edtOutputDir.getText().toString());
			// The result of mkdirs is not checked; the isDirectory test below catches both a
			// failed creation and a path that names an existing file.
			if (!outputDir.exists()) {
				outputDir.mkdirs();
			}
			
			if (!outputDir.isDirectory()) {
				handler.showError(getString(R.string.filenc_error_invalid_outputdir,
						outputDir.getAbsolutePath()));
				break;
			}
			
			outputFile = new File(outputDir, edtOutputFile.getText().toString());
			// The overwrite confirmation sets override and calls this handler again. override is
			// reset once this check has passed, so each existing output file needs its own
			// confirmation.
			if (outputFile.exists() && !override) {
				DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						override = true;
						FileEnDecryptionFragment.this.onClick(btnAction);
					}
				};
				new CustomDialog(getActivity(), 
						getString(R.string.filenc_error_override_outputfile), ocl, 
						getString(R.string.ok), null, getString(R.string.cancel));
				break;
			}
			
			// Cleared here so that the next existing output file needs a new confirmation.
			override = false;
			DeEncryptTask task = null;
			// The action comes from the spinner position through the parallel code array.
			String action = encActionValues[spnAction.getSelectedItemPosition()];
			if (action.equals("ENC_PGP")) {
				task = new DeEncryptTask(false);
			} else if (action.equals("DEC_PGP")) {
				task = new DeEncryptTask(true);
			}
			
			task.execute();
			break;
		}
	}

	/**
	 * Replaces the recipient list with the given entries; null leaves the view unchanged.
	 */
	public void setTo(ArrayList<String> toList) {
		if (toList != null) {
			toMultiTV.setText("");
			for (String s : toList) {
				toMultiTV.addItem(s);
			}
		}
	}
	
	/**
	 * Fills the input field and, while they are empty, derives the output directory and name; e.g.
	 * with DEC_PGP and "/sdcard/docs/report.pdf.pgp", slash is 12, the directory becomes
	 * "/sdcard/docs", the extension is "pgp" and the name becomes "report.pdf"; with ENC_PGP and
	 * "/sdcard/docs/report.pdf" the name becomes "report.pdf.pgp".
	 */
	public void setInputPath(String inputPath) {
		if (inputPath != null) {
			edtInputFile.setText(inputPath);
			int slash = inputPath.lastIndexOf(File.separator);
			// slash > 0 leaves the directory alone when the path has no separator or only a
			// leading one, as in "/file".
			if (edtOutputDir.getText().length() == 0 && slash > 0)
				edtOutputDir.setText(inputPath.subSequence(0, slash));
			if (edtOutputFile.getText().length() == 0) {
				String action = encActionValues[spnAction.getSelectedItemPosition()];
				if (action.equals("DEC_PGP")) {
					String ext = MimeTypeMap.getFileExtensionFromUrl(inputPath);
					if (ext != null && ext.length() > 0) {
						// Cuts the extension and its dot from the bare file name that follows the
						// last separator.
						edtOutputFile.setText(inputPath.subSequence(slash+1, inputPath.length() - ext.length()-1));
					} else {
						// no file extension, just remove .pgp
						edtOutputFile.setText(inputPath.substring(slash+1, inputPath.length()).replaceAll(".pgp$", ""));
					}
				} else if (action.equals("ENC_PGP")) {
					edtOutputFile.setText(inputPath.substring(slash+1) + ".pgp");
				}
			}
		} else {
			edtInputFile.setText("");
		}
	}
	
	public void setOutputDir(String outputPath) {
		if (outputPath != null) {
			edtOutputDir.setText(outputPath);
		} else {
			edtOutputDir.setText("");
		}
	}
	
	public void setOutputFile(String outputFile) {
		if (outputFile != null) {
			edtOutputFile.setText(outputFile);
		} else {
			edtOutputFile.setText("");
		}
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	/**
	 * Skips onClick's validation, so inputFile and outputFile must have been set by an earlier
	 * validated run; otherwise pgpDecrypt logs the null and returns false, and no dialog appears.
	 */
	public void decrypt() {
		new DeEncryptTask(true).execute();
	}

	/**
	 * The background result encodes the outcome: null for success, "error" for a failure with no
	 * message to add, or an exception message to show.
	 */
	private class DeEncryptTask extends AsyncTask<Void, Void, String> {
		boolean decrypt = false;
		
		public DeEncryptTask(boolean decrypt) {
			this.decrypt = decrypt;
		};
		
		@Override
		protected void onPreExecute() {
			if (decrypt) {
				handler.showProgressDialog(getString(R.string.decrypting));
			} else {
				handler.showProgressDialog(getString(R.string.encrypting));
			}
		};
		
		@Override
		protected String doInBackground(Void... params) {
			// A false return from the pgp methods becomes "error", because those methods either
			// showed their own error or had nothing to report, and onPostExecute then shows no
			// second dialog.
			if (decrypt) {
				try {
					if (!pgpDecrypt()) return "error";
				} catch (IOException e) {
					log.e(TAG, "Error decrypting file: " + 
							e.getMessage(), e.getStackTrace());
					return e.getMessage();
				} catch (PGPException e) {
					log.e(TAG, "Error decrypting file: " + 
							e.getMessage(), e.getStackTrace());
					return e.getMessage();
				}
			} else {
				try {
					if (!pgpEncrypt()) return "error";
				} catch (IOException e) {
					log.e(TAG, "Error encrypting file: " + 
							e.getMessage(), e.getStackTrace());
					return e.getMessage();
				} catch (PGPException e) {
					log.e(TAG, "Error encrypting file: " + 
							e.getMessage(), e.getStackTrace());
					return e.getMessage();
				}
			}
			return null;
		}
		
		@Override
	    protected void onPostExecute(String errorMsg) {
			handler.hideProgressDialog();
			if (errorMsg != null) {
				// isAdded guards getString and the UI calls, since the fragment may have been
				// detached while the task ran.
				if (isAdded() && !errorMsg.equals("error")) {
					if (decrypt) {
						handler.showError(getString(
								R.string.filenc_error_decrypting, errorMsg));
					} else {
						handler.showError(getString(
								R.string.filenc_error_encrypting, errorMsg));
					}
				}
			} else if (isAdded()) {
				finishedCrypto(decrypt);
			}
	    }
	}
	
	/**
	 * Called if the enc/decryption task has finished.
	 * 
	 * @param decrypt true if the file was decrypted
	 */
	private void finishedCrypto(boolean decrypt) {
		// After a successful run the action button stays disabled, and the send button's tag and
		// label offer the next step.
		btnAction.setEnabled(false);
		// In no-interaction mode a finished decryption opens the result at once and exits through
		// the handler.
		if (decrypt && noUserInteraction) {
			openFile();
			handler.exit();
		} else {
			if (decrypt) {
				btnSend.setText(getString(R.string.open));
				btnSend.setTag(true);
			} else {
				btnSend.setText(getString(R.string.share));
				btnSend.setTag(false);
			}
			
			btnSend.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Opens the created file with the default file handler.
	 */
	private void openFile() {	
		// The MIME type comes from the output name's extension and stays null when it is unknown,
		// in which case the intent carries only the data URI.
		String extension = MimeTypeMap.getFileExtensionFromUrl(outputFile.getName());
		String mimeType = null;
		
		if (extension != null) {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					extension);
		}
		if (mimeType != null) {
			mimeType = mimeType.toLowerCase();
		}
		
		Intent view = new Intent(Intent.ACTION_VIEW);
		// The flag chooses between a file URI from Util and a TempFileProvider URI built from the
		// absolute path and the MIME type.
		if (R2Mail2.OPEN_ATT_AS_FILE) {
			Uri attFileUri = Util.getUriFromFile(app, outputFile);
			view.setDataAndType(attFileUri, mimeType);
		} else {
			view.setData(TempFileProvider.getTempFileUri(outputFile.getAbsolutePath(), mimeType));
		}
		// The read grant lets the receiving app open the URI.
		view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|
				Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		// Starts the viewer directly when an app can handle the intent; otherwise a chooser titled
		// with the file name is shown.
		if (Util.isIntentAvailable(app, view)) {
			startActivity(view);
		} else {
			startActivity(Intent.createChooser(view, getString(R.string.open) + outputFile.getName() + ":"));
		}
	}
	
	/**
	 * Opens an intent so the user can select an app to share the created file.
	 */
	private void openSentIntent() {
		// non-text part -> only give out an attachment
		Intent send = new Intent(Intent.ACTION_SEND);
		
		String extension = MimeTypeMap.getFileExtensionFromUrl(outputFile.getName());
		String mimeType = null;
		if (extension != null) {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					extension);
		}
		
		if (mimeType != null) {
			send.setType(mimeType.toLowerCase());
		}
		// The output file is attached as a stream URI; the type is set only when a MIME type was
		// found.
		send.putExtra(Intent.EXTRA_STREAM, Util.getUriFromFile(getActivity(), outputFile));

		startActivity(Intent.createChooser(send, getString(R.string.open)));
	}
	
	private boolean pgpEncrypt() throws IOException, PGPException {
		encPGPKeys.clear();
		boolean ok = false;
		ArrayList<String> errorNoKey = new ArrayList<>();
		
		try {
			// The recipient text is parsed as a comma-separated address list; a MessagingException
			// shows a general no-key error, and the method returns false.
			for (Address to : InternetAddress.parse(toMultiTV.getText())) {
				String rcpt = ((InternetAddress) to).getAddress();
				List<PGPPublicKey> pgpPublicKeys = certDb.getPGPPublicKeyForEmail(rcpt, true);
				if (!pgpPublicKeys.isEmpty()) {
					encPGPKeys.addAll(pgpPublicKeys);
					ok = true;
				} else {
					log.d("no key found for " + rcpt);
					errorNoKey.add(rcpt);
					ok = false;
				}
			}
		} catch (MessagingException e) {
			log.e(TAG, "Error checking certificates for all recipients: " + 
					e.getMessage(), e.getStackTrace());
			handler.showError(getString(R.string.messagecomposer_error_no_key_enc_gen));
			ok = false;
		}
		
		// ok alone reflects only the last recipient, so this list check makes any single missing
		// key fail the whole run.
		if (!errorNoKey.isEmpty()) {
			handler.showError(getString(R.string.messagecomposer_error_no_key_for_enc, errorNoKey));
			ok = false;
		}
		
		if (ok) {
			if (inputFile != null && outputFile != null) {
				// The output path comes first and the input path second, and every collected key
				// is passed as a recipient.
				PGPProcessor.encryptFile(outputFile.getAbsolutePath(), inputFile.getAbsolutePath(), 
						encPGPKeys.toArray(new PGPPublicKey[0]));
			} else {
				log.e(TAG, "Inputfile or outputDir is NULL");
				ok = false;
			}
		}

		return ok;
	}
	
	/**
	 * Reads the first packets to find the encrypted data list, picks a local key, obtains its
	 * passphrase, unlocks the secret key and decrypts; a false return means a failure that was
	 * already shown or one with no message.
	 */
	private boolean pgpDecrypt() throws IOException, PGPException {
		boolean ok = false;
		
		if (inputFile != null && outputFile != null) {		
			// The decoder stream accepts both ASCII-armored and binary input.
			InputStream in = PGPUtil.getDecoderStream(new FileInputStream(inputFile));
			PGPObjectFactory pgpFactory = new PGPObjectFactory(in, new BcKeyFingerprintCalculator());
			PGPEncryptedDataList encryptedList;
			// When the first object is not the encrypted data list, exactly one more object is
			// read (such as a marker packet); any other layout throws an IOException that the task
			// shows as an error.
			Object object = pgpFactory.nextObject();
			
			if (object != null && object instanceof PGPEncryptedDataList) {
				encryptedList = (PGPEncryptedDataList) object;
			} else {
				// skip marker packet to get encrypted data
				object = pgpFactory.nextObject();

				if (object != null && object instanceof PGPEncryptedDataList) {
					encryptedList = (PGPEncryptedDataList) object;
				} else {
					throw new IOException("Input file is not PGP encrypted");	
				}
			}
			
			if (encryptedList != null) {
				// A local copy, so the field stays -1 and the next file is searched again; an id
				// passed in the arguments is used without checking it against the file's entries.
				int dbKeyId = this.dbKeyId;
				if (dbKeyId < 0) {
					// Maps PGP key ids to database ids for the keys stored locally.
					HashMap<Long, Integer> keyIDs = certDb.getPGPKeyIDs();
					Iterator<PGPEncryptedData> encObjects = encryptedList.getEncryptedDataObjects();
					dbKeyId = -1;
					
					// Stops at the first recipient entry whose key id is in the local key-id map,
					// so when several local keys can decrypt, the first listed in the file wins.
					// Entries that are not PGPPublicKeyEncryptedData, such as password-only
					// (symmetric) entries, are skipped.
					while (dbKeyId == -1 && encObjects.hasNext()) {
						PGPEncryptedData data = encObjects.next();
						if (!(data instanceof PGPPublicKeyEncryptedData)) continue;
						PGPPublicKeyEncryptedData enc = (PGPPublicKeyEncryptedData) data;
						if (keyIDs.containsKey(enc.getKeyID())) {
							dbKeyId = keyIDs.get(enc.getKeyID());
							log.d("Found pgp key with key id: " + enc.getKeyID());
							log.d("Found pgp key with database id: " + dbKeyId);
						}
					}
				}

				// No recipient entry matched a local key: the error is shown here, and the method
				// returns false.
				if (dbKeyId == -1) {
					handler.showError(getString(R.string.filenc_error_no_key_for_decrypt));
				} else {
					try {
						// A password passed in as an argument or through setPassword is used as is
						// and the key cache is not asked. Unless it fails to unlock the key, it stays
						// in the field afterwards, so later runs in this fragment reuse it even for a
						// different key.
						if (password == null) {
							password = KeyCacheService.getKeyPassword(getActivity(), 
									getActivity().getString(R.string.enter_password_for_key, 
											certDb.getPGPSubject(dbKeyId)), dbKeyId, true);
						}
					} catch (PasswordException e) {
						log.e(e.getMessage(), e.getStackTrace());
						handler.showError(e.getMessage());
					} catch (MasterPasswordNotEnteredException e) {
						// no password available, decryption is skipped below
					}
					
					if (password != null) {
						PGPSecretKey secretKey = certDb.getPGPSecretKey(dbKeyId);
						// A missing secret key also ends the run with false and no message.
						if (secretKey != null) {
							PGPPrivateKey privateKey;
							try {
								// A passphrase that does not unlock the key raises a PGPException
								// from extractPrivateKey.
								privateKey = secretKey.extractPrivateKey(new JcePBESecretKeyDecryptorBuilder().
							            setProvider(new BouncyCastleProvider()).build(password.toCharArray()));
							} catch (PGPException e) {
								// a password that does not unlock the key is not kept for later runs,
								// nor in the key cache
								password = null;
								KeyCacheService.removeCachedKeyPass(dbKeyId);
								throw e;
							}
							PGPProcessor.decryptFile(outputFile.getAbsolutePath(), inputFile.getAbsolutePath(), 
										privateKey, certDb, null, false);
							// Set only after decryptFile returns without throwing.
							ok = true;
						}
					}
				}
			}
		} else {
			log.e(TAG, "Inputfile or outputDir is NULL");
		}
		
		return ok;
	}
	
	/**
	 * These BasicFragment callbacks have nothing to update on this screen, so both are empty.
	 */
	@Override
	public void onUpdateUI(int keyOrRootCertError) {
	}

	@Override
	public void onUpdateMessageList(String folderName, String uid) {
	}
}
