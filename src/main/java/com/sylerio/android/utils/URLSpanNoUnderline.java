/*
 * A link span that keeps URLSpan's click handling and link colour but draws its text without an
 * underline.
 */
package com.sylerio.android.utils;

import android.text.TextPaint;
import android.text.style.URLSpan;

public class URLSpanNoUnderline extends URLSpan {

	public URLSpanNoUnderline(String url) {
		super(url);
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		super.updateDrawState(ds);
		// This must run after super, because the inherited call turns underlining on.
		ds.setUnderlineText(false);
	}
}
