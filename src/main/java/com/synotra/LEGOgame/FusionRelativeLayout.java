/*
 * RelativeLayout that tells an optional WindowListener when it is attached to or detached from a
 * window, passing the window token on attach.
 */
package com.synotra.LEGOgame;

import android.content.Context;
import android.os.IBinder;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class FusionRelativeLayout extends RelativeLayout {

	public interface WindowListener {
		void windowAttached(IBinder windowToken);
		void windowDetached();
	}

	public WindowListener mWindowListener;
	public IBinder mWindowToken;

	public FusionRelativeLayout(Context context) {
		super(context, null);

	}

	public FusionRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}

	public FusionRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// Notified after super so getWindowToken returns the new token.
		if (mWindowListener != null) {
			mWindowListener.windowAttached(getWindowToken());
		}
		
	}

	@Override
	protected void onDetachedFromWindow() {
		// Notified before super so the listener runs while the view is still attached.
		if (mWindowListener != null) {
			mWindowListener.windowDetached();
		}
		super.onDetachedFromWindow();
	}
}
