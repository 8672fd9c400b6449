/*
 * Shows a form that either creates a new key server entry or edits a stored one, chosen by whether
 * a database id was passed in the fragment arguments. onCreateView only binds the widgets, and
 * onActivityCreated loads the server, fills the spinners and fields, and registers the listeners
 * after that filling is done. The listeners keep visibility, default ports and default attribute
 * names in step with the chosen server type, key type and SSL flag. The add button copies the form
 * into a KeyServer through validate and saves it. The fetch button lists base DNs on a background
 * task and offers them in a choice dialog.
 */
package at.brirono.android.r2mail2.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.KeyServer;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.exceptions.KeyServerException;

import com.unboundid.ldap.sdk.LDAPException;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class KeyServerSetupFragment extends BasicFragment implements View.OnClickListener,
	AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {
	
	/**
	 * Argument key that carries the database id of the server to edit; without it the form starts
	 * empty for a new server.
	 */
	public static final String EXTRA_KEYSERVER_ID = "at.brirono.android.r2mail2.intent.keyserverid";
	
	/**
	 * Stays null while a new server is being entered, so the type and SSL listeners may still
	 * overwrite the port; it is set on a successful load or on the first press of the add button.
	 */
	private KeyServer keyServer;
	private FileLogger log = FileLogger.getInstance();
	
	private TextView tvName;
	private TextView tvHost;
	private TextView tvPort;
	private TextView tvBaseDN;
	private TextView tvKeyAtt;
	private TextView tvSerNrAtt;
	private TextView tvEmailAtt;
	private TextView tvCNAtt;
	private TextView tvUsername;
	private TextView tvPassword;
	private TextView tvFilter;
	private EditText edtName;
	private EditText edtHost;
	private EditText edtPort;
	private EditText edtBaseDN;
	private EditText edtKeyAtt;
	private EditText edtSerNrAtt;
	private EditText edtEmailAtt;
	private EditText edtCNAtt;
	private EditText edtUsername;
	private EditText edtPassword;
	private EditText edtFilter;
	private Spinner spnServerType;
	private Spinner spnKeyType;
	private CheckBox chkSSL;
	private CheckBox chkAdv;
	private CheckBox chkFilterNot;
	private Button btnAdd;
	private Button btnFetchDNs;
	private LinearLayout layoutAdv;
	
	private ArrayAdapter<String> spnTypeAdapter;
	private ArrayAdapter<String> spnKeyTypeAdapter;
	/**
	 * Key type whose attribute names the form holds: an edited server's own, so that the spinner's
	 * first report of its selection keeps the stored names.
	 */
	private int keyTypePosition = -1;
	
	/**
	 * Default ports filled into the port field for a new server, picked by server type and SSL,
	 * e.g. LDAP with SSL gives 636.
	 */
	private final int LDAPPORT = 389;
	private final int LDAPSPORT = 636;
	private final int HTTPPORT = 11371;
	private final int HTTPSPORT = 443;
	
	/**
	 * Key attribute names that the key type spinner writes into the LDAP fields, X.509 ones here
	 * and PGP ones below.
	 */
	private final String X509Attribute = "userCertificate;binary";
	private final String PGPAttribute = "pgpKey";
	
	private final String PGPEmailAttribute = "pgpUserID";
	private final String PGPSerialAttribute = "pgpKeyID";
	
	private final String CNAttribute = "cn";
	private final String EMAILAttribute = "mail";
	private final String SERIALAttribute = "serialNumber";
	
	public static KeyServerSetupFragment newInstance() {
		return new KeyServerSetupFragment();
	}
	
	/**
	 * Passing an id puts the fragment into edit mode, because onActivityCreated looks for this
	 * argument.
	 */
	public static KeyServerSetupFragment newInstance(int keyserverId) {
		KeyServerSetupFragment fragment = new KeyServerSetupFragment();
		Bundle args = new Bundle();
		args.putInt(EXTRA_KEYSERVER_ID, keyserverId);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The view is not attached here; the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.keyserver_add_fragment, container, false);
		
		this.tvName = (TextView) view.findViewById(R.id.keyserver_add_text_name);
		this.tvHost = (TextView) view.findViewById(R.id.keyserver_add_text_hostname);
		this.tvPort = (TextView) view.findViewById(R.id.keyserver_add_text_port);
		this.tvBaseDN = (TextView) view.findViewById(R.id.keyserver_add_text_basedn);
		this.tvKeyAtt = (TextView) view.findViewById(R.id.keyserver_add_text_certattribute);
		this.tvSerNrAtt = (TextView) view.findViewById(R.id.keyserver_add_text_serial_attribute);
		this.tvEmailAtt = (TextView) view.findViewById(R.id.keyserver_add_text_email_attribute);
		this.tvCNAtt = (TextView) view.findViewById(R.id.keyserver_add_text_cn_attribute);
		this.tvUsername = (TextView) view.findViewById(R.id.keyserver_add_text_username);
		this.tvPassword = (TextView) view.findViewById(R.id.keyserver_add_text_password);
		this.tvFilter = (TextView) view.findViewById(R.id.keyserver_add_text_filter);
		
		this.edtName = (EditText) view.findViewById(R.id.keyserver_add_edit_name);
		this.edtHost = (EditText) view.findViewById(R.id.keyserver_add_edit_hostname);
		this.edtPort = (EditText) view.findViewById(R.id.keyserver_add_edit_port);
		this.edtBaseDN = (EditText) view.findViewById(R.id.keyserver_add_edit_basedn);
		this.edtKeyAtt = (EditText) view.findViewById(R.id.keyserver_add_edit_certattribute);
		this.edtSerNrAtt = (EditText) view.findViewById(R.id.keyserver_add_edit_serial_attribute);
		this.edtEmailAtt = (EditText) view.findViewById(R.id.keyserver_add_edit_email_attribute);
		this.edtCNAtt = (EditText) view.findViewById(R.id.keyserver_add_edit_cn_attribute);
		this.edtUsername = (EditText) view.findViewById(R.id.keyserver_add_edit_username);
		this.edtPassword = (EditText) view.findViewById(R.id.keyserver_add_edit_password);
		this.edtFilter = (EditText) view.findViewById(R.id.keyserver_add_edit_filter);
		
		this.spnServerType = (Spinner) view.findViewById(R.id.keysever_add_spn_type);
		this.spnKeyType = (Spinner) view.findViewById(R.id.keysever_add_spn_keytype);
		this.chkSSL = (CheckBox) view.findViewById(R.id.keyserver_add_chk_ssl);
		this.chkAdv = (CheckBox) view.findViewById(R.id.keyserver_add_chk_advanced);
		this.chkFilterNot = (CheckBox) view.findViewById(R.id.keyserver_add_chk_filternot);
		this.btnAdd = (Button) view.findViewById(R.id.keyserver_add_btn_add);
		this.btnFetchDNs = (Button) view.findViewById(R.id.keyserver_add_btn_fetchdn);
		this.layoutAdv = (LinearLayout) view.findViewById(R.id.keyserver_add_layout_advanced);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		/*
		 * If we have an intent-parameter from the host activity, init a new
		 * KeyServer with the given database id.
		 * Otherwise leave keyserver uninitalized.
		 */
		if( getArguments() != null && getArguments().containsKey(EXTRA_KEYSERVER_ID)) {
			// If loading fails, the error is shown and keyServer stays null, so the form carries
			// on as if adding a new server.
			try {
				keyServer = new KeyServer(getActivity(), getArguments().getInt(EXTRA_KEYSERVER_ID));
			} catch (KeyServerException e) {
				log.e("Error generating instance of keyserver - exiting!");
				handler.showError("Could not load keyserver settings");
			}
		}

		// initialize spinners
		spnTypeAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, KeyServer.KeyServerType.types);
		spnTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnServerType.setAdapter(spnTypeAdapter);
		spnKeyTypeAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, KeyServer.KeyType.types);
		spnKeyTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnKeyType.setAdapter(spnKeyTypeAdapter);
		
		// Generic attribute defaults are set first, so that an edited LDAP server's stored values
		// below can overwrite them.
		edtSerNrAtt.setText(SERIALAttribute);
		edtEmailAtt.setText(EMAILAttribute);
		edtCNAtt.setText(CNAttribute);
		
		// The advanced block always starts hidden and only appears when the advanced box is
		// toggled on, or when LDAP is selected while that box is already checked.
		layoutAdv.setVisibility(View.GONE);
		
		if( keyServer != null ) { // we have an edit
			
			btnAdd.setText(getString(R.string.save));
			
			edtName.setText(keyServer.getName());
			edtHost.setText(keyServer.getHost());
			// The empty-string prefix makes a String; passing a bare int to setText would be read
			// as a string resource id.
			edtPort.setText(""+keyServer.getPort());
			chkSSL.setChecked(keyServer.isSSL());
			spnServerType.setSelection(spnTypeAdapter.getPosition(keyServer.getType()));
			// Remembering the stored key type lets onItemSelected skip the spinner's first report
			// of this position, which would otherwise replace the stored attribute names with
			// defaults.
			keyTypePosition = spnKeyTypeAdapter.getPosition(keyServer.getKeytype());
			spnKeyType.setSelection(keyTypePosition);
			edtFilter.setText(keyServer.getFilter());
			chkFilterNot.setChecked(keyServer.isFilterNot());
			
			// Only LDAP servers keep a base DN and attribute settings, so any other type hides
			// those widgets.
			if(keyServer.getType().equals("LDAP") ) {
				edtBaseDN.setText(keyServer.getBasedn());
				edtKeyAtt.setText(keyServer.getKeyAttribute());
				edtSerNrAtt.setText(keyServer.getSerialAttribute());
				edtEmailAtt.setText(keyServer.getEmailAttribute());
				edtCNAtt.setText(keyServer.getCnAttribute());
				edtUsername.setText(keyServer.getUsername());
				edtPassword.setText(keyServer.getPassword());
			} else { // when HTTP we hide options for advanced search
				chkAdv.setVisibility(View.GONE);
				layoutAdv.setVisibility(View.GONE);
				tvBaseDN.setVisibility(View.GONE);
				edtBaseDN.setVisibility(View.GONE);
				btnFetchDNs.setVisibility(View.GONE);
			}
		} else {
			// make some nice defaults
			spnServerType.setSelection(0);
			spnKeyType.setSelection(0);
		}
		
		// Listeners are set only after the fields are filled, so the setChecked call above does
		// not trigger onCheckedChanged. Spinner selections are still reported later, which is why
		// the port logic checks keyServer for null.
		spnServerType.setOnItemSelectedListener(this);
		spnKeyType.setOnItemSelectedListener(this);
		chkSSL.setOnCheckedChangeListener(this);
		chkAdv.setOnCheckedChangeListener(this);
		btnAdd.setOnClickListener(this);
		btnFetchDNs.setOnClickListener(this);
	
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.keyserver_add_btn_add: // add or save the keyserver
			try {
				// The first press creates the object with the selected type; later presses reuse
				// it, so fields already copied by a failed validate stay on it.
				if( keyServer == null ) keyServer = new KeyServer(getActivity(), (String) spnServerType.getSelectedItem());
				// validate has already marked the offending field, so its error is paired here
				// with a general message.
				if( validate() ) {
					try {
						keyServer.save();
						handler.exit();
					} catch (KeyServerException e) {
						handler.showError(getString(R.string.keyserver_add_server_error) + ": " + e.getMessage());
					}
				} else handler.showError(getString(R.string.keyserver_add_server_error));
			} catch (KeyServerException e) {
				log.e("Error generating instance of keyserver: " + e.getMessage(),e.getStackTrace());
				handler.showError("Could create new KeySever: " + e.getMessage());
			}
			
			break;

		case R.id.keyserver_add_btn_fetchdn:
			// Base DNs exist only for LDAP, so for any other type the press does nothing.
			if( "LDAP".equals(spnServerType.getSelectedItem()) ) {
				if( (edtHost.getText().length() > 0) && (edtPort.getText().length() > 0) ) {
					try {
						// A separate throwaway server that holds only host and port is used for
						// the lookup, so the one being edited is not touched.
						KeyServer server = new KeyServer(getActivity(), (String) spnServerType.getSelectedItem());
						server.setHost(edtHost.getText().toString());
						// Integer.valueOf throws NumberFormatException on a port that is no int.
						server.setPort(Integer.valueOf(edtPort.getText().toString()));
						// The lookup runs off the main thread; its result comes back in
						// FetchDNTask.onPostExecute.
						new FetchDNTask().execute(server);
					} catch (KeyServerException | NumberFormatException e) {
						log.e("Error fetching DNs: " + e.getMessage(),e.getStackTrace());
						handler.showError(getString(R.string.keyserver_error_fetch_dn, e.getMessage()));
					}
				} else handler.showError(getString(R.string.keyserver_error_fetch_dn_host));
			}
			break;
		}
		
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

		if( parent.getId() == R.id.keysever_add_spn_type ) { // server type
		
			// Switching to LDAP shows the base DN controls and sets the plain or SSL LDAP port;
			// any other type hides them and uses the HTTP ports.
			if( "LDAP".equals(parent.getItemAtPosition(position)) ) {
				chkAdv.setVisibility(View.VISIBLE);
				if( chkAdv.isChecked() ) layoutAdv.setVisibility(View.VISIBLE);
				tvBaseDN.setVisibility(View.VISIBLE);
				edtBaseDN.setVisibility(View.VISIBLE);
				btnFetchDNs.setVisibility(View.VISIBLE);
				// Ports are only defaulted for a new server, so a spinner report during edit setup
				// keeps the stored port.
				if( keyServer == null ) {
					if( chkSSL.isChecked() ) edtPort.setText(""+LDAPSPORT);
					else edtPort.setText(""+LDAPPORT);
				}
			} else {
				chkAdv.setVisibility(View.GONE);
				layoutAdv.setVisibility(View.GONE);
				tvBaseDN.setVisibility(View.GONE);
				edtBaseDN.setVisibility(View.GONE);
				btnFetchDNs.setVisibility(View.GONE);
				if( keyServer == null ) {
					if( chkSSL.isChecked() ) edtPort.setText(""+HTTPSPORT);
					else edtPort.setText(""+HTTPPORT);
				}
			}
		
		} else if( parent.getId() == R.id.keysever_add_spn_keytype && position != keyTypePosition ) { // key type
			keyTypePosition = position;
			if( "LDAP".equals(spnServerType.getSelectedItem()) ) { // not needed for HTTP
				// KeyType.types is the same array that backs the adapter, so the position indexes
				// it directly.
				if( "X.509".equals(KeyServer.KeyType.types[position]) ) {
					edtKeyAtt.setText(X509Attribute);
					edtSerNrAtt.setText(SERIALAttribute);
					edtEmailAtt.setText(EMAILAttribute);
				} else {
					edtKeyAtt.setText(PGPAttribute);
					edtSerNrAtt.setText(PGPSerialAttribute);
					edtEmailAtt.setText(PGPEmailAttribute);
				}
			}
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if( buttonView.getId() == R.id.keyserver_add_chk_ssl ) { // set portfield according to type / ssl
			if( keyServer == null ) {
				// Like the type spinner, this only rewrites the port for a new server, e.g. HTTP
				// with SSL checked gives 443 and unchecked gives 11371.
				if( "HTTP".equals(spnServerType.getSelectedItem()) ) {
					if( isChecked ) edtPort.setText(""+HTTPSPORT);
					else edtPort.setText(""+HTTPPORT);
				} else {
					if( isChecked ) edtPort.setText(""+LDAPSPORT);
					else edtPort.setText(""+LDAPPORT);
				}
			}
		} else if( buttonView.getId() == R.id.keyserver_add_chk_advanced ) {
			if( isChecked ) layoutAdv.setVisibility(View.VISIBLE);
			else layoutAdv.setVisibility(View.GONE);
		}
		
	}
	
	@Override
	public void onUpdateUI(int i) {
		// unused here from BasicFragment
	}

	@Override
	public void onUpdateMessageList(String how, String folder) {
		// unused here from BasicFragment
	}

	/**
	 * Copies the form into keyServer field by field and returns false at the first empty or
	 * invalid required field, after putting an error on that field. Fields copied before the
	 * failure stay set on the object. A null keyServer gives false at once.
	 */
	private boolean validate() {
		
		if( keyServer == null ) return false;
		
		keyServer.setType((String) spnServerType.getSelectedItem());
		
		if( edtName.getText().length() > 0 ) {
			keyServer.setName(edtName.getText().toString());
		} else {
			edtName.setError("Enter Name");
			return false;
		}
		
		if( edtHost.getText().length() > 0 ) {
			keyServer.setHost(edtHost.getText().toString());
		} else {
			edtHost.setError("Enter Hostname");
			return false;
		}
		
		if( edtPort.getText().length() > 0 ) {
			try {
				// Both a non-number such as "abc" and a value beyond int range throw
				// NumberFormatException, and both are reported as a port error.
				keyServer.setPort(Integer.valueOf(edtPort.getText().toString()));
			} catch (NumberFormatException e) {
				edtPort.setError("Enter Port");
				return false;
			}
		} else {
			edtPort.setError("Enter Port");
			return false;
		}
		
		keyServer.setKeytype((String) spnKeyType.getSelectedItem());
		keyServer.setSSL(chkSSL.isChecked());
		
		try {
			// The filter is compiled only to check its syntax, e.g. "[a" fails; an empty filter
			// compiles and is accepted.
			Pattern.compile(edtFilter.getText().toString());
		} catch (PatternSyntaxException e) {
			edtFilter.setError("Enter correct regular expression!");
			return false;
		}
		
		keyServer.setFilter(edtFilter.getText().toString());
		keyServer.setFilterNot(chkFilterNot.isChecked());
		
		// The base DN and the four attribute names are required only for LDAP; username and
		// password are optional and are copied only when non-empty, so emptying them leaves any
		// earlier value on the object.
		if( keyServer.getType().equals("LDAP") ) {
			
			if( edtBaseDN.getText().length() > 0 ) {
				keyServer.setBasedn(edtBaseDN.getText().toString());
			} else {
				edtBaseDN.setError("Enter BaseDN");
				return false;
			}
		
			if( edtKeyAtt.getText().length() > 0 ) {
				keyServer.setKeyAttribute(edtKeyAtt.getText().toString());
			} else {
				edtKeyAtt.setError("Enter Key Attribute");
				return false;
			}
			
			if( edtSerNrAtt.getText().length() > 0 ) {
				keyServer.setSerialAttribute(edtSerNrAtt.getText().toString());
			} else {
				edtSerNrAtt.setError("Enter Serial Attribute");
				return false;
			}
			
			if( edtCNAtt.getText().length() > 0 ) {
				keyServer.setCnAttribute(edtCNAtt.getText().toString());
			} else {
				edtCNAtt.setError("Enter CN Attribute");
				return false;
			}
			
			if( edtEmailAtt.getText().length() > 0 ) {
				keyServer.setEmailAttribute(edtEmailAtt.getText().toString());
			} else {
				edtEmailAtt.setError("Enter Email Attribute");
				return false;
			}
			
			
			if( edtUsername.getText().length() > 0 ) keyServer.setUsername(edtUsername.getText().toString());
			if( edtPassword.getText().length() > 0 ) keyServer.setPassword(edtPassword.getText().toString());

		}
		
		return true;
	}
	
	/**
	 * Shows a progress dialog on the main thread, calls fetchDNs in the background and then offers
	 * the results for selection. A failure is kept in error for onPostExecute to report.
	 */
	private class FetchDNTask extends AsyncTask<KeyServer, Void, String[]> {

		private Throwable error = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			handler.showProgressDialog("Fetching DNs ...", false, null);
		}
		
		@Override
		protected String[] doInBackground(KeyServer... params) {
			
			// Called with no server it returns null with no error set, so onPostExecute only hides
			// the progress dialog.
			if( params.length > 0 ) {
				try {
					return params[0].fetchDNs();
				} catch (LDAPException e) {
					log.e("Error fetching DNs: " + e.getMessage(),e.getStackTrace());
					error = e;
				}
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(final String[] basedns) {
			handler.hideProgressDialog();
			// A screen left or turned meanwhile has no form to fill.
			if( !isAdded() ) return;
			
			if( basedns != null ) {
				// A checked index of -1 means no entry is preselected in the list.
				final int sel = -1;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				
				builder.setTitle("BaseDNs");
				builder.setSingleChoiceItems(basedns, sel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the index of the tapped entry in basedns, and that DN is copied
						// into the base DN field.
						edtBaseDN.setText(basedns[which]);
						dialog.dismiss();
					}
				});
				
				Dialog dialog = builder.create();
				dialog.show();
			} else if (error != null) {
				handler.showError(getString(R.string.keyserver_error_fetch_dn, error.getMessage()));
			}
		}
		
	}
	

}
