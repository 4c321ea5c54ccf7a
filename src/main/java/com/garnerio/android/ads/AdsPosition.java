/*
 * One scheduled interstitial point: atTime is a percentage of duration for VOD or elapsed seconds
 * for live, and a one-way flag records that it fired.
 */
package com.garnerio.android.ads;

public class AdsPosition {
    private double atTime;
    private boolean interstitialShowed;

    public AdsPosition(double atTime) {
        this.atTime = atTime;
        interstitialShowed = false;
    }

    public double getAtTime() {
        return atTime;
    }

    public void setAtTime(double atTime) {
        this.atTime = atTime;
    }

    public boolean isInterstitialShowed() {
        return interstitialShowed;
    }

    public void setInterstitialShowed() {
        this.interstitialShowed = true;
    }

}
