/*
 * Builds 200 ms decelerating alpha animations that start at once on a view. Only a fade-out
 * attaches a listener instance bound to its view, and its end callback hides that view, so callers
 * must make the view visible themselves before fading it in.
 */
package ro.garnerio.android.player.controls;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

/**
 * Fades views in and out; a faded-out view is made invisible when the animation ends.
 */
public class FadeAnimationController implements Animation.AnimationListener {

    private static final long FADE_ANIMATION_DURATION = 200;

    private final View mView;

    public static void fadeIn(View v) {

        AlphaAnimation fadeInAnim = new AlphaAnimation(0, 1);
        fadeInAnim.setDuration(FADE_ANIMATION_DURATION);
        fadeInAnim.setInterpolator(new DecelerateInterpolator());
        v.setAnimation(fadeInAnim);
        fadeInAnim.startNow();
    }

    public static void fadeOut(View v) {

        // Fading out starts from the view's current alpha where the platform exposes it, otherwise
        // from fully opaque.
        AlphaAnimation fadeOutAnim = new AlphaAnimation(getAlpha(v, 1), 0);
        fadeOutAnim.setDuration(FADE_ANIMATION_DURATION);
        fadeOutAnim.setInterpolator(new DecelerateInterpolator());
        fadeOutAnim.setAnimationListener(new FadeAnimationController(v));
        v.setAnimation(fadeOutAnim);
        fadeOutAnim.startNow();
        v.invalidate();
    }

    private FadeAnimationController(View v) {
        this.mView = v;
    }

    @SuppressLint("NewApi")
    private static float getAlpha(View v, float fallback) {
        // View.getAlpha only exists from Honeycomb on, so older versions get the fallback.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? v.getAlpha() : fallback;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // INVISIBLE rather than GONE, so the hidden view still holds its place in the layout.
        mView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

}
