/*
 * A square picture tile that carries an image database id plus optional checkbox, image and
 * progress views supplied through setters. select, unselect and toggle change the checkbox and
 * then call adaptLayout, which restyles the tile from the checkbox state. Nothing is restyled
 * until both the checkbox and the image view are set.
 */
package at.brirono.android.r2mail2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class PictureSquareLayout extends RelativeLayout {
    /**
     * Stays -1 until setImageDatabaseId is called.
     */
    private long mImageDatabaseId = -1;
    private CheckBox mCheckBox = null;
    private ImageView mImageView = null;
    private View mProgressView = null;

    public PictureSquareLayout(Context context) {
        super(context);
    }

    public PictureSquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PictureSquareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Relies on the four-argument RelativeLayout constructor, which exists from API 21.
     */
    public PictureSquareLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // Square layout: the height follows the width
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec in both slots gives the height the same constraint as the width,
        // so the tile comes out square for any fixed or bounded width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    public long getImageDatabaseId() {
        return mImageDatabaseId;
    }

    public void setImageDatabaseId(long mImageDatabaseId) {
        this.mImageDatabaseId = mImageDatabaseId;
    }

    public CheckBox getCheckBox() {
        return mCheckBox;
    }

    public void setCheckBox(CheckBox mCheckBox) {
        this.mCheckBox = mCheckBox;
    }

    public ImageView getImageView() {
        return mImageView;
    }

    public void setImageView(ImageView mImageView) {
        this.mImageView = mImageView;
    }

    public View getProgressView() {
        return mProgressView;
    }

    public void setProgressView(View mProgressView) {
        this.mProgressView = mProgressView;
    }

    public void select() {
        if(this.mCheckBox != null){
            this.mCheckBox.setChecked(true);
        }
        this.adaptLayout();
    }

    public void unselect() {
        if(this.mCheckBox != null){
            this.mCheckBox.setChecked(false);
        }
        this.adaptLayout();
    }

    public void toggle() {
        if(this.mCheckBox != null){
            this.mCheckBox.toggle();
        }
        this.adaptLayout();
    }

    /**
     * A checked tile dims the image to 30% opacity, shows the checkbox and hides the progress
     * view. An unchecked one restores full opacity, hides the checkbox and shows the progress
     * view. The progress view is optional and skipped when null.
     */
    private void adaptLayout() {
        if(this.mCheckBox != null && this.mImageView != null) {
            if (this.mCheckBox.isChecked()) {
                this.mImageView.setAlpha(0.3f);
                this.mCheckBox.setVisibility(View.VISIBLE);
                if (this.mProgressView != null) {
                    this.mProgressView.setVisibility(View.GONE);
                }
            } else {
                this.mImageView.setAlpha(1.0f);
                this.mCheckBox.setVisibility(View.GONE);
                if (this.mProgressView != null) {
                    this.mProgressView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
