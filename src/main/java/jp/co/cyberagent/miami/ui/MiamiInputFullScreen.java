/*
 * Shows a full-screen, multi-line text entry panel on top of the game's content root view, and
 * reports to native code identified by miamiPointer. The constructor builds and attaches the panel
 * invisibly on the UI thread and blocks until that is done. show and hide post work to the UI
 * thread, where compareAndSet on isLaunched lets only the first of repeated calls act. Hiding
 * first closes the keyboard and stores a callback; onGlobalLayout runs that callback once the
 * keyboard height reads 0, and the callback starts the closing animation. Confirming sends the
 * text to native code on the GL thread after that animation ends; cancelling compares the text
 * with the draft taken at show time and asks through the alert dialog if it changed.
 */
package jp.co.cyberagent.miami.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.cyberagent.clay.ClayHelper;
import jp.co.cyberagent.miami.MiamiHelper;
import jp.co.cyberagent.miami.R;
import jp.co.cyberagent.miami.logger.LoggerFactory;
import jp.co.cyberagent.miami.logger.MiamiLogger;
import jp.co.cyberagent.miami.widget.MiamiEditText;
import jp.co.cyberagent.miami.widget.MiamiPointer;

import org.apache.commons.lang3.StringUtils;

public class MiamiInputFullScreen implements MiamiPointer, ViewTreeObserver.OnGlobalLayoutListener, View.OnClickListener, View.OnTouchListener,
    View.OnKeyListener,
    MiamiEditText.OnPointerDownBackkeyListener,
    MiamiEditText.OnChangeTextListener,
    DialogInterface.OnClickListener {
  private static final MiamiLogger log = LoggerFactory.getGeneral(MiamiInputFullScreen.class);
  /**
   * Lets the hide animation wait until the keyboard has actually gone, rather than starting while
   * it is still on screen.
   */
  private interface OnCloseKeyBoardCallback {
    void onCloseKeyboard();
  }
  /**
   * Set by hide_ and consumed once by onGlobalLayout, which clears it after running it; null means
   * no close is pending.
   */
  private OnCloseKeyBoardCallback onCloseCallback;
  /**
   * Opaque handle that getPointer returns to native onPointerDownOk; Java never interprets it.
   */
  private long miamiPointer = 0;

  private Activity activity;
  private InputMethodManager inputMethodManager;

  // view
  private LinearLayout rootView;
  private FrameLayout content;
  private ScrollView scrollView;
  private Button enterButton;
  private Button cancelButton;
  private MiamiEditText editText;
  private AlertDialog alertDialog;

  /**
   * Read from the inflated header's layout params and subtracted when onGlobalLayout sizes the
   * scroll view.
   */
  private int headerHeight;
  /**
   * Text in the field when show_ ran: cancel compares against it, the alert's positive button
   * restores it, and a non-blank draft stops show_ from opening the keyboard.
   */
  private String beforeDraft;


  /**
   * Serializes the isLaunched check and the post in show and hide across calling threads; the
   * actual state change happens later, in show_ and hide_ on the UI thread.
   */
  private Lock lock = new ReentrantLock();
  /**
   * True from the start of show_ until the start of hide_, so it already reads false while the
   * closing animation is still running.
   */
  private AtomicBoolean isLaunched = new AtomicBoolean(false);

  /**
   * Blocks the caller until init has run on the UI thread, so setters called afterwards find the
   * views. If the caller is already on the UI thread, runOnUiThread runs init inline and the latch
   * is already at zero. On interrupt, only a warning is logged.
   */
  public MiamiInputFullScreen(long miamiPointer) {
    this.miamiPointer = miamiPointer;
    this.activity = ClayHelper.getActivity();
    final CountDownLatch latch = new CountDownLatch(1);
    final MiamiInputFullScreen self = this;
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
    this.inputMethodManager = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    // Inflated without a parent; init adds it to the cocos_content_root_view group as its last
    // step.
    this.rootView = (LinearLayout) this.getActivity().getLayoutInflater().inflate(R.layout.input_fullscreen, null);
    // Stays registered while the panel is hidden, so keyboard changes keep reaching onGlobalLayout
    // until deleteView removes it.
    this.rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    this.rootView.setOnClickListener(this);
    this.rootView.setOnKeyListener(this);

    // header
    View header = rootView.findViewById(R.id.input_fullscreen_header);
    this.headerHeight = header.getLayoutParams().height;

    // enter
    this.enterButton = this.rootView.findViewById(R.id.input_fullscreen_enter);
    this.enterButton.setOnClickListener(this);
    // cancel
    this.cancelButton = this.rootView.findViewById(R.id.input_fullscreen_cancel);
    this.cancelButton.setOnClickListener(this);
    TextView cancelText = this.rootView.findViewById(R.id.input_fullscreen_cancel_text);
    cancelText.setTypeface(MiamiHelper.getMiamiFont());
    // content
    this.content = this.rootView.findViewById(R.id.input_fullscreen_content);
    this.content.setOnClickListener(this);
    // scrollView
    this.scrollView = this.rootView.findViewById(R.id.input_fullscreen_scroll);
    this.scrollView.setOnClickListener(this);
    this.scrollView.setOnTouchListener(this);
    // edit
    this.editText = this.rootView.findViewById(R.id.input_fullscreen_text);
    this.editText.setOnPointerDownBackkeyListener(this);
    this.editText.setOnChangeTextListener(this);
    this.editText.setEnabledBreak(true);
    this.editText.setSingleLine(false);


    // Created with no buttons; the setCancelAlert*Title setters add them later with this as
    // listener, so taps arrive in onClick(DialogInterface, int).
    AlertDialog.Builder alertBuiler = new AlertDialog.Builder(this.getActivity());
    alertBuiler.setCancelable(true);
    this.alertDialog = alertBuiler.create();

    ViewGroup rootViewGroup = this.getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.cocos_content_root_view);

    // Attached but invisible; the show animation's start makes it visible.
    this.rootView.setVisibility(View.INVISIBLE);

    rootViewGroup.addView(this.rootView);
  }

  /**
   * Two calls made before show_ has run can both pass the check and both post; the compareAndSet
   * in show_ lets only the first one through.
   */
  public void show() {
    lock.lock();

    try {
      if (this.isLaunched.get()) {
        return;
      }
      final MiamiInputFullScreen self = this;
      this.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          self.show_();
        }
      });
    } finally {
      lock.unlock();
    }
  }

  /**
   * Blocks until the layout listener is removed and the panel is detached on the UI thread;
   * isLaunched is left unchanged.
   */
  public void deleteView() {
    final CountDownLatch latch = new CountDownLatch(1);
    final MiamiInputFullScreen self = this;
    this.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ViewGroup rootViewGroup = self.getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.cocos_content_root_view);
        self.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(self);
        rootViewGroup.removeView(self.rootView);
        latch.countDown();
      }
    });

    try {
      latch.await();
    } catch (InterruptedException e) {
      log.warning(e.getMessage());
    }
  }

  private void show_() {
    if (!this.isLaunched.compareAndSet(false, true)) {
      return;
    }

    // ADJUST_RESIZE shrinks the window for the keyboard, which lets onGlobalLayout measure the
    // keyboard from the visible frame; the hide animation's end sets ADJUST_PAN back.
    this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    // store draft
    this.beforeDraft = this.editText.getInputValue();

    // animation
    Animation anim = AnimationUtils.loadAnimation(this.getActivity(), R.anim.show_modal);
    anim.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        // Made visible only when the animation starts, so the panel doesn't flash into place
        // before it animates.
        rootView.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        rootView.requestFocus();

        // 初期値があればキーボードを出さないようにする
        if (StringUtils.isBlank(beforeDraft)) {
          showKeyboard();
        }
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
    this.rootView.startAnimation(anim);

    // Re-enables what hide_ disabled.
    this.rootView.setEnabled(true);
    this.editText.setEnabled(true);
  }

  public void hide() {
    lock.lock();

    try {
      if (!this.isLaunched.get()) {
        return;
      }
      final MiamiInputFullScreen self = this;
      this.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          self.hide_();
        }
      });
    } finally {
      lock.unlock();
    }
  }

  private void hide_() {
    this.hide_(null);
  }

  /**
   * onEndAnimationCallback runs after the panel is made invisible; endEdit uses it to send the
   * text. The animation itself is only started from onGlobalLayout through onCloseCallback.
   */
  private void hide_(final Runnable onEndAnimationCallback) {
    if (!this.isLaunched.compareAndSet(true, false)) {
      return;
    }

    this.rootView.setEnabled(false);
    this.editText.setEnabled(false);

    // 入力を終了する前にキーボードを閉じるようにする
    this.hideKeyboard();
    // Replaces any close callback still pending from an earlier hide.
    this.onCloseCallback = new OnCloseKeyBoardCallback() {
      @Override
      public void onCloseKeyboard() {
        // hide animation
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.hide_modal);
        anim.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {

          }

          @Override
          public void onAnimationEnd(Animation animation) {
            // Gives input back to the GL surface view before the panel disappears.
            MiamiInputFullScreen.this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            MiamiHelper.getGLSurfaceView().requestFocus();

            MiamiInputFullScreen.this.rootView.setVisibility(View.INVISIBLE);

            if (onEndAnimationCallback == null) {
              return;
            }

            onEndAnimationCallback.run();
          }

          @Override
          public void onAnimationRepeat(Animation animation) {

          }
        });
        rootView.startAnimation(anim);
      }
    };
  }

  /**
   * This setter and those below that post to the UI thread apply their value asynchronously; the
   * call returns before the view has changed.
   */
  public void setPlaceholder(final String placeholder) {
    final MiamiInputFullScreen self = this;
    this.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        self.editText.setHint(placeholder);
      }
    });
  }

  public void setOkButtonTitle(final String title) {
    final MiamiInputFullScreen self = this;
    this.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        self.enterButton.setText(title);
      }
    });
  }

  public void setHidden(final boolean isHidden) {
    final MiamiInputFullScreen self = this;
    this.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (isHidden) {
          self.rootView.setVisibility(View.INVISIBLE);
        } else {
          self.rootView.setVisibility(View.VISIBLE);
        }
      }
    });
  }

  public void clear() {
    final MiamiInputFullScreen self = this;
    this.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        self.editText.clearText();
      }
    });
  }

  public void setText(final String text) {
    final MiamiInputFullScreen self = this;
    this.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Text longer than the max length is dropped, not cut: with max 10, a 12-character string
        // leaves the field unchanged.
        if (self.editText == null || self.editText.getMaxLength() < text.length()) {
          return;
        }
        self.editText.setText(text);
        self.editText.setSelection(text.length());
        // Called directly so the enter button state matches the new text.
        self.onChange(self.editText, self.editText.getInputValue());
      }
    });

  }

  public void setMaxLength(final int maxLength) {
    final MiamiInputFullScreen self = this;
    this.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        self.editText.setMaxLength(maxLength);
      }
    });
  }

  public void setRequireLength(final int length) {
    final MiamiInputFullScreen self = this;
    this.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        self.editText.setRequireLength(length);
        // Updates the enter button right away against the new minimum, without waiting for the
        // next text change.
        self.enterButton.setEnabled(self.editText.isOverRequireLength());
      }
    });
  }

  public void setCancelAlertTitle(String s) {
    this.alertDialog.setTitle(s);
  }

  public void setCancelAlertMessage(String s) {
    this.alertDialog.setMessage(s);
  }

  /**
   * Only the positive button reverts and closes the panel; see onClick(DialogInterface, int).
   */
  public void setCancelAlertOkButtonTitle(String s) {
    this.alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, s, this);
  }

  public void setCancelAlertCancelButtonTitle(String s) {
    this.alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, s, this);
  }

  /**
   * isLaunched changes on the UI thread, so right after show() returns this can still read false
   * until show_ has run.
   */
  public boolean isShown() {
    return this.isLaunched.get();
  }

  public void setEnterButtonTitle(final String title) {
    this.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        MiamiInputFullScreen.this.enterButton.setText(title);
      }
    });

  }

  @Override
  public void onClick(View view) {
    MiamiHelper.playTapSE();
    if (view.equals(this.enterButton)) {
      this.endEdit();
    } else if (view.equals(this.cancelButton)) {
      this.cancel();
    }
    // キーボード表示
    else if (view.equals(this.scrollView) || view.equals(this.rootView)) {
      this.showKeyboard();
    }
  }

  @Override
  public void onGlobalLayout() {
    Point winSize = MiamiHelper.getWinSize();
    Rect r = new Rect();
    this.rootView.getWindowVisibleDisplayFrame(r);

    int keyboard = winSize.y - r.bottom;

    // キーボードが出るときは高さを調整する、キーボードが閉じたらそのまま
    if (!this.isLaunched.get()) {
      // While the panel is closing, a keyboard height of exactly 0 is taken as keyboard closed and
      // releases the pending hide animation.
      if (this.onCloseCallback != null && keyboard == 0) {
        this.onCloseCallback.onCloseKeyboard();
        this.onCloseCallback = null;
      }
      return;
    }

    ViewGroup.LayoutParams params = this.scrollView.getLayoutParams();
    params.height = MiamiHelper.getWinHeight() - keyboard - MiamiHelper.getStatusBarHeight() - this.headerHeight;
    this.scrollView.setLayoutParams(params);
  }

  @Override
  public void onChange(MiamiEditText widget, String text) {
    this.enterButton.setEnabled(widget.isOverRequireLength());
  }

  private void hideKeyboard() {
    // Focus is cleared as well, so a later layout pass won't reopen the keyboard for the field.
    this.inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    this.editText.clearFocus();
  }

  private void showKeyboard() {
    this.editText.requestFocus();
    this.inputMethodManager.showSoftInput(this.editText, InputMethodManager.SHOW_IMPLICIT);
  }

  @Override
  public void onPointerDownBackkey(int keyCode, KeyEvent keyEvent) {
    this.cancel();
  }

  @Override
  public long getPointer() {
    return this.miamiPointer;
  }

  @Override
  public Activity getActivity() {
    return this.activity;
  }

  private void cancel() {
    // StringUtils.equals treats two nulls as equal and handles a null on one side. Unchanged text
    // closes at once; any edit asks first.
    if (StringUtils.equals(this.beforeDraft, this.editText.getInputValue())) {
      this.hide_();
    } else {
      this.alertDialog.show();
    }
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
    MiamiHelper.playTapSE();
    if (which != AlertDialog.BUTTON_POSITIVE) {
      // pass
    } else {
      this.editText.setText(this.beforeDraft);
      this.hide_();
    }
  }

  @Override
  public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        MiamiHelper.playTapSE();
        this.cancel();
        return true;
    }
    return false;
  }

  @Override
  public boolean onTouch(View view, MotionEvent motionEvent) {
    if (!this.isLaunched.get()) {
      return false;
    }

    switch (motionEvent.getAction()) {
      case MotionEvent.ACTION_UP: {
        Rect rect = new Rect();
        this.editText.getHitRect(rect);
        if (rect.contains((int)motionEvent.getX(), (int)motionEvent.getY())) {
          return false;
        }

        this.showKeyboard();
        this.editText.setSelection(this.editText.getText().length());
        MiamiHelper.playTapSE();
        return true;
      }
    }

    return false;
  }

  /**
   * The text is read when the GL-thread runnable runs, after the close animation has ended.
   */
  private void endEdit() {
    final MiamiInputFullScreen self = this;
    this.hide_(new Runnable() {
      @Override
      public void run() {
        MiamiHelper.runOnGLThread(new Runnable() {
          @Override
          public void run() {
            self.onPointerDownOk(self.getPointer(), self.editText.getInputValue());
          }
        });
      }
    });
  }


  private native void onPointerDownOk(long pointer, String text);
}
