/*
 * Exposes a DatePickerDialog to native code. The constructor builds the dialog on the UI thread
 * and blocks until it exists; setters, show and dismiss run as UI-thread runnables. Date set, date
 * change and dismissal go back to native callbacks on the GL thread. isLaunched records whether
 * the dialog is open. Show and dismiss flip it with compareAndSet, so a repeated show does not
 * show the dialog again and dismiss only cancels an open one. Native callbacks receive months 1 to
 * 12, while the Android picker counts 0 to 11.
 */
package jp.co.cyberagent.miami.ui;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.cyberagent.clay.ClayHelper;
import jp.co.cyberagent.miami.MiamiHelper;
import jp.co.cyberagent.miami.logger.LoggerFactory;
import jp.co.cyberagent.miami.logger.MiamiLogger;
import jp.co.cyberagent.miami.widget.MiamiWidget;

public class MiamiDatePicker extends MiamiWidget implements DatePickerDialog.OnDateSetListener,
		DatePicker.OnDateChangedListener,
		DialogInterface.OnDismissListener {
	private static final MiamiLogger log = LoggerFactory.getGeneral(MiamiDatePicker.class);

	private DatePickerDialog datePickerDialog;

	/**
	 * Atomic because isShown may read it from any thread while UI-thread callbacks write it.
	 */
	private AtomicBoolean isLaunched = new AtomicBoolean(false);

	public MiamiDatePicker(final long entityPtr) {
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

	/**
	 * Starts at today's date; the picker's own init registers this object as its change listener,
	 * which the dialog constructor alone does not do.
	 */
	private void init() {
		final Calendar calendar = Calendar.getInstance();
		final int year = calendar.get(Calendar.YEAR);
		final int month = calendar.get(Calendar.MONTH);
		final int day = calendar.get(Calendar.DAY_OF_MONTH);
		datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);
		datePickerDialog.getDatePicker().init(year, month, day, this);
		datePickerDialog.setOnDismissListener(this);
	}

	public void show() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Skips a second show while the flag says the dialog is already up.
				if (!isLaunched.compareAndSet(false, true)) {
					return;
				}
				datePickerDialog.show();
			}
		});
	}

	public void setOkButtonText(final String text) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The dialog itself handles the positive button, so pressing it goes through
				// DatePickerDialog's normal click path, which calls onDateSet here.
				datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, text, datePickerDialog);
			}
		});
	}

	public void setTitle(final String title) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				datePickerDialog.setTitle(title);
			}
		});
	}

	/**
	 * Rebuilds the picker with the given year and today's month and day, which replaces any
	 * earlier selected month and day, and registers the change listener again.
	 */
	public void setYear(final int year) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Calendar calendar = Calendar.getInstance();
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				datePickerDialog.getDatePicker().init(year, month, day, MiamiDatePicker.this);
			}
		});
	}

	public void setDate(final int year, final int month, final int day) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				datePickerDialog.updateDate(year, month, day);
			}
		});
	}

	/**
	 * Month is 1-based here: (y, 3, 15) sets Calendar.MONTH to 2, that is March 15. The time of
	 * day stays at the current time.
	 */
	public void setMaxDate(final int year, final int month, final int day) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month - 1);
				calendar.set(Calendar.DAY_OF_MONTH, day);

				datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
			}
		});
	}

	public void setMinDate(final int year, final int month, final int day) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month - 1);
				calendar.set(Calendar.DAY_OF_MONTH, day);

				datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
			}
		});
	}

	public void dismiss() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only cancels when the flag says open; cancel then fires onDismiss, which clears
				// the flag again and notifies native code.
				if (!isLaunched.compareAndSet(true, false)) {
					return;
				}
				datePickerDialog.cancel();
			}
		});
	}

	public boolean isShown() {
		return isLaunched.get();
	}

	/**
	 * Months are shifted to 1 to 12 before they reach native code, so a January pick arrives as 1.
	 */
	@Override
	public void onDateSet(DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
		isLaunched.set(false);
		MiamiHelper.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				onDone(getPointer(), year, monthOfYear + 1, dayOfMonth);
			}
		});
	}

	/**
	 * Fires on each change the user makes in the picker, with the same month shift as onDateSet.
	 */
	@Override
	public void onDateChanged(DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
		MiamiHelper.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				onChanged(getPointer(), year, monthOfYear + 1, dayOfMonth);
			}
		});
	}

	/**
	 * Runs for every way the dialog closes, including after the positive button, so native code
	 * can get onDone followed by onDismiss.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		isLaunched.set(false);
		MiamiHelper.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				// The long argument selects the native overload, not this listener method.
				onDismiss(getPointer());
			}
		});
	}

	private native void onDone(long entityPtr, int year, int month, int day);

	private native void onChanged(long entityPtr, int year, int month, int day);

	private native void onDismiss(long entityPtr);

}
