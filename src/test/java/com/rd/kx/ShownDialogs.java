package com.rd.kx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import stubhost.Host;

/** The app's own dialogs (com.rd.common.DialogUtils' message dialog) as the user sees and answers them. */
final class ShownDialogs {

	private ShownDialogs() {
	}

	/** The title and message of the dialog, each followed by "|". */
	static String text(Dialog dialog) {
		StringBuilder text = new StringBuilder();
		for (int id : new int[] { com.landerix.lib.R.id.dialog_title, com.landerix.lib.R.id.dialog_message }) {
			TextView view = (TextView) dialog.findViewById(id);
			if (view != null && view.getVisibility() == View.VISIBLE) {
				text.append(view.getText()).append('|');
			}
		}
		return text.toString();
	}

	/** The latest dialog, once one that shows and whose title or message holds the text is the latest. */
	static Dialog waitFor(String text) {
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& text(ShadowDialog.getLatestDialog()).contains(text));
		return ShadowDialog.getLatestDialog();
	}

	static void positive(Dialog dialog) {
		dialog.findViewById(com.landerix.lib.R.id.btn_positive).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The latest dialog's list, once the latest dialog that shows has one. */
	private static ListView list() {
		Host.waitFor(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			View list = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(com.landerix.lib.R.id.dialog_list);
			return list != null && ((ListView) list).getAdapter() != null;
		});
		return (ListView) ShadowDialog.getLatestDialog().findViewById(com.landerix.lib.R.id.dialog_list);
	}

	/** Picks the item at that place of the latest dialog's list. */
	static void pick(int index) {
		list().performItemClick(null, index, index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The items of the latest dialog's list. */
	static String items() {
		ListView list = list();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			text.append(list.getAdapter().getItem(i)).append('|');
		}
		return text.toString();
	}
}
