/*
 * Builds a dialog that cannot be cancelled, with either one OK button or a Yes/No pair, and
 * reports the clicked button as a MessageBox_ constant to an optional callback. The builder is
 * kept so that show() can build and display the dialog after construction.
 */
package com.calmevel.Utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A modal message with OK, or Yes and No, buttons; the MessageBoxI, if any, is told which button
 * was pressed.
 */
public class MessageBox {
	/**
	 * YESNO chooses the buttons at construction, while OK, YES and NO are the values reported to
	 * the callback, so OK serves both roles.
	 */
	public static final int MessageBox_OK = 0;
	public static final int MessageBox_YESNO = 1;
	public static final int MessageBox_YES = 2;
	public static final int MessageBox_NO = 3;

	public interface MessageBoxI {
		void onMessageButtonClicked(int iButton);
	}

	private AlertDialog.Builder m_builder;

	public MessageBox(Context context, String sTitle, String sMessage, int iButtons) {
		this(context, sTitle, sMessage, iButtons, null);
	}

	public MessageBox(Context context, String sTitle, String sMessage, int iButtons, final MessageBoxI callback) {
		m_builder = new AlertDialog.Builder(context).setTitle(sTitle).setMessage(sMessage).setCancelable(false);
		// Any value other than MessageBox_YESNO, not only MessageBox_OK, gets the single OK
		// button.
		if (iButtons == MessageBox_YESNO) {
			m_builder.setPositiveButton(android.R.string.yes, listener(MessageBox_YES, callback));
			m_builder.setNegativeButton(android.R.string.no, listener(MessageBox_NO, callback));
		}
		else {
			m_builder.setPositiveButton(android.R.string.ok, listener(MessageBox_OK, callback));
		}
	}

	/**
	 * The listener dismisses first and then reports the constant it was made with, not the
	 * platform's which argument. With a null callback a click only dismisses.
	 */
	private static DialogInterface.OnClickListener listener(final int iButton, final MessageBoxI callback) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (callback != null)
					callback.onMessageButtonClicked(iButton);
			}
		};
	}

	public AlertDialog show() {
		return m_builder.show();
	}
}
