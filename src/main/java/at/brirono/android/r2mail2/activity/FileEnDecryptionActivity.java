package at.brirono.android.r2mail2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.fragments.FileEnDecryptionFragment;

import java.io.File;

/**
 * Encrypts a file with PGP to the chosen recipients' keys, or decrypts a PGP file with one of the
 * own secret keys.
 */
public class FileEnDecryptionActivity extends BasicFragmentActivity {

	private static final String EXTRA_DECRYPT = "at.brirono.android.r2mail2.filenc.EXTRA_DECRYPT";
	private static final String EXTRA_INPUTFILE = "at.brirono.android.r2mail2.filenc.EXTRA_INPUTFILE";
	private static final String EXTRA_OUTPUTDIR = "at.brirono.android.r2mail2.filenc.EXTRA_OUTPUTDIR";
	private static final String EXTRA_OUTPUTFILE = "at.brirono.android.r2mail2.filenc.EXTRA_OUTPUTFILE";
	private static final String EXTRA_NO_USER_INTERACTION = "at.brirono.android.r2mail2.filenc.EXTRA_NO_USER_INTERACTION";
	private static final String EXTRA_DB_KEYID = "at.brirono.android.r2mail2.filenc.EXTRA_DB_KEYID";
	private static final String EXTRA_KEY_PASSWORD = "at.brirono.android.r2mail2.filenc.EXTRA_KEY_PASSWORD";

	/** the key password asked by KeyCacheService (PasswordDialog.askKeyPassword) */
	private static final int REQUEST_KEY_PASSWORD = 1;
	/** the fragment's file selector for the input file and for the output folder */
	private static final int REQUEST_INPUT_FILE = 15;
	private static final int REQUEST_OUTPUT_DIR = 16;

	private FileEnDecryptionFragment fileEnDecryptionFragment;

	/**
	 * @param decrypt start with decryption chosen
	 * @param inputPath the file to encrypt or decrypt, may be null
	 * @param outputDir the folder for the result, may be null
	 * @param outputFile the result's file name, may be null (then made from the input's name)
	 * @param noUserInteraction run at once; a decrypted file is opened and the screen closes
	 * @param keyId database id of the secret key to decrypt with, -1 to find it in the file
	 * @param password that key's password, null to ask for it
	 */
	public static void openFileEnDecryption(Context context, boolean decrypt, String inputPath, String outputDir,
			String outputFile, boolean noUserInteraction, int keyId, String password) {
		Intent intent = new Intent(context, FileEnDecryptionActivity.class);
		intent.putExtra(EXTRA_DECRYPT, decrypt);
		intent.putExtra(EXTRA_INPUTFILE, inputPath);
		intent.putExtra(EXTRA_OUTPUTDIR, outputDir);
		intent.putExtra(EXTRA_OUTPUTFILE, outputFile);
		intent.putExtra(EXTRA_NO_USER_INTERACTION, noUserInteraction);
		intent.putExtra(EXTRA_DB_KEYID, keyId);
		intent.putExtra(EXTRA_KEY_PASSWORD, password);
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setTitle(R.string.notes_file_en_decryption_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (savedInstanceState == null) {
			Intent intent = getIntent();
			fileEnDecryptionFragment = FileEnDecryptionFragment.newInstance(
					intent.getBooleanExtra(EXTRA_DECRYPT, false),
					intent.getStringExtra(EXTRA_INPUTFILE),
					intent.getStringExtra(EXTRA_OUTPUTDIR),
					intent.getStringExtra(EXTRA_OUTPUTFILE),
					intent.getBooleanExtra(EXTRA_NO_USER_INTERACTION, false),
					intent.getIntExtra(EXTRA_DB_KEYID, -1),
					intent.getStringExtra(EXTRA_KEY_PASSWORD));
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fileEnDecryptionFragment).commit();
		} else {
			fileEnDecryptionFragment = (FileEnDecryptionFragment) getSupportFragmentManager()
					.findFragmentById(android.R.id.content);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item == null)
			return false;
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (fileEnDecryptionFragment == null || resultCode != RESULT_OK || data == null)
			return;

		switch (requestCode) {
			case REQUEST_INPUT_FILE:
				String inputPath = data.getStringExtra("filepath");
				if (inputPath != null)
					fileEnDecryptionFragment.setInputPath(inputPath);
				break;
			case REQUEST_OUTPUT_DIR:
				String outputPath = data.getStringExtra("filepath");
				if (outputPath != null) {
					// the selector may answer with a file in the folder
					File output = new File(outputPath);
					if (output.isFile() && output.getParent() != null)
						outputPath = output.getParent();
					fileEnDecryptionFragment.setOutputDir(outputPath);
				}
				break;
			case RecipientDialog.REQUEST_TO:
				fileEnDecryptionFragment.setTo(data.getStringArrayListExtra(RecipientDialog.EXTRA_RCPTS));
				break;
			case REQUEST_KEY_PASSWORD:
				String password = data.getStringExtra("wortpass");
				if (password != null) {
					// the decryption stopped to ask for the key's password: it runs again with it
					fileEnDecryptionFragment.setPassword(password);
					fileEnDecryptionFragment.decrypt();
				}
				break;
		}
	}
}
