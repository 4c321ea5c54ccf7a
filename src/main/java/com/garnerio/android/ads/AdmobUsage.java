/*
 * Runs AdMob banner and interstitial ads for a player screen, with AdmobManager holding the unit
 * ids, their rotation indexes and the schedule of interstitial positions. Callers run
 * initializeAds first, then onCreateBannerAds or onCreateInterstitialAds, and pair the onResume
 * methods with onPauseAds. A failed load swaps in a fresh ad object on the next unit id and
 * retries. After a full round of failures, retries pause for TIMEOUT_MILIS through the Handler.
 * Interstitials show either at scheduled playback points, checked by the show*InterstitialNow
 * methods, or as a pre-roll that resumes the AdControlPlayer when closed or when its timeout
 * expires.
 */
package com.garnerio.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Adapter to easily integrate Admob ads
 * @see AdmobManager
 */

public class AdmobUsage {

    /* Admob  boot*/
    private AdRequest adRequest;

    /* Admob banner ads */
    private AdView adView;
    private LinearLayout adViewContainer;
    /**
     * Set while a retry pause is pending; the request methods skip loading until the Handler
     * message clears it.
     */
    private boolean timeoutReqsBanner, timeoutReqsInterstitial;

    /* Admob Interstitial ads */
    private InterstitialAd mInterstitialAd;
    public AdmobManager admobManager;

    /* Counters when reloading banner*/
    private static final long TIMEOUT_MILIS = 3000;
    /**
     * Failures counted in the current round; reaching the number of unit ids ends the round and
     * starts the pause.
     */
    private int countBannerReq, countInterstitialReq;

    /* timeout for PreRole ad */
    private static final long TIMEOUT_MILIS_PREROLE = 2000;
    /**
     * Delay in ms before the pre-roll timeout fires; initializeAds sets it to 0, so a caller must
     * raise it to give the ad time to load.
     */
    public int timeout_milis_prerole;
    /**
     * Set by the caller to mark the next interstitial load as a pre-roll, which the listener shows
     * on load and follows with a player resume on close.
     */
    public boolean isPreRoleInterstitial;
    /**
     * Once true, the pre-roll timeout message does nothing.
     */
    private boolean isPreRoleInterstitialShowed;

    /* View Visibility*/
    private boolean visible;

    /* mplayer WeakReference */
    private WeakReference<AdControlPlayer> mplayer;

    private Context context;

    public AdmobUsage(Context context) {
        this.context = context;
    }

    /**
     * Must run before the onCreate and onResume methods, which dereference admobManager and
     * adRequest; it also resets visibility and pre-roll state.
     */
    public void initializeAds() {
        adRequest = new AdRequest.Builder()
                .addTestDevice("4F5C405CAAC00694D024732B23D673F8")
                .addTestDevice("8411B3ACB10E738211970D14B162AC78")
                .addTestDevice("8FEFD815A08502DC8619C0D8DB187581")
                .build();
        admobManager = new AdmobManager();
        visible = true;
        isPreRoleInterstitial = false;
        isPreRoleInterstitialShowed = false;
        timeout_milis_prerole = 0;
    }

    /**
     * Only creates the InterstitialAd on the first id, and nothing loads until
     * onResumeInterstitialAds. Each time string is parsed with Double.parseDouble, so a
     * non-numeric entry throws NumberFormatException.
     */
    public void onCreateInterstitialAds(ArrayList<String> interstitialIds, ArrayList<String> timeToShowInterstitial, AdControlPlayer mplayer) {

        // Held weakly so the player is not kept alive by this object; the callbacks check get()
        // for null before calling it.
        this.mplayer = new WeakReference<AdControlPlayer>(mplayer);
        admobManager.setInterstitialIds(interstitialIds);
        //(10, 20, 30 ,40)
        admobManager.setShowInterstitialList(timeToShowInterstitial);

        createInterstitialAd();
    }

    public void onCreateBannerAds(ArrayList<String> bannerIds, LinearLayout adViewContainer) {
        this.adViewContainer = adViewContainer;
        admobManager.setBannerIds(bannerIds);
        createBannerView();
    }

    /**
     * Loads only while the round is unfinished, no pause is pending and visible is true; a skipped
     * load is not retried until a resume. With two ids, the third consecutive failure finds the
     * count at 2, resets it, sets the pause flag and posts IS_INTERSTITIAL for 3000 ms later.
     */
    private void requestNewInterstitial() {
        if (countInterstitialReq != admobManager.getInterstitialIds().size() && !timeoutReqsInterstitial && visible){
            mInterstitialAd.loadAd(adRequest);
        } else if (countInterstitialReq == admobManager.getInterstitialIds().size()) {
            countInterstitialReq = 0;
            timeoutReqsInterstitial = true;
            handler.sendEmptyMessageDelayed(AdmobManager.IS_INTERSTITIAL, TIMEOUT_MILIS);
        }
    }

    /**
     * Starts a fresh round of banner requests; onCreateBannerAds must have run, since
     * requestNewBanner reads the banner ids and adView.
     */
    public void onResumeBannerAds() {
        countBannerReq = 0;
        timeoutReqsBanner = false;
        visible = true;
        requestNewBanner();
        if (adView != null)
            adView.resume();
    }
    public void onResumeInterstitialAds() {
        countInterstitialReq = 0;
        timeoutReqsInterstitial = false;
        visible = true;
        requestNewInterstitial();
    }

    private void createInterstitialAd() {
        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId(admobManager.getInterstitialIds().get(0));
        mInterstitialAd.setAdListener(interstitialListener);
    }

    /**
     * Only arms the pre-roll timeout; the ad itself is shown by interstitialListener.onAdLoaded if
     * it loads while isPreRoleInterstitial is true.
     */
    public void showPreRoleInterstitialNow() {
        handler.sendEmptyMessageDelayed(AdmobManager.IS_PREROLE_INTERSTITIAL, timeout_milis_prerole);
    }

    /**
     * The schedule check runs first and records the matched position. If the ad is not loaded yet
     * nothing is marked, so a later call in the same second can still show it. Marking before show
     * keeps the position from firing twice.
     */
    public void showVODInterstitialNow(double elapsedSeconds, double totalDuration) {
        if (admobManager != null && admobManager.isVODInterstitialAtTime(elapsedSeconds, totalDuration) && mInterstitialAd.isLoaded()) {
            admobManager.markCurrentInterstitialShowed();
            mInterstitialAd.show();
        }
    }

    /**
     * Positions are compared as elapsed seconds: position 30 fires while elapsedSeconds is in [30,
     * 31).
     */
    public void showLiveInterstitialNow(double elapsedSeconds) {
        if (admobManager != null && admobManager.isLiveInterstitialAtTime(elapsedSeconds) && mInterstitialAd.isLoaded()) {
            admobManager.markCurrentInterstitialShowed();
            mInterstitialAd.show();
        }
    }

    /**
     * Same round-and-pause scheme as requestNewInterstitial, with the count compared by < and >=.
     */
    private void requestNewBanner(){
        if (countBannerReq < admobManager.getBannerIds().size() && !timeoutReqsBanner && visible){
            adView.loadAd(adRequest);
        } else if (countBannerReq >= admobManager.getBannerIds().size()) {
            countBannerReq = 0;
            timeoutReqsBanner = true;
            handler.sendEmptyMessageDelayed(AdmobManager.IS_BANNER, TIMEOUT_MILIS);
        }
    }

    private void createBannerView() {
        /* Admob Ads integration */
        adView = new AdView(context);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(admobManager.getBannerIds().get(0));

        adView.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // The failed AdView is destroyed and replaced by a new one on the next id, reusing
                // this listener. The container stays GONE until onAdLoaded. countBannerReq rises
                // after requestNewBanner, so that check sees the count from before this failure.
                adViewContainer.removeAllViews();
                adView.destroy();
                adView = new AdView(context);
                adView.setAdSize(AdSize.SMART_BANNER);

                // getNextBannerId wraps around: with three ids, starting from index 0, it yields
                // 1, 2, 0, 1.
                int nextId = admobManager.getNextBannerId();
                adView.setAdUnitId(admobManager.getBannerIds().get(nextId));
                // Reattaching this listener carries the rotation and failure count over to each
                // replacement view.
                adView.setAdListener(this);
                requestNewBanner();
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                adViewContainer.addView(adView, params);
                adViewContainer.setVisibility(View.GONE);
                countBannerReq++;
            }

            @Override
            public void onAdLoaded() {
                adViewContainer.setVisibility(View.VISIBLE);
            }
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        adViewContainer.addView(adView, params);
        //hide filter
        adViewContainer.setVisibility(View.GONE);
    }

    /**
     * Created without a Looper, so it binds to the looper of the thread constructing AdmobUsage.
     * The delayed retries and the pre-roll timeout run there, and onPauseAds cancels them all.
     */
    Handler handler = new Handler () {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case AdmobManager.IS_BANNER:
                    timeoutReqsBanner = false;
                    requestNewBanner();
                    break;
                case AdmobManager.IS_INTERSTITIAL:
                    timeoutReqsInterstitial = false;
                    requestNewInterstitial();
                    break;
                // Fires when the pre-roll did not show in time. The first scheduled position,
                // index 0, is marked shown so it does not fire again, and the player resumes
                // through the expiry callback; the schedule needs at least one position.
                case AdmobManager.IS_PREROLE_INTERSTITIAL:
                    if (!isPreRoleInterstitialShowed) {
                        isPreRoleInterstitial = false;
                        admobManager.getShowInterstitialList().get(0).setInterstitialShowed();
                        if (mplayer.get() != null)
                            mplayer.get().preRoleAdResumeExpiredPlayer();
                    }
                    break;
            }
        }
    };


    /** ------------- Interstitial listener status class ---------------
     */
    AdListener interstitialListener = new AdListener() {
        @Override
        public void onAdClosed() {
            // Only a pre-roll close resumes the player; scheduled interstitials close without any
            // player callback.
            if (isPreRoleInterstitial){
                isPreRoleInterstitial = false;
                if (mplayer.get() != null)
                    mplayer.get().preRoleAdResumePlayer();
            }

        }

        @Override
        public void onAdLoaded() {
            // The pre-roll shows the moment it loads, unless the player is gone or its activity is
            // finishing. Setting isPreRoleInterstitialShowed stops the timeout from also resuming
            // the player.
            if (isPreRoleInterstitial) {
                if (mplayer.get() != null && !mplayer.get().mpActivityIsFinishing()) {
                    admobManager.getShowInterstitialList().get(0).setInterstitialShowed();
                    isPreRoleInterstitialShowed = true;
                    mInterstitialAd.show();
                }
            }
        }
        @Override
        public void onAdFailedToLoad(int errorCode) {

            // A new InterstitialAd on the next id replaces the failed one, with this listener
            // reattached so the rotation continues.
            mInterstitialAd = new InterstitialAd(context);
            mInterstitialAd.setAdUnitId(admobManager.getInterstitialIds().get(admobManager.getNextInterstitialId()));
            mInterstitialAd.setAdListener(this);
            requestNewInterstitial();
            countInterstitialReq++;
        }
    };

    /**
     * Cancels every pending retry and the pre-roll timeout. It also sets visible to false, so the
     * request methods skip loading until a resume.
     */
    public void onPauseAds() {
        handler.removeCallbacksAndMessages(null);
        visible = false;
        if (adView != null)
            adView.pause();
    }
}
