package com.soldavel.hls.widgetcustom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * A Gallery whose own gesture handling (and so its item click) also sees the touches that one of
 * its children handles, e.g. the colour picker page, whose bitmap only records where it was
 * pressed and leaves the click to the gallery.
 */
@SuppressWarnings("deprecation")
public class CustomGallery extends Gallery {
	/** True while the event being dispatched was already handed to the gallery's gestures. */
	private boolean mSeen = false;

	public CustomGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		mSeen = false;
		return handled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The child still gets the event; the gallery watches it as well.
		super.onTouchEvent(ev);
		mSeen = true;
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A down no child took comes back here after onInterceptTouchEvent saw it.
		if (mSeen) {
			return true;
		}
		return super.onTouchEvent(event);
	}
}
