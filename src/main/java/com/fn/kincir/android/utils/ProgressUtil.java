package com.fn.kincir.android.utils;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressUtil {

	/**
	 * Shows a modal progress dialog; the caller dismisses it.
	 */
	public static ProgressDialog show(Context context) {
		// Indeterminate and not cancelable, so back can't dismiss it; the caller must.
		return ProgressDialog.show(context, null, null, true, false);
	}
}
