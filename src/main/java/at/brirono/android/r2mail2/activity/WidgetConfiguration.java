/*
 * Configures a home-screen widget and stores its settings in default preferences under keys of the
 * form widget_<id>_<field>. The static launchers start it with a widget id and a type. onCreate
 * rejects an invalid id, fills an account spinner that begins with a smart-inbox entry, and
 * reloads the folder spinner whenever the account changes. Pressing OK checks the label, resolves
 * the folder, saves a WidgetInfo, asks WidgetProvider to redraw and returns the widget id as the
 * result. getWidgetInfo, saveWidget and deleteWidget share the same key scheme, and getWidgetInfo
 * answers only while the widget preference is on.
 */
package at.brirono.android.r2mail2.activity;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.WidgetInfo;
import at.brirono.android.r2mail2.provider.WidgetProvider;

import java.util.ArrayList;

public class WidgetConfiguration extends BasicFragmentDialogActivity implements View.OnClickListener {

    private static final String EXTRA_WIDGET_TYPE = "at.brirono.android.r2mail2.EXTRA_WIDGET_TYPE";
    /**
     * Same name as AppWidgetManager.EXTRA_APPWIDGET_ID, so the id a widget host supplies is read
     * the same way as the one the static launchers add.
     */
    private static final String EXTRA_WIDGET_ID = "appWidgetId";
    /**
     * Key parts are joined as prefix + widget id + suffix; e.g. widget 42's label is stored under
     * "widget_42_label".
     */
    private static final String PREF_KEY_WIDGET_PREFIX = "widget_";
    private static final String PREF_KEY_FOLDER = "_folder";
    private static final String PREF_KEY_LABEL = "_label";
    private static final String PREF_KEY_TYPE = "_type";
    private static final String PREF_KEY_ACCOUNTID = "_accountid";
    private static final String PREF_KEY_DARKTHEME = "_darktheme";

    public static final int WIDGET_TYPE_UNREAD = 0;
    public static final int WIDGET_TYPE_MESSAGELIST = 1;
    /**
     * Key suffixes that deleteWidget removes.
     */
    private static final String[] PREFS = {PREF_KEY_ACCOUNTID, PREF_KEY_FOLDER, PREF_KEY_LABEL, PREF_KEY_TYPE};

    public static void unreadCountWidgetConfig(Context context, int appWidgetId){
        Intent intent = new Intent();
        intent.setClass(context, WidgetConfiguration.class);
        intent.putExtra(EXTRA_WIDGET_ID, appWidgetId);
        intent.putExtra(EXTRA_WIDGET_TYPE, WIDGET_TYPE_UNREAD);
        context.startActivity(intent);
    }

    public static void messageListWidgetConfig(Context context, int appWidgetId){
        Intent intent = new Intent();
        intent.setClass(context, WidgetConfiguration.class);
        intent.putExtra(EXTRA_WIDGET_ID, appWidgetId);
        intent.putExtra(EXTRA_WIDGET_TYPE, WIDGET_TYPE_MESSAGELIST);
        context.startActivity(intent);
    }

    private int widgetId;
    /**
     * Defaults to the unread type. Subclasses set it before calling super.onCreate, and an
     * EXTRA_WIDGET_TYPE extra then overrides it because the lookup uses the current value as its
     * default.
     */
    protected int widgetType = 0;
    private boolean widgetsEnabled = false;

    private RelativeLayout configLayout;
    private Spinner spnAccount, spnFolder, spnTheme;
    private EditText edtLabel;
    private Button btnOk, btnCancel;

    private TextView errorTextview;

    private ArrayAdapter<String> folderAdapter;
    private ArrayAdapter<String> themeAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.widget_config_dialog);

        // Zero equals AppWidgetManager.INVALID_APPWIDGET_ID, so a launch without extras is
        // cancelled below.
        widgetId = 0;
        widgetsEnabled = PreferenceManager.getDefaultSharedPreferences(WidgetConfiguration.this)
                .getBoolean("prefKeyWidget", false);

        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            widgetId = extras.getInt(EXTRA_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            widgetType = intent.getExtras().getInt(EXTRA_WIDGET_TYPE, widgetType);
        }
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            errorTextview =  this.findViewById(R.id.widgetConfigError);
            configLayout = this.findViewById(R.id.widgetConfigLayout);

            spnAccount =  this.findViewById(R.id.widgetConfigAccountSpinner);
            spnFolder =  this.findViewById(R.id.widgetConfigFolderSpinner);
            spnTheme =  this.findViewById(R.id.widgetConfigThemeSpinner);
            edtLabel = this.findViewById(R.id.widgetConfigLabelEdit);
            btnOk =  this.findViewById(R.id.widgetConfigButtonOK);
            btnCancel =  this.findViewById(R.id.widgetConfigButtonCancel);

            btnOk.setOnClickListener(this);
            btnCancel.setOnClickListener(this);

            ArrayList<Account> accounts = Account.getAccountsList(this, false);
            // Inserts a pseudo account with the id smartInbox_ID at position 0; onClick relies on
            // position 0 being this entry.
            accounts.add(0, new Account(this, "smartInbox_ID"));
            ArrayAdapter<Account> accountAdapter = new ArrayAdapter<Account>(this,android.R.layout.simple_spinner_item, accounts);
            accountAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            spnAccount.setAdapter(accountAdapter);

            folderAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
            folderAdapter.add(getString(R.string.widget_config_folder_default));
            folderAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

            themeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
            themeAdapter.add(getString(R.string.widget_config_theme_light));
            themeAdapter.add(getString(R.string.widget_config_theme_dark));
            themeAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            spnTheme.setAdapter(themeAdapter);

            spnFolder.setAdapter(folderAdapter);
            // Each selection rebuilds the folder list with the default entry first and overwrites
            // the label with the account's name. The smart-inbox entry gets only the default
            // entry, because no folders are loaded for it.
            spnAccount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Account acc = (Account) spnAccount.getSelectedItem();
                    ArrayList<String> folders = new ArrayList<String>();
                    if(!acc.getId().equals("smartInbox_ID")) {
                        folders = msgDb.getFolders(acc.getId(), 2, false);
                    }
                    folders.add(0, WidgetConfiguration.this.getString(R.string.widget_config_folder_default));
                    folderAdapter.clear();
                    folderAdapter.addAll(folders);

                    spnFolder.setAdapter(folderAdapter);
                    edtLabel.setText(acc.getAccountName());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // With the widget preference off, only the error text is visible and the configuration
            // fields are hidden.
            if(widgetsEnabled) {
                errorTextview.setVisibility(View.GONE);
                configLayout.setVisibility(View.VISIBLE);
            } else{
                errorTextview.setVisibility(View.VISIBLE);
                configLayout.setVisibility(View.GONE);
            }

        } else {
            log.e("Error starting widget configuration - got invalid widget ID");
            exitCancel();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.widgetConfigButtonOK:
                boolean valid = true;
                // An empty label marks the field with an error and leaves the dialog open.
                if(edtLabel.getText().length() == 0){
                    edtLabel.setError(getString(R.string.widget_config_label_emtpy_error));
                    valid = false;
                }
                if(valid) {
                    String folder = (String) spnFolder.getSelectedItem();
                    // For a real account, the default entry at folder position 0 is replaced by
                    // that account's inbox folder; the smart-inbox entry always gets "INBOX". E.g.
                    // account position 2 with folder position 0 saves getInFolder(), while folder
                    // position 3 saves the chosen name.
                    if(spnAccount.getSelectedItemPosition() > 0){
                        if(folder.equals(getString(R.string.widget_config_folder_default))
                                && spnFolder.getSelectedItemPosition() == 0) {
                            folder = ((Account) spnAccount.getSelectedItem()).getInFolder();
                        }
                    } else{
                        folder = "INBOX";
                    }
                    // Theme position 1 is the dark entry added in onCreate, so any position above
                    // 0 means dark.
                    WidgetInfo info = new WidgetInfo(((Account) spnAccount.getSelectedItem()).getId(),
                            folder,
                            edtLabel.getText().toString(), widgetType, widgetId,
                            spnTheme.getSelectedItemPosition() > 0
                    );
                    // Saved before the redraw so that later getWidgetInfo lookups for this id find
                    // the new values.
                    WidgetConfiguration.saveWidget(this, info);

                    WidgetProvider.updateWidget(this, AppWidgetManager.getInstance(this), info);
                    exitOK();
                }
                break;
            case R.id.widgetConfigButtonCancel:
                exitCancel();
                break;
        }
    }

    /**
     * Returns the widget id in EXTRA_APPWIDGET_ID with RESULT_OK, which is what a widget host
     * expects from a completed configuration.
     */
    private void exitOK() {
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    /**
     * RESULT_CANCELED with the widget id tells the host that configuration was abandoned.
     */
    private void exitCancel() {
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_CANCELED, resultValue);
        finish();
    }

    /**
     * Returns null while the widget preference is off. Otherwise it builds a WidgetInfo even for
     * an id never saved, with null account, folder and label, the unread type and the light theme.
     */
    public static WidgetInfo getWidgetInfo(Context context, int widgetId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if(prefs.getBoolean("prefKeyWidget", false)) {
			String accountId = prefs.getString(PREF_KEY_WIDGET_PREFIX + widgetId + PREF_KEY_ACCOUNTID, null);
			String folder = prefs.getString(PREF_KEY_WIDGET_PREFIX + widgetId + PREF_KEY_FOLDER, null);
			String label = prefs.getString(PREF_KEY_WIDGET_PREFIX + widgetId + PREF_KEY_LABEL, null);
			int type = prefs.getInt(PREF_KEY_WIDGET_PREFIX + widgetId + PREF_KEY_TYPE, WIDGET_TYPE_UNREAD);
			boolean darkTheme
					= prefs.getBoolean(PREF_KEY_WIDGET_PREFIX + widgetId + PREF_KEY_DARKTHEME, false);
			return new WidgetInfo(accountId, folder, label, type, widgetId, darkTheme);
		} else{
            return null;
        }
    }

    /**
     * Writes all five fields for the info's widget id in one synchronous commit, replacing any
     * earlier values.
     */
    public static void saveWidget(Context context, WidgetInfo info) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(PREF_KEY_WIDGET_PREFIX + info.getWidgetId() + PREF_KEY_ACCOUNTID, info.getAccountId());
        editor.putString(PREF_KEY_WIDGET_PREFIX + info.getWidgetId() + PREF_KEY_FOLDER, info.getFolder());
        editor.putString(PREF_KEY_WIDGET_PREFIX + info.getWidgetId() + PREF_KEY_LABEL, info.getLabel());
        editor.putInt(PREF_KEY_WIDGET_PREFIX + info.getWidgetId() + PREF_KEY_TYPE, info.getType());
        editor.putBoolean(PREF_KEY_WIDGET_PREFIX + info.getWidgetId() + PREF_KEY_DARKTHEME, info.isDarkTheme());

        editor.commit();
    }

    /**
     * Removes the key built from each suffix in PREFS for this id, in one synchronous commit.
     */
    public static void deleteWidget(Context context, int widgetId){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        for(String pref : PREFS){
            editor.remove(PREF_KEY_WIDGET_PREFIX + widgetId + pref);
        }
        editor.commit();
    }
}
