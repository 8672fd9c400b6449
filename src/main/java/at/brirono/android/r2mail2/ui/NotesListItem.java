/*
 * A note row that remembers the note's database id, shows its title and optional alarm time, and
 * colours an indicator when it is the open note. setTitle and setAlarm use the public title and
 * alarm views without null checks, so these must be assigned first.
 */
package at.brirono.android.r2mail2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.brirono.android.r2mail2.R2Mail2;

import java.util.Date;

public class NotesListItem extends LinearLayout {
    public TextView title;
    public TextView alarm;
    public View openIndicator;
    private long dbId = -1;

    public NotesListItem(Context context) {
        super(context);
    }

    public NotesListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDbId(long dbId){
        this.dbId = dbId;
    }

    public long getDbId(){
        return this.dbId;
    }

    public void setTitle(String title){
        this.title.setText(title);
    }
    /**
     * An alarm of 0 or less hides the view; otherwise the millisecond timestamp is shown as date,
     * " - ", then time.
     */
    public void setAlarm(long alarm){
        if(alarm > 0){
            this.alarm.setText(R2Mail2.DATE_FORMAT.format(new Date(alarm)) + " - " + R2Mail2.TIME_FORMAT.format(new Date(alarm)));
            this.alarm.setVisibility(View.VISIBLE);
        } else {
            this.alarm.setVisibility(View.GONE);
        }
    }

    /**
     * Colour 0 is fully transparent and clears the indicator; the default id -1 matches only an
     * openId of -1.
     */
    public void setOpenIndicator(long openId, int color){
        if(this.openIndicator != null) {
            if (this.dbId == openId) {
                this.openIndicator.setBackgroundColor(color);
            } else {
                this.openIndicator.setBackgroundColor(0);
            }
        }
    }
}
