/*
 * Drives a quality toggle button and its drop-down list of quality choices. setMultiChoiceMode
 * picks between a classic HQ on/off toggle, used when no quality list is given, and a menu of
 * titled qualities with the current one left out. updateButtonState keeps the button text, checked
 * state and menu in step with the player. Clicks on the button and on menu items are reported
 * through a weakly held Listener, with the menu position mapped back to the quality index.
 */
package ro.garnerio.android.player.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ToggleButton;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.translations.Tr;
import ro.garnerio.android.player.R;

public class QualityManager implements AdapterView.OnItemClickListener, View.OnClickListener {

    public interface Listener {
        public void qualityManagerSelectQuality(int selectedQuality);
        public void qualityManagerToggleClassicHD();
        public void qualityManagerUiTouched();
    }

    private static final String TAG = QualityManager.class.getSimpleName();

    /**
     * Resource ids shared by every instance, resolved from the theme of the first context passed
     * in; -1 means not yet resolved.
     */
    private static int sFocusSelectorId = -1;
    private static int sBrandedColourId = -1;
    
    private final ToggleButton mButton;
    private final ListView mMenu;

    private String[] mQualityTitles;
    private boolean mMultiChoice;
    private boolean mMenuVisible;
    /**
     * Held weakly, so the manager does not keep the listener alive; every call checks that it is
     * still there.
     */
    private WeakReference<Listener> mListener;

    private static CharSequence textAsBoldItalic(CharSequence cs) {

        StyleSpan bolditalic = new StyleSpan(Typeface.BOLD_ITALIC);
        SpannableString newCs = new SpannableString(cs);
        // The span covers the whole text, from the first to the last character.
        newCs.setSpan(bolditalic, 0, cs.length(), 0);
        return newCs;
    }

    public QualityManager(Context context, ToggleButton button, ListView menu) {

        mButton = button;
        mMenu = menu;

        mButton.setOnClickListener(this);
        mMenu.setOnItemClickListener(this);

        if (sFocusSelectorId == -1) sFocusSelectorId = getIdFromAttribute(context, R.attr.brandedBgSelector);
        if (sBrandedColourId == -1) sBrandedColourId = getIdFromAttribute(context, R.attr.brandedColor);
    }

    public void setListener(Listener l) {

        mListener = new WeakReference<Listener>(l);
    }

    private static int getIdFromAttribute(Context context, int attributeId) {

        TypedValue typedValue = new TypedValue();
        // Throws if the theme lacks the attribute, so the theme must define both branded
        // attributes.
        if (!context.getTheme().resolveAttribute(attributeId, typedValue, true)) {
            throw new IllegalStateException("ERROR getting branded selector attribute");
        }

        return typedValue.resourceId;
    }

    /**
     * Set the title on the button
     */
    private void setButtonText(String text) {

        CharSequence cs = textAsBoldItalic(text);
        mButton.setText(cs);
        // The same text is also set as the on and off text, since a ToggleButton shows those when
        // its checked state changes.
        mButton.setTextOn(cs);
        mButton.setTextOff(cs);
    }

    /**
     * Set the mode to multi choice. Falls back to the classic HQ toggle if
     * the qualities param is null or empty.
     *
     * @param qualities the array of qualities
     * @param currentQuality the currently selected quality
     */
    public void setMultiChoiceMode(Context context, JSONArray qualities, int currentQuality) {

        Resources res = context.getResources();
        Drawable circle = res.getDrawable(R.drawable.circle);
        Drawable focusSelector = res.getDrawable(sFocusSelectorId);
        // The circle is drawn under the branded focus selector.
        Drawable[] layers = new Drawable[] {circle, focusSelector};

        if (qualities == null || qualities.length() == 0) {
        	
            setButtonText(Tr.HQ.get());
            LayerDrawable background = new LayerDrawable(layers);
            mButton.setBackgroundDrawable(background);

            // Checked shows the branded colour, unchecked the HQ off colour.
            int[][] states = new int[][] {
                    new int[] { android.R.attr.state_checked }, // on
                    new int[] { -android.R.attr.state_checked } // off
            };

            int[] colors = new int[] {res.getColor(sBrandedColourId), res.getColor(R.color.hq_off)};
            ColorStateList csl = new ColorStateList(states, colors);
            mButton.setTextColor(csl);
            // Clearing the titles, menu and adapter leaves updateButtonState and onItemClick with
            // nothing to act on in classic mode.
            mQualityTitles = null;
            mMenu.setVisibility(View.GONE);
            mMenuVisible = false;
            mMenu.setAdapter(null);
            mMultiChoice = false;

            return;
        }

        int bgColour = res.getColor(sBrandedColourId);

        if (circle instanceof GradientDrawable) {
            int circleThickness = res.getDimensionPixelSize(R.dimen.circle_thickness);
            GradientDrawable circleColoured = (GradientDrawable) circle;
            // mutate keeps the stroke change from affecting other users of the same circle
            // drawable.
            circleColoured.mutate();
            circleColoured.setStroke(circleThickness, bgColour);
        }

        LayerDrawable background = new LayerDrawable(layers);
        mButton.setBackgroundDrawable(background);
        mButton.setTextColor(bgColour);

        mQualityTitles = new String[qualities.length()];
        for (int i = 0; i < mQualityTitles.length; i++) {

            JSONObject qualityObj = qualities.optJSONObject(i);
            if (qualityObj == null) {

                // Null entries are logged and get an empty title
                Log.w(TAG, "Detected a null in 'qualities' where a JSONObject should be, at " + i);
                mQualityTitles[i] = "";
                continue;
            }

            mQualityTitles[i] = qualityObj.optString("title");
        }

        // currentQuality must be a valid index at this point.
        setButtonText(mQualityTitles[currentQuality]);
        ExclusiveChoiceAdapter cAdapter = new ExclusiveChoiceAdapter(context, mQualityTitles);
        // The current quality is hidden from the menu, so only other qualities are offered.
        cAdapter.mExcludedIndex = currentQuality;
        mMenu.setAdapter(cAdapter);
        mMultiChoice = true;
    }

    public void updateButtonState(boolean hideHqButton, boolean isHdEnabled, int currentQuality) {

        mButton.setVisibility(hideHqButton ? View.INVISIBLE : View.VISIBLE);

        // Don't miss a beat and hide menu if there's no need for it
        if (hideHqButton) {
            mMenu.setVisibility(View.GONE);
            mMenuVisible = false;
        }

        else if (mMultiChoice) {
            // A missing title list or an out-of-range index leaves the button blank.
            if (mQualityTitles == null || currentQuality < 0 || currentQuality >= mQualityTitles.length) setButtonText("");

            else {
                setButtonText(mQualityTitles[currentQuality]);
                if (mMenu.getAdapter() instanceof ExclusiveChoiceAdapter) {
                    ExclusiveChoiceAdapter adapt = (ExclusiveChoiceAdapter) mMenu.getAdapter();
                    adapt.mExcludedIndex = currentQuality;
                    adapt.notifyDataSetChanged();
                }
            }
        }

        else {
            // In classic mode the checked state alone shows whether HD is on.
            mButton.setChecked(isHdEnabled);
        }
    }

    @Override
    public void onClick(View v) {

        // Only clicks on the quality button are handled here.
        if (v != mButton) return;

        if (mListener != null && mListener.get() != null) {
            mListener.get().qualityManagerUiTouched();
        }

        if (!mMultiChoice) {

            if (mListener != null && mListener.get() != null) {
                mListener.get().qualityManagerToggleClassicHD();
            }
            return;
        }

        // The menu fades out only when both the flag and the actual visibility say it is shown;
        // otherwise it is shown again.
        if (mMenuVisible && mMenu.getVisibility() == View.VISIBLE) {
            FadeAnimationController.fadeOut(mMenu);
            mMenuVisible = false;
        }

        else {
            // Made visible before fading in, because a finished fade-out leaves it INVISIBLE.
            mMenu.setVisibility(View.VISIBLE);
            mMenuVisible = true;
            FadeAnimationController.fadeIn(mMenu);
            mMenu.bringToFront();
            // After bringToFront the parent is laid out and redrawn so the new drawing order takes
            // effect.
            mMenu.getParent().requestLayout();
            ((View) mMenu.getParent()).invalidate();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        
        if (mListener != null && mListener.get() != null && mMenu.getAdapter() instanceof ExclusiveChoiceAdapter) {
            ExclusiveChoiceAdapter adapt = (ExclusiveChoiceAdapter) mMenu.getAdapter();
            // Maps the row the user saw back to the full quality index, skipping over the excluded
            // one.
            position = adapt.correctPosition(position);
            mListener.get().qualityManagerSelectQuality(position);
            mListener.get().qualityManagerUiTouched();
        }

        FadeAnimationController.fadeOut(mMenu);
        mMenuVisible = false;
    }

    private static class ExclusiveChoiceAdapter extends ArrayAdapter<CharSequence> {

        /**
         * Index of the quality left out of the list, or -1 when none is.
         */
        private int mExcludedIndex = -1;
        private final CharSequence[] mFormattedItems;

        private ExclusiveChoiceAdapter(Context context, CharSequence[] objects) {
            
            super(context, R.layout.list_item_quality, objects);
            // Formatted titles are built lazily in getItem and cached here, one slot per quality.
            mFormattedItems = new CharSequence[objects.length];
        }

        @Override
        public int getCount() {
            int count = super.getCount();
            // One row fewer when a quality is excluded, e.g. 4 qualities with index 2 excluded
            // give 3 rows.
            return count + (mExcludedIndex == -1 ? 0 : -1);
        }

        @Override
        public CharSequence getItem(int position) {
            // Indexed by the full quality position, because getView corrects the row before the
            // lookup.
            if (mFormattedItems[position] == null) {
                mFormattedItems[position] = textAsBoldItalic(super.getItem(position));
            }

            return mFormattedItems[position];
        }

        private int correctPosition(int position) {
            // With index 1 excluded, rows 0, 1, 2 map to qualities 0, 2, 3.
            return mExcludedIndex == -1 || position < mExcludedIndex ? position : position + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base adapter builds the row from the corrected position, so it shows the title
            // for that quality.
            return super.getView(correctPosition(position), convertView, parent);
        }
    }
}
