/*
 * Shows a full-screen, multi-line text form over the game's content container and reports its
 * result to native code through the long pointer passed to the constructor. Public methods may be
 * called from any thread; they post their work to the UI thread, and native calls are posted to
 * the GL thread. Showing and hiding are guarded by isLaunched, and the close animation is deferred
 * until the next global layout pass after the keyboard is dismissed. Pressing enter starts a
 * worker thread that, when hashtags are present, asks native code to validate them and waits on a
 * latch released by the success or failure callback. After that the form hides and the text and
 * its metadata go to native code. Suggestion requests go to native code, and the results come back
 * through setSuggests and fill the list view, which changes how the scroll area is sized.
 */
package jp.co.cyberagent.miami.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.cyberagent.clay.ClayHelper;
import jp.co.cyberagent.miami.MiamiHelper;
import jp.co.cyberagent.miami.R;
import jp.co.cyberagent.miami.data.CommunicationIdAndName;
import jp.co.cyberagent.miami.data.CommunicationSuggestion;
import jp.co.cyberagent.miami.logger.LoggerFactory;
import jp.co.cyberagent.miami.logger.MiamiLogger;
import jp.co.cyberagent.miami.type.CommunicationSuggestionType;
import jp.co.cyberagent.miami.widget.MiamiCommunicationSuggestibleEditText;
import jp.co.cyberagent.miami.widget.MiamiEditText;
import jp.co.cyberagent.miami.widget.MiamiPointer;
import jp.co.cyberagent.miami.widget.MiamiSuggestibleEditText;

import org.apache.commons.lang3.StringUtils;

/**
 * コミュニケーションサジェスト機能付き入力フォーム
 */
public class MiamiCommunicationSuggestibleInputFullScreen implements MiamiPointer,
        ViewTreeObserver.OnGlobalLayoutListener,
        View.OnClickListener,
        View.OnTouchListener,
        View.OnKeyListener,
        MiamiEditText.OnPointerDownBackkeyListener,
        MiamiEditText.OnChangeTextListener,
        DialogInterface.OnClickListener,
        MiamiCommunicationSuggestibleEditText.OnRequestSuggestsListener,
        MiamiSuggestibleEditText.OnListViewShowListener, MiamiSuggestibleEditText.OnListViewDismissListener {

    private static final MiamiLogger log = LoggerFactory
            .getGeneral(MiamiCommunicationSuggestibleInputFullScreen.class);
    private LinearLayout rootView;
    private ScrollView scrollView;
    private MiamiCommunicationSuggestibleEditText editText;
    private Button enterButton;
    private Button cancelButton;
    private InputMethodManager inputMethodManager;
    private AlertDialog alertDialog;
    /**
     * Non-null with a count above zero while a hashtag replacement request is pending; endEdit
     * sets it, and the success and failure callbacks count it down and clear it.
     */
    private CountDownLatch onRequestReplaceHashtagLatch;

    private FrameLayout content;
    /**
     * The header's declared layout height, not its measured height; it is subtracted from the
     * visible height when sizing the scroll view.
     */
    private int headerHeight;
    private Activity activity;
    /**
     * Passed back unchanged to every native call so native code can find its own object.
     */
    private long miamiPointer;
    /**
     * Only guards the check and the post in show and hide; the real state change happens later on
     * the UI thread through compareAndSet on isLaunched.
     */
    private Lock lock = new ReentrantLock();
    /**
     * True from the start of show_ until hide_ begins, so it is already false while the close
     * animation plays.
     */
    private AtomicBoolean isLaunched = new AtomicBoolean(false);
    private ListView suggestListView;
    private AlertDialog hashtagReplaceSuccessDialog;
    private AlertDialog hashtagReplaceFailureDialog;

    /**
     * Text captured when the form opens; cancel compares against it, and confirming the cancel
     * alert restores it.
     */
    private String beforeDraft;

    /**
     * Set by hideKeyboard and consumed once by the next onGlobalLayout pass that runs while the
     * form is not launched.
     */
    private OnCloseKeyBoardCallback onCloseCallback;
    /**
     * Written by the worker thread in endEdit and by the native replacement callbacks; read by the
     * worker after its latch is released.
     */
    private boolean isReadyToSubmit = false;

    /**
     * コンストラクタ。UIスレッドで初期化を行い、完了を待つ
     */
    public MiamiCommunicationSuggestibleInputFullScreen(long miamiPointer) {
        // Blocks the caller until init has run on the UI thread. Activity.runOnUiThread runs the
        // task at once when already on the UI thread, so calling this there does not deadlock. If
        // the wait is interrupted, the constructor only logs and returns, possibly before init has
        // finished.
        this.miamiPointer = miamiPointer;
        final MiamiCommunicationSuggestibleInputFullScreen self = this;
        this.activity = ClayHelper.getActivity();
        final CountDownLatch latch = new CountDownLatch(1);
        getActivity().runOnUiThread(new Runnable() {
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

    /**
     * 入力フォームを初期化する。
     */
    private void init() {
        Point winSize = MiamiHelper.getWinSize();

        inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        rootView = (LinearLayout) getActivity().getLayoutInflater().inflate(
                R.layout.communication_suggestible_input_fullscreen, null);
        // The global layout listener is how keyboard opening and closing is detected; deleteView
        // removes it again.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        rootView.setOnClickListener(this);
        rootView.setOnKeyListener(this);

        View header = rootView.findViewById(R.id.input_fullscreen_header);
        // Reads the height from layout params, which is available before any measure pass.
        headerHeight = header.getLayoutParams().height;

        enterButton = rootView.findViewById(R.id.input_fullscreen_enter);
        enterButton.setOnClickListener(this);
        // Stays disabled until onChange or setRequireLength reports that the text can be
        // submitted.
        enterButton.setEnabled(false);

        cancelButton = rootView.findViewById(R.id.input_fullscreen_cancel);
        cancelButton.setOnClickListener(this);

        TextView cancelText = rootView
                .findViewById(R.id.input_fullscreen_cancel_text);
        cancelText.setTypeface(MiamiHelper.getMiamiFont());

        content = rootView.findViewById(R.id.input_fullscreen_content);
        content.setOnClickListener(this);

        scrollView = rootView
                .findViewById(R.id.communication_suggestible_input_fullscreen_scroll);
        scrollView.setOnClickListener(this);
        // onTouch reopens the keyboard on taps inside the scroll view that land outside the edit
        // text.
        scrollView.setOnTouchListener(this);

        // リストビューが出てきたときにはスクロールビューのサイズを小さくする必要がある
        int maxHeight = winSize.y;

        editText = rootView.findViewById(R.id.input_suggestible_fullscreen_text);
        editText.setOnPointerDownBackkeyListener(this);
        editText.setOnChangeTextListener(this);
        editText.setEnabledBreak(true);
        editText.setSingleLine(false);
        editText.setOnRequestSuggestsListener(this);
        editText.setOnListViewShowListener(this);
        editText.setOnListViewDismissListener(this);
        suggestListView = rootView.findViewById(R.id.communication_suggestible_input_fullscreen_listview);
        // The edit text shows and dismisses this list itself and reports each change through
        // onListViewShow and onListViewDismiss, which resize the areas.
        editText.setListView(suggestListView);

        AlertDialog.Builder alertDialogbuilder = new AlertDialog.Builder(getActivity());
        // The OK and Cancel buttons are attached later by the cancel-alert setters, with this
        // object as the click listener.
        alertDialogbuilder.setCancelable(true);
        alertDialog = alertDialogbuilder.create();

        AlertDialog.Builder hashtagReplaceSuccessDialogBuilder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so it closes only through its button.
        hashtagReplaceSuccessDialogBuilder.setCancelable(false);
        hashtagReplaceSuccessDialog = hashtagReplaceSuccessDialogBuilder.create();

        AlertDialog.Builder hashtagReplaceFailedDialogBuilder = new AlertDialog.Builder(getActivity());
        hashtagReplaceFailedDialogBuilder.setCancelable(false);
        hashtagReplaceFailureDialog = hashtagReplaceFailedDialogBuilder.create();

        ViewGroup rootViewGroup = getActivity()
                .getWindow().getDecorView().getRootView().findViewById(R.id.cocos_content_root_view);
        // Added hidden; the show animation makes it visible when it starts.
        rootView.setVisibility(View.INVISIBLE);
        // deleteView later removes it from this same container.
        rootViewGroup.addView(rootView);
    }

    /**
     * フルスクリーン入力フォームを表示する
     */
    public void show() {
        // Returns at once if already shown; otherwise it posts show_, which checks again on the UI
        // thread.
        this.lock.lock();
        try {
            if (isLaunched.get()) {
                return;
            }
            final MiamiCommunicationSuggestibleInputFullScreen self = this;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    self.show_();
                }
            });
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * 入力フォームのViewを破棄する
     */
    public void deleteView() {
        // Blocks until the view is detached on the UI thread. The layout listener is removed first
        // so that no layout callback reaches a detached view.
        final MiamiCommunicationSuggestibleInputFullScreen self = this;

        final CountDownLatch latch = new CountDownLatch(1);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup rootViewGroup = getActivity()
                        .getWindow().getDecorView().getRootView().findViewById(R.id.cocos_content_root_view);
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

    /**
     * フルスクリーン入力フォームを表示するトランザクション
     */
    private void show_() {
        // Only the first of several posted runs gets past this, so repeated show calls launch
        // once.
        if (!isLaunched.compareAndSet(false, true)) {
            return;
        }
        // Resize mode shrinks the window when the keyboard opens, and onGlobalLayout measures that
        // change; closeAnimation switches back to pan mode.
        getActivity()
                .getWindow()
                .setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.beforeDraft = this.editText.getInputValue();
        Animation animation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.show_modal);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                rootView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rootView.requestFocus();
                // Opens the keyboard automatically only for an empty or blank draft; with existing
                // text, the user taps to bring it up.
                if (StringUtils.isBlank(beforeDraft)) {
                    showKeyboard();
                }
            }
        });
        rootView.startAnimation(animation);
        this.rootView.setEnabled(true);
        this.editText.setEnabled(true);
    }

    /**
     * フルスクリーン入力フォームを非表示にする
     */
    public void hide() {
        // Mirrors show: returns if not shown, otherwise posts hide_, which checks again on the UI
        // thread.
        this.lock.lock();
        try {
            if (!isLaunched.get()) {
                return;
            }
            final MiamiCommunicationSuggestibleInputFullScreen self = this;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    self.hide_();
                }
            });
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * フルスクリーン入力フォームを非表示にするトランザクション
     */
    private void hide_() {
        hide_(null);
    }

    /**
     * フルスクリーン入力フォームを非表示にするトランザクション
     */
    private void hide_(Runnable onEndAnimationCallback) {
        // Only one hide proceeds; later calls, and their callbacks, are dropped.
        if (!isLaunched.compareAndSet(true, false)) {
            return;
        }
        rootView.setEnabled(false);
        this.editText.setEnabled(false);
        // Does not animate here; it arms onCloseCallback so that the close animation starts on the
        // next layout pass after the keyboard goes away.
        hideKeyboard(onEndAnimationCallback);
    }

    /**
     * フルスクリーン入力フォームのPlaceholderをセットする。
     */
    public void setPlaceholder(final String placeholder) {
        final MiamiCommunicationSuggestibleInputFullScreen self = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                self.editText.setHint(placeholder);
            }
        });
    }
    /**
     * フルスクリーン入力フォームの決定ボタンタイトルをセットする。
     */
    public void setOkButtonTitle(final String title) {
        final MiamiCommunicationSuggestibleInputFullScreen self = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                self.enterButton.setText(title);
            }
        });
    }

    /**
     * テキスト入力フォームを非表示にするかをセットする
     */
    public void setHidden(final boolean isHidden) {
        final MiamiCommunicationSuggestibleInputFullScreen self = this;
        getActivity().runOnUiThread(new Runnable() {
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

    /**
     * 入力内容をクリアする。
     */
    public void clear() {
        final MiamiCommunicationSuggestibleInputFullScreen self = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                self.editText.clearText();
            }
        });
    }

    /**
     * 入力フォームの値をセットする。
     */
    public void setText(final String text) {
        final MiamiCommunicationSuggestibleInputFullScreen self = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                self.editText.setText(text);
                // Places the caret at the end; text must not be null.
                self.editText.setSelection(text.length());
                // Refreshes the enter button for the new text.
                self.onChange(self.editText, self.editText.getInputValue());
            }
        });
    }

    /**
     * 入力フォームの最大文字数をセットする
     */
    public void setMaxLength(final int maxLength) {
        final MiamiCommunicationSuggestibleInputFullScreen self = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                self.editText.setMaxLength(maxLength);
            }
        });
    }

    /**
     * 最低入力文字数をセットする
     */
    public void setRequireLength(final int requireLength) {
        final MiamiCommunicationSuggestibleInputFullScreen self = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                self.editText.setRequireLength(requireLength);
                // Uses the required-length check; later edits go through onChange, which uses
                // isSubmittable instead.
                self.enterButton.setEnabled(self.editText.isOverRequireLength());
            }
        });
    }


    /**
     * キャンセルアラートのタイトルをセット
     */
    public void setCancelAlertTitle(String title) {
        // Unlike the setters above, the four cancel-alert setters run directly on the calling
        // thread.
        alertDialog.setTitle(title);
    }

    /**
     * キャンセルアラートのメッセージをセット
     */
    public void setCancelAlertMessage(String message) {
        alertDialog.setMessage(message);
    }

    /**
     * キャンセルアラートのOKボタンタイトルをセット
     */
    public void setCancelAlertOkButtonTitle(String title) {
        // Registering this object routes the press to onClick(DialogInterface, int).
        alertDialog.setButton(Dialog.BUTTON_POSITIVE, title, this);
    }

    /**
     * キャンセルアラートのCancelボタンタイトルをセット
     */
    public void setCancelAlertCancelButtonTitle(String title) {
        alertDialog.setButton(Dialog.BUTTON_NEGATIVE, title, this);
    }


    public void setHashtagReplaceSuccessDialogTitle(String title) {
        hashtagReplaceSuccessDialog.setTitle(title);
    }

    public void setHashtagReplaceSuccessDialogMessage(String message) {
        hashtagReplaceSuccessDialog.setMessage(message);
    }

    public void setHashtagReplaceSuccessDialogOkButtonTitle(String okTitle) {
        // A null listener means the button only dismisses the dialog.
        hashtagReplaceSuccessDialog.setButton(Dialog.BUTTON_POSITIVE, okTitle, (DialogInterface.OnClickListener)null);
    }

    public void setHashtagReplaceFailureDialogTitle(String title) {
        hashtagReplaceFailureDialog.setTitle(title);
    }

    public void setHashtagReplaceFailureDialogMessage(String message) {
        hashtagReplaceFailureDialog.setMessage(message);
    }

    public void setHashtagReplaceFailureDialogOkButtonTitle(String okTitle) {
        hashtagReplaceFailureDialog.setButton(Dialog.BUTTON_POSITIVE, okTitle, (DialogInterface.OnClickListener)null);
    }

    /**
     * 入力フォームが表示中かを取得する。
     */
    public boolean isShown() {
        // False while the close animation is still playing, because hide_ clears the flag before
        // it starts.
        return isLaunched.get();
    }

    /**
     * 決定ボタンのテキストをセット
     */
    public void setEnterButtonTitle(final String title) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                enterButton.setText(title);
            }
        });
    }

    /**
     * 決定ボタンが押されたときとキャンセルボタンが押されたとき
     */
    @Override
    public void onClick(View view) {
        // Plays the tap sound for every click, including clicks on the content frame, which has no
        // branch below.
        MiamiHelper.playTapSE();
        if (view.equals(enterButton)) {
            endEdit();
        } else if (view.equals(cancelButton)) {
            cancel();
        } else if (view.equals(scrollView) || view.equals(rootView)) {
            // Tapping an empty area brings the keyboard back.
            showKeyboard();
        }
    }

    @Override
    public void onGlobalLayout() {
        // The keyboard height is the window height minus the bottom of the visible frame. For
        // example, with a window 1920 high and a visible bottom at 1200, the keyboard is 720.
        Point winSize = MiamiHelper.getWinSize();
        Rect rect = new Rect();
        rootView.getWindowVisibleDisplayFrame(rect);
        int keyboardHeight = winSize.y - rect.bottom;
        // A layout pass while the form is not launched is taken as the keyboard having closed, so
        // the deferred close runs once and is cleared.
        if (!isLaunched.get()) {
            if (onCloseCallback == null) {
                return;
            }
            onCloseCallback.onCloseKeyboard();
            onCloseCallback = null;
            return;
        }
        ViewGroup.LayoutParams params = scrollView.getLayoutParams();
        // For example, a window of 1920 with keyboard 720, status bar 60 and header 100 gives a
        // height of 1040; adjustInputAreaSize then recomputes it from the visible frame.
        params.height = MiamiHelper.getWinHeight() - keyboardHeight
                - MiamiHelper.getStatusBarHeight() - this.headerHeight;
        scrollView.setLayoutParams(params);

        this.adjustInputAreaSize();
    }

    @Override
    public void onChange(MiamiEditText editText_, String value) {
        // The cast holds because this listener is registered only on the suggestible edit text.
        this.enterButton.setEnabled(((MiamiCommunicationSuggestibleEditText) editText_).isSubmittable());
    }

    /**
     * When the hide animation ends, it restores pan mode, gives focus back to the GL surface view,
     * hides the root and then runs the callback, which is how endEdit's submission is delayed.
     */
    private void closeAnimation(final Runnable onEndCallback) {
        Animation animation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.hide_modal);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                getActivity().getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                MiamiHelper.getGLSurfaceView().requestFocus();
                rootView.setVisibility(View.INVISIBLE);
                if (onEndCallback == null) {
                    return;
                }
                onEndCallback.run();
            }
        });
        rootView.startAnimation(animation);
    }

    private void hideKeyboard(final Runnable onEndAnimationCallback) {
        // HIDE_NOT_ALWAYS asks the input method to close unless the user opened it explicitly.
        inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        editText.clearFocus();
        onCloseCallback = new OnCloseKeyBoardCallback() {
            @Override
            public void onCloseKeyboard() {
                closeAnimation(onEndAnimationCallback);
            }
        };
    }

    private void showKeyboard() {
        editText.requestFocus();
        // SHOW_IMPLICIT requests the keyboard without forcing it.
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onPointerDownBackkey(int keyCode, KeyEvent event) {
        // A back key that reaches the edit text is handled the same way as the cancel button.
        cancel();

    }

    @Override
    public long getPointer() {
        return miamiPointer;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    private void cancel() {
        // If the text is unchanged since show_, the form closes without asking; StringUtils.equals
        // treats two nulls as equal.
        if (StringUtils.equals(this.beforeDraft, this.editText.getInputValue())) {
            hide_();
            return;
        }
        // Otherwise the user must confirm; the positive button restores beforeDraft and then
        // hides.
        this.alertDialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MiamiHelper.playTapSE();
        // The negative button only dismisses the alert, so editing continues.
        if (which == Dialog.BUTTON_POSITIVE) {
            this.editText.setText(beforeDraft);
            hide_();
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the back key is handled; returning true consumes it.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        MiamiHelper.playTapSE();
        this.cancel();
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Ignored while hidden, and only finger-up events are handled.
        if (!isLaunched.get()) {
            return false;
        }
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return false;
        }

        Rect hitRect = new Rect();
        this.editText.getHitRect(hitRect);
        // Touches inside the edit text go to the edit text itself.
        if (hitRect.contains((int)event.getX(), (int)event.getY())) {
            return false;
        }

        this.showKeyboard();
        // Moves the caret to the end so that typing continues after the existing text.
        this.editText.setSelection(this.editText.getText().length());
        MiamiHelper.playTapSE();
        return true;
    }

    private void endEdit() {
        // While a hashtag replacement request is still pending, a second press of the enter
        // button is dropped. The check and the latch are made here on the UI thread, where the
        // presses arrive, so two quick presses cannot both pass.
        if (onRequestReplaceHashtagLatch != null && onRequestReplaceHashtagLatch.getCount() != 0) {
            return;
        }
        // Reset before each request, so a stale true from an earlier attempt cannot submit.
        isReadyToSubmit = false;
        final CountDownLatch latch = new CountDownLatch(1);
        // Published before the worker starts so that the native callbacks can find it and count it
        // down.
        onRequestReplaceHashtagLatch = latch;

        final MiamiCommunicationSuggestibleInputFullScreen self = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String[] hashtags = self.editText.getHashTags();
                // With no hashtags, no native round trip is needed, and the latch is released at
                // once.
                if (hashtags.length == 0) {
                    isReadyToSubmit = true;
                    latch.countDown();
                } else {
                    // ハッシュタグの置換をネイティブ側に要求し、結果を待つ
                    MiamiHelper.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            // The reply arrives through onSuccessReplaceWordsWithValidWords or
                            // onFailureReplaceWordsWithValidWords, which release this latch.
                            MiamiCommunicationSuggestibleInputFullScreen.this.onRequestReplaceHashtag(self.getPointer(), hashtags);
                        }
                    });

                    try {
                        latch.await();
                    } catch (InterruptedException e) {
                        // Clearing the latch lets the next enter press start a new request.
                        onRequestReplaceHashtagLatch = null;
                        log.warning(e.getMessage());
                        return;
                    }
                }


                // Still false after a failure callback, so the form stays open with the failure
                // dialog.
                if (!isReadyToSubmit) {
                    return;
                }

                // Text longer than the maximum length is not submitted, and the form stays open.
                if (self.editText.getInputValue().length() > editText.getMaxLength()) {
                    return;
                }

                // 非表示処理はUIスレッドで行う
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Submission waits for the close animation; if the form was already
                        // hidden, hide_ returns early and nothing is sent.
                        hide_(new Runnable() {
                            @Override
                            public void run() {
                                MiamiHelper.runOnGLThread(new Runnable() {
                                    public void run() {
                                        // These values are read after the form has closed, so they
                                        // include any replacements made by the success callback.
                                        String text = editText.getInputValue();
                                        String textWithIds = MiamiCommunicationSuggestibleInputFullScreen.this.editText.getTextWithSuggestedIds();
                                        CommunicationIdAndName[] communicationIdAndNames = MiamiCommunicationSuggestibleInputFullScreen.this.editText.getCommunicationIdAndNames();
                                        String[] hashTags = MiamiCommunicationSuggestibleInputFullScreen.this.editText.getHashTags();
                                        // Ids and names are split into parallel arrays, where
                                        // index i of each comes from the same entry.
                                        String[] communicationIds = new String[communicationIdAndNames.length];
                                        String[] communicationNames = new String[communicationIdAndNames.length];
                                        int i = 0;
                                        for (CommunicationIdAndName communicationIdAndName : communicationIdAndNames) {
                                            communicationIds[i] = communicationIdAndName.id;
                                            communicationNames[i] = communicationIdAndName.name;
                                            i++;
                                        }
                                        onPointerDownOk(self.getPointer(), text, textWithIds, communicationIds, communicationNames, hashTags);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }).start();

    }


    private void replaceHashtagsBeforeSend() {
    }

    /**
     * Native code passes isEditing as an int; any nonzero value means editing mode.
     */
    public void setTextWithMetadata(
            final String text,
            final String textWithIds,
            final String[] communicationIds,
            final String[] communicationNames,
            final String[] hashtags,
            final int isEditing) {

        final MiamiCommunicationSuggestibleInputFullScreen self = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean isEditingMode = isEditing != 0;
                self.editText.setTextWithMetadata(text, textWithIds, communicationIds, communicationNames, hashtags, isEditingMode);
                // Refreshes the enter button after the new text is loaded.
                self.onChange(self.editText, self.editText.getInputValue());
            }
        });
    }

    public void setSuggests(
            final String keyword,
            String[] ids,
            String[] names,
            String[] thumbImageUrls,
            int[] isFriendIntegers,
            int[] isSociageIntegers,
            int[] isMailcastIntegers,
            int[] typeIds) {

        // Built on the calling thread from parallel arrays indexed up to ids.length; a shorter
        // companion array throws ArrayIndexOutOfBoundsException.
        final List<CommunicationSuggestion> suggests = new ArrayList<CommunicationSuggestion>();
        int length = ids.length;
        for (int i = 0; i < length; i++) {
            // The flags arrive as ints, where nonzero means true.
            boolean isFrend = (isFriendIntegers[i] != 0);
            boolean isSociage = (isSociageIntegers[i] != 0);
            boolean isMailcast = (isMailcastIntegers[i] != 0);
            CommunicationSuggestionType suggestionType = CommunicationSuggestionType.valueOf(typeIds[i]);

            CommunicationSuggestion communicationSuggestion = new CommunicationSuggestion(
                    ids[i], thumbImageUrls[i], names[i],
                    isFrend, isSociage, isMailcast, suggestionType
            );
            suggests.add(communicationSuggestion);
        }
        // Only the finished list is handed to the UI thread.
        final MiamiCommunicationSuggestibleInputFullScreen self = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                self.editText.setSuggests(keyword, suggests);
            }
        });
    }

    /**
     * originals and replaceds are paired by index. For example, originals a and b with replaceds a
     * and c contain a change, so the dialog path runs. With duplicate originals, the last pair
     * wins in the map. Empty arrays count as a match.
     */
    public void onSuccessReplaceWordsWithValidWords(String[] originals, String[] replaceds) {
        final HashMap<String, String> validHashtags = new HashMap<>();
        boolean isMatch = true;
        for (int i = 0, c = originals.length; i < c; ++i) {
            final String origin = originals[i];
            final String replaced = replaceds[i];
            validHashtags.put(origin, replaced);

            if (!origin.equals(replaced)) {
                isMatch = false;
            }
        }
        // When nothing changed, the waiting worker is released at once on the calling thread.
        if (isMatch) {
            isReadyToSubmit = true;
            if (onRequestReplaceHashtagLatch != null && onRequestReplaceHashtagLatch.getCount() != 0) {
                onRequestReplaceHashtagLatch.countDown();
                onRequestReplaceHashtagLatch = null;
            }
        } else {
            // The text is replaced on the UI thread before the latch is released, so the worker
            // reads the corrected text.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hashtagReplaceSuccessDialog.show();
                    editText.replaceHashtagsWithValidOnes(validHashtags);
                    isReadyToSubmit = true;
                    if (onRequestReplaceHashtagLatch != null && onRequestReplaceHashtagLatch.getCount() != 0) {
                        onRequestReplaceHashtagLatch.countDown();
                        onRequestReplaceHashtagLatch = null;
                    }
                }
            });
        }
    }

    public void onFailureReplaceWordsWithValidWords() {
        System.out.println("onFailureReplaceWordsWithValidWords");
        // Leaving the flag false makes the released worker return without submitting.
        isReadyToSubmit = false;
        if (onRequestReplaceHashtagLatch != null && onRequestReplaceHashtagLatch.getCount() != 0) {
            onRequestReplaceHashtagLatch.countDown();
            onRequestReplaceHashtagLatch = null;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hashtagReplaceFailureDialog.show();
            }
        });
    }

    /**
     * Splits the visible height between the scroll view and the suggestion list. With a visible
     * bottom of 1200, a header of 100 and a status bar of 60, the base height is 1040. When the
     * list is hidden, the scroll view gets 1040 and the list gets 0. When the list is shown, the
     * scroll view gets 312 and the list gets the remaining 728.
     */
    public void adjustInputAreaSize() {
        MiamiHelper.getWinSize();
        Rect rect = new Rect();
        rootView.getWindowVisibleDisplayFrame(rect);

        int scrollHeight = rect.bottom - this.headerHeight - MiamiHelper.getStatusBarHeight();
        int listHeight = scrollHeight;

        if (suggestListView.getVisibility() == View.VISIBLE) {
            // The compound assignment truncates the product back to an int, for example 1040 times
            // 0.3 gives 312.
            scrollHeight *= 0.3;
        }

        // Both casts rely on the scroll view and the list sitting in a FrameLayout.
        FrameLayout.LayoutParams scrollParams = (FrameLayout.LayoutParams) scrollView.getLayoutParams();
        scrollParams.height = scrollHeight;
        scrollView.setLayoutParams(scrollParams);
        // The list is placed directly below the scroll view.
        int listViewTop = scrollParams.topMargin + scrollParams.height;

        FrameLayout.LayoutParams listParams = (FrameLayout.LayoutParams) this.suggestListView.getLayoutParams();
        listParams.topMargin = listViewTop;
        listParams.height = listHeight - scrollHeight;
        suggestListView.setLayoutParams(listParams);
    }

    @Override
    public void onListViewShow() {
        // Resizes so the list has room when it appears.
        adjustInputAreaSize();
    }

    @Override
    public void onListViewDismiss() {
        // Gives the full height back to the scroll view when the list closes.
        adjustInputAreaSize();
    }

    @Override
    public void onRequestSuggests(final String keyword, final CommunicationSuggestionType suggestType) {
        // The request is forwarded to native code on the GL thread with the numeric type id;
        // results come back through setSuggests.
        MiamiHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                MiamiCommunicationSuggestibleInputFullScreen.this.onRequestSuggests(getPointer(), keyword, suggestType.getTypeId());
            }
        });
    }

    //
    // native
    //
    /**
     * 完了ボタンを押下したとき
     */
    private native void onPointerDownOk(
            long pointer,
            String text,
            String textWithIds,
            String[] communicationIds,
            String[] communicationNames,
            String[] hashtags);

    /**
     * ハッシュタグ置換リクエストを呼ぶ
     */
    private native void onRequestReplaceHashtag(long pointer, String[] hashtags);

    /**
     * Native code answers by calling setSuggests with the matching keyword.
     */
    private native void onRequestSuggests(long pointer, String keyword, int typeId);

    /**
     * キーボードがしまったときのコールバック用
     */
    private interface OnCloseKeyBoardCallback {
        /**
         * Called by onGlobalLayout at most once for each armed hide.
         */
        void onCloseKeyboard();
    }
}
