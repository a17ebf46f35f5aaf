/*
 * Shows a single-choice list dialog for native code, building it again on each show from the
 * stored title, values and selectedIndex. show and dismiss check isLaunched under the lock, then
 * post to the UI thread, where compareAndSet decides which call acts. Picking a row stores the
 * index, closes the dialog and reports the index through onDone on the GL thread. Any dismissal
 * reports onDismiss there as well, so a pick leads to both calls.
 */
package jp.co.cyberagent.miami.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.cyberagent.clay.ClayHelper;
import jp.co.cyberagent.miami.MiamiHelper;
import jp.co.cyberagent.miami.logger.LoggerFactory;
import jp.co.cyberagent.miami.logger.MiamiLogger;
import jp.co.cyberagent.miami.widget.MiamiWidget;

public class MiamiSpinner extends MiamiWidget implements DialogInterface.OnClickListener,
    DialogInterface.OnDismissListener {
  private static final MiamiLogger log = LoggerFactory.getGeneral(MiamiSpinner.class);
  private Lock lock = new ReentrantLock();
  private AtomicBoolean isLaunched = new AtomicBoolean(false);

  /**
   * Title, values and selectedIndex are read only when show builds the dialog; changes made while
   * it is open take effect on the next show.
   */
  private String title = "";
  private List<String> values = new ArrayList<>();
  private AlertDialog alertDialog;
  /**
   * The row checked when the dialog opens; a pick overwrites it, so the next show preselects the
   * last choice.
   */
  private int selectedIndex = 0;

  public MiamiSpinner(long pointerSelf) {
    super(pointerSelf, ClayHelper.getActivity());
  }

  public void show() {
    this.lock.lock();

    try {
      if (this.isLaunched.get()) {
        return;
      }

      final MiamiSpinner self = this;
      this.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (!self.isLaunched.compareAndSet(false, true)) {
            return;
          }

          AlertDialog.Builder builder = new AlertDialog.Builder(self.getActivity());
          builder.setTitle(MiamiSpinner.this.title);
          builder.setSingleChoiceItems(self.values.toArray(new String[0]), selectedIndex, self);

          self.alertDialog = builder.create();
          self.alertDialog.setOnDismissListener(self);
          self.alertDialog.show();
        }
      });
    } finally {
      lock.unlock();
    }
  }

  public void dismiss() {
    lock.lock();

    try {
      if (!this.isLaunched.get()) {
        return;
      }

      final MiamiSpinner self = this;
      this.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (!self.isLaunched.compareAndSet(true, false)) {
            return;
          }

          if (self.alertDialog != null) {
            self.alertDialog.dismiss();
          }
        }
      });
    } finally {
      lock.unlock();
    }
  }

  /**
   * Accepts the call and does nothing.
   */
  public void setHidden(final boolean isHidden) {
    // pass
  }

  public void setTitle(final String title) {
    this.title = title;
  }

  /**
   * Indices outside the current values are ignored: with 3 values, rowNum 3 or -1 leaves the
   * selection unchanged, so add values before calling this.
   */
  public void setRow(final int rowNum) {
    if (this.values.size() > rowNum && rowNum >= 0) {
      this.selectedIndex = rowNum;
    }
  }

  public boolean isShown() {
    return this.isLaunched.get();
  }

  public void clearValues() {
    this.values.clear();
  }

  public void addValue(final String value) {
    this.values.add(value);
  }

  @Override
  public void onClick(DialogInterface dialogInterface, final int which) {
    this.selectedIndex = which;
    this.alertDialog.dismiss();
    this.isLaunched.set(false);

    final MiamiSpinner self = this;
    MiamiHelper.runOnGLThread(new Runnable() {
      @Override
      public void run() {
        self.onDone(self.getPointer(), which);
      }
    });
  }

  @Override
  public void onDismiss(DialogInterface dialogInterface) {
    this.isLaunched.set(false);

    final MiamiSpinner self = this;
    MiamiHelper.runOnGLThread(new Runnable() {
      @Override
      public void run() {
        self.onDismiss(self.getPointer());
      }
    });

  }

  private native void onDismiss(long pointer);
  private native void onDone(long pointer, int which);

}
