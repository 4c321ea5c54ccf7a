/*
 * Styles a RadioGroup as a segmented control. Buttons come from a shared layout through addButton.
 * updateButtonsImages gives the first child a left-cap background, the last a right-cap one, those
 * between a centre one, and the same horizontal padding to all. Styling runs once after XML
 * inflation, so buttons added later keep their inflated look until updateButtonsImages is called
 * again.
 */
package ro.garnerio.android.tvrplus.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import ro.garnerio.android.tvrplus.lib.R;
import ro.garnerio.android.tvrplus.lib.TVRPlusGlobal;

public class SegmentedRadioGroup extends RadioGroup {

    public SegmentedRadioGroup(Context context) {
        super(context);
    }

    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        updateButtonsImages();
    }

    /**
     * Add radio button
     * @param text text of button
     * @param id id of button
     */
    public void addButton(String text, int id) {
        LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so addView gives it this group's default layout params.
        RadioButton seg = (RadioButton) li.inflate(R.layout.item_segmented, null);
        seg.setText(text);
        seg.setId(id);
        addView(seg);
    }


    /**
     * Set the segment backgrounds and padding of the buttons
     */
    public void updateButtonsImages() {
        int numberChildren = super.getChildCount();
        // Ten density-independent pixels in pixels; a scale of 2.0 gives 20.
        int extraPadding =  (int) (10 * TVRPlusGlobal.s_dpScale);

        if (numberChildren > 1) {
            super.getChildAt(0).setBackgroundResource(R.drawable.segmented_left_selector);
            super.getChildAt(0).setPadding(extraPadding, 0, extraPadding, 0);
            // Skips the first and last child, so with two children the loop does not run.
            for (int i = 1; i < numberChildren-1; i++) {
                super.getChildAt(i).setBackgroundResource(R.drawable.segmented_centre_selector);
                super.getChildAt(i).setPadding(extraPadding, 0, extraPadding, 0);
            }
            super.getChildAt(numberChildren-1).setBackgroundResource(R.drawable.segmented_right_selector);
            super.getChildAt(numberChildren-1).setPadding(extraPadding, 0, extraPadding, 0);

        } else if (numberChildren == 1) {
            // A lone button gets the centre background, since it has no neighbours to cap.
            super.getChildAt(0).setBackgroundResource(R.drawable.segmented_centre_selector);
            super.getChildAt(numberChildren-1).setPadding(extraPadding, 0, extraPadding, 0);
        }
    }
}
