/*
 * Custom action bar whose buttons are inflated into the child LinearLayout actionbar_buttons, each
 * remembered with an int tag so getViewTag can tell a clicked view apart. A "more" button toggles
 * a popup list of strings; picking an item reports its position to the OnMoreClickListener and
 * closes the popup. pw is set while the popup is shown and cleared on item click, on a second
 * click of the more button and in the dismiss listener, which isPopUpShowing relies on. Title,
 * subtitle, icon and the clickable text area are found by view id.
 */
package at.brirono.android.r2mail2.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("InflateParams")
public class R2Mail2ActionBar extends RelativeLayout {
    
    public interface OnMoreClickListener {
        public void onMoreClick(int which);
    }

    /**
     * Keyed by view identity; getViewTag returns -1 for a view not found here.
     */
    private HashMap<View, Integer> viewMap = new HashMap<View, Integer>();
    private OnMoreClickListener onMoreClickListener;
    /**
     * One params object shared by all added buttons: width wraps the content, height fills the
     * bar.
     */
    private LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    private View moreButton;
    /**
     * Read when the popup opens, so a list set through setMoreItem shows on the next opening.
     */
    private ArrayList<String> moreItems;
    private R2Mail2PopupWindow pw;
    
    private AdapterView.OnItemClickListener onMoreItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes moreItems, because the popup adapter is built from that list.
            if (onMoreClickListener != null) {
                onMoreClickListener.onMoreClick(position);
            }
            if (pw != null) {
                pw.dismiss();
                pw = null;
            }
        }
    };
    
    private OnClickListener showMorePopup = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicking the more button while the popup is open closes it instead of opening a
            // second one.
            if(pw != null){
                pw.dismiss();
                pw = null;
            } else if (moreButton != null) {
                View mRootView = LayoutInflater.from(getContext()).inflate(R.layout.popup_list, null);
                ListView mListView = (ListView) mRootView.findViewById(android.R.id.list);
                mListView.setAdapter(new R2Mail2PopupWindow.PopupAdapter(getContext(), moreItems));
                mListView.setOnItemClickListener(onMoreItemClickListener);
                PopupWindow.OnDismissListener onDismissListener = new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // Any dismissal clears pw, so isPopUpShowing reports false and the next
                        // click opens a fresh popup.
                        pw = null;
                    }
                };
                pw = new R2Mail2PopupWindow(moreButton, onDismissListener);
                // ColorDrawable with no arguments has a transparent colour, giving the popup an
                // invisible background.
                pw.setBackgroundDrawable(new ColorDrawable());
                pw.setContentView(mRootView);
                pw.showLikePopDownMenu(mListView);
                pw.showLikePopDownMenu();
            }
        }
    };

    public R2Mail2ActionBar(Context context){
        super(context);
    }

    public R2Mail2ActionBar(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    /**
     * Buttons added through addMoreButton are not stored, so they also give -1.
     */
    public int getViewTag(View view) {
        Integer id = viewMap.get(view);
        return id == null ? -1 : id;
    }

    public void clearActionButtons() {
        LinearLayout buttonLayout = ((LinearLayout) findViewById(R.id.actionbar_buttons));
        if (buttonLayout != null) {
            buttonLayout.removeAllViews();
        }
    }

    public void addActionButton(int drawable, OnClickListener onClickListener, int tag,
            OnLongClickListener onLongClickListener) {
        LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.actionbar_buttons);
        if (buttonLayout != null) {
            // Inflated with no parent, so the size comes from buttonParams when the view is added.
            ImageView button = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.actionbar_icon, null);
            button.setImageResource(drawable);
            button.setPadding(5, 5, 5, 5);
            if (onClickListener != null) {
                button.setOnClickListener(onClickListener);
            }
            if (onLongClickListener != null) {
                button.setOnLongClickListener(onLongClickListener);
            }
            viewMap.put(button, tag);
            buttonLayout.addView(button, buttonParams);
        }
    }

    public void addActionButton(String text, OnClickListener onClickListener, int tag,
            OnLongClickListener onLongClickListener) {
        LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.actionbar_buttons);
        if (buttonLayout != null) {
            // Unlike icon buttons, text buttons keep the padding from their layout.
            Button button = (Button) LayoutInflater.from(getContext()).inflate(R.layout.actionbar_button, null);
            button.setText(text);
            if (onClickListener != null) {
                button.setOnClickListener(onClickListener);
            }
            if (onLongClickListener != null) {
                button.setOnLongClickListener(onLongClickListener);
            }
            viewMap.put(button, tag);
            buttonLayout.addView(button, buttonParams);
        }
    }
    
    /**
     * A later call points moreButton, the listener and the items at the newly added button.
     */
    public void addMoreButton(ArrayList<String> items, OnMoreClickListener onMoreClickListener) {
        LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.actionbar_buttons);
        if (buttonLayout != null) {
            this.onMoreClickListener = onMoreClickListener;
            moreItems = items;
            Button button = (Button) LayoutInflater.from(getContext()).inflate(R.layout.actionbar_button, null);
            button.setText(R.string.label_more);
            // The more button gets no tag entry; its click always goes to showMorePopup.
            button.setOnClickListener(showMorePopup);
            button.setPadding(5, 5, 5, 5);
            moreButton = button;
            buttonLayout.addView(button, buttonParams);
        }
    }
    
    public void setMoreItem(ArrayList<String> items) {
        moreItems = items;
    }
    
    public void clickMoreButton() {
        if (moreButton != null) {
            // performClick runs showMorePopup, so this opens the popup or closes it if already
            // open.
            moreButton.performClick();
        }
    }

    public void setIconDrawable(int id) {
        ImageView icon = (ImageView) findViewById(R.id.actionbar_icon);
        icon.setImageResource(id);
    }

    public void setTitle(String titleText) {
        TextView title = (TextView) findViewById(R.id.actionbar_title);
        if (title != null) {
            // null counts as empty, and empty text hides the view with GONE so it takes no space.
            if (titleText == null) {
                titleText = "";
            }
            title.setText(titleText);
            if (titleText.equals("")) {
                title.setVisibility(View.GONE);
            } else {
                title.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setSubTitle(String titleText) {
        TextView subTitle = (TextView) findViewById(R.id.actionbar_subtitle);
        if (subTitle != null) {
            if (titleText == null) {
                titleText = "";
            }
            subTitle.setText(titleText);
            if (titleText.equals("")) {
                subTitle.setVisibility(View.GONE);
            } else {
                subTitle.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The icon and the back arrow share one listener; the arrow is visible only while a listener
     * is set, and null removes click handling from both.
     */
    public void setIconClickAction(final OnClickListener onClickListener) {
        ImageView icon = (ImageView) findViewById(R.id.actionbar_icon);
        ImageView back = (ImageView) findViewById(R.id.actionbar_back);
        if (icon != null) {
            icon.setOnClickListener(onClickListener);
        }
        if (back != null) {
            back.setOnClickListener(onClickListener);
            if (onClickListener != null) {
                back.setVisibility(View.VISIBLE);
            } else {
                back.setVisibility(View.GONE);
            }
        }
    }

    public void setTextClickAction(final OnClickListener onClickListener) {
        LinearLayout textLayout = (LinearLayout) findViewById(R.id.actionbar_text);
        if (textLayout != null) {
            textLayout.setOnClickListener(onClickListener);
            if (onClickListener != null) {
                textLayout.setClickable(true);
                // The pressable background is picked to match the light or dark theme in use.
                if (R2Mail2.THEME_ID == R.style.R2Mail2Light) {
                    textLayout.setBackgroundResource(R.drawable.spinner_ab_default_holo_light);
                } else {
                    textLayout.setBackgroundResource(R.drawable.spinner_ab_default_holo_dark);
                }
            } else {
                textLayout.setClickable(false);
            }
        }
    }
    
    /**
     * True only while the popup is shown, because every close path sets pw to null.
     */
    public boolean isPopUpShowing(){
        return pw != null;
    }
}
