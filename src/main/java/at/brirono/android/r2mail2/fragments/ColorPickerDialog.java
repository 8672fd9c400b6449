/*
 * Dialog fragment showing a ColorPicker with OK and Cancel buttons and no title bar. A color given
 * through setColor before the view is built preselects the picker. OK passes the picker's color to
 * the listener set with setOnColorPickedListener, if any, and both buttons dismiss the dialog.
 */
package at.brirono.android.r2mail2.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.ui.ColorPicker;

public class ColorPickerDialog extends BasicDialogFragment implements View.OnClickListener {
    private ColorPicker colorPicker;
    /**
     * -1 means no preset color, so an int color of -1, which is opaque white 0xFFFFFFFF, can't be
     * preselected this way.
     */
    private int color = -1;
    private OnColorPickedListener onColorPickedListener;

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.color_picker_dialog, container);

        colorPicker = (ColorPicker) v.findViewById(R.id.colorPicker);
        Button btnOK = (Button) v.findViewById(R.id.colorPicker_ok);
        Button btnCancel = (Button) v.findViewById(R.id.colorPicker_cancel);

        btnOK.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        // setColor must be called before onCreateView for the preset to reach the picker.
        if (color != -1) {
            colorPicker.setColor(color);
        }

        return v;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.colorPicker_ok:
                if (onColorPickedListener != null) {
                    // Without a listener, OK just closes the dialog.
                    onColorPickedListener.onColorPicked(colorPicker.getColor());
                }
                dismiss();
                break;
            case R.id.colorPicker_cancel:
                dismiss();
                break;
            default:
                break;
        }
    }

    public void setOnColorPickedListener(OnColorPickedListener l) {
        this.onColorPickedListener = l;
    }

    public interface OnColorPickedListener {
        void onColorPicked(int color);
    }
}
