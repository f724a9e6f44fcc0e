package com.cyrivio.draico.jlex;

import android.text.InputFilter;
import android.text.Spanned;

/** Lets into a field only the edits that leave a whole number from min to max (or the field empty). */
public class MinMaxFilter implements InputFilter {
	private final int min, max;

	public MinMaxFilter(int min, int max) {
		this.min = min;
		this.max = max;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
		if (result.length() == 0) return null;
		try {
			int value = Integer.parseInt(result);
			if (value >= min && value <= max) return null;
		} catch (NumberFormatException e) {
			// not a number
		}
		return "";
	}
}
