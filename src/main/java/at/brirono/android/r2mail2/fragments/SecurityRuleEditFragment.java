/*
 * Provides a form for creating or editing one security rule. The sender spinner is filled with "*"
 * plus each account's address. The encrypt, sign and UI-state spinners show resource labels whose
 * parallel value arrays hold the numbers stored in the rule, and a rule id passed in the arguments
 * preloads that rule from certDb. On save, the recipient pattern, the order number and the
 * encrypt/sign pair are checked in that order; only then is the rule written through certDb and
 * the registered OnSaveListener told. Views are bound in onCreateView and must exist before
 * onActivityCreated wires data to them.
 */
package at.brirono.android.r2mail2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.provider.SecurityRule;
import at.brirono.android.r2mail2.ui.EmailAddressAdapter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class SecurityRuleEditFragment extends BasicFragment implements View.OnClickListener{
	
	private static final String EXTRA_SEC_RULE_ID = "at.brirono.android.r2mail2.intent.secruleid";

	private Spinner spnFrom, spnEncrypt, spnSign, spnUIState;
	
	private EditText edtOrder;
	private AutoCompleteTextView edtRcpt;
	private Button btnSave;

	/**
	 * Each label array is parallel to its value array: the spinner position selects the label
	 * shown, and the same index in the value array gives the number saved.
	 */
	private String[] encryptArray, encryptArrayValue, signArray, signArrayValue, emails, uistateArray, uistateArrayValue;
	
	/**
	 * Stays -1 when no rule id argument is given, and that -1 is what gets passed to certDb on
	 * save.
	 */
	private int secRuleDbId = -1;
	/**
	 * Set at the end of onActivityCreated and used by onClick to look up error strings.
	 */
	private Context context = null;

	private SecurityRuleEditFragment.OnSaveListener onSaveListener;
	
	/**
	 * Public static constructor to create new instance
	 */
	public static SecurityRuleEditFragment newInstance() {
		SecurityRuleEditFragment f = new SecurityRuleEditFragment();
		return f;
	}
	
	/**
	 * Public static constructor to create new instance
	 * @param secruleId database id of the security rule to edit
	 */
	public static SecurityRuleEditFragment newInstance(int secruleId) {
		SecurityRuleEditFragment f = new SecurityRuleEditFragment();
		Bundle args = new Bundle();
		args.putInt(EXTRA_SEC_RULE_ID, secruleId);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.security_rule_detail, container, false);
		spnFrom = (Spinner)view.findViewById(R.id.security_rule_detail_spn_from);
		
		spnEncrypt = (Spinner)view.findViewById(R.id.security_rule_detail_spn_encrypt);
		spnSign = (Spinner)view.findViewById(R.id.security_rule_detail_spn_sign);
		spnUIState = (Spinner)view.findViewById(R.id.security_rule_detail_spn_uistate);
	    btnSave = (Button)view.findViewById(R.id.security_rule_detail_btn_save);
	    
		edtOrder = (EditText)view.findViewById(R.id.security_rule_detail_edit_order);
		edtRcpt = (AutoCompleteTextView) view.findViewById(R.id.security_rule_detail_edit_to);

		return view;
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		btnSave.setOnClickListener(this);
		
		if (getArguments() != null) {
			// Load rule id from arguments
			if(getArguments().containsKey(EXTRA_SEC_RULE_ID)){
				secRuleDbId = getArguments().getInt(EXTRA_SEC_RULE_ID);
			}
		}
		
		
		encryptArray = getResources().getStringArray(R.array.security_rules_encrypt_array);
		encryptArrayValue = getResources().getStringArray(R.array.security_rules_encrypt_array_values);	
		
		signArray = getResources().getStringArray(R.array.security_rules_sign_array);
		signArrayValue = getResources().getStringArray(R.array.security_rules_sign_array_values);
		
		uistateArray = getResources().getStringArray(R.array.security_rules_uistate_array);
		uistateArrayValue = getResources().getStringArray(R.array.security_rules_uistate_array_values);
				
		//Installed email addresses!!!
		Account[] accs = Account.getAccounts(getActivity(), true);
		// One extra slot so index 0 holds the "*" entry. With two accounts the list becomes ["*",
		// first, second], and spinner positions match these indexes.
		emails = new String[accs.length+1];
		emails[0] = "*";
		for(int i=0;i<accs.length;i++){
			emails[i+1] = accs[i].getAccountEmail();
		}
		
		ArrayAdapter<String> adapterFrom = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, emails);
		// Specify the layout to use when the list of choices appears
		adapterFrom.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		// Apply the adapter to the spinner
		spnFrom.setAdapter(adapterFrom);

		
		ArrayAdapter<String> adapterEnc = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, encryptArray);
		// Specify the layout to use when the list of choices appears
		adapterEnc.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		// Apply the adapter to the spinner
		spnEncrypt.setAdapter(adapterEnc);

		
		ArrayAdapter<String> adapterSign = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, signArray);
		// Specify the layout to use when the list of choices appears
		adapterSign.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		// Apply the adapter to the spinner
		spnSign.setAdapter(adapterSign);
		
		ArrayAdapter<String> adapterUIState = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, uistateArray);
		// Specify the layout to use when the list of choices appears
		adapterUIState.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		// Apply the adapter to the spinner
		spnUIState.setAdapter(adapterUIState);
		
		EmailAddressAdapter addrAdapter = new EmailAddressAdapter(getActivity(), null, msgDb);
	    addrAdapter.setReturnOnlyAddress(true);	
	    edtRcpt.setAdapter(addrAdapter);
		
		// Default order for a new rule; it is overwritten below when an existing rule loads.
		edtOrder.setText("1");
		
		if(secRuleDbId > -1){
			SecurityRule sr = certDb.getSecurityRule(secRuleDbId);
			if(sr != null){
				edtOrder.setText(""+sr.getOrder());
				edtRcpt.setText(sr.getRcpt());
				// Stored numbers are turned into strings and looked up in the value arrays, so
				// each spinner shows the matching label.
				spnEncrypt.setSelection(getArrayPosition(encryptArrayValue, ""+sr.getEncryptionType()));
				spnSign.setSelection(getArrayPosition(signArrayValue, ""+sr.getSignatureType()));
				spnUIState.setSelection(getArrayPosition(uistateArrayValue, ""+sr.getUIState()));
				spnFrom.setSelection(getArrayPosition(emails, sr.getFrom()));
			}
		}
		
		context = getActivity();
	}
	
	/**
	 * Linear search for the first entry equal to s. If none matches it returns 0, so an unknown
	 * stored value selects the first spinner item rather than failing; for example, searching for
	 * "5" in ["0","1"] yields 0.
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
	
	public void setOnSaveListener(SecurityRuleEditFragment.OnSaveListener aOnSaveListener){
		onSaveListener = aOnSaveListener;
	}
	
	public void onClick(View v) {
		
		if (v.getId() == R.id.security_rule_detail_btn_save) {
			// The whole recipient text must match the pattern (matches, not find), with letters
			// compared case-insensitively. The local part may contain "*", so a value such as
			// *@example.org is accepted.
			Pattern p = Pattern.compile("^([a-z0-9._+-]|\\*)+@[a-zA-Z0-9._+-]+\\.[a-z]{2,}", Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(edtRcpt.getText().toString());

			if(!m.matches()){
				edtRcpt.setError(context.getString(R.string.securityrule_error_rcpt_invalid));
				return;
			}
			//Validate
			if(!StringUtils.isNumeric(edtOrder.getText().toString())){
				edtOrder.setError(context.getString(R.string.securityrule_error_order_no_digit));				
				return;
			}

			if(edtOrder.getText().toString().length()==0 ){
				edtOrder.setError(context.getString(R.string.securityrule_error_order_no_digit));				
				return;
			}
			
			int enc = getInt(encryptArrayValue[spnEncrypt.getSelectedItemPosition()]);
			int sign = getInt(signArrayValue[spnSign.getSelectedItemPosition()]);

			// Encryption and signing values must agree when both are above zero. For example, enc
			// 1 with sign 2 is refused, while enc 0 with any sign passes.
			if(enc > 0 && sign > 0 && enc != sign){
				handler.showError(context.getString(R.string.securityrule_error_enc_sign_diff));				
				return;
			}
			
			// Nothing is written unless a listener is registered. The rule is saved with the
			// selected sender, recipient, UI state, encryption and signing values, and then the
			// listener is notified.
			if(onSaveListener!=null){
				certDb.upateAddSecurityRule(secRuleDbId, getInt(edtOrder.getText().toString()), emails[spnFrom.getSelectedItemPosition()], 
						edtRcpt.getText().toString(), getInt(uistateArrayValue[spnUIState.getSelectedItemPosition()]), 
						getInt(encryptArrayValue[spnEncrypt.getSelectedItemPosition()]), -1, 
						getInt(signArrayValue[spnSign.getSelectedItemPosition()]), -1);
				onSaveListener.onSaveClick();
			}
		} 
		
	}

	/**
	 * Parses the numeric strings taken from the value arrays and from the order field.
	 */
	private int getInt(String value){
		return Integer.valueOf(value);
	}
	
	public static interface OnSaveListener{
		public void onSaveClick();
	}

	@Override
	public void onUpdateMessageList(String folder, String messageId) {
	}
	
	@Override
	public void onUpdateUI(int what) {
	}
	
}
