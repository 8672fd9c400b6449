/*
 * Runs one-time data migrations when the installed version code is newer than the one last
 * recorded in default preferences. The static upgrade check compares the two versions and starts
 * either the initial wizard or this activity. onCreate reads both versions into fields and
 * launches a background task. That task runs each migration whose threshold is above the recorded
 * version, in ascending order. Progress text reaches the UI thread through UpdateHandler, which at
 * the end records the current version and shows the release-notes dialog whose button closes the
 * activity.
 */
package at.brirono.android.r2mail2.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.KeyServer;
import at.brirono.android.r2mail2.R;

import java.util.Map;

public class UpdateActivity extends BasicActivity implements Constants{

	private FileLogger log =FileLogger.getInstance();
	private SharedPreferences settings;
	private int currentVersion=-1,oldVersion=-1;
	private TextView updateTitle, updateText;
	private UpdateHandler updateHandler;
	

	/**
	 * Returns true only when it started an activity. It starts the initial wizard when no version
	 * is recorded (-1), and this activity when the recorded code is lower than the installed one;
	 * e.g. recorded 300 and installed 304 starts the update. A recorded code that is equal or
	 * higher returns false, and so does a null context.
	 */
	public static boolean upgrade(Context ctx) throws NameNotFoundException{
		if(ctx==null)return false;
		FileLogger log = FileLogger.getInstance();
		PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
		int cv = pi.versionCode;
		log.i("Current Version: " +cv);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		int oldV=settings.getInt("oldVersion", -1);
		log.i("Old Version: " +oldV);
		
		if(oldV==-1){
			log.i("new installation start init wizard");
			Intent init = new Intent(ctx, InitialWizard.class);
			ctx.startActivity(init);
			return true;
		}else if(oldV<cv){
			log.i(oldV  +" < "+cv+" starting update activity");
			Intent update = new Intent(ctx, UpdateActivity.class);
			ctx.startActivity(update);
			return true;
		}
		
		return false;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {

		
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.update_activity);
        // If the package lookup fails, currentVersion stays -1, so the check below is false for
        // any recorded version of -1 or more and no task starts.
        try {
			PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
			currentVersion = pi.versionCode;
		}catch (NameNotFoundException e) {
		}
        
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        oldVersion =settings.getInt("oldVersion", -1);
        
        //init handler and LinearLayout for progress bar
        updateHandler = new UpdateHandler();
        LinearLayout progress = (LinearLayout) this.findViewById(R.id.progress_layout); 
		TextView progressText = (TextView) this.findViewById(R.id.progress_text);
		
		handler.setProgressLayout(progress);
		handler.setProgressText(progressText);
        
        updateTitle=(TextView)this.findViewById(R.id.updateTitle);
		updateText=(TextView)this.findViewById(R.id.updateText);
		
		updateTitle.setText("Upgrade to version " +currentVersion);
		
		Button btnPrev = (Button)this.findViewById(R.id.previous);
		Button btnNext = (Button)this.findViewById(R.id.next);
		btnPrev.setVisibility(View.GONE);
		btnNext.setVisibility(View.GONE);
		
		// A fresh install keeps oldVersion at -1, which is below every threshold, so every
		// migration step runs under this title.
		if(oldVersion==-1){
			updateTitle.setText("Initial Setup");

		}
		if(oldVersion<currentVersion){
			UpdateTask ut = new UpdateTask();
			ut.execute(this);
		}
    }
	
	/**
	 * Each step has its own version threshold and the steps run in ascending order. An install
	 * recorded at 130 runs the steps for 132, 147, 202 and 304 and skips the earlier ones. View
	 * changes go through the two handlers rather than touching views from this worker thread.
	 */
	private class UpdateTask extends AsyncTask<Context, Void, Void>{

		@Override
		protected Void doInBackground(Context... arg0) {
			
			
			
			if(oldVersion<27){
				updateHandler.setUpdateText("To provide a better contact handling we import e-mail addressess from your certificates and pgp keys in a new database table:");
				handler.showProgressBar("Importing contacts from key store ...");
				// Copies addresses from both the certificate store and the PGP encryption keys
				// into the contact table.
				for(String email: certDb.getEmailAddresses(false,false,true)){
					msgDb.addContact(null, email, true);
				}
				for(String email: certDb.getPGPEmailAdressesForEncryption(false)){
					msgDb.addContact(null, email, true);
				
				}
			}
			
			if(oldVersion<120){
				updateHandler.setUpdateText("To provide a threaded view of messages we need to find corresponding messages. This could take a minute:");
				handler.showProgressBar("Creating Thread IDs...");
				msgDb.recreateThreadIDs();
			}
			
			//moving settings to accounts
			if(oldVersion<123){
				handler.showProgressBar("Move settings to accounts...");
				if(settings!=null){
					// Copies the former global preference values into each account and saves it.
					// Intervals, sizes and counts are stored as strings and parsed with
					// Integer.valueOf, so each must hold a decimal integer. The POP download and
					// push flags go only to accounts of the matching type.
					for(Account a : Account.getAccounts(UpdateActivity.this, false)){
						a.setPeakRefreshIntervall(Integer.valueOf(settings.getString("prefCheckNewMailInterval", "0")));
						a.setOffPeakRefreshIntervall(Integer.valueOf(settings.getString("prefCheckNewMailOffInterval", "0")));
						a.setPeakStart(settings.getString("prefKeyPeekStart", "08:00"));
						a.setPeakEnd(settings.getString("prefKeyPeekEnd", "20:00"));
						a.setSyncFolderInterval(Integer.valueOf(settings.getString("prefSyncFolderInterval", "24")));
						a.setMaxDownloadSize(
								Integer.valueOf(settings.getString("prefDownloadSize", "-1")));
						
						if("POP".equals(a.getAccountType())){
							a.setDownloadpop3(settings.getBoolean("prefDownloadPOP", true));	
						}
						if("IMAP".equals(a.getAccountType())){
							a.setPushmail(settings.getBoolean("prefPushMail", false));
						}
						
						a.setSentForeground(settings.getBoolean("prefSendForGround", false));
						a.setExpunge(settings.getBoolean("prefExpunge", false));
						a.setMaxMessageToDownload(Integer.valueOf(settings.getString("prefDownloadMailsNr", "25")));
						a.setDaysToStoreEmails(Integer.valueOf(settings.getString("prefDaysToStore", "30")));
						a.save();
					}
				}
			}
			
			//remove duplicate certificates and clear delayed actions
			if(oldVersion<132){
				SQLiteDatabase sql = certDb.getWritableDatabase();
				// Keeps only the row with the lowest _id for each distinct c_cert value; e.g. rows
				// 4 and 9 holding the same certificate leave only row 4.
				sql.execSQL("DELETE FROM certificates WHERE _id NOT IN (SELECT MIN( _id) FROM certificates GROUP BY c_cert)");
				SQLiteDatabase sqlMsg = msgDb.getWritableDatabase();
				sqlMsg.execSQL("DELETE FROM delayedActions");
			}

			if(oldVersion<147){
				// arg0[0] is the activity itself, passed in by execute(this) in onCreate.
				KeyServer.enableAllKeyServer(arg0[0]);
			}

			if(oldVersion<202){
				for(Account a : Account.getAccounts(arg0[0], false)){
					// Accounts with an empty subscription list keep their existing subscribed and
					// smart-inbox folders.
					if(!a.getSubscribtions().isEmpty()){
						a.setSubsFolder(a.getSubscribtions());
						a.setSmartInboxFolder(a.getSubscribtions());
					}
				}
			}

			if(oldVersion<304){
				//reset prefKeyMasterPassWipe if it is stored as something other than a boolean
				if(settings!=null) {
					// The stored map is checked first because SharedPreferences.getBoolean throws
					// ClassCastException when the key holds another type.
					Map<String, ?> prefs = settings.getAll();
					if(prefs.containsKey("prefKeyMasterPassWipe")){
						if(!(prefs.get("prefKeyMasterPassWipe") instanceof Boolean)) {
							SharedPreferences.Editor editor = settings.edit();
							editor.putBoolean("prefKeyMasterPassWipe", false);
							editor.apply();
						}
					}
				}
			}
			
			// Runs after every applicable step. The dialog message then records the new version,
			// so these steps are not repeated on the next start.
			handler.hideProgressBar();
			updateHandler.showDialog();
			return null;
		}
		
	}
	
	private class UpdateHandler extends Handler{
		private static final int MSG_SET_UPDATETEXT = 1;
		private static final int MSG_SHOW_DIALOG = 2;
		
		public void handleMessage(Message msg) {
			// Messages that arrive after the activity has begun finishing are dropped.
			if(isFinishing())return;
			switch (msg.what) {
            case MSG_SET_UPDATETEXT:
            	String txt = (String) msg.obj;
            	updateText.setText(txt);
            	break;
            case MSG_SHOW_DIALOG:
            	// The version is stored with a synchronous commit before the dialog appears, so
            	// upgrade returns false on later starts even if the dialog is never confirmed.
            	Editor edit = settings.edit();
        		edit.putInt("oldVersion", currentVersion);
        		edit.commit();

				new CustomDialog(UpdateActivity.this, "2.54\n" +
						"- Fixed crash after sending emails\n" +
						"- Fixed auto-fill for Masterpass\n" +
						"- Force focus on 'To' field on email creation\n\n"+
						"2.53\n" +
						"- Fixed local folder crash\n\n" +

						"2.52\n" +
						"- Fixed crash of background synchronisation\n\n" +

						"2.51\n" +
						"- Fixed overnight crash of cleanup service\n" +
						"- Removed animations which made message load stuck\n" +
						"- Set focus to master password field\n\n" +

						"2.50\n" +
						"- Removed demo restriction of 10 emails\n" +
						"- Adaptions to Android 10 and 11\n" +
						"- Support for PGP keys with curve25519\n" +
						"- BugFixes" +
						"", new OnClickListener() {
					// Confirming the dialog finishes the activity; the navigation buttons stay
					// hidden throughout.
					public void onClick(DialogInterface dialog, int which) {
						UpdateActivity.this.finish();	
					}
				});
				    
            	break;
			}
		}
		
		public void setUpdateText(String text){
			Message msg = Message.obtain();
			msg.what = MSG_SET_UPDATETEXT;
			msg.obj = text;
			sendMessage(msg);
		}
		
		public void showDialog(){
			sendEmptyMessage(MSG_SHOW_DIALOG);
		}
		
		
	}
}
