/*
 * An input bar that floats over an activity's root view and reports its events to native code
 * through the pointer passed to the constructor. The constructor blocks until init has built the
 * view tree on the UI thread. Public setters post their work to the UI thread, while UI events
 * (focus, text change, OK tap, return key, back key, scroll) go to native callbacks on the GL
 * thread. show and remove attach and detach the wrapping scroll view, guarded by a lock and an
 * atomic flag. onGlobalLayout scrolls that wrapper by the measured keyboard height so the bar sits
 * above the keyboard, and removes the toolbar once the keyboard closes.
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
import jp.co.cyberagent.miami.type.ReturnKeyType;
import jp.co.cyberagent.miami.util.LayoutUtil;
import jp.co.cyberagent.miami.widget.MiamiEditText;
import jp.co.cyberagent.miami.widget.MiamiTouchThroghtScrollView;
import jp.co.cyberagent.miami.widget.factory.MiamiEditTextFactory;
import jp.co.cyberagent.miami.widget.layout.MiamiAbsoluteLayout;
import jp.co.cyberagent.miami.widget.layout.MiamiFrameLayout;

public class MiamiFreeInputToolbar extends MiamiAbsoluteLayout implements View.OnTouchListener,
        ViewTreeObserver.OnGlobalLayoutListener, View.OnFocusChangeListener, View.OnClickListener,
        MiamiEditText.OnPointerDownBackkeyListener, MiamiEditText.OnPointerDownReturnkeyListener,
        MiamiEditText.OnChangeTextListener, MiamiTouchThroghtScrollView.OnScrollChangedListener {

    private static final MiamiLogger log = LoggerFactory
            .getGeneral(MiamiFreeInputToolbar.class);
    /**
     * Wraps this layout and is the view actually added to and removed from the decor root.
     * Scrolling it by the keyboard height lifts the bar.
     */
    private MiamiTouchThroghtScrollView scrollView;
    private MiamiFrameLayout barLayout;
    private AbsoluteLayout contentLayout;
    private MiamiFrameLayout bottomBorder;
    private MiamiEditText editText;
    private Button okButton;
    private Button okDisableButton;
    private int maxLines = Integer.MAX_VALUE;
    /**
     * Stays UNDEFINED_HEIGHT until setHeight stores the caller's height. setHeight writes it on
     * the calling thread, not the UI thread.
     */
    private int textViewHeight = UNDEFINED_HEIGHT;
    private int barHeight;
    private int keyboardBgHeight;
    private final static int UNDEFINED_HEIGHT = -1;
    /**
     * Value that onTouch returns for touches outside the bar. It is the inverse of the flag passed
     * to setIsPropagateTouch.
     */
    private boolean isConsumeTouch = false;
    private String okButtonTitle;
    /**
     * Last active state that onChange animated to. It starts false, so the first crossfade runs
     * when the text first reaches the required length.
     */
    private boolean okButtonAnimationFlag = false;
    /**
     * True while scrollView is attached to the root view. It is flipped only inside the UI-thread
     * runnables of show and remove.
     */
    private AtomicBoolean isLaunched = new AtomicBoolean(false);
    private volatile boolean isEnabledAutoComplete = true;
    private InputMethodManager inputMethodManager;
    /**
     * Keyboard height seen by the previous onGlobalLayout. A change from a positive value to zero
     * is read as the keyboard closing.
     */
    private int beforeHeight = 0;
    /**
     * Makes the isLaunched check and the posting of the runnable atomic with respect to concurrent
     * show and remove calls.
     */
    private Lock lock = new ReentrantLock();

    private final static int BORDER_HEIGHT = 1;
    private final static float OKBUTTON_TEXT_SIZE = 22;
    private final static int BAR_HEIGHT = 48;
    private final static int KEYBOARD_BG_HEIGHT = 108;
    private final static int CONTENT_HEIGHT = 30;
    private final static int SIDE_MARGIN = 16;
    private final static int SENDBUTTON_WIDTH = 40;
    private final static int SENDBUTTON_HEIGHT = 26;

    /**
     * Can be called from a non-UI thread. The latch makes it wait until init has finished on the
     * UI thread. On the UI thread itself, runOnUiThread runs init immediately, so the latch is
     * already at zero before await. If the wait is interrupted, only a warning is logged and the
     * constructor may return before init has run.
     */
    public MiamiFreeInputToolbar(long pointer) {
        super(pointer, ClayHelper.getActivity());
        final CountDownLatch latch = new CountDownLatch(1);
        final MiamiFreeInputToolbar thiz = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                thiz.init();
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
     * UIスレッドで呼ぶ
     */
    private void init() {
        inputMethodManager =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        Point winSize = MiamiHelper.getWinSize();
        int scrWidth = winSize.x;
        int scrHeight = winSize.y;
        barHeight = LayoutUtil.dp2px(BAR_HEIGHT);
        int contentHeight = LayoutUtil.dp2px(CONTENT_HEIGHT);
        int contentMargin = (barHeight - contentHeight) / 2;
        int sideMargin = LayoutUtil.dp2px(SIDE_MARGIN);
        int okButtonWidth = LayoutUtil.dp2px(SENDBUTTON_WIDTH);
        int okButtonHeight = LayoutUtil.dp2px(SENDBUTTON_HEIGHT);
        int okdisableButtonMargin = scrWidth - okButtonWidth;
        int editTextWidth = okdisableButtonMargin - sideMargin * 2;

        keyboardBgHeight = LayoutUtil.dp2px(KEYBOARD_BG_HEIGHT);

        barLayout = new MiamiFrameLayout(getContext());
        // The bar layout is taller than the bar by keyboardBgHeight but is placed so that only
        // barHeight shows at the screen bottom. The extra white area below the screen fills the
        // gap behind the bar when the scroll view lifts it.
        int barLayoutHeight = keyboardBgHeight + barHeight;
        AbsoluteLayout.LayoutParams barParams = new AbsoluteLayout.LayoutParams(scrWidth,
                barLayoutHeight,
                0, scrHeight - barHeight);
        barLayout.setLayoutParams(barParams);
        barLayout.setBackgroundColor(MiamiHelper.getColor(R.color.V2_WHITE));
        addView(barLayout);

        contentLayout = new AbsoluteLayout(getContext());
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(scrWidth,
                barHeight);
        contentLayout.setLayoutParams(contentParams);
        // Touches on the bar itself go to onTouch, which returns true for contentLayout. Taps on
        // the bar therefore never close the toolbar.
        contentLayout.setOnTouchListener(this);
        barLayout.addView(contentLayout);

        int topBorderHeight = LayoutUtil.dp2px(BORDER_HEIGHT);
        MiamiFrameLayout topBorderLayout = new MiamiFrameLayout(getContext());
        AbsoluteLayout.LayoutParams topBorderParams = new AbsoluteLayout.LayoutParams(scrWidth,
                topBorderHeight,
                0, 0);
        topBorderLayout.setLayoutParams(topBorderParams);
        topBorderLayout.setBackgroundColor(MiamiHelper.getColor(R.color.V2_WHITE));
        contentLayout.addView(topBorderLayout);

        // Its y is later recomputed by moveToMountPoint when updateTextView changes the content
        // height.
        bottomBorder = new MiamiFrameLayout(getContext());
        AbsoluteLayout.LayoutParams bottomBorderParams =
                new AbsoluteLayout.LayoutParams(scrWidth,
                        topBorderHeight,
                        0,
                        barHeight - topBorderHeight);
        bottomBorder.setLayoutParams(bottomBorderParams);
        bottomBorder.setBackgroundColor(MiamiHelper.getColor(R.color.V2_LIGHT_BASIC));
        contentLayout.addView(bottomBorder);

        editText = MiamiEditTextFactory.createChatEditText(getContext());
        AbsoluteLayout.LayoutParams editTextParams =
                new AbsoluteLayout.LayoutParams(editTextWidth, contentHeight, sideMargin,
                        contentMargin);
        editText.setLayoutParams(editTextParams);
        editText.setOnFocusChangeListener(this);
        editText.setOnPointerDownBackkeyListener(this);
        editText.setOnPointerDownReturnkeyListener(this);
        editText.setEnabledBreak(true);
        editText.setSingleLine(false);
        editText.setOnChangeTextListener(this);
        editText.setGravity(Gravity.LEFT | Gravity.TOP);
        editText.setTextSize(12);
        editText.setPadding(36, 0, 36, 0);
        editText.setBorderStrokeDrawable(MiamiHelper.getColor(R.color.V2_LIGHT_MEDIUM),
                MiamiHelper.getColor(R.color.V2_LIGHT_BASIC), contentHeight / 2);
        contentLayout.addView(editText);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Both buttons receive this same LayoutParams object and so occupy the same rectangle.
        // onChange crossfades between them. Changing y through okButton in updateTextView mutates
        // the object the disabled button also holds.
        AbsoluteLayout.LayoutParams buttonParams = new AbsoluteLayout.LayoutParams(okButtonWidth,
                okButtonHeight, okdisableButtonMargin - sideMargin, contentMargin);
        okDisableButton = (Button) inflater.inflate(R.layout.miami_icon_button, null);
        okDisableButton.setLayoutParams(buttonParams);
        okDisableButton.setText(MiamiHelper.getString(R.string.SEND_DEACTIVE));
        okDisableButton.setTypeface(MiamiHelper.getMiamiFont());
        okDisableButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, OKBUTTON_TEXT_SIZE);
        okDisableButton.setVisibility(View.INVISIBLE);
        contentLayout.addView(okDisableButton);

        okButton = (Button) inflater.inflate(R.layout.miami_icon_button, null);
        okButton.setLayoutParams(buttonParams);
        okButton.setText(MiamiHelper.getString(R.string.SEND));
        okButton.setTypeface(MiamiHelper.getMiamiFont());
        okButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, OKBUTTON_TEXT_SIZE);
        okButton.setOnClickListener(this);
        okButton.setVisibility(View.VISIBLE);
        contentLayout.addView(okButton);

        // This layout becomes the scroll view's only child. The scroll view, not this layout, is
        // what show adds to the window.
        scrollView = new MiamiTouchThroghtScrollView(getContext());
        scrollView.addView(this);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setOnScrollChangedListener(this);

        // A full-screen white view placed just below the screen. It makes this layout's content
        // twice the screen height, which gives scrollTo room to scroll by the keyboard height.
        View hideBackLayout = new View(getContext());
        AbsoluteLayout.LayoutParams hideBacklayoutParams =
                new AbsoluteLayout.LayoutParams(scrWidth, scrHeight, 0, scrHeight);
        hideBackLayout.setLayoutParams(hideBacklayoutParams);
        hideBackLayout.setBackgroundColor(MiamiHelper.getColor(R.color.V2_WHITE));
        addView(hideBackLayout);

        // Called on every layout pass of the window. onGlobalLayout uses it to measure the soft
        // keyboard.
        getViewTreeObserver().addOnGlobalLayoutListener(this);

        setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        // Lets this layout take touches and focus outside the bar. Those touches reach onTouch and
        // close the toolbar.
        setFocusableInTouchMode(true);
        setOnTouchListener(this);

    }

    /**
     * The early isLaunched check only avoids posting needless work. The compareAndSet inside the
     * runnable is the real transition, so repeated posts add the scroll view at most once.
     */
    public void show() {
        lock.lock();
        try {
            if (isLaunched.get()) {
                return;
            }
            final MiamiFreeInputToolbar thiz = this;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!thiz.isLaunched.compareAndSet(false, true)) {
                        return;
                    }

                    ((ViewGroup) thiz.getActivity().getWindow().getDecorView().getRootView())
                            .addView(thiz.scrollView);
                }
            });
        } finally {
            lock.unlock();
        }
    }

    /**
     * The UI-thread steps run in this order: hide the keyboard while the window token is still
     * attached, detach the scroll view, give focus back to the GL surface, then notify native code
     * on the GL thread.
     */
    public void remove() {
        lock.lock();
        try {
            if (!isLaunched.get()) {
                return;
            }
            final MiamiFreeInputToolbar thiz = this;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!thiz.isLaunched.compareAndSet(true, false)) {
                        return;
                    }
                    thiz.hideKeyboard();
                    ((ViewGroup) thiz.getActivity().getWindow().getDecorView().getRootView())
                            .removeView(thiz.scrollView);
                    MiamiHelper.getGLSurfaceView().requestFocus();
                    MiamiHelper.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            thiz.onRemove(thiz.getPointer());
                        }
                    });
                    // Resetting beforeHeight to zero keeps a later show from mistaking the
                    // keyboard's initial zero height for a close.
                    thiz.beforeHeight = 0;
                }
            });
        } finally {
            lock.unlock();
        }
    }

    public void setPlaceholder(final String placeholder) {
        final MiamiFreeInputToolbar thiz = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                thiz.editText.setHint(placeholder);
            }
        });
    }

    public void setOkButtonTitle(final String btnTitle) {
        final MiamiFreeInputToolbar thiz = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                thiz.okButtonTitle = btnTitle;
                thiz.okButton.setText(btnTitle);
            }
        });
    }

    public void setHidden(final boolean isHidden) {

        final MiamiFreeInputToolbar thiz = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isHidden) {
                    thiz.scrollView.setVisibility(View.INVISIBLE);
                } else {
                    thiz.scrollView.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    public void focus() {
        final MiamiFreeInputToolbar thiz = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                thiz.editText.requestFocus();
            }
        });
    }

    public void blur() {
        final MiamiFreeInputToolbar thiz = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                thiz.hideKeyboard();
            }
        });
    }

    public void clear() {
        final MiamiFreeInputToolbar thiz = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                thiz.editText.clearText();
            }
        });
    }

    /**
     * Moves the cursor to the end of the new text. It then calls onChange directly, so the OK
     * button state and native code are updated just as for typed input.
     */
    public void setText(final String text) {
        final MiamiFreeInputToolbar thiz = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                thiz.editText.setText(text);
                thiz.editText.setSelection(text.length());
                thiz.onChange(thiz.editText, thiz.editText.getInputValue());
            }
        });
    }

    public void setReturnKeyType(final int returnKeyType) {
        final MiamiFreeInputToolbar thiz = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                thiz.editText
                        .setImeOptions(ReturnKeyType.getReturnKeyType(returnKeyType).getType());
            }
        });
    }

    /**
     * isConsumeTouch is updated immediately on the caller's thread. The scroll view's propagation
     * setting changes later, on the UI thread.
     */
    public void setIsPropagateTouch(final boolean isPropagate) {
        isConsumeTouch = !isPropagate;
        final MiamiFreeInputToolbar thiz = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                thiz.scrollView.setStopPropagation(!isPropagate);
            }
        });
    }

    public void setMaxLines(final int lines) {
        final MiamiFreeInputToolbar thiz = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                thiz.maxLines = lines;
            }
        });
    }

    public void setIsMultiLine(final boolean isMultiLine) {
        final MiamiFreeInputToolbar thiz = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                thiz.editText.setSingleLine(!isMultiLine);
            }
        });
    }

    /**
     * Reports whether the toolbar is attached rather than view visibility, so setHidden(true) does
     * not make this false.
     */
    @Override
    public boolean isShown() {
        return isLaunched.get();
    }

    /**
     * The field is volatile and the runnable reads it rather than the parameter. When several
     * calls are queued, each runnable applies the latest value.
     */
    public void setEnabledAutoComplete(final boolean isEnabled) {
        isEnabledAutoComplete = isEnabled;

        final MiamiFreeInputToolbar thiz = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (thiz.isEnabledAutoComplete) {
                    thiz.editText.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                            | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);

                } else {
                    thiz.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                }
            }
        });
    }

    public void setEnabledBreak(final boolean isEnabled) {
        final MiamiFreeInputToolbar thiz = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                thiz.editText.setEnabledBreak(isEnabled);
            }
        });
    }

    /**
     * The height goes through updateTextView, which adds the status bar height before resizing the
     * edit text and bar.
     */
    public void setHeight(final int textHeight) {
        textViewHeight = textHeight;

        final MiamiFreeInputToolbar thiz = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                thiz.updateTextView(textHeight);
            }
        });
    }

    public void setModalBackgroundColor(final int alpha, final int red, final int green,
            final int blue) {
        final MiamiFreeInputToolbar thiz = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                thiz.scrollView.setBackgroundColor(Color.argb(alpha, red, green, blue));
            }
        });
    }

    /**
     * Only okButton is registered with this listener. The inactive button has no click listener,
     * so taps on it send nothing.
     */
    @Override
    public void onClick(View v) {
        if (!v.equals(okButton)) {
            return;
        }
        final MiamiFreeInputToolbar thiz = this;
        MiamiHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                thiz.onPointerDownOk(thiz.getPointer(), thiz.editText.getInputValue());
            }
        });
    }

    /**
     * When the edit text loses focus, native code is told input ended. Focus changes on other
     * views are ignored. When the edit text gains focus, the keyboard is requested and input-began
     * is sent.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus || !v.equals(editText)) {

            if (v.equals(editText)) {
                final MiamiFreeInputToolbar thiz = this;
                MiamiHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        thiz.onInputEnded(thiz.getPointer());
                    }
                });
            }
            return;
        }

        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

        bottomBorder.setBackgroundColor(MiamiHelper.getColor(R.color.V2_LIGHT_BASIC));

        final MiamiFreeInputToolbar thiz = this;
        MiamiHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                thiz.onInputBegan(thiz.getPointer());
            }
        });
    }

    /**
     * The keyboard height is the window height minus the bottom of the visible frame. For example,
     * with a window of 1920 and a visible bottom of 1100, it is 820, and the scroll view scrolls
     * up 820 so the bar sits on the keyboard. Going from a positive height to zero removes the
     * toolbar. remove also resets beforeHeight on the UI thread later.
     */
    @Override
    public void onGlobalLayout() {
        if (!isLaunched.get()) {
            return;
        }

        Point winSize = MiamiHelper.getWinSize();
        Rect r = new Rect();
        getWindowVisibleDisplayFrame(r);
        int keyboardHeight = winSize.y - r.bottom;
        scrollView.scrollTo(0, keyboardHeight);
        if (keyboardHeight == 0 && beforeHeight > 0) {
            remove();
            beforeHeight = keyboardHeight;
        } else {
            beforeHeight = keyboardHeight;
        }
    }

    /**
     * Touches on the bar are consumed so it stays open. Any other touch on this layout closes the
     * toolbar, and whether the touch passes further depends on setIsPropagateTouch.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.equals(contentLayout)) {
            return true;
        }
        remove();
        return isConsumeTouch;
    }

    /**
     * The return key does nothing until the text reaches the edit text's required length.
     * Otherwise the keyboard is hidden and the text is sent to native code.
     */
    @Override
    public void onPointerDownReturnkey(MiamiEditText inputView, final String text) {

        if (!inputView.isOverRequireLength()) {
            return;
        }
        hideKeyboard();
        final MiamiFreeInputToolbar thiz = this;
        MiamiHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                thiz.onPointerDownReturn(thiz.getPointer(), text);
            }
        });
    }

    /**
     * The 150 ms crossfade runs only when the active state flips. Both buttons are made visible
     * during the fade, and the end listener hides whichever one faded out. Native code is notified
     * on every change, even when no animation runs.
     */
    @Override
    public void onChange(MiamiEditText inputView, final String text) {
        final boolean isOkButtonActive = inputView.isOverRequireLength();
        if (okButtonAnimationFlag != isOkButtonActive) {
            okButtonAnimationFlag = isOkButtonActive;
            okButton.setVisibility(View.VISIBLE);
            okDisableButton.setVisibility(View.VISIBLE);
            ObjectAnimator transparencyAnimator =
                    ObjectAnimator.ofFloat(okButton, "alpha", isOkButtonActive ? 0.f : 1.f,
                            isOkButtonActive ? 1.f : 0.f);
            transparencyAnimator.setDuration(150);
            transparencyAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            transparencyAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    okButton.setVisibility(isOkButtonActive ? View.VISIBLE : View.INVISIBLE);
                    okDisableButton.setVisibility(isOkButtonActive ? View.INVISIBLE : View.VISIBLE);
                }
            });
            transparencyAnimator.start();

            ObjectAnimator transparencyAnimatorDisable =
                    ObjectAnimator.ofFloat(okDisableButton, "alpha", isOkButtonActive ? 1.f : 0.f,
                            isOkButtonActive ? 0.f : 1.f);
            transparencyAnimatorDisable.setDuration(150);
            transparencyAnimatorDisable.setInterpolator(new AccelerateDecelerateInterpolator());
            transparencyAnimatorDisable.start();
        }

        final MiamiFreeInputToolbar thiz = this;
        MiamiHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                thiz.onInputChanged(thiz.getPointer(), text);
            }
        });
    }

    /**
     * Aligns the view's bottom edge to mountPoint. For example, with a mountPoint of 166 and a
     * height of 52, y becomes 114. A null view is ignored.
     */
    private void moveToMountPoint(View v, int mountPoint) {
        if (v == null) {
            return;
        }

        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) v.getLayoutParams();
        params.y = mountPoint - params.height;
        v.setLayoutParams(params);
    }

    /**
     * Clearing focus from the edit text fires onFocusChange with hasFocus false, which sends
     * input-ended to native code.
     */
    private void hideKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        bottomBorder.setBackgroundColor(MiamiHelper.getColor(R.color.V2_LIGHT_BASIC));
        editText.clearFocus();

    }

    /**
     * Reports the height covered from the screen bottom: the scroll offset (keyboard height) plus
     * the bar. For example, 820 plus 96 gives 916.
     */
    @Override
    public void onScrollChanged(int left, final int top) {
        final MiamiFreeInputToolbar thiz = this;
        MiamiHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                thiz.onChangeHeight(thiz.getPointer(), top + thiz.barHeight);
            }
        });
    }

    /**
     * Example at density 2 with a height of 100 and a status bar of 48: the edit text becomes 148
     * and the container becomes 148 plus 2 times 18, which is 184. The bar's y becomes scrHeight
     * minus 184, and the OK button's bottom is placed at 166. The bar layout's own height is left
     * unchanged.
     */
    private void updateTextView(int height) {
        int scrHeight = MiamiHelper.getWinSize().y;
        int contentHeight = LayoutUtil.dp2px(CONTENT_HEIGHT);
        int contentMargin = (barHeight - contentHeight) / 2;

        int statusBarHeight = MiamiHelper.getStatusBarHeight();
        int newHeight = height + statusBarHeight;

        editText.setMaxHeight(newHeight);

        AbsoluteLayout.LayoutParams params =
                (AbsoluteLayout.LayoutParams) editText.getLayoutParams();
        params.height = newHeight;
        editText.setLayoutParams(params);
        editText.setHeight(newHeight);

        FrameLayout.LayoutParams containerParams =
                (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
        containerParams.height = newHeight + contentMargin * 2;
        contentLayout.setLayoutParams(containerParams);

        int topBorderHeight = LayoutUtil.dp2px(BORDER_HEIGHT);
        moveToMountPoint(bottomBorder, containerParams.height - topBorderHeight);

        AbsoluteLayout.LayoutParams barParams =
                (AbsoluteLayout.LayoutParams) barLayout.getLayoutParams();
        barParams.y = scrHeight - containerParams.height;
        barLayout.setLayoutParams(barParams);
        moveToMountPoint(okButton, containerParams.height - contentMargin);
    }

    /**
     * The back key pressed in the edit text closes the toolbar the same way an outside tap does.
     */
    @Override
    public void onPointerDownBackkey(int keyCode, KeyEvent event) {
        remove();
    }

    /**
     * Native callbacks keyed by the pointer. Each call site in this class invokes them through
     * runOnGLThread.
     */
    private native void onRemove(long pointer);

    private native void onChangeHeight(long pointer, int height);

    private native void onInputBegan(long pointer);

    private native void onInputEnded(long pointer);

    private native void onInputChanged(long pointer, String text);

    private native void onPointerDownReturn(long pointer, String text);

    private native void onPointerDownOk(long pointer, String text);

}
