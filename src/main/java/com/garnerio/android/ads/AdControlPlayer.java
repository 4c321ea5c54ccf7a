/*
 * Callbacks letting ad code resume the player or check its activity.
 */
package com.garnerio.android.ads;

public interface AdControlPlayer {
    void preRoleAdResumePlayer();
    void preRoleAdResumeExpiredPlayer();
    boolean mpActivityIsFinishing();
}
