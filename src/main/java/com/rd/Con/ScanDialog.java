package com.rd.Con;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.rd.model.OnShowScanFileInterface;

/**
 * Shows a scan of the storage for music while it runs: the file being looked at, then the end.
 * The scan reports to it from any thread. Back cancels the scan.
 */
public class ScanDialog extends ProgressDialog implements OnShowScanFileInterface {

	public interface OnScanListener {
		/** The user cancelled the scan. */
		void cancel();

		void onScanFinished();
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnScanListener listener;

	public ScanDialog(Context context) {
		super(context);
		setProgressStyle(STYLE_SPINNER);
		setIndeterminate(true);
		setMessage("正在扫描...");
		setCancelable(true);
		setCanceledOnTouchOutside(false);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (listener != null) {
					listener.cancel();
				}
			}
		});
	}

	public void setOnScanListener(OnScanListener listener) {
		this.listener = listener;
	}

	/** The file the scan is looking at. */
	@Override
	public void scanFilePath(final String path) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				setMessage("正在扫描：" + path);
			}
		});
	}

	/** The scan is over, with this many new files: the dialog closes and the listener hears of it. */
	@Override
	public void scanNewFileNum(final int count) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (isShowing()) {
					dismiss();
				}
				Toast.makeText(getContext(), "扫描完成，新增" + count + "首", Toast.LENGTH_SHORT).show();
				if (listener != null) {
					listener.onScanFinished();
				}
			}
		});
	}
}
