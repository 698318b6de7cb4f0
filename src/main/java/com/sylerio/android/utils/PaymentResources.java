package com.sylerio.android.utils;

import android.text.Html;

/**
 * Text resources shown to the user.
 */
public class PaymentResources {

	/**
	 * Turns text with HTML links into styled text whose links can be followed.
	 */
	public static CharSequence toSpannableWithLinks(String text) {
		// Parses the HTML markup into spans, with links kept as URL spans.
		return Html.fromHtml(text);
	}
}
