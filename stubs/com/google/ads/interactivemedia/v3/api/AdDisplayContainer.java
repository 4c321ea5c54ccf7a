// Stand-in for the IMA SDK v3 (com.google.ads.interactivemedia.v3.api.AdDisplayContainer): keeps the ad player and
// the container view it is given (no ad media plays here, so neither is driven).
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public class AdDisplayContainer {
	private VideoAdPlayer m_player;
	private ViewGroup m_adContainer;

	AdDisplayContainer() {
	}

	public void setPlayer(VideoAdPlayer player) {
		m_player = player;
	}

	public void setAdContainer(ViewGroup container) {
		m_adContainer = container;
	}
}
