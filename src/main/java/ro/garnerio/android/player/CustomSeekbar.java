package ro.garnerio.android.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.SeekBar;

/**
 * A SeekBar that tells its CustomKeyListener when a D-pad left/right key moved the progress, so
 * the player can seek to it.
 */
public class CustomSeekbar extends SeekBar {

	public interface CustomKeyListener {
		void onKeyedSeek(CustomSeekbar seekBar);
	}

	private CustomKeyListener m_customKeyListener;

	public CustomSeekbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCustomKeyListener(CustomKeyListener l) {
		m_customKeyListener = l;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int oldProgress = getProgress();
		boolean handled = super.onKeyDown(keyCode, event);
		if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
				&& getProgress() != oldProgress && m_customKeyListener != null) {
			m_customKeyListener.onKeyedSeek(this);
		}
		return handled;
	}
}
