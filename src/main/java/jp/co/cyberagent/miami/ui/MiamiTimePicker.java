/*
 * Wraps a 24-hour TimePickerDialog that the constructor creates once on the UI thread, starting at
 * the current time, and blocks the caller until it exists. show and dismiss post to the UI thread,
 * where compareAndSet on isLaunched keeps repeated calls from acting twice. The chosen hour and
 * minute go to native onDone on the GL thread; any closing of the dialog goes to native onDismiss
 * there.
 */
package jp.co.cyberagent.miami.ui;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.cyberagent.clay.ClayHelper;
import jp.co.cyberagent.miami.MiamiHelper;
import jp.co.cyberagent.miami.logger.LoggerFactory;
import jp.co.cyberagent.miami.logger.MiamiLogger;
import jp.co.cyberagent.miami.widget.MiamiWidget;

public class MiamiTimePicker extends MiamiWidget implements TimePickerDialog.OnTimeSetListener,
    DialogInterface.OnDismissListener {
  private static final MiamiLogger log = LoggerFactory.getGeneral(MiamiTimePicker.class);
  private TimePickerDialog timePickerDialog;
  private AtomicBoolean isLaunched = new AtomicBoolean(false);

  /**
   * Blocks until init has created the dialog, so setTime and setOkButtonText can rely on it; on
   * interrupt only a warning is logged.
   */
  public MiamiTimePicker(long pointerSelf) {
    super(pointerSelf, ClayHelper.getActivity());

    final CountDownLatch latch = new CountDownLatch(1);
    final MiamiTimePicker self = this;
    this.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        self.init();
        latch.countDown();
      }
    });

    try {
      latch.await();
    } catch (InterruptedException e) {
      log.warning(e.getMessage());
    }
  }

  private void init() {
    Calendar calendar = Calendar.getInstance();
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    int minute = calendar.get(Calendar.MINUTE);

    // true selects the 24-hour view; the initial time comes from the device clock at construction,
    // not at show.
    this.timePickerDialog = new TimePickerDialog(this.getActivity(), this, hour, minute, true);
    this.timePickerDialog.setOnDismissListener(this);
  }

  public void show() {
    final MiamiTimePicker self = this;
    this.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (!self.isLaunched.compareAndSet(false, true)) {
          return;
        }
        self.timePickerDialog.show();
      }
    });
  }

  /**
   * Changes the dialog's current hour and minute, whether or not it is showing; values chosen
   * earlier are replaced.
   */
  public void setTime(final int hour, final int minute) {
    final MiamiTimePicker self = this;
    this.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        self.timePickerDialog.updateTime(hour, minute);
      }
    });
  }

  public void setOkButtonText(final String text) {
    final MiamiTimePicker self = this;
    this.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The dialog is passed as its own listener, so its built-in click handling still delivers
        // the time through onTimeSet.
        self.timePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, text, self.timePickerDialog);
      }
    });
  }

  public void dismiss() {
    final MiamiTimePicker self = this;
    this.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (!self.isLaunched.compareAndSet(true, false)) {
          return;
        }
        // cancel also dismisses the dialog, so onDismiss runs and reports to native code.
        self.timePickerDialog.cancel();
      }
    });
  }

  public boolean isShown() {
    return this.isLaunched.get();
  }

  @Override
  public void onTimeSet(TimePicker timePicker, final int hour, final int minute) {
    this.isLaunched.set(false);

    final MiamiTimePicker self = this;
    MiamiHelper.runOnGLThread(new Runnable() {
      @Override
      public void run() {
        self.onDone(self.getPointer(), hour, minute);
      }
    });
  }

  @Override
  public void onDismiss(DialogInterface dialogInterface) {
    this.isLaunched.set(false);

    final MiamiTimePicker self = this;
    MiamiHelper.runOnGLThread(new Runnable() {
      @Override
      public void run() {
        self.onDismiss(self.getPointer());
      }
    });
  }

  private native void onDismiss(long pointer);
  private native void onDone(long pointer, int hour, int minute);
}
