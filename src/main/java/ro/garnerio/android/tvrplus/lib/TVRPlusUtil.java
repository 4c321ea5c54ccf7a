/*
 * Static view and drawable helpers: a pressed-state overlay, a one-shot layout callback, a lenient
 * URL-safe Base64 decoder, the drawer width and search view styling. slidingMenuWidth reads
 * TVRPlusGlobal's display values, so setStaticValues must have run first.
 */
package ro.garnerio.android.tvrplus.lib;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Base64;
import android.util.StateSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.SearchView;
import android.widget.TextView;

public class TVRPlusUtil {
    /**
     * Create a shadow drawable to indicate pressed state
     */
    public static StateListDrawable makeAlphaPressedDrawable(Drawable original) {
        // Pressed shows the original under a black layer at alpha 100 of 255. The wildcard state
        // is added last because states are matched in order and it matches everything.
        StateListDrawable sld = new StateListDrawable();
        Drawable[] layers = {original, new ColorDrawable()};
        ((ColorDrawable)layers[1]).setColor(Color.argb(100, 0, 0, 0));
        LayerDrawable ld = new LayerDrawable(layers);
        sld.addState(new int[]{android.R.attr.state_pressed}, ld);
        sld.addState(StateSet.WILD_CARD, original);

        return sld;
    }

    public static void executeWhenSizeReady(final View view, final Runnable runnable) {
        ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on the first layout pass, so the runnable runs once,
                // after the view has a size.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                runnable.run();
            }
        });
    }

    public static String optUrlSafeBase64DecodedString(String encReq)
    {
        String ret = "";
        try {
            // '.' is turned back into '=' padding before decoding. Any failure, including null
            // input, returns an empty string, and bytes are read in the default charset.
            byte[] data = Base64.decode(encReq.replace(".", "="), Base64.URL_SAFE);
            ret = new String(data);
        }
        catch (Throwable ex) {}
        return ret;
    }

    public static int slidingMenuWidth() {
        // The smaller of 360 dp and 80% of the width; at density 3 on a 1080 px display this is
        // min(1080, 864) = 864.
        return Math.min((int)(360 * TVRPlusGlobal.s_dpScale), TVRPlusGlobal.s_displaySize.x * 4/5);
    }

    public static void setStandardSearchView(SearchView searchView)
    {
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        // The query text view is found by the platform's resource name and coloured grey.
        int searchTextId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView textView = (TextView) searchView.findViewById(searchTextId);
        textView.setTextColor(Color.GRAY);
    }
}
