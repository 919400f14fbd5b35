package org.elvovex.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets only a number be typed: an optional minus, digits and one decimal point.
 */
public class InputFilterNumeric implements InputFilter {

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
				+ dest.subSequence(dend, dest.length());
		return result.matches("-?[0-9]*\\.?[0-9]*") ? null : "";
	}
}
