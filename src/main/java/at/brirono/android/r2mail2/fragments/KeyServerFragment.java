/*
 * Lists the configured key servers and searches every server returned by
 * KeyServer.getAllKeyServers for X.509 certificates or PGP keys. One ListView switches between two
 * adapters: KeyServerListAdapter for the server list and KeySearchResultAdapter for search
 * results. isResultShown records which adapter is active and decides what the add button, item
 * clicks and the context menu do. SearchTask runs the search off the UI thread and reports
 * progress and errors through the inherited handler. On a non-empty result it swaps in the result
 * adapter and turns the add button into a clear button, which restores the server list.
 */
package at.brirono.android.r2mail2.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.KeyServer;
import at.brirono.android.r2mail2.KeyServer.KeySearchResult;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.activity.CertificateViewer;
import at.brirono.android.r2mail2.activity.KeyServerSetup;
import at.brirono.android.r2mail2.activity.PGPViewer;
import at.brirono.android.r2mail2.crypto.FullX509Certificate;
import at.brirono.android.r2mail2.exceptions.HttpException;
import at.brirono.android.r2mail2.provider.X509Database;
import at.brirono.android.r2mail2.ui.EmailAddressAdapter;

import com.unboundid.ldap.sdk.LDAPException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

public class KeyServerFragment extends BasicFragment implements Constants,
		OnClickListener, OnItemClickListener {
	public final static String SEARCH_TYPE_EXTRA = "at.brirono.android.r2mail2.intent.keysearchtype";
	public final static String SEARCH_STRING_EXTRA = "at.brirono.android.r2mail2.intent.keysearchstring";
	/**
	 * Search type codes, equal to the spinner positions because searchTypes is filled in this same
	 * order, so a type from the arguments can go straight to setSelection.
	 */
	public final static int SEARCH_TYPE_EMAIL = 0, SEARCH_TYPE_NAME = 1,
			SEARCH_TYPE_SERIAL = 2;

	private AutoCompleteTextView edtSearchString;
	private Spinner spnSearchType;
	/**
	 * Spinner labels indexed by search type code; filled in onActivityCreated, where getString can
	 * resolve resources through the attached activity.
	 */
	private String searchTypes[] = new String[3];
	private ArrayAdapter<String> spnSearchTypeAdapter;
	private EmailAddressAdapter emailAddressAdapter;
	private Button btnSearch, btnAdd;
	private KeyServerListAdapter listAdapter;
	private KeySearchResultAdapter resultAdapter;
	private ListView mListView;
	private TextView tvServer;
	/**
	 * True while the list shows search results; it also stops onResume from replacing those
	 * results with the server list.
	 */
	private boolean isResultShown = false;

	public KeyServerFragment() {
	}

	/**
	 * A null searchterm only preselects the search type, because onActivityCreated starts a search
	 * only when the stored string is non-null.
	 */
	public static KeyServerFragment newInstance(String searchterm, int type) {
		KeyServerFragment f = new KeyServerFragment();

		Bundle args = new Bundle();
		args.putString(SEARCH_STRING_EXTRA, searchterm);
		args.putInt(SEARCH_TYPE_EXTRA, type);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only finds the views here; adapters and listeners are attached in onActivityCreated,
		// once the activity exists.
		View mView = inflater.inflate(R.layout.keyserver_fragment, container,
				false);
		spnSearchType = (Spinner) mView
				.findViewById(R.id.keysever_spn_searchtype);
		edtSearchString = (AutoCompleteTextView) mView
				.findViewById(R.id.keyserver_text_searchstring);
		edtSearchString.setImeOptions(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		btnSearch = (Button) mView.findViewById(R.id.keyserver_btn_search);
		btnAdd = (Button) mView.findViewById(R.id.keyserver_btn_add);
		tvServer = (TextView) mView.findViewById(R.id.keyserver_text_server);
		mListView = (ListView) mView.findViewById(R.id.keyserver_listview);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		searchTypes[0] = getString(R.string.keyserver_search_hint_email);
		searchTypes[1] = getString(R.string.keyserver_search_hint_name);
		searchTypes[2] = getString(R.string.keyserver_search_hint_serial);

		spnSearchTypeAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, searchTypes);
		spnSearchTypeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnSearchType.setAdapter(spnSearchTypeAdapter);
		// Changing the search type reconfigures autocompletion: email suggests bare addresses,
		// name suggests bare names, and serial removes the suggestion adapter.
		spnSearchType
				.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0,
							View arg1, int pos, long arg3) {
						if (edtSearchString != null) {
							switch (pos) {
							case 0:
								edtSearchString
										.setImeOptions(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
								edtSearchString
										.setAdapter(emailAddressAdapter);
								emailAddressAdapter.setReturnOnlyAddress(true);
								emailAddressAdapter.setReturnOnlyName(false);
								break;
							case 1:
								edtSearchString
										.setImeOptions(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
								edtSearchString
										.setAdapter(emailAddressAdapter);
								emailAddressAdapter.setReturnOnlyAddress(false);
								emailAddressAdapter.setReturnOnlyName(true);
								break;
							case 2:
								edtSearchString
										.setImeOptions(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
								edtSearchString.setAdapter(null);
								break;
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						// do nothing

					}

				});
		btnSearch.setOnClickListener(this);
		btnAdd.setOnClickListener(this);

		// Starts configured for address suggestions, matching the spinner's first position, the
		// email type.
		emailAddressAdapter = new EmailAddressAdapter(getActivity(), null,
				msgDb);
		emailAddressAdapter.setViewType(0);
		emailAddressAdapter.setReturnOnlyAddress(true);
		edtSearchString.setAdapter(emailAddressAdapter);

		// Rows cannot take focus, and the row checkbox is also made non-focusable, so row taps
		// still reach onItemClick.
		mListView.setItemsCanFocus(false);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setOnItemClickListener(this);
		registerForContextMenu(mListView);

		// The selection is set before SearchTask is built, so getSelectedItem returns the label of
		// the requested type. For example, type 1 yields the name label, which SearchTask maps
		// back to SEARCH_TYPE_NAME. A missing type reads as 0, the email type.
		if (getArguments() != null) {
			String search = getArguments().getString(SEARCH_STRING_EXTRA);
			int searchType = getArguments().getInt(SEARCH_TYPE_EXTRA);
			spnSearchType.setSelection(searchType);
			if (search != null) {
				edtSearchString.setText(search);
				new SearchTask(getActivity(), edtSearchString.getText()
						.toString(), (String) spnSearchType.getSelectedItem())
						.execute();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding the adapter rereads the servers, picking up changes made in KeyServerSetup.
		// This is skipped while results are shown, so returning from a certificate or PGP viewer
		// keeps the result list.
		if (!isResultShown) {
			listAdapter = new KeyServerListAdapter(getActivity());
			mListView.setAdapter(listAdapter);

		}
	}

	@Override
	public void onUpdateUI(int msgId) {
		// Only the server list is requeried; a shown result list is left unchanged.
		refreshAdapter();
	}

	@Override
	public void onUpdateMessageList(String folderName, String subjectFilter) {
		// do nothing

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.keyserver_btn_search:
			// Queries shorter than 3 characters show an error and start no search. Otherwise the
			// soft keyboard is hidden before the search starts.
			if (edtSearchString.getText().length() >= 3) {
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						edtSearchString.getWindowToken(), 0);
				new SearchTask(getActivity(), edtSearchString.getText()
						.toString(), (String) spnSearchType.getSelectedItem())
						.execute();
			} else {
				if (handler != null) {
					handler.showError("Too Short min 3 chars");
				}
			}
			break;
		case R.id.keyserver_btn_add:
			// In result mode the add button acts as clear: it drops the results, restores the
			// title and button text, and shows the server list again, creating it if needed.
			// Otherwise it opens the setup screen for a new server.
			if (isResultShown) {
				isResultShown = false;
				tvServer.setText(getString(R.string.keyserver_title));
				btnAdd.setText(getString(R.string.add));
				resultAdapter = null;
				if (listAdapter == null) {
					listAdapter = new KeyServerListAdapter(getActivity());
				}
				mListView.setAdapter(listAdapter);
			} else {
				KeyServerSetup.openKeyServerView(getActivity());
			}
			break;

		}
	}

	private class SearchTask extends
			AsyncTask<Void, Void, ArrayList<KeySearchResult>> {
		private Context context;
		private String searchString = "";
		private int searchAttr = 0;

		/**
		 * Maps the spinner label back to a search type code by comparing it with the same string
		 * resources. A label that matches none of them leaves searchAttr at 0, the email type.
		 */
		public SearchTask(Context context, String searchString, String hint) {
			this.context = context;
			this.searchString = searchString;
			if (hint.equals(context
					.getString(R.string.keyserver_search_hint_email))) {
				searchAttr = SEARCH_TYPE_EMAIL;
			} else if (hint.equals(context
					.getString(R.string.keyserver_search_hint_name))) {
				searchAttr = SEARCH_TYPE_NAME;
			} else if (hint.equals(context
					.getString(R.string.keyserver_search_hint_serial))) {
				searchAttr = SEARCH_TYPE_SERIAL;
			}
		}

		@Override
		protected void onPreExecute() {
			if (handler != null) {
				handler.showProgressDialog(getString(R.string.searching));
			}
		}

		/**
		 * Queries the servers one after another and appends each server's results to one list. The
		 * first LDAP, HTTP, I/O or security failure shows an error and returns null, which
		 * discards the results already gathered from earlier servers.
		 */
		@Override
		protected ArrayList<KeySearchResult> doInBackground(Void... params) {
			ArrayList<KeyServer> keyServers = KeyServer.getAllKeyServers(
					context, true);
			ArrayList<KeySearchResult> keys = new ArrayList<KeySearchResult>();
			for (KeyServer server : keyServers) {
				try {
					if (handler != null) {
						// The progress text names the server currently being queried.
						handler.setProgressDialogText(context
								.getString(R.string.searching) + " "
								+ server.getName());
					}
					keys.addAll(server.search(searchString, searchAttr, false));
				} catch (LDAPException e) {
					if (handler != null) {
						handler.showError(context.getString(
								R.string.keyserver_error_search,
								e.getMessage()));
					}
					return null;
				} catch (HttpException e) {
					if (handler != null) {
						handler.showError(context.getString(
								R.string.keyserver_error_search,
								e.getMessage()));
					}
					return null;
				} catch (IOException e) {
					if (handler != null) {
						handler.showError(context.getString(
								R.string.keyserver_error_search,
								e.getMessage()));
					}
					return null;
				} catch (GeneralSecurityException e) {
					if (handler != null) {
						handler.showError(context.getString(
								R.string.keyserver_error_search,
								e.getMessage()));
					}
					return null;
				}
			}
			return keys;
		}

		@Override
		protected void onPostExecute(ArrayList<KeySearchResult> result) {
			// A null result means an error was already reported, so only the progress dialog is
			// dismissed. An empty result shows a not-found error and leaves the server list in
			// place.
			if (handler != null) {
				handler.hideProgressDialog();
			}
			if (result == null) {
				return;
			}
			if (result.isEmpty()) {
				if (handler != null) {
					handler.showError(context
							.getString(R.string.keyserver_error_search_empty));
				}
			} else {
				// Enters result mode: the list, title and add button all switch to their
				// result-view versions until clear is pressed.
				isResultShown = true;
				resultAdapter = new KeySearchResultAdapter(getActivity(),
						result);
				mListView.setAdapter(resultAdapter);
				tvServer.setText(context
						.getString(R.string.keyserver_search_result));
				btnAdd.setText(context.getString(R.string.keyserver_search_clear));
			}

		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		getActivity().getMenuInflater()
				.inflate(R.menu.context_keyserver, menu);
	}

	/**
	 * Context actions apply only to the server list. In result mode the method returns false, so
	 * the item is not consumed. The menu position indexes listAdapter.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (isResultShown) {
			return false;
		}
		if (item == null) {
			return false;
		}
		android.widget.AdapterView.AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) item
				.getMenuInfo();
		KeyServer server = (KeyServer) listAdapter.getItem(menuInfo.position);
		switch (item.getItemId()) {
		case R.id.keyserver_context_edit:
			KeyServerSetup.openKeyServerView(getActivity(), server.getId());
			break;
		case R.id.keyserver_context_delete:
			// After deleting, the adapter is requeried so the removed server drops out of the
			// list.
			server.delete();
			refreshAdapter();
			break;

		}
		return true;
	}

	/**
	 * Shows the given result list as is; each item id is simply its position.
	 */
	private class KeySearchResultAdapter extends BaseAdapter {
		private ArrayList<KeySearchResult> result;
		private LayoutInflater inflater;

		public KeySearchResultAdapter(Context context,
				ArrayList<KeySearchResult> result) {
			this.result = result;
			this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return result.size();
		}

		@Override
		public KeySearchResult getItem(int pos) {
			return result.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View substituteview, ViewGroup itemView) {
			View view = substituteview;
			if (view == null) {
				view = inflater.inflate(R.layout.keyserver_result_item,
						itemView, false);
			}
			TextView tvType = (TextView) view
					.findViewById(R.id.keyserver_result_tv_type);
			TextView tvDesc = (TextView) view
					.findViewById(R.id.keyserver_result_tv_desc);
			tvType.setText(result.get(pos).getType());

			// PGP results show the first entry returned by getUserIDsAndEmail for the key. Every
			// other type is read as an X.509 certificate and shows its subject, or a not-valid
			// message when isValid is false.
			if ("PGP".equals(result.get(pos).getType())) {
				tvDesc.setText(X509Database
						.getUserIDsAndEmail(result.get(pos).getPGPPubKey()
								.getPublicKey())[0]);
			} else {
				FullX509Certificate cert = result.get(pos).getCert();
				if (cert.isValid()) {
					tvDesc.setText(cert.getSubject());
				} else {
					tvDesc.setText(getString(R.string.keyserver_search_cert_not_valid));
				}
			}
			return view;
		}

	}

	/**
	 * Holds the list returned by KeyServer.getAllKeyServers(context, false). The constructor loads
	 * it and dorequery reloads it, so the shown order is the order that call returns.
	 */
	private class KeyServerListAdapter extends BaseAdapter {
		private ArrayList<KeyServer> servers;
		private Context context;
		private LayoutInflater inflater;

		public KeyServerListAdapter(Context context) {
			this.context = context;
			this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			dorequery();
		}

		@Override
		public int getCount() {
			return servers.size();
		}

		@Override
		public KeyServer getItem(int pos) {
			return servers.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View substituteView, ViewGroup itemView) {
			View view = substituteView;
			if (view == null) {
				view = inflater.inflate(R.layout.keyserver_list_item,
						itemView, false);

			}
			TextView tvName = (TextView) view
					.findViewById(R.id.keyserver_item_tv_name);
			TextView tvType = (TextView) view
					.findViewById(R.id.keyserver_item_tv_type);
			CheckBox chkEnabled = (CheckBox) view
					.findViewById(R.id.keyserver_item_chk_enabled);
			tvName.setText(servers.get(pos).getName());
			tvType.setText("(" + servers.get(pos).getType() + "/"
					+ servers.get(pos).getKeytype() + ")");
			// A recycled view can still carry the listener of another row. Removing it before
			// setChecked keeps that state change from being written to the wrong server.
			chkEnabled.setOnCheckedChangeListener(null);
			chkEnabled.setChecked(servers.get(pos).isEnabled());
			// The tag holds the row's current position, so the listener below always looks up the
			// server the recycled view now shows.
			chkEnabled.setTag(Integer.valueOf(pos));
			chkEnabled.setFocusable(false);

			chkEnabled
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton chkbox,
								boolean checked) {
							int pos = ((Integer) chkbox.getTag()).intValue();
							// Toggling the checkbox writes the enabled flag straight to the
							// KeyServer object, with no list refresh.
							servers.get(pos).setEnabled(checked);
						}
					});

			return view;
		}

		public void dorequery() {
			servers = KeyServer.getAllKeyServers(context, false);
			// Replaces the whole list, then tells the ListView to redraw from it.
			super.notifyDataSetChanged();
		}

	}

	/**
	 * Does nothing until onResume or the clear button has created the server list adapter.
	 */
	public void refreshAdapter() {
		if (listAdapter != null) {
			listAdapter.dorequery();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View item, int pos, long id) {
		// In result mode, an X.509 result opens in the certificate viewer and any other type opens
		// in the PGP viewer from its encoded key. Encoding failures show an error instead.
		if (isResultShown) {
			
			KeySearchResult res = null;
			if (resultAdapter != null) {
				res = resultAdapter.getItem(pos);
			}
			if (res != null) {
				if (res.getType().equals("X.509")) {
					CertificateViewer.openCert(getActivity(), res.getCert(),
							null);
				} else {
					try {
						PGPViewer.openPGPViewer(getActivity(), res
								.getPGPPubKey().getEncoded());
					} catch (IOException e) {
						if (handler != null) {
							handler.showError("Error encoding PGP key to open it");
						}
					}
				}
			}
		} else {
			// In server mode a tap opens the setup screen for that server's id, which works the
			// same as the edit context action.
			KeyServer kserv = null;
			if (listAdapter != null) {
				kserv = (KeyServer) listAdapter.getItem(pos);
			}
			if (kserv != null) {
				KeyServerSetup.openKeyServerView(getActivity(), kserv.getId());
			}
		}
	}
	
}
