/*
 * Lets the user pick one entry from a combined list of X.509 certificates and PGP keys, given by
 * database ids, and reports the choice through listeners the caller sets. newInstance stores the
 * two id lists as fragment arguments. onCreateDialog reads them back, builds a CertListAdapter
 * that loads each subject from certDb, and wires the OK, open and cancel buttons. A row click only
 * records the position in the adapter, and the buttons read it back later. The OK and cancel
 * handlers give the listeners a list position and a PGP flag, not a database id.
 */
package at.brirono.android.r2mail2.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;

import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.activity.CertificateViewer;
import at.brirono.android.r2mail2.activity.PGPViewer;
import at.brirono.android.r2mail2.provider.X509Database;

import java.util.ArrayList;

public class CertificateSelectionDialog extends BasicDialogFragment {
    private CertListAdapter adapter;
    private Dialog dialog;
    /**
     * Read only in onCreateDialog, so setShowOpenButton must be called before the dialog is
     * created for the open button to be hidden.
     */
    private boolean showOpenButton = true;
    private OnButtonClickListener posListener = null;
    private OnButtonClickListener negListener = null;

    private static final String EXTRA_CERT_DB_IDS = "at.brirono.android.r2mail2.EXTRA_CERT_DB_IDS";
    private static final String EXTRA_PGP_DB_IDS = "at.brirono.android.r2mail2.EXTRA_PGP_DB_IDS";

    /**
     * Either list may be null, and the adapter then adds no rows for it. Keeping the ids in the
     * arguments bundle lets the fragment rebuild the list when the system recreates it.
     */
    public static CertificateSelectionDialog newInstance(ArrayList<Integer> certDbIds, ArrayList<Integer> pgpDbIds) {
        CertificateSelectionDialog sendCertDialog = new CertificateSelectionDialog();

        Bundle args = new Bundle();
        args.putIntegerArrayList(EXTRA_CERT_DB_IDS, certDbIds);
        args.putIntegerArrayList(EXTRA_PGP_DB_IDS, pgpDbIds);
        sendCertDialog.setArguments(args);
        return sendCertDialog;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ArrayList<Integer> certDbIds = getArguments().getIntegerArrayList(EXTRA_CERT_DB_IDS);
        ArrayList<Integer> pgpDbIds = getArguments().getIntegerArrayList(EXTRA_PGP_DB_IDS);

        // The adapter is built anew each time the dialog is created, so any earlier selection is
        // lost and selectedPos starts again at -1.
        adapter = new CertListAdapter(getActivity(),
                certDbIds,
                pgpDbIds,
                certDb);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View content = inflater.inflate(R.layout.certificate_select_dialog, null);
        Button okButton = (Button) content.findViewById(R.id.cert_select_dialog_bnt_ok);
        Button openButton = (Button) content.findViewById(R.id.cert_select_dialog_bnt_view);
        Button cancelButton = (Button) content.findViewById(R.id.cert_select_dialog_bnt_cancel);
        okButton.setOnClickListener(okListener);
        cancelButton.setOnClickListener(cancelListener);
        // With GONE the open button takes no layout space, and no listener is attached to it.
        if(!showOpenButton)
        	openButton.setVisibility(View.GONE);
        else
        	openButton.setOnClickListener(viewListener);

        ListView certList = (ListView) content.findViewById(R.id.cert_select_dialog_list);
        certList.setAdapter(adapter);
        certList.setOnItemClickListener(selectListener);

        dialog = new Dialog(getActivity());
        dialog.setTitle("Select used certificate/key:");
        dialog.setContentView(content);
        return dialog;
    }
    
	private class CertListAdapter extends BaseAdapter {

        /**
         * These empty lists are replaced by the constructor arguments, which may be null; the null
         * checks in isPGP and isCert depend on that.
         */
        ArrayList<Integer> certdbids = new ArrayList<Integer>();
        ArrayList<Integer> pgpdbids = new ArrayList<Integer>();
        /**
         * Keyed by database id, PGP ids offset by Integer.MIN_VALUE so that a cert id equal to a PGP
         * id keeps its own row. Positions list the PGP keys, then the certificates, each in
         * ascending id order, not the order of the passed lists.
         */
        SparseArray<String> subjectMap = new SparseArray<String>();
        /**
         * -1 means no row is selected; any other value is a list position, not a database id.
         */
        int selectedPos = -1;
        private LayoutInflater inflater;
        private int bgcolor;
        
        public CertListAdapter(Context context, ArrayList<Integer> certdbids, ArrayList<Integer> pgpdbids, X509Database certDb){
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.certdbids = certdbids;
            this.pgpdbids = pgpdbids;

            bgcolor= context.getResources().getColor(R.color.black_bg);

            // put replaces an existing key, so an id listed twice yields one row, and getCount
            // counts distinct keys.
            if(certdbids != null) {
                for(int id : certdbids){
                    subjectMap.put(id, certDb.getSubject(id));
                }
            }
            if(pgpdbids != null){
                for(int id : pgpdbids){
                    // For example, PGP id 5 is stored under Integer.MIN_VALUE + 5, which is
                    // -2147483643 and sorts before every non-negative certificate key.
                    subjectMap.put(Integer.MIN_VALUE + id,certDb.getPGPSubject(id));
                }
            }
        }

        @Override
        public int getCount() {
            return subjectMap.size();
        }

        @Override
        public String getItem(int position) {
        	if(subjectMap.size() > position)
        		return subjectMap.valueAt(position);
        	return null;
        }

        /**
         * Returns the position itself, so the id passed to onItemClick equals the position.
         */
        @Override
        public long getItemId(int i) {
            return i;
        }
        
        public int getItemDbId(int position) {
            if(subjectMap.size() > position)
        	    return isPGP(position) ? subjectMap.keyAt(position) - Integer.MIN_VALUE : subjectMap.keyAt(position);
            return -1;
        }

        public boolean isPGP(int position) {
            // Any out-of-range position, including -1 for no selection, yields false, so OK with
            // nothing selected reports pgp as false.
            if(pgpdbids !=null && position >= 0 && position < subjectMap.size())
                return subjectMap.keyAt(position) < 0;
            return false;
        }

        public boolean isCert(int position) {
            // Boxes the key and looks it up in the passed certificate list, so the negative key of
            // a PGP row is not found there.
            if(certdbids !=null)
                return certdbids.contains(subjectMap.keyAt(position));
            return false;
        }

        public void selectPos(int position) {
        	selectedPos =position;
        }
        
    	public int getSelectedPos() {
    		return selectedPos;
    	}
    	
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            //inflate layout
            if(view == null)
                view = inflater.inflate(R.layout.certificate_select_list_item, parent, false);
            //get Text View
            CheckedTextView text = (CheckedTextView) view.findViewById(R.id.cert_select_list_text);
            ImageView imgView = (ImageView) view.findViewById(R.id.cert_select_list_img);

            //set text
            text.setText(subjectMap.valueAt(position));

            // Both branches are needed because a recycled row view keeps the checked state of the
            // row it last showed.
            if(selectedPos == position)
            	text.setChecked(true);
            else
            	text.setChecked(false);
            
            // Only the dark theme gets the black background color loaded in the constructor.
            if(R2Mail2.THEME_ID == R.style.R2Mail2Dark) {
                view.setBackgroundColor(bgcolor);
            }

            return view;
        }
	}
	
    private AdapterView.OnItemClickListener selectListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            CertListAdapter cla = (CertListAdapter) parent.getAdapter();
            if(cla != null) {
                // Only the selection index changes; notifyDataSetChanged makes the list call
                // getView again so the checkmark moves to the clicked row.
                cla.selectPos(position);
                cla.notifyDataSetChanged();
            }
        }
    };
    
    private View.OnClickListener viewListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// With no selection pos stays -1 and the click does nothing.
        	int pos = -1;
        	if(adapter != null)
        		pos = adapter.getSelectedPos();

			// A PGP row opens the PGP viewer, a certificate row the certificate viewer.
			if(pos>-1){
	    		if(adapter.isPGP(pos)){
	    			PGPViewer.openPGPViewer(getActivity(), adapter.getItemDbId(pos));
	    		}else if(adapter.isCert(pos)){
	    			CertificateViewer.openCert(getActivity(), adapter.getItemDbId(pos));
	    		}
        	}
        }
    };
    
    private View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	int pos = -1;
        	boolean pgp = false;
        	if(adapter != null){
        		pos = adapter.getSelectedPos();
        		pgp = adapter.isPGP(pos);
        	}
        		
        	// The first argument is the selected position, or -1 if none, not a database id. The
        	// listener runs before the dialog is dismissed.
        	if(posListener != null)
        		posListener.onButtonClick(pos, pgp);
        	
        	// isShowing guards against dismissing a dialog that is no longer shown.
        	if(dialog != null && dialog.isShowing())
        		dialog.dismiss();
        }
    };

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	int pos = -1;
        	boolean pgp = false;
        	if(adapter != null){
        		pos = adapter.getSelectedPos();
        		pgp = adapter.isPGP(pos);
        	}
        		
        	// Cancel passes the same position and flag as OK, so a negative listener can still see
        	// what was selected.
        	if(negListener != null)
        		negListener.onButtonClick(pos,pgp);
        	
        	if(dialog != null && dialog.isShowing())
        		dialog.dismiss();
        }
    };

    /**
     * The argument is used as a list position, not a database id, and is passed straight to isPGP.
     * Returns false before the dialog is created.
     */
    public boolean isIdPGP(int id){
    	if(adapter != null)
    		return adapter.isPGP(id);
    	return false;
    }
    
    /**
     * Returns -1 before onCreateDialog has built the adapter.
     */
    public int getSelectedPos(){
    	if(adapter != null)
    		return adapter.getSelectedPos();
    	return -1;
    }

	public interface OnButtonClickListener{
		public void onButtonClick(int type, boolean pgp);
	}

	/**
	 * Listeners are read at click time, so they may be set before or after the dialog is shown.
	 */
	public void setPositiveButtonClickListener(OnButtonClickListener posListener) {
		this.posListener = posListener;
	}

	public void setNegativeButtonClickListener(OnButtonClickListener negListener) {
		this.negListener = negListener;
	}

	public void setShowOpenButton(boolean status){
		showOpenButton = status;
	}
}
