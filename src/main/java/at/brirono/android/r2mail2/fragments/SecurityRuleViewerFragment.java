/*
 * Lists all security rules. Each refresh pulls a cursor from certDb, renders the rows as an HTML
 * table in a WebView and refills a spinner with the rule ids in the same order. The New, Edit and
 * Delete buttons do no work themselves; they pass an action constant and the selected id to the
 * registered OnButtonClickListener. Numeric encrypt, sign and UI-state values from the database
 * are shown as labels by matching them against the parallel value arrays loaded from resources. A
 * refresh runs on every resume, and does its work only once onActivityCreated has set up the
 * adapter, arrays and context.
 */
package at.brirono.android.r2mail2.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import at.brirono.android.r2mail2.R;

import java.util.ArrayList;

public class SecurityRuleViewerFragment extends BasicFragment implements View.OnClickListener{
	/**
	 * Action codes sent as the first argument of onButtonClick.
	 */
	public static final int BUTTON_ACTION_NEW = 0;
	public static final int BUTTON_ACTION_EDIT = 1;
	public static final int BUTTON_ACTION_DELETE = 2;
	
	private Spinner spnId;
	private WebView webView;
	private Button btnNew, btnEdit, btnDelete; 	
	/**
	 * Backs the id spinner. Its items are the _id values of the rows shown in the table, so the
	 * selected item identifies the rule to edit or delete.
	 */
	private ArrayAdapter<Integer> idAdapter; 

	/**
	 * Null until onActivityCreated finishes; refreshWebView treats it as the signal that the
	 * adapter and arrays are ready.
	 */
	private Context context = null;

	private String[] encryptArray, encryptArrayValue, signArray, signArrayValue, uistateArray, uistateArrayValue;
	
	private SecurityRuleViewerFragment.OnButtonClickListener onButtonClickListener;
	
	/**
	 * Public static constructor to create new instance
	 */
	public static SecurityRuleViewerFragment newInstance() {
		SecurityRuleViewerFragment f = new SecurityRuleViewerFragment();
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.security_rule_fragment, container, false);
		
	    btnNew = (Button)view.findViewById(R.id.security_rule_btn_new);
	    btnEdit = (Button)view.findViewById(R.id.security_rule_btn_edit);
	    btnDelete = (Button)view.findViewById(R.id.security_rule_btn_delete);
	    
		spnId = (Spinner)view.findViewById(R.id.security_rule_spn_nr);
				
		webView = (WebView) view.findViewById(R.id.security_rule_webview);
				
		return view;
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	    btnNew.setOnClickListener(this);
	    btnEdit.setOnClickListener(this);
	    btnDelete.setOnClickListener(this);

		idAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, new ArrayList<Integer>());
		// Specify the layout to use when the list of choices appears
		idAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		// Apply the adapter to the spinner

		spnId.setAdapter(idAdapter);
		
		encryptArray = getResources().getStringArray(R.array.security_rules_encrypt_array);
		encryptArrayValue = getResources().getStringArray(R.array.security_rules_encrypt_array_values);	
		
		signArray = getResources().getStringArray(R.array.security_rules_sign_array);
		signArrayValue = getResources().getStringArray(R.array.security_rules_sign_array_values);
		
		uistateArray = getResources().getStringArray(R.array.security_rules_uistate_array);
		uistateArrayValue = getResources().getStringArray(R.array.security_rules_uistate_array_values);
										
	    webView.setClickable(true);
	    webView.setLongClickable(true);
	    // Set to true to get a scrolling bar appear on the side.
	    webView.setVerticalScrollBarEnabled(true);
	    webView.getSettings().setBlockNetworkLoads(false);
	    webView.getSettings().setSupportZoom(true);
	    webView.getSettings().setBuiltInZoomControls(true);
	    webView.getSettings().setLoadWithOverviewMode(true);
	    // JavaScript stays off; the page is static HTML built in refreshWebView.
	    webView.getSettings().setJavaScriptEnabled(false);

	    context = getActivity();
	}
	
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.security_rule_btn_new:
			// New carries -1 as the rule number because no rule is selected.
			if(onButtonClickListener!=null)
				onButtonClickListener.onButtonClick(BUTTON_ACTION_NEW, -1);
			break;
		case R.id.security_rule_btn_edit:
			if(onButtonClickListener!=null){
				// With no rules the spinner has no selected item, so Edit and Delete do nothing.
				if(spnId.getSelectedItem()!=null){
					onButtonClickListener.onButtonClick(BUTTON_ACTION_EDIT, (Integer)spnId.getSelectedItem());
				}	
			}
			break;
		case R.id.security_rule_btn_delete:
			if(onButtonClickListener!=null){
				if(spnId.getSelectedItem()!=null){
					onButtonClickListener.onButtonClick(BUTTON_ACTION_DELETE, (Integer)spnId.getSelectedItem());
				}	
			}
			break;			
		default:
			break;
		}
	}
	
	public void setOnButtonClickListener(SecurityRuleViewerFragment.OnButtonClickListener  aOnButtonClickListener){
		onButtonClickListener = aOnButtonClickListener;
	}
	
	@Override
    public void onResume() {
        // Refreshing before super.onResume means every return to this fragment reloads the rules
        // from certDb.
        refreshWebView();
        
        super.onResume();
    }
	
	public void refreshWebView() {
        // Guards calls made before onActivityCreated, when idAdapter and the label arrays are
        // still null.
        if(context == null){
        	return;
        }

        Cursor c = certDb.getSecurityRuleCursor();
       
        // Cleared first so the ids always match the rows of the table about to be built, even
        // after rules were added or deleted.
        idAdapter.clear();
        StringBuilder sb = new StringBuilder("<html><head><style type=\"text/css\">table.gridtable {" +
        		"\tfont-family: verdana,arial,sans-serif; " +  
        		"\tfont-size:11px;" +
        		"\tcolor:#333333;" +
        		"\tborder-width: 1px;" +
        		"\tborder-color: #666666;" +
         		"\tborder-collapse: collapse;}" +
 
        		"table.gridtable th {" +
        		"\tborder-width: 1px;" +
        		"\tpadding: 8px;" +
        		"\tborder-style: solid;" +
        		"\tborder-color: #666666;" +
        		"\tbackground-color: #dedede;}" +

        		"table.gridtable td {" +
        		"\tborder-width: 1px;" +
        		"\tpadding: 8px;" +
        		"\tborder-style: solid;" +
        		"\tborder-color: #666666;" +
        		"\tbackground-color: #ffffff;}" +
        		"</style></head><body>");  
        
        sb.append(context.getString(R.string.security_rule_introdcution));
        
        sb.append("<br><table class=\"gridtable\">" +
        		"<thead>" +
        			"<tr>");
        sb.append( 	"<th>");
        sb.append( 		"ID");
        sb.append( 	"</th>");
        
        sb.append( 	"<th>");
        sb.append( 		context.getString(R.string.security_rule_order));
        sb.append( 	"</th>");
        
        sb.append( 	"<th>");
        sb.append( 		context.getString(R.string.security_rule_from));
        sb.append( 	"</th>");
               
        sb.append( 	"<th>");
        sb.append( 		context.getString(R.string.security_rule_rcpt));
        sb.append( 	"</th>");        
        
        sb.append( 	"<th>");
        sb.append( 		context.getString(R.string.security_rule_uistate));
        sb.append( 	"</th>");
        
        sb.append( 	"<th>");
        sb.append( 		context.getString(R.string.security_rule_encrypt));
        sb.append( 	"</th>");
        
        sb.append( 	"<th>");
        sb.append( 		context.getString(R.string.security_rule_sign));
        sb.append( 	"</th>");         
        sb.append( 	"</tr>" +        			
        		"</thead>" +
        	"<tbody>");

        
        // Column indexes are resolved once by name before the loop, and rows are emitted in the
        // cursor's order.
        if (c != null) {
        	int idColumn = c.getColumnIndex("_id");
        	int orderColumn = c.getColumnIndex("s_r_order");
        	int fromColumn = c.getColumnIndex("s_r_from");
        	int rcptColumn = c.getColumnIndex("s_r_rcpt");
        	int uiStateColumn = c.getColumnIndex("s_r_uistate");
        	int encryptColumn = c.getColumnIndex("s_r_encrypt");
        	c.getColumnIndex("s_r_encrypt_key");
        	int signColumn = c.getColumnIndex("s_r_sign");
        	c.getColumnIndex("s_r_sign_key");
        	
			while (c.moveToNext()) {				
				// Adding the id in the same loop that writes the row keeps spinner positions and
				// table rows aligned.
				idAdapter.add(c.getInt(idColumn));	
				sb.append("<tr>");				
				sb.append("<td>");
				sb.append(c.getInt(idColumn));
				sb.append("</td>");	
				
				sb.append("<td>");
				sb.append(c.getInt(orderColumn));
				sb.append("</td>");	
				
				sb.append("<td>");
				sb.append(c.getString(fromColumn));
				sb.append("</td>");	
				
				sb.append("<td>");
				sb.append(c.getString(rcptColumn));
				sb.append("</td>");	
				
				sb.append("<td>");
				// Stored ints are converted to strings and matched against the value arrays. A
				// value that is not found maps to position 0 and so shows the first label; for
				// example, a stored 9 absent from the values displays the first entry.
				sb.append((String) uistateArray[getArrayPosition(uistateArrayValue, ""+c.getInt(uiStateColumn))]);
				sb.append("</td>");	
				
				sb.append("<td>");
				sb.append((String) encryptArray[getArrayPosition(encryptArrayValue, ""+c.getInt(encryptColumn))]);
				sb.append("</td>");	
				
				sb.append("<td>");
				sb.append((String) signArray[getArrayPosition(signArrayValue, ""+c.getInt(signColumn))]);
				sb.append("</td>");	
				
				sb.append("</tr>");				
			}
        }
       

        sb.append("</tbody></table></body><html>"); 

		// Setting the adapter again makes the spinner pick up the refilled id list.
		spnId.setAdapter(idAdapter);
		
	    webView.loadDataWithBaseURL("http://",  sb.toString(), "text/html", "utf-8", null);
	}
	
	@Override
	public void onUpdateMessageList(String folder, String messageId) {
	}
	
	@Override
	public void onUpdateUI(int what) {
	}
	
	public static interface OnButtonClickListener{
		public void onButtonClick(int id, int nr);
	}
	
	/**
	 * Same lookup as in the edit form: the first exact string match wins, and 0 is returned when
	 * nothing matches.
	 */
	private int getArrayPosition(String[] array, String s){
		int pos = 0;
		for(int i=0;i<array.length;i++){
			if(array[i].equals(""+s)){
				pos = i;
				break;
			}
		}	
		return pos;
	}
}
