package com.fn.kincir.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

public class DialogUtil {

	/**
	 * An alert with the message; its OK starts the intent and finishes the activity.
	 */
	public static void showAlert(final Activity activity, String message, final Intent intent) {
		new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(intent);
						activity.finish();
					}
				}).show();
	}
}
