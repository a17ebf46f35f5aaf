/*
 * Wraps an Android AlertDialog for native code that is addressed by an entity pointer. The
 * constructor builds the dialog on the UI thread and blocks the caller until that is done. Each
 * setter, and also show and dismiss, hands its work to the UI thread. Button clicks then hop to
 * the GL thread and reach one of three native callbacks. When one thread makes the calls, they run
 * on the UI thread in the order made, so title, message and button texts set before show are in
 * place when the dialog appears.
 */
package jp.co.cyberagent.miami.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.concurrent.CountDownLatch;

import jp.co.cyberagent.clay.ClayHelper;
import jp.co.cyberagent.miami.MiamiHelper;
import jp.co.cyberagent.miami.logger.LoggerFactory;
import jp.co.cyberagent.miami.logger.MiamiLogger;
import jp.co.cyberagent.miami.widget.MiamiWidget;

public class MiamiAlertDialog extends MiamiWidget implements DialogInterface.OnClickListener {
	private static final MiamiLogger log = LoggerFactory.getGeneral(MiamiAlertDialog.class);
	private AlertDialog alertDialog;

	/**
	 * The latch makes construction synchronous, so alertDialog is assigned before any setter's
	 * runnable runs. Called on the UI thread, runOnUiThread runs init inline and await returns at
	 * once. If interrupted, the constructor logs and returns, possibly before init has finished.
	 */
	public MiamiAlertDialog(final long entityPtr) {
		super(entityPtr, ClayHelper.getActivity());
		final CountDownLatch countDownLatch = new CountDownLatch(1);
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				init();
				countDownLatch.countDown();
			}
		});
		try {
			countDownLatch.await();
		} catch (InterruptedException e) {
			log.warning(e.getMessage());
		}
	}

	private void init() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		// Not cancelable, so the back key and outside taps leave it open; only a button or dismiss
		// closes it.
		builder.setCancelable(false);
		alertDialog = builder.create();
	}

	public void setTitle(final String title) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				alertDialog.setTitle(title);
			}
		});
	}

	public void setMessage(final String message) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				alertDialog.setMessage(message);
			}
		});
	}

	public void show() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				alertDialog.show();
			}
		});
	}

	public void dismiss() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (MiamiAlertDialog.this.alertDialog != null) {
					MiamiAlertDialog.this.alertDialog.dismiss();
				}
			}
		});
	}

	public void setOkButtonText(final String text) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// All three buttons share this object as their listener; onClick tells them apart
				// by the which value.
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, text, MiamiAlertDialog.this);
			}
		});
	}

	public void setCancelButtonText(final String text) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, text, MiamiAlertDialog.this);
			}
		});
	}

	public void setOtherButtonText(final String text) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, text, MiamiAlertDialog.this);
			}
		});
	}

	/**
	 * Android calls this on the UI thread; the work is moved to the GL thread so the native
	 * callbacks run there.
	 */
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		MiamiHelper.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				onPointerDown(which);
			}
		});
	}

	private native void onPointerDownOk(long pointer);

	private native void onPointerDownCancel(long pointer);

	private native void onPointerDownOther(long pointer);

	/**
	 * Any which value other than the three button constants is ignored.
	 */
	private void onPointerDown(final int which) {
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				onPointerDownOk(getPointer());
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				onPointerDownCancel(getPointer());
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				onPointerDownOther(getPointer());
				break;
		}
	}

}
