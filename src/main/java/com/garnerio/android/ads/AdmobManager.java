package com.garnerio.android.ads;

import java.util.ArrayList;

/**
 * Gestor de la pochi de anuncios
 */

public class AdmobManager {

    private ArrayList<String> bannerIds;
    private int currentBannerIdx = 0;

    /* Interstitial ads */
    private ArrayList<String> interstitialIds;
    private int currentInterstitialIdx = 0;

    /* Publicity position to show on VOD */
    private ArrayList<AdsPosition> showInterstitialTime;

    public static final int IS_BANNER = 0;
    public static final int IS_INTERSTITIAL = 1;
    public static final int IS_INTERSTITIAL_SHOW = 2;
    public static final int IS_PREROLE_INTERSTITIAL = 3;

    public static final int TYPE_NO_ADS = -1;
    public static final int TYPE_BANNER = 0;
    public static final int TYPE_INTERSTITIAL = 1;
    public static final int TYPE_INTERSTITIAL_AND_BANNER = 2;

    public boolean isVOD = false;

    private AdsPosition mCurrentAdsChecked;

    public AdmobManager() {
    }

    public void resetCurrentBannerIdx() {
        currentBannerIdx = 0;
    }

    /**
     * Steps cyclically through banner ids and returns the new index. With three ids, successive
     * calls give 1, 2, 0, 1. The first call never returns 0, because the index starts there.
     */
    public int getNextBannerId() {
        if (currentBannerIdx == bannerIds.size()-1) {
            resetCurrentBannerIdx();
        } else {
            currentBannerIdx++;
        }
        return currentBannerIdx;
    }

    public void resetCurrentInterstitialIdx() {
        currentInterstitialIdx = 0;
    }

    /**
     * Same rotation as getNextBannerId, applied to interstitial ids.
     */
    public int getNextInterstitialId() {
        if (currentInterstitialIdx == interstitialIds.size()-1) {
            resetCurrentInterstitialIdx();
        } else {
            currentInterstitialIdx++;
        }
        return currentInterstitialIdx;
    }

    public ArrayList<String> getBannerIds() {
        return bannerIds;
    }

    public void setBannerIds(ArrayList<String> bannerIds) {
        this.bannerIds = bannerIds;
    }

    public ArrayList<String> getInterstitialIds() {
        return interstitialIds;
    }

    public void setInterstitialIds(ArrayList<String> interstitialIds) {
        this.interstitialIds = interstitialIds;
    }

    public ArrayList<AdsPosition> getShowInterstitialList() {
        return showInterstitialTime;
    }

    /**
     * Each entry goes through Double.parseDouble, so a non-numeric string throws
     * NumberFormatException. The list is rebuilt, which clears every shown flag.
     */
    public void setShowInterstitialList(ArrayList<String> showInterstitial) {
        showInterstitialTime = new ArrayList<>();
        for (int i=0; i<showInterstitial.size(); i++) {
            showInterstitialTime.add(new AdsPosition(Double.parseDouble(showInterstitial.get(i))));
        }
    }

    /**
     * Checks if a interstitial ad have to be shown at a given time and duration of the AV
     * @param time go checking
     * @param totalDuration in seconds
     * @return boolean
     */

    public boolean isVODInterstitialAtTime(double time, double totalDuration) {
        // For VOD, positions are percentages of totalDuration: 25 with 400 s gives second 100.
        // Both sides are truncated to whole seconds, so time must fall in [100, 101). The first
        // unshown match wins and is remembered for markCurrentInterstitialShowed.
        for (int i=0; i<showInterstitialTime.size(); i++) {
            //Search interstital in current seconds
            int givenTime = (int) (showInterstitialTime.get(i).getAtTime()*totalDuration/100.0);
            if (givenTime == (int) time) {
                if (!showInterstitialTime.get(i).isInterstitialShowed()) {
                    mCurrentAdsChecked = showInterstitialTime.get(i);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For live, positions are absolute seconds, not percentages.
     */
    public boolean isLiveInterstitialAtTime(double time) {
        for (int i=0; i<showInterstitialTime.size(); i++) {
            //Search interstital in current seconds
            int waitSInterstitial = (int) showInterstitialTime.get(i).getAtTime();
            if (waitSInterstitial == (int) time) {
                if (!showInterstitialTime.get(i).isInterstitialShowed()) {
                    mCurrentAdsChecked = showInterstitialTime.get(i);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Marks the position found by the last successful isVOD/isLive check. It throws
     * NullPointerException if no check has matched yet.
     */
    public void markCurrentInterstitialShowed() {
        mCurrentAdsChecked.setInterstitialShowed();
    }
}
