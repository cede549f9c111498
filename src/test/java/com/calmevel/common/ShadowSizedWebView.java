package com.calmevel.common;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's web view has no size: its frame stays empty. This one takes the frame its parent
 * lays it out in, at zoom 1, with content as tall as the view, as a phone's web view showing a
 * page would, so a gallery of pages can scroll and a page can be drawn.
 */
@Implements(WebView.class)
public class ShadowSizedWebView extends ShadowWebView {
	@RealObject
	private WebView m_real;

	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		return reflector(ViewReflector.class, m_real).setFrame(left, top, right, bottom);
	}

	@Implementation
	protected float getScale() {
		return 1.0f;
	}

	@Implementation
	protected int getContentHeight() {
		// as a phone's web view, it refuses calls from threads other than the UI thread
		if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
			throw new IllegalStateException("A WebView method was called on thread '" + Thread.currentThread().getName() + "'");
		}
		return m_real.getHeight();
	}

	@ForType(View.class)
	interface ViewReflector {
		@Direct
		boolean setFrame(int left, int top, int right, int bottom);
	}
}
