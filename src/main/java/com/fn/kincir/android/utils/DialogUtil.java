package com.fn.kincir.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.fn.kincir.android.entity.HttpResponse;
import com.fn.kincir.android.entity.Shout;

public class DialogUtil {

	/**
	 * An alert with the message; its OK starts the intent and finishes the activity.
	 */
	public static void showAlert(final Activity activity, String message, final Intent intent) {
		// Not cancelable, so OK is the only way out and the intent always starts.
		new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(intent);
						activity.finish();
					}
				}).show();
	}

	/**
	 * The confirmation of a sent shout, for every shout screen: only for a reply with a post
	 * id, naming the idol; its OK finishes the activity. Tells whether it was shown.
	 */
	public static boolean showShoutSent(final Activity activity, HttpResponse<Shout.Response> result) {
		// Without a result or an id it returns false and shows nothing.
		boolean sent = result != null && result.getResult() != null && result.getResult().getId() != null;
		if (sent) {
			// getPostTo() is read without a check, so it must be set whenever id is.
			new AlertDialog.Builder(activity).setTitle("Notifications")
					.setMessage("Success shout " + " to " + result.getResult().getPostTo().getName())
					.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only finishes; unlike showAlert, no next screen starts.
							activity.finish();
						}
					}).show();
		}
		return sent;
	}
}
