/*
 * Builds a chat input bar pinned to the bottom of the screen and reports its events to native code
 * through a pointer. The bar holds a text field, a label showing how many characters are left, and
 * three buttons stacked at one spot: send, disabled send and keyboard. show adds a scroll view
 * that wraps this layout to the window's root view, and remove takes it away again; isLaunched
 * records which of the two states applies. Most public setters may be called from any thread
 * because they post their view work to the UI thread, and most native callbacks are queued to the
 * GL thread. onGlobalLayout works out the keyboard height from the visible display frame and
 * scrolls the bar above the keyboard. Line-count changes resize the bar and re-centre its label
 * and buttons.
 */
package jp.co.cyberagent.miami.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.cyberagent.clay.ClayHelper;
import jp.co.cyberagent.miami.MiamiHelper;
import jp.co.cyberagent.miami.R;
import jp.co.cyberagent.miami.logger.LoggerFactory;
import jp.co.cyberagent.miami.logger.MiamiLogger;
import jp.co.cyberagent.miami.type.KeyType;
import jp.co.cyberagent.miami.type.ReturnKeyType;
import jp.co.cyberagent.miami.util.LayoutUtil;
import jp.co.cyberagent.miami.widget.MiamiEditText;
import jp.co.cyberagent.miami.widget.MiamiTextView;
import jp.co.cyberagent.miami.widget.MiamiTouchThroghtScrollView;
import jp.co.cyberagent.miami.widget.factory.MiamiEditTextFactory;
import jp.co.cyberagent.miami.widget.layout.MiamiAbsoluteLayout;
import jp.co.cyberagent.miami.widget.layout.MiamiFrameLayout;

public class MiamiInputToolbar extends MiamiAbsoluteLayout implements View.OnTouchListener,
        ViewTreeObserver.OnGlobalLayoutListener, View.OnFocusChangeListener, View.OnClickListener,
        MiamiEditText.OnPointerDownBackkeyListener, MiamiEditText.OnPointerDownReturnkeyListener,
        MiamiEditText.OnChangeTextListener, MiamiEditText.OnChangeLineListener,
        MiamiTouchThroghtScrollView.OnScrollChangedListener {

    private static final MiamiLogger log = LoggerFactory.getGeneral(MiamiInputToolbar.class);


    /**
     * Extra downward offset in dp for the buttons, relative to the label's centre line, applied in
     * refleshButtonPositionY.
     */
    private static final int BUTTON_MARGIN_VERTICAL = 2;


    /**
     * Size in sp for the icon-font glyphs on all three buttons.
     */
    private static final float OKBUTTON_TEXT_SIZE = 22;


    /**
     * Shown only while okButtonAnimationFlag is true and remain-view mode is off; a tap sends the
     * text to native onPointerDownOk.
     */
    private Button okButton;

    /**
     * Disabled counterpart drawn in the same spot as okButton; exactly one of the two is meant to
     * be visible outside of a cross-fade.
     */
    private Button okDisableButton;

    /**
     * Shown in remain-view mode while the field has no focus; a tap refocuses the field, which
     * brings the keyboard back.
     */
    private Button keyboardButton;

    private MiamiTextView currentLengthText;

    /**
     * Bar background anchored to the bottom of the screen; onChangeLine changes its height and y
     * when the text wraps.
     */
    private MiamiFrameLayout barLayout;

    /**
     * Kept at the bar's bottom edge by onChangeLine through moveToMountPoint.
     */
    private MiamiFrameLayout bottomBorder;

    private InputMethodManager inputMethodManager;

    /**
     * Extra height below the bar in the initial layout; adjust reads it again but does not apply
     * it.
     */
    private int keyboardBgHeight;

    /**
     * Return value of onTouch for background taps: true stops the event, false lets it propagate.
     */
    private boolean isConsumeTouch;

    /**
     * Cap on the line count used for resizing; Integer.MAX_VALUE means no cap. Written only on the
     * UI thread.
     */
    private int maxLines = Integer.MAX_VALUE;

    /**
     * Base bar height in pixels from resources; onChangeLine does not change it even when the bar
     * grows.
     */
    private int barHeight;

    /**
     * Current input type, which decides the text filter applied to the field.
     */
    private KeyType key = KeyType.NONE;

    /**
     * When true, the bar stays on screen after the keyboard closes and the keyboard button
     * replaces the send buttons.
     */
    private boolean isRemainView = false;

    /**
     * Mirrors the field's focus state; onChange animates the buttons only while it is true.
     */
    private boolean isFocused = false;

    /**
     * When false, onTouch ignores background taps entirely and passes them on.
     */
    private boolean isEnabledModalBackgroundTouch = true;

    /**
     * True when the text meets the required length, so the active send button should be the
     * visible one.
     */
    private boolean okButtonAnimationFlag = false;

    /**
     * show/removeの排他用ロック
     */
    private Lock lock = new ReentrantLock();

    /**
     * True while the scroll view is attached to the root layout; flipped only inside UI-thread
     * runnables, using compareAndSet.
     */
    private AtomicBoolean isLaunched = new AtomicBoolean(false);

    private AbsoluteLayout contentLayout;

    private MiamiTouchThroghtScrollView scrollView;

    private MiamiEditText editText;

    private String okButtonTitle;

    /**
     * Volatile because it is written on the caller's thread and read inside the posted UI
     * runnable.
     */
    private volatile boolean isEnabledAutoComplete = true;

    /**
     * Keyboard height measured by the previous onGlobalLayout; a drop from above zero to zero is
     * what triggers automatic removal.
     */
    private int beforeHeight = 0;

    /*
	 * native method
	 */
    private native void onInputBegan(long pointer);

    /**
     * Native callbacks receive this view's pointer as their first argument.
     */
    private native void onInputChanged(long pointer, String text);

    private native void onInputEnded(long pointer);

    private native void onTapModalBackground(long pointer);

    private native void onPointerDownReturn(long pointer, String text);

    private native void onPointerDownOk(long pointer, String text);

    private native void onChangeHeight(long pointer, int y);

    private native void onRemove(long pointer);
    /*
    * native method
    */


    /**
     * コンストラクタ
     *
     * @param pointer
     */
    public MiamiInputToolbar(long pointer) {

        // The pointer is handed to the superclass; getPointer() returns it for every native
        // callback.
        super(pointer, ClayHelper.getActivity());

        // The latch makes the constructor block until init has finished on the UI thread, so every
        // view field is set once the constructor returns.
        final CountDownLatch latch = new CountDownLatch(1);

        final MiamiInputToolbar instance = this;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {


                instance.init();

                latch.countDown();
            }
        });

        try {
            // If the wait is interrupted, a warning is logged and construction continues, possibly
            // before init has run.
            latch.await();
        } catch (InterruptedException e) {
            log.warning(e.getMessage());
        }
    }

    /**
     * Must run on the UI thread. The bar's width is split left to right into side margin, text
     * field, inner margin, length label, inner margin, send button and side margin. For example,
     * width 1080, button 120, label 80, side margins 20 and inner margin 10 give a text width of
     * 1080 - 200 - 40 - 20 = 820.
     */
    private void init() {

        // Inputメソッドマネージャー
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // parameter
        Point size = MiamiHelper.getWinSize();
        int containerWidth = size.x;
        int containerHeight = size.y;
        barHeight = MiamiHelper.getPixel(R.dimen.bar_height);

        // Top offset that centres content vertically in the bar; for example, a bar of 100 with
        // content 60 gives 20.
        int verticalPosition = (barHeight - MiamiHelper.getPixel(R.dimen.bar_content_height)) / 2;
        int textHeight = MiamiHelper.getPixel(R.dimen.bar_content_height);
        int sideIntervalLeft = MiamiHelper.getPixel(R.dimen.side_margin);
        int sideIntervalRight = MiamiHelper.getPixel(R.dimen.side_margin);
        int contentInterval = MiamiHelper.getPixel(R.dimen.inner_margin);
        int buttonWidth = MiamiHelper.getPixel(R.dimen.send_button_width);
        int buttonHeight = MiamiHelper.getPixel(R.dimen.send_button_height);


        int labelWidth = MiamiHelper.getPixel(R.dimen.length_textlabel_unit_width);
        int textWidth = containerWidth - (buttonWidth + labelWidth) - sideIntervalLeft - sideIntervalRight - contentInterval * 2;


        //* background view *//
        keyboardBgHeight = MiamiHelper.getPixel(R.dimen.keyboard_bg_height);
        barLayout = new MiamiFrameLayout(getContext());
        // The bar is placed so that its top sits barHeight above the screen bottom, with
        // keyboardBgHeight extending below the visible area.
        AbsoluteLayout.LayoutParams barLayoutParams = new AbsoluteLayout.LayoutParams(containerWidth, barHeight + keyboardBgHeight, 0,
                containerHeight - barHeight);
        barLayout.setLayoutParams(barLayoutParams);
        barLayout.setBackgroundColor(MiamiHelper.getColor(R.color.V2_WHITE));
        addView(barLayout);
        //* background view *//

        //* screen *//
        contentLayout = new AbsoluteLayout(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(containerWidth, barHeight);
        contentLayout.setLayoutParams(params);
        // Touches inside the bar reach onTouch, which consumes them so they are not treated as
        // background taps.
        contentLayout.setOnTouchListener(this);
        barLayout.addView(contentLayout);
        //* screen *//

        int borderHeight = MiamiHelper.getPixel(R.dimen.bar_border_height);
        //* 上部border */
        MiamiFrameLayout topborder = new MiamiFrameLayout(getContext());
        AbsoluteLayout.LayoutParams topLayoutParams = new AbsoluteLayout.LayoutParams(containerWidth, borderHeight,
                0, 0);
        topborder.setLayoutParams(topLayoutParams);
        topborder.setBackgroundColor(MiamiHelper.getColor(R.color.V2_WHITE));
        contentLayout.addView(topborder);
        //* 上部border *//

        // 下部border
        bottomBorder = new MiamiFrameLayout(getContext());
        AbsoluteLayout.LayoutParams bottomLayoutParams = new AbsoluteLayout.LayoutParams(containerWidth,
                borderHeight, 0, barHeight - borderHeight);
        bottomBorder.setLayoutParams(bottomLayoutParams);
        bottomBorder.setBackgroundColor(MiamiHelper.getColor(R.color.V2_LIGHT_BASIC));
        contentLayout.addView(bottomBorder);
        // 下部border

        //* text field *//
        editText = MiamiEditTextFactory.createChatEditText(getContext());
        AbsoluteLayout.LayoutParams editParams = new AbsoluteLayout.LayoutParams(textWidth, textHeight,
                sideIntervalLeft, verticalPosition);
        editText.setLayoutParams(editParams);
        editText.setOnFocusChangeListener(this);
        editText.setOnPointerDownBackkeyListener(this);
        editText.setOnPointerDownReturnkeyListener(this);
        editText.setOnChangeTextListener(this);
        editText.setOnChangeLineListener(this);
        editText.setEnabledBreak(false);

        editText.setTextSize(12);
        editText.setPadding(36,0,36,0);
		editText.setBorderStrokeDrawable(MiamiHelper.getColor(R.color.V2_LIGHT_MEDIUM),MiamiHelper.getColor(R.color.V2_LIGHT_BASIC),textHeight/2);

        contentLayout.addView(editText);
        //* text field *//

        // 現在の文字数横ラベル
        currentLengthText = new MiamiTextView(getContext());
        AbsoluteLayout.LayoutParams currentLengthParams = new AbsoluteLayout.LayoutParams(labelWidth, textHeight,
                textWidth + sideIntervalLeft + contentInterval, verticalPosition);
        currentLengthText.setLayoutParams(currentLengthParams);
        // Placeholder text; the real remaining count is written by adjust and onChange.
        currentLengthText.setText("999");
        currentLengthText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        currentLengthText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        currentLengthText.setTextColor(MiamiHelper.getColor(R.color.V2_DARK_WEAK));
        contentLayout.addView(currentLengthText);
        // 現在の文字数横ラベル

        //* ok button *//
        LayoutInflater inflater = getActivity().getLayoutInflater();
        AbsoluteLayout.LayoutParams okDisableButtonparams = new AbsoluteLayout.LayoutParams(buttonWidth, buttonHeight,
                containerWidth - buttonWidth - sideIntervalRight, verticalPosition);

        // Inflated with no parent so the AbsoluteLayout parameters set next take effect when the
        // button is added.
        okDisableButton = (Button) inflater.inflate(R.layout.miami_icon_button, null);
        okDisableButton.setLayoutParams(okDisableButtonparams);
        okDisableButton.setText(MiamiHelper.getString(R.string.SEND_DEACTIVE));
        okDisableButton.setTypeface(MiamiHelper.getMiamiFont());
        okDisableButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, OKBUTTON_TEXT_SIZE);

        // Initially the disabled send button is the one shown, matching okButtonAnimationFlag
        // being false.
        okDisableButton.setVisibility(View.VISIBLE);
        okDisableButton.setEnabled(false);

        contentLayout.addView(okDisableButton);

        AbsoluteLayout.LayoutParams okButtonparams = new AbsoluteLayout.LayoutParams(buttonWidth, buttonHeight,
                containerWidth - buttonWidth - sideIntervalRight, verticalPosition);

        okButton = (Button) inflater.inflate(R.layout.miami_icon_button, null);
        okButton.setLayoutParams(okButtonparams);
        okButton.setText(MiamiHelper.getString(R.string.SEND));
        okButton.setTypeface(MiamiHelper.getMiamiFont());
        okButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, OKBUTTON_TEXT_SIZE);


        okButton.setOnClickListener(this);
        okButton.setVisibility(View.INVISIBLE);
        contentLayout.addView(okButton);

        AbsoluteLayout.LayoutParams keyboardButtonParams = new AbsoluteLayout.LayoutParams(buttonWidth, buttonHeight,
                containerWidth - buttonWidth - sideIntervalRight, verticalPosition);

        keyboardButton = (Button) inflater.inflate(R.layout.miami_icon_button, null);
        keyboardButton.setLayoutParams(keyboardButtonParams);
        // Uses the same glyph string as the disabled send button, but it stays enabled and
        // clickable.
        keyboardButton.setText(MiamiHelper.getString(R.string.SEND_DEACTIVE));
        keyboardButton.setTypeface(MiamiHelper.getMiamiFont());
        keyboardButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, OKBUTTON_TEXT_SIZE);
        keyboardButton.setOnClickListener(this);
        keyboardButton.setVisibility(View.INVISIBLE);
        keyboardButton.setEnabled(true);

        contentLayout.addView(keyboardButton);
        //* ok button *//

        refleshButtonPositionY((textHeight / 2) + verticalPosition);

        // スクリーンタッチ領域
        scrollView = new MiamiTouchThroghtScrollView(getContext());
        // The scroll view wraps this whole layout; scrolling it by the keyboard height lifts the
        // bar above the keyboard.
        scrollView.addView(this);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setOnScrollChangedListener(this);

        // 画面下の領域を埋めるビュー
        View screenLayout = new View(getContext());
        // White filler one screen tall placed directly below the screen, so the area uncovered by
        // scrolling up is not left blank.
        AbsoluteLayout.LayoutParams screenLayoutParams = new AbsoluteLayout.LayoutParams(containerWidth,
                containerHeight, 0, containerHeight);

        screenLayout.setLayoutParams(screenLayoutParams);
        screenLayout.setBackgroundColor(MiamiHelper.getColor(R.color.V2_WHITE));
        addView(screenLayout);



        // INPUTの画面遷移を検知
        ViewTreeObserver observer = getViewTreeObserver();
        // Every layout pass, including those caused by the keyboard opening or closing, calls
        // onGlobalLayout.
        observer.addOnGlobalLayoutListener(this);

        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setFocusableInTouchMode(true);
        setOnTouchListener(this);


    }


    /**
     * インプットの表示
     */
    public void show() {
        // The lock serialises the check-and-post with remove; the state itself changes only when
        // the posted runnable runs, so isShown can still return false just after show returns.
        lock.lock();
        try {
            if (isLaunched.get()) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Repeats the check on the UI thread so that two show calls queued back to
                    // back attach the view only once.
                    if (!isLaunched.compareAndSet(false, true)) {
                        return;
                    }

                    ViewGroup decor = (ViewGroup) getActivity().getWindow().getDecorView();
                    ViewGroup rootLayout = (ViewGroup) decor.getRootView();
                    rootLayout.addView(scrollView);

                    // In remain-view mode the bar appears without focus or keyboard, showing the
                    // keyboard button instead.
                    if (!isRemainView) {
                        focus();
                    } else {
                        keyboardButton.setVisibility(View.VISIBLE);
                    }

                }
            });
        } finally {
            lock.unlock();
        }

    }

    /**
     * インプットの非表示
     */
    public void remove() {
        lock.lock();

        try {
            if (!isLaunched.get()) {
                return;
            }

            final MiamiInputToolbar self = this;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Guards against a second queued remove detaching the view twice or notifying
                    // native code twice.
                    if (!isLaunched.compareAndSet(true, false)) {
                        return;
                    }

                    hideKeyboard();
                    ViewGroup decor = (ViewGroup) getActivity().getWindow().getDecorView();
                    ViewGroup rootLayout = (ViewGroup) decor.getRootView();
                    rootLayout.removeView(scrollView);
                    // Gives focus back to the GL surface after the bar is detached.
                    MiamiHelper.getGLSurfaceView().requestFocus();

                    MiamiHelper.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            // 通知
                            self.onRemove(getPointer());

                        }
                    });
                    // Reset so that the next show does not read a stale keyboard height as a
                    // keyboard that has just closed.
                    beforeHeight = 0;
                }

            });
        } finally {
            lock.unlock();
        }
    }

    public void setPlaceholder(final String placeHolder) {
        final MiamiInputToolbar self = this;
        getActivity().runOnUiThread(new Runnable() {

            public void run() {
                self.editText.setHint(placeHolder);
            }

        });

    }

    public void setOkButtonTitle(final String okButtonTitle) {

        final MiamiInputToolbar self = this;
        getActivity().runOnUiThread(new Runnable() {

            public void run() {

                self.okButtonTitle = okButtonTitle;
                self.okButton.setText(okButtonTitle);

            }

        });

    }

    /**
     * Changes only the visibility of the overlay; isLaunched and the attachment to the root view
     * stay as they are.
     */
    public void setHidden(final boolean hidden) {
        final MiamiInputToolbar self = this;
        getActivity().runOnUiThread(new Runnable() {

            public void run() {
                if (hidden) {
                    self.scrollView.setVisibility(View.INVISIBLE);

                } else {
                    self.scrollView.setVisibility(View.VISIBLE);
                }
            }

        });
    }

    public void focus() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                editText.requestFocus();

            }
        });
    }

    /**
     * hideKeyboard also clears the field's focus, which leads to onFocusChange and native
     * onInputEnded.
     */
    public void blur() {
        final MiamiInputToolbar self = this;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                self.hideKeyboard();
            }
        });
    }

    public void clear() {
        final MiamiInputToolbar self = this;
        getActivity().runOnUiThread(new Runnable() {

            public void run() {
                self.editText.clearText();
                // clearText is followed by an explicit onChange so the label and the native side
                // see the empty text.
                self.onChange(self.editText, self.editText.getInputValue());
            }

        });
    }

    public void setText(final String text) {
        final MiamiInputToolbar self = this;
        getActivity().runOnUiThread(new Runnable() {

            public void run() {

                // 入力可能最大文字数を超えることは出来ない
                if (self.editText != null && self.editText.getMaxLength() >= text.length()) {
                    self.editText.setText(text);
                    self.editText.setSelection(text.length());
                    boolean isOverLength = self.editText.isOverRequireLength();
                    // Send buttons stay hidden in remain-view mode; otherwise the active or
                    // disabled one is shown according to the required length.
                    okButton.setVisibility(isRemainView || !isOverLength ? View.INVISIBLE : View.VISIBLE);
                    okDisableButton.setVisibility(isRemainView || isOverLength ? View.INVISIBLE : View.VISIBLE);
                    okButtonAnimationFlag = isOverLength;

                    self.onChange(self.editText, self.editText.getInputValue());
                    // Posted so the line count is read after the new text has been laid out; it is
                    // capped at maxLines before the bar is resized.
                    self.editText.post(new Runnable() {

                        public void run() {
                            int lineCount = self.maxLines < self.editText.getLineCount() ? self.maxLines
                                    : self.editText.getLineCount();
                            self.onChangeLine(self.editText, lineCount);
                        }
                    });
                }
            }

        });
    }

    public void setMaxLength(final int maxLength) {
        final MiamiInputToolbar self = this;
        getActivity().runOnUiThread(new Runnable() {

            public void run() {
                self.adjust(maxLength);
            }

        });
    }

    /**
     * Sets the maximum length, shows the remaining count, then resizes the field so the label is
     * just wide enough for the widest count. For example, maxLength 140 with 20 characters entered
     * shows 120, and the label width is the measured width of "140".
     */
    private void adjust(int maxLength) {

        editText.setMaxLength(maxLength);
        currentLengthText.setText(String.valueOf(maxLength - editText.getInputValue().length()));
        Point size = MiamiHelper.getWinSize();
        int containerWidth = size.x;
        barHeight = MiamiHelper.getPixel(R.dimen.bar_height);

        int sideIntervalLeft = MiamiHelper.getPixel(R.dimen.side_margin);
        int sideIntervalRight = MiamiHelper.getPixel(R.dimen.side_margin);
        int contentInterval = MiamiHelper.getPixel(R.dimen.inner_margin);
        int buttonWidth = MiamiHelper.getPixel(R.dimen.send_button_width);

        // 残り文字数さ
        int statusWidth = (int) MiamiTextView.getTextWidth(currentLengthText, String.valueOf(maxLength));
        int textWidth = containerWidth - (buttonWidth + statusWidth) - sideIntervalLeft - sideIntervalRight
                - contentInterval * 2;

        keyboardBgHeight = MiamiHelper.getPixel(R.dimen.keyboard_bg_height);

        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) editText.getLayoutParams();
        params.width = textWidth;
        editText.setLayoutParams(params);

        AbsoluteLayout.LayoutParams currentLengthParams = (AbsoluteLayout.LayoutParams) currentLengthText.getLayoutParams();
        currentLengthParams.x = textWidth + sideIntervalLeft + contentInterval;
        currentLengthParams.width = statusWidth;
        currentLengthText.setLayoutParams(currentLengthParams);
    }

    public void setRequireLength(final int requireLength) {
        final MiamiInputToolbar self = this;
        getActivity().runOnUiThread(new Runnable() {

            public void run() {
                self.editText.setRequireLength(requireLength);
                boolean isOverLength = self.editText.isOverRequireLength();
                okButton.setVisibility(isRemainView || !isOverLength ? View.INVISIBLE : View.VISIBLE);
                okDisableButton.setVisibility(isRemainView || isOverLength ? View.INVISIBLE : View.VISIBLE);

                // animationフラグ更新
                okButtonAnimationFlag = isOverLength;

            }

        });
    }

    public void setInputType(final int inputType) {

        final MiamiInputToolbar self = this;
        getActivity().runOnUiThread(new Runnable() {

            public void run() {
                self.key = KeyType.getKeyType(inputType);
                self.editText.setTextFilter(self.key.getFilter());

            }

        });

    }

    public void setReturnKeyType(final int returnKeyType) {
        final MiamiInputToolbar self = this;
        getActivity().runOnUiThread(new Runnable() {

            public void run() {
                ReturnKeyType key = ReturnKeyType.getReturnKeyType(returnKeyType);
                self.editText.setImeOptions(key.getType());
            }

        });
    }

    public void setIsPropagateTouch(final boolean isPropagateTouch) {
        // Written on the caller's thread and read by onTouch; the scroll view's flag is updated on
        // the UI thread.
        this.isConsumeTouch = !isPropagateTouch;

        MiamiInputToolbar self = this;
        getActivity().runOnUiThread(new Runnable() {

            public void run() {
                self.scrollView.setStopPropagation(!isPropagateTouch);
            }
        });

    }

    public void setMaxLines(final int maxLines) {
        MiamiInputToolbar self = this;
        getActivity().runOnUiThread(new Runnable() {

            public void run() {
                // Takes effect on the next line-count change; the current bar height is not
                // recomputed.
                self.maxLines = maxLines;
            }
        });
    }

    public void setIsMultiLine(final boolean isMultiLine) {
        MiamiInputToolbar self = this;
        getActivity().runOnUiThread(new Runnable() {

            public void run() {
                self.editText.setSingleLine(!isMultiLine);
            }
        });
    }

    public boolean isShown() {

        return isLaunched.get();
    }

    public void setEnabledAutoComplete(boolean isEnabled) {
        this.isEnabledAutoComplete = isEnabled;
        final MiamiInputToolbar self = this;
        getActivity().runOnUiThread(new Runnable() {

            public void run() {
                // The field is read inside the runnable, so several quick calls all apply the most
                // recent value.
                if (self.isEnabledAutoComplete) {
                    self.editText.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE
                    );
                } else {
                    self.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                }
            }
        });

    }

    public void setEnabledBreak(final boolean isEnabled) {
        final MiamiInputToolbar self = this;
        getActivity().runOnUiThread(new Runnable() {

            public void run() {
                self.editText.setEnabledBreak(isEnabled);
            }
        });
    }

    public void setModalBackgroundColor(final int a, final int r, final int g, final int b) {


        final MiamiInputToolbar self = this;
        getActivity().runOnUiThread(new Runnable() {

            public void run() {
                self.scrollView.setBackgroundColor(Color.argb(a, r, g, b));
            }

        });

    }


    /**
     * Views are changed directly here, not posted, so this must be called on the UI thread.
     */
    public void setEnabledRemainView(final boolean isRemainView) {
        this.isRemainView = isRemainView;
        okButton.setVisibility(!isRemainView && okButtonAnimationFlag ? View.VISIBLE : View.INVISIBLE);
        okDisableButton.setVisibility(!isRemainView && !okButtonAnimationFlag ? View.VISIBLE : View.INVISIBLE);
        keyboardButton.setVisibility(isRemainView ? View.VISIBLE : View.INVISIBLE);
    }


    /**
     * toolbarTopまでの距離取得
     * ※単位はpixel
     *
     * @return toolbarTop距離
     */
    public float getToolbarTopHeight() {

        Point size = MiamiHelper.getWinSize();
        Rect r = new Rect();
        getWindowVisibleDisplayFrame(r);
        AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) barLayout.getLayoutParams();
        int height = layoutParams.height;
        return (size.y - r.bottom) + height;
    }

    /**
     * モーダルバックグラウンド等
     *
     * @param isEnabledModalBackgroundTouch
     */
    public void setEnableModalBackgroundTouch(final boolean isEnabledModalBackgroundTouch) {
        this.isEnabledModalBackgroundTouch = isEnabledModalBackgroundTouch;
    }

    /**
     * Reads the field directly, without going through the UI thread.
     */
    public String getText() {
        return this.editText.getInputValue();
    }

    /*
	 * override methods
	 */
    // ボタンタップ
    public void onClick(View view) {

        if (view.equals(okButton)) {
            // U+0085 characters are stripped before the text is sent; native onInputChanged
            // receives the text without this step.
            final String replaceText = editText.getInputValue().replace("\u0085", "");
            final MiamiInputToolbar self = this;
            MiamiHelper.runOnGLThread(new Runnable() {

                public void run() {
                    self.onPointerDownOk(self.getPointer(), replaceText);
                }

            });
        } else if (view.equals(keyboardButton)) {
            editText.requestFocus();
        }
    }

    // イベント直前を取る
    public void onFocusChange(View view, boolean hasFocus) {
        final MiamiInputToolbar self = this;
        isFocused = hasFocus;
        // Gaining focus shows the keyboard and the send buttons regardless of remain-view mode,
        // then notifies native onInputBegan.
        if (hasFocus && view.equals(editText)) {

            //キーボード
            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            okButton.setVisibility(okButtonAnimationFlag ? View.VISIBLE : View.INVISIBLE);
            okDisableButton.setVisibility(okButtonAnimationFlag ? View.INVISIBLE : View.VISIBLE);
            keyboardButton.setVisibility(View.INVISIBLE);
            bottomBorder.setBackgroundColor(MiamiHelper.getColor(R.color.V2_LIGHT_BASIC));


            MiamiHelper.runOnGLThread(new Runnable() {

                public void run() {

                    // 通知
                    self.onInputBegan(self.getPointer());

                }
            });

        } else if (view.equals(editText)) {
            okButton.setVisibility(isRemainView || !okButtonAnimationFlag ? View.INVISIBLE : View.VISIBLE);
            okDisableButton.setVisibility(isRemainView ||  okButtonAnimationFlag ? View.INVISIBLE : View.VISIBLE);
            keyboardButton.setVisibility(isRemainView ? View.VISIBLE : View.INVISIBLE);
            MiamiHelper.runOnGLThread(new Runnable() {
                public void run() {

                    // 通知
                    self.onInputEnded(self.getPointer());

                }
            });

        }
    }

    /*
         * IMEでの画面遷移を見つける intefarce ViewTreeObserver.OnGlobalLayoutListener
         */
    public void onGlobalLayout() {
        // Ignores layout passes while the bar is not attached.
        if (!isLaunched.get()) {
            return;
        }
        /**
         * Size でレイアウト位置の制御を行う
         */
        Point size = MiamiHelper.getWinSize();
        Rect r = new Rect();
        getWindowVisibleDisplayFrame(r);

        // キーボードの表示非表示で画面の実効領域が切り替わる
        // よって当該領域からキーボードの有無を取得することが可能である
        int diff = size.y - r.bottom;
        // Scrolls the overlay up by the keyboard height; with no keyboard and remain-view off, it
        // scrolls by a fixed 500 pixels instead.
        scrollView.scrollTo(0, diff == 0 && !isRemainView ? 500 : diff);

        // Removes the bar only when the keyboard goes from shown to hidden; the first layout,
        // where both heights are zero, does not remove it.
        if (diff == 0 && beforeHeight > 0 && !isRemainView) {
            remove();
            beforeHeight = diff;
        } else {
            beforeHeight = diff;
        }
    }

    /*
	 * contentLayout領域外のタッチをモーダル背景のタッチとして捕捉し、閉じる処理を行う
	 */
    public boolean onTouch(View view, MotionEvent event) {
        // This handler is registered on both contentLayout and this view, so anything other than
        // contentLayout counts as a tap on the modal background.
        if (view.equals(contentLayout)) {
            // バー内のタッチは消費する
            return true;
        }
        /*
		 * カスタムモーダルビューに対してモーダルビューがあるときはcallbackを返さない
		 */
        if (!isEnabledModalBackgroundTouch) {
            return false;
        }
        // In remain-view mode a background tap only closes the keyboard; otherwise it removes the
        // whole bar. Native code is notified in both cases.
        if (isRemainView) {
            hideKeyboard();
        } else {
            remove();
        }
        final MiamiInputToolbar self = this;
        MiamiHelper.runOnGLThread(new Runnable() {

            public void run() {
                self.onTapModalBackground(self.getPointer());
            }
        });
        return isConsumeTouch;
    }

    public void onPointerDownReturnkey(MiamiEditText view, String text) {
        // The return key does nothing until the text meets the required length.
        if (!view.isOverRequireLength()) {
            return;
        }
        hideKeyboard();
        final String replaceText = text.replace(
                "\u0085", "");
        final MiamiInputToolbar self = this;
        MiamiHelper.runOnGLThread(new Runnable() {

            public void run() {
                self.onPointerDownReturn(self.getPointer(), replaceText);
            }

        });

    }

    /**
     * Runs on every text change. It updates the remaining count, for example max 140 with 25
     * characters gives 115, and cross-fades the two send buttons when the required-length state
     * flips while focused. In every case it forwards the text to native onInputChanged.
     */
    public void onChange(final MiamiEditText view, final String text) {
        currentLengthText.setText(String.valueOf(view.getMaxLength() - text.length()));
        final boolean isActiveButton = view.isOverRequireLength();
        if (isFocused && okButtonAnimationFlag != isActiveButton) {
            okButtonAnimationFlag = isActiveButton;
            // Both buttons are made visible so that both alpha animations can be seen; the end
            // listener then hides the one that faded out.
            okButton.setVisibility(View.VISIBLE);
            okDisableButton.setVisibility(View.VISIBLE);
            ObjectAnimator anim = ObjectAnimator.ofFloat(okButton, "alpha", isActiveButton ? 0.0f : 1.0f,
                    isActiveButton ? 1.0f : 0.0f);
            anim.setDuration(150);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    okButton.setVisibility(isActiveButton ? View.VISIBLE : View.INVISIBLE);
                    okDisableButton.setVisibility(isActiveButton ? View.INVISIBLE : View.VISIBLE);
                }
            });
            anim.start();
            ObjectAnimator anim2 = ObjectAnimator.ofFloat(okDisableButton, "alpha", isActiveButton ? 1.0f : 0.0f,
                    isActiveButton ? 0.0f : 1.0f);
            anim2.setDuration(150);
            anim2.setInterpolator(new AccelerateDecelerateInterpolator());
            anim2.start();
        }

        final MiamiInputToolbar self = this;
        MiamiHelper.runOnGLThread(new Runnable() {

            public void run() {
                self.onInputChanged(self.getPointer(), text);
            }

        });

    }

    /**
     * Line counts above maxLines are ignored, so the bar stops growing at maxLines.
     */
    public void onChangeLine(final MiamiEditText view, int lineCount) {
        if (maxLines < lineCount) {
            return;
        }

        Rect r = new Rect();
        editText.getLineBounds(0, r);


        int textHeight = MiamiHelper.getPixel(R.dimen.bar_content_height);

        int linesHeight = r.height() * lineCount;
        // A single line keeps the base content height; more lines use the measured first-line
        // height times the line count. For example, a 40-pixel line times 3 gives 120.
        int textHeightNewLine = lineCount <= 1 ? textHeight : linesHeight;


        int containerHeight = MiamiHelper.getWinSize().y;
        // Twice the vertical padding from init. With bar 100 and content 60 this is 40, so three
        // lines give a bar of 160 whose y is the screen height minus 160.
        int barMarginHeight = ((barHeight - textHeight) / 2) * 2;

        AbsoluteLayout.LayoutParams barLayoutParams = (AbsoluteLayout.LayoutParams) barLayout.getLayoutParams();
        barLayoutParams.height = textHeightNewLine + barMarginHeight;
        barLayoutParams.y = containerHeight - barLayoutParams.height;
        barLayout.setLayoutParams(barLayoutParams);


        view.setMaxHeight(textHeightNewLine);
        AbsoluteLayout.LayoutParams containerParams = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
        containerParams.height = textHeightNewLine;
        view.setLayoutParams(containerParams);
        view.setHeight(textHeightNewLine);
        // A factor of 1.0 puts the border's bottom edge on the bar's new bottom.
        moveToMountPoint(bottomBorder, barLayoutParams.height, 1.0f);

        FrameLayout.LayoutParams cParams = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
        cParams.height = barLayoutParams.height;
        contentLayout.setLayoutParams(cParams);
        // Re-centres the label and buttons on the grown field's midline; with the values above
        // that is 60 + 20 = 80.
        refleshButtonPositionY((textHeightNewLine / 2) + ((barHeight - textHeight) / 2));
    }


    /**
     * The label is centred on y, and each button is centred BUTTON_MARGIN_VERTICAL dp lower.
     */
    private void refleshButtonPositionY(int y) {
        // ラベルとボタンを指定のy座標を中心に配置する

        int buttonMargin = LayoutUtil.dp2px(BUTTON_MARGIN_VERTICAL);
        moveToMountPoint(currentLengthText, y, 0.5f);
        moveToMountPoint(okButton, y + buttonMargin, 0.5f);
        moveToMountPoint(okDisableButton, y + buttonMargin, 0.5f);
        moveToMountPoint(keyboardButton, y + buttonMargin, 0.5f);
    }

    /**
     * ビューのレイアウトの中心を渡されたy座標に移動
     *
     * @param view
     * @param y
     * @param offset
     */
    private void moveToMountPoint(View view, int y, float offset) {
        if (view == null) {
            return;
        }
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
        // offset is the fraction of the view's height placed above y. For example, 0.5 centres the
        // view: with height 40 and y 60, the top is at 40. A factor of 1.0 puts the bottom edge at
        // y. A view with no layout yet is skipped.
        params.y = y - (int) ((params.height * offset));
        view.setLayoutParams(params);
    }

    /**
     * キーボードを隠し、ボタンの表示を更新する
     */
    private void hideKeyboard() {
        //キーボードを隠す
        inputMethodManager.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // Button visibility here follows the same rules as losing focus, since clearFocus below
        // only fires onFocusChange if the field held focus.
        okButton.setVisibility(isRemainView || !okButtonAnimationFlag ? View.INVISIBLE : View.VISIBLE);
        okDisableButton.setVisibility(isRemainView || okButtonAnimationFlag ? View.INVISIBLE : View.VISIBLE);
        keyboardButton.setVisibility(isRemainView ? View.VISIBLE : View.INVISIBLE);
        bottomBorder.setBackgroundColor(MiamiHelper.getColor(R.color.V2_LIGHT_BASIC));
        editText.clearFocus();

    }

    /**
     * Runs whenever the overlay scrolls, including the keyboard-driven scrollTo in onGlobalLayout,
     * and calls the native method directly rather than posting it to the GL thread.
     */
    public void onScrollChanged(int x, int y) {
        // The reported height adds the bar's base height to the scroll view's vertical offset.
        this.onChangeHeight(this.getPointer(),y+this.barHeight);
    }

    /**
     * The back key behaves like a background tap without the native notification: in remain-view
     * mode it closes only the keyboard, otherwise it removes the bar.
     */
    public void onPointerDownBackkey(int keycode, KeyEvent event) {
        if (!isRemainView) {
            remove();
        } else {
            hideKeyboard();
        }
    }
    /*
	 * override methods
	 */

}
