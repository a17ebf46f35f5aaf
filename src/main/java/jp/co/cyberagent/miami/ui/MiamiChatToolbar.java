/*
 * Builds and runs a chat input toolbar that sits over the activity window: a growing multi-line
 * text field, a send button that swaps with a close button, a mode-change button, a strip of
 * toolbar stickers and a paged sticker panel with optional tabs. Public setters and commands may
 * be called off the UI thread, so they post their work with runOnUiThread; the constructor and
 * resetStickerView block until that work has run. User events go the other way: they are posted
 * with MiamiHelper.runOnGLThread to native callbacks, and most of these carry getPointer(). The
 * toolbar is the child of a scroll view attached to the decor root. Scrolling that view by the
 * keyboard height or the sticker panel height lifts the bar and shows what lies below the screen.
 * inputMode and isLaunched decide which layout path each callback takes.
 */
package jp.co.cyberagent.miami.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.cyberagent.clay.ClayHelper;
import jp.co.cyberagent.miami.MiamiHelper;
import jp.co.cyberagent.miami.R;
import jp.co.cyberagent.miami.adapter.MiamiStickerFragmentPagerAdapter;
import jp.co.cyberagent.miami.data.Sticker;
import jp.co.cyberagent.miami.data.StickerSeries;
import jp.co.cyberagent.miami.logger.LoggerFactory;
import jp.co.cyberagent.miami.logger.MiamiLogger;
import jp.co.cyberagent.miami.type.ActionType;
import jp.co.cyberagent.miami.type.SeriesType;
import jp.co.cyberagent.miami.util.LayoutUtil;
import jp.co.cyberagent.miami.widget.MiamiEditText;
import jp.co.cyberagent.miami.widget.MiamiStickerFragment;
import jp.co.cyberagent.miami.widget.MiamiTouchThroghtScrollView;
import jp.co.cyberagent.miami.widget.factory.MiamiEditTextFactory;
import jp.co.cyberagent.miami.widget.layout.MiamiAbsoluteLayout;
import jp.co.cyberagent.miami.widget.layout.MiamiFrameLayout;

/**
 * One instance listens to all of its own child views (edit text, buttons, scroll view, pager, tab
 * host, sticker fragments), so each callback first works out which view fired by comparing against
 * the fields below.
 */
public class MiamiChatToolbar extends MiamiAbsoluteLayout implements View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener,
        View.OnFocusChangeListener, View.OnClickListener, MiamiEditText.OnPointerDownBackkeyListener,
        MiamiEditText.OnPointerDownReturnkeyListener, MiamiEditText.OnChangeTextListener, MiamiEditText.OnChangeLineListener,
        MiamiTouchThroghtScrollView.OnScrollChangedListener, MiamiStickerFragment.OnClickStickerListener,
        MiamiStickerFragment.OnClickGotoSceneListener, TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
    /**
     * Used only to log an interrupted wait on a CountDownLatch, in the constructor and in
     * resetStickerView.
     */
    private static final MiamiLogger log = LoggerFactory.getGeneral(MiamiChatToolbar.class);

    /**
     * Sizes from here down are dp values converted with LayoutUtil.dp2px before use; the two
     * *_TEXT_SIZE constants are passed as SP units instead.
     */
    private static final int BUTTON_MARGIN_VERTICAL = 2;

    /**
     * Thickness of the top and bottom borders of the chat bar and of the border under the sticker
     * strip.
     */
    private static final int BORDER_HEIGHT = 1;

    /**
     * The send and close buttons share this width and SENDBUTTON_HEIGHT, because both use the same
     * layout params.
     */
    private static final int SENDBUTTON_WIDTH = 30;

    /**
     * Also used as the height of the edit text and the mode-change button in
     * composeChatBarContent, and as the right padding reserved in adjustEditTextRightPadding.
     */
    private static final int MODECHANGEBUTTON_WIDTH = 30;

    private static final float SENDBUTTON_TEXT_SIZE = 22;

    private static final int SENDBUTTON_MARGIN = 12;

    private static final int MODECHANGEBUTTON_MARGIN = 10;

    private static final float MODECHANGEBUTTON_TEXT_SIZE = 22;

    private static final int SENDBUTTON_HEIGHT = 26;

    /**
     * One-line height of the edit text; onChangeLine adds CONTENT_LINE_HEIGHT for each extra line,
     * so 3 lines give 30 + 20 * 2 = 70 dp.
     */
    private static final int CONTENT_HEIGHT = 30;

    private static final int SIDE_MARGIN = 16;

    /**
     * The vertical margin around the edit text comes from this value: (48 - 30) / 2 = 9 dp above
     * and below.
     */
    private static final int CHAT_BAR_HEIGHT = 48;

    /**
     * Counted in the bar height only while isEnabledSticker is true (see onChangeLine).
     */
    private static final int STICKER_BAR_HEIGHT = 44;

    private static final int CONTENT_LINE_HEIGHT = 20;

    /**
     * Width of each cell in the horizontal toolbar-sticker strip built by createSticker.
     */
    private static final int SMALL_STICKER_WIDTH = 70;

    private MiamiEditText editText;

    /**
     * sendButton and closeButton share one set of layout params, so they overlap exactly;
     * updateSendButtonEnablility decides which one is visible.
     */
    private Button sendButton;

    private Button closeButton;

    /**
     * Its label is switched between the STAMP and KEYBOARD strings by updateModeChangeButton,
     * following inputMode.
     */
    private Button modeChangeButton;

    /**
     * Created with a placeholder y; onChangeLine moves it to the bottom edge of the chat bar each
     * time the line count changes.
     */
    private MiamiFrameLayout bottomBorder;

    /**
     * Holds chatContentLayout on top and stickerContentLayout below it; its y is kept so that its
     * bottom meets the bottom of the window.
     */
    private AbsoluteLayout barLayout;

    private AbsoluteLayout chatContentLayout;

    private AbsoluteLayout stickerContentLayout;

    /**
     * Inflated by updateStickerView and placed just below the visible window, so it only shows
     * once the scroll view scrolls up. It is null before the first build and after
     * resetStickerView.
     */
    private View stickerComponent;

    /**
     * Wraps this toolbar and is attached to the decor root. Its vertical scroll offset is what
     * lifts the bar above the keyboard or the sticker panel.
     */
    private MiamiTouchThroghtScrollView scrollView;

    private InputMode inputMode;

    private HorizontalScrollView stickerToolbarScrollView;

    /**
     * Pixel heights computed once in init; onChangeLine grows the chat part with the line count
     * but declares its own local sticker height.
     */
    private int chatBarHeight;

    private int stickerBarHeight;

    /**
     * Set only when more than one series exists at updateStickerView; getCurrentTab falls back to
     * 0 while it is null.
     */
    private TabHost tabHost;

    private TabWidget tabWidget;

    /**
     * Underline view inside the tab host, resized and shifted by update() as the pager scrolls.
     */
    private View indicator;

    /**
     * Null until updateStickerView runs; setTransitionButtonEnabled checks for that, while
     * setCurrentTab, onTabChanged and reloadStickerData use it directly.
     */
    private ViewPager pager;

    /**
     * Serialises show and remove, so a launch-state check and the posting of its runnable are not
     * interleaved with the opposite call.
     */
    private Lock lock = new ReentrantLock();

    // trueの場合は戻るキーでツールバーを閉じる
    // falseの場合は、GLSurfaceViewのonKeyDownに渡す
    private boolean isHandleBackKey = true;

    /**
     * onChangeLine ignores any line count above this, so the bar stops growing at maxLines lines.
     */
    private int maxLines = Integer.MAX_VALUE;

    private InputMethodManager inputMethodManager;

    // 直前に表示していた入力モード
    private InputMode lastInputMode;

    // 前回表示していたタブ
    private int prevTabIndex = 0;

    /**
     * Copied into every series created by addStickerSeries and pushed into existing fragments by
     * setTransitionButtonEnabled.
     */
    private boolean transitionButtonEnabled = true;

    /**
     * Read by onChangeLine to decide whether the sticker strip height is added to the bar height.
     */
    private boolean isEnabledSticker = false;

    /**
     * true selects the cross-fade between the send and close buttons; false keeps only the send
     * button, enabled or disabled by the text.
     */
    private boolean isEnabledCloseButton = true;

    private boolean isEnabledModeChangeButton = true;

    /**
     * Stored only when setSendButtonTitle runs and then applied to sendButton.
     */
    private String sendButtonTitle;

    /**
     * Last send-active state used by the cross-fade. Change events that keep the same empty or
     * non-empty state therefore do not restart the animations.
     */
    private boolean sendButtonAnimationFlag = false;

    /**
     * Flipped only on the UI thread with compareAndSet, in show and remove; isShown reports it and
     * onGlobalLayout ignores layout passes while it is false.
     */
    private AtomicBoolean isLaunched = new AtomicBoolean(false);

    /**
     * Set by deleteView before its teardown runs, so focus changes fired during that teardown send
     * nothing to native code.
     */
    private AtomicBoolean isDeleted = new AtomicBoolean(false);

    /**
     * Tracked so that onPageSelected knows whether onPageScrolled has already moved the indicator.
     */
    private int scrollingState = ViewPager.SCROLL_STATE_IDLE;

    /**
     * The position in this list is the seriesIndex used by addSticker, removeStickerData and
     * reloadStickerData, and also the pager page and tab index.
     */
    private List<StickerSeries> serieses = new ArrayList<>();

    /**
     * Filled by addToolbarSticker and turned into the horizontal strip by
     * updateToolbarStickerView.
     */
    private List<Sticker> toolbarStickers = new ArrayList<>();

    /**
     * The index values are the integers that open(int) receives.
     */
    private enum InputMode {
        NONE(-1),
        TEXT(0),
        STICKER(1);

        private int index;

        private InputMode(int i) {
            index = i;
        }

        /**
         * Linear search over the constants by index; 1 gives STICKER, and any value that matches
         * none, for example 5, gives NONE.
         */
        public static InputMode valueOf(int i) {
            for (InputMode inputMode : values()) {
                if (inputMode.index == i) {
                    return inputMode;
                }
            }
            return NONE;
        }
    }

    /**
     * Blocks the calling thread until init has run on the UI thread, so every child view exists
     * once construction returns. If the wait is interrupted, the exception message is logged and
     * the constructor returns without waiting further.
     */
    public MiamiChatToolbar(long ptr) {
        super(ptr, ClayHelper.getActivity());
        final CountDownLatch latch = new CountDownLatch(1);
        final MiamiChatToolbar chatToolbar = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatToolbar.init();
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
     * 初期化
     */
    private void init() {
        // lastInputMode starts as TEXT, so the first open() call without a mode focuses the text
        // field and does not open the sticker view.
        inputMode = InputMode.NONE;
        lastInputMode = InputMode.TEXT;
        // Set InputMethodManager impl
        inputMethodManager = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        Point winSize = MiamiHelper.getWinSize();
        int width = winSize.x;
        int height = winSize.y;

        // Set chatBar and stickerBar height
        chatBarHeight = LayoutUtil.dp2px(CHAT_BAR_HEIGHT);
        stickerBarHeight = LayoutUtil.dp2px(STICKER_BAR_HEIGHT);
        // Starting height covers both bars; the first onChangeLine, which show runs, recomputes it
        // from isEnabledSticker.
        int barHeight = chatBarHeight + stickerBarHeight;

        barLayout = new AbsoluteLayout(getContext());
        // The y value puts the bottom of the bar at the bottom of the window. With bars of 144 and
        // 132 px in a window 1920 px tall, y is 1920 - 276 = 1644.
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(width,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, height - barHeight);
        barLayout.setLayoutParams(params);
        addView(barLayout);

        chatContentLayout = new AbsoluteLayout(getContext());
        params = new AbsoluteLayout.LayoutParams(width, chatBarHeight, 0, 0);
        chatContentLayout.setLayoutParams(params);
        //تغيير لون الخلفية
        chatContentLayout.setBackgroundColor(MiamiHelper.getColor(R.color.V2_WHITE));
        // onTouch returns true for this layout, so touches on the bar background are consumed
        // here.
        chatContentLayout.setOnTouchListener(this);
        barLayout.addView(chatContentLayout);

        stickerContentLayout = new AbsoluteLayout(getContext());
        // Placed directly below the chat bar; onChangeLine moves its y when the chat bar grows.
        params = new AbsoluteLayout.LayoutParams(width, stickerBarHeight, 0, chatBarHeight);
        stickerContentLayout.setLayoutParams(params);
        //تغيير لون الخلفية
        stickerContentLayout.setBackgroundColor(MiamiHelper.getColor(R.color.V2_WHITE));
        stickerContentLayout.setOnTouchListener(this);
        barLayout.addView(stickerContentLayout);

        // Both compose methods read chatBarHeight and stickerBarHeight, so they must run after
        // those are set above.
        composeChatBarContent();

        composeStickerBarContent();

        // Making this toolbar the scroll view's child is what lets scrollTo in onGlobalLayout,
        // openStickerView, blur and remove move the whole bar.
        scrollView = new MiamiTouchThroghtScrollView(getContext());
        scrollView.addView(this);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setOnScrollChangedListener(this);
        //تغيير لون الخلفية
        View view = new View(getContext());
        // A white block one window tall, starting at the bottom edge of the window, fills the area
        // that comes into view when the scroll view scrolls up.
        view.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, 0, height));
        view.setBackgroundColor(MiamiHelper.getColor(R.color.V2_WHITE));
        this.addView(view);

        // OnGlobalLayoutListener
        getViewTreeObserver().addOnGlobalLayoutListener(this);

        setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Lets this view take focus in touch mode, so key events not handled by the edit text
        // reach onKeyDown.
        setFocusableInTouchMode(true);
        setOnTouchListener(this);
        // Both stay hidden until show() runs.
        scrollView.setVisibility(View.INVISIBLE);
        barLayout.setVisibility(View.INVISIBLE);
        // Attaching the scroll view to the decor root overlays the toolbar on the whole activity
        // window.
        ViewGroup rootView = (ViewGroup) getActivity().getWindow().getDecorView().getRootView();
        rootView.addView(scrollView);
    }

    /**
     * チャットバーの内容を構成
     */
    private void composeChatBarContent() {
        getEnabledSticker();

        int width = MiamiHelper.getWinSize().x;

        // ボタンのサイズ
        int mButtonHeight = LayoutUtil.dp2px(MODECHANGEBUTTON_WIDTH);
        // Centres a 30 dp control in the 48 dp bar: (48 - 30) / 2 = 9 dp from the top.
        int mTopMargin = (chatBarHeight - mButtonHeight) / 2;
        int mSideMargin = LayoutUtil.dp2px(SIDE_MARGIN);
        int sButtonWidth = LayoutUtil.dp2px(SENDBUTTON_WIDTH);
        int sButtonHeight = LayoutUtil.dp2px(SENDBUTTON_HEIGHT);
        int sButtonMargin = LayoutUtil.dp2px(SENDBUTTON_MARGIN);
        int mButtonWidth = LayoutUtil.dp2px(MODECHANGEBUTTON_WIDTH);
        // Initial width leaves room for both buttons and the margins, for example 360 - 30 - 30 -
        // 32 - 12 = 256 dp on a 360 dp wide window. onChangeLine later widens it.
        int mEditTextWidth = width - sButtonWidth - mButtonWidth - mSideMargin * 2 - sButtonMargin;

        int mButtonMargin = LayoutUtil.dp2px(MODECHANGEBUTTON_MARGIN);
        int mButtonMarginVertical = LayoutUtil.dp2px(BUTTON_MARGIN_VERTICAL);

        int borderHeight = LayoutUtil.dp2px(BORDER_HEIGHT);

        MiamiFrameLayout frameLayout;

        // 上ボーダー
        frameLayout = new MiamiFrameLayout(getContext());
        // Top border at y 0, full width, in white.
        frameLayout.setLayoutParams(
                new AbsoluteLayout.LayoutParams(width, borderHeight, 0, 0));
        frameLayout.setBackgroundColor(MiamiHelper.getColor(R.color.V2_WHITE));
        chatContentLayout.addView(frameLayout);

        // 下ボーダー（位置はonChangeLineで合わせる）
        bottomBorder = new MiamiFrameLayout(getContext());
        AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(width,
                borderHeight, 0, 1);
        bottomBorder.setLayoutParams(layoutParams);
        // LIGHT_DISABLE
        bottomBorder.setBackgroundColor(MiamiHelper.getColor(R.color.V2_LIGHT_DISABLE));
        chatContentLayout.addView(bottomBorder);

        // メッセージボックス
        editText = MiamiEditTextFactory.createChatEditText(getContext());
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(mEditTextWidth,
                mButtonHeight, mSideMargin, mTopMargin);
        editText.setLayoutParams(params);
        editText.setOnFocusChangeListener(this);
        editText.setOnPointerDownBackkeyListener(this);
        editText.setOnPointerDownReturnkeyListener(this);
        editText.setOnChangeTextListener(this);
        editText.setOnChangeLineListener(this);
        editText.setSingleLine(false);
        editText.setEnabledBreak(true);
        editText.setTextSize(12);
        // Left padding of 36 raw pixels, not converted from dp; the right padding is replaced
        // later by adjustEditTextRightPadding.
        editText.setPadding(36, 0, 0, 0);
        editText.setBorderStrokeDrawable(MiamiHelper.getColor(R.color.V2_LIGHT_MEDIUM),
                MiamiHelper.getColor(R.color.V2_LIGHT_BASIC), mButtonHeight / 2);
        chatContentLayout.addView(editText);

        // ステッカーモードボタン
        LayoutInflater inflate = getActivity().getLayoutInflater();
        // Inflated with a null parent, so the XML root's layout params are not applied; explicit
        // AbsoluteLayout params are set on the next lines.
        modeChangeButton = (Button) inflate.inflate(R.layout.miami_icon_button, null);
        // x puts the mode button to the left of the send button: window width minus send width,
        // mode width, send margin, side margin and mode margin.
        AbsoluteLayout.LayoutParams mbParams = new AbsoluteLayout.LayoutParams(mButtonWidth,
                mButtonHeight,
                width - sButtonWidth - mButtonWidth - sButtonMargin - mSideMargin - mButtonMargin,
                mTopMargin + mButtonMarginVertical);
        modeChangeButton.setLayoutParams(mbParams);
        modeChangeButton.setText(MiamiHelper.getString(R.string.STAMP));
        modeChangeButton.setTypeface(MiamiHelper.getMiamiFont());
        modeChangeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, MODECHANGEBUTTON_TEXT_SIZE);
        modeChangeButton.setOnClickListener(this);
        chatContentLayout.addView(modeChangeButton);

        // 送信ボタン
        AbsoluteLayout.LayoutParams sbParams
                = new AbsoluteLayout.LayoutParams(
                sButtonWidth, sButtonHeight, width - sButtonWidth - mSideMargin,
                mTopMargin + mButtonMarginVertical);
        // 無効時のボタン
        closeButton = (Button) inflate.inflate(R.layout.miami_icon_button_gray, null);
        // Both buttons get the same sbParams, at x = width - send width - side margin, so they
        // overlap at the right edge.
        closeButton.setLayoutParams(sbParams);
        closeButton.setText(MiamiHelper.getString(R.string.SEND_DEACTIVE));
        closeButton.setTypeface(MiamiHelper.getMiamiFont());
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, SENDBUTTON_TEXT_SIZE);
        closeButton.setOnClickListener(this);
        closeButton.setVisibility(View.VISIBLE);
        chatContentLayout.addView(closeButton);
        // 有効時のボタン
        sendButton = (Button) inflate.inflate(R.layout.miami_icon_button, null);
        sendButton.setLayoutParams(sbParams);
        sendButton.setText(MiamiHelper.getString(R.string.SEND));
        sendButton.setTypeface(MiamiHelper.getMiamiFont());
        sendButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, SENDBUTTON_TEXT_SIZE);
        sendButton.setOnClickListener(this);
        // 最初は無効にしておく
        sendButton.setVisibility(View.INVISIBLE);
        chatContentLayout.addView(sendButton);

        // With empty text the send-active state is false, which equals the initial flag, so the
        // call returns at once and the visibilities set above stay as they are.
        updateSendButtonEnablility("");
        // Applies isEnabledModeChangeButton to the button's visibility and reserves right padding
        // in the edit text for it.
        updateModeChangeButtonEnablility();
    }

    /**
     * Puts a horizontal scroll view for toolbar stickers, filled later by
     * updateToolbarStickerView, across the sticker strip, with a grey border near its bottom.
     */
    private void composeStickerBarContent() {
        int width = MiamiHelper.getWinSize().x;

        int borderHeight = LayoutUtil.dp2px(BORDER_HEIGHT);

        // Sticker toolbar
        stickerToolbarScrollView = new HorizontalScrollView(getContext());
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
                width, stickerBarHeight, 0, 0);
        stickerToolbarScrollView.setLayoutParams(params);
        stickerToolbarScrollView.setHorizontalScrollBarEnabled(false);
        stickerContentLayout.addView(stickerToolbarScrollView);

        MiamiFrameLayout frameLayout = new MiamiFrameLayout(getContext());
        frameLayout.setLayoutParams(
                new AbsoluteLayout.LayoutParams(width, borderHeight, 0, stickerBarHeight - 2));
        frameLayout.setBackgroundColor(MiamiHelper.getColor(R.color.V2_LIGHT_DISABLE));
        stickerContentLayout.addView(frameLayout);
    }

    /**
     * Makes the toolbar visible. The lock guards the fast check, while the real state change
     * happens on the UI thread, where compareAndSet turns any duplicate posted runnable into a
     * no-op. Before anything becomes visible, onChangeLine(editText, 0) lays the bar out at
     * one-line height and reports that height to native code.
     */
    public void show() {
        try {
            lock.lock();
            // Already launched: nothing is posted.
            if (isLaunched.get()) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Repeats the check atomically on the UI thread, because a remove posted
                    // earlier may still be waiting to run there.
                    if (!isLaunched.compareAndSet(false, true)) {
                        return;
                    }

                    // UIスレッドで実行
                    onChangeLine(editText, 0);
                    scrollView.setVisibility(VISIBLE);
                    barLayout.setVisibility(VISIBLE);
                }
            });
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reverses show on the UI thread: hides the keyboard, clears focus, scrolls back to rest,
     * hides the views, returns focus to the GL view and then tells native code through onRemove on
     * the GL thread.
     */
    public void remove() {
        lock.lock();
        try {

            if (!isLaunched.get()) {
                return;
            }

            final MiamiChatToolbar chatToolbar = this;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the call that turns isLaunched from true to false does the teardown, so
                    // two remove runnables in a row do not notify native code twice.
                    if (!isLaunched.compareAndSet(true, false)) {
                        return;
                    }

                    // UIスレッドで実行
                    hideKeyboard();
                    // hideKeyboard has already cleared the edit text's focus; this also covers any
                    // other focused child of the toolbar.
                    View focusedChild = chatToolbar.getFocusedChild();
                    if (focusedChild != null) {
                        focusedChild.clearFocus();
                    }
                    scrollView.clearFocus();
                    // Back at scroll 0, the bar sits at the window bottom again, ready for the
                    // next show.
                    scrollView.scrollTo(0, 0);
                    scrollView.setVisibility(INVISIBLE);
                    barLayout.setVisibility(INVISIBLE);

                    // Returns key focus to the GL view, so later key events go there rather than
                    // to the hidden toolbar.
                    MiamiHelper.getGLSurfaceView().requestFocus();
                    // 入力終了の通知
                    MiamiHelper.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            chatToolbar.onRemove(chatToolbar.getPointer());
                        }
                    });
                }
            });
        } finally {
            lock.unlock();
        }
    }

    /**
     * Detaches the toolbar from the window for good. isDeleted is set on the calling thread before
     * the teardown runs, so the clearFocus calls below hit onFocusChange's early return and do not
     * post onInputEnded. isLaunched is left unchanged here.
     */
    public void deleteView() {
        isDeleted.set(true);

        final MiamiChatToolbar chatToolbar = this;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideKeyboard();
                View focusedChild = chatToolbar.getFocusedChild();
                if (focusedChild != null) {
                    focusedChild.clearFocus();
                }
                scrollView.clearFocus();
                ViewGroup rootView = (ViewGroup) getActivity().getWindow().getDecorView()
                        .getRootView();
                rootView.removeView(scrollView);
                MiamiHelper.getGLSurfaceView().requestFocus();
            }
        });
    }

    /**
     * Sets the hint shown while the edit text is empty, on the UI thread.
     */
    public void setPlaceholder(final String placeholder) {
        final MiamiChatToolbar chatToolbar = this;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatToolbar.editText.setHint(placeholder);
            }
        });
    }

    /**
     * The new title goes only to sendButton; closeButton keeps its own text.
     */
    public void setSendButtonTitle(final String title) {
        final MiamiChatToolbar chatToolbar = this;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatToolbar.sendButtonTitle = title;
                chatToolbar.sendButton.setText(chatToolbar.sendButtonTitle);
            }
        });
    }

    /**
     * Requesting focus triggers onFocusChange, which opens the soft keyboard, switches to TEXT
     * mode and posts onInputBegan.
     */
    public void focus() {
        final MiamiChatToolbar chatToolbar = this;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatToolbar.editText.requestFocus();
            }
        });
    }

    /**
     * Unlike remove, this keeps the toolbar launched and visible. It hides the keyboard (and with
     * it the sticker component), scrolls the bar back to rest and hands focus to the GL view.
     */
    public void blur() {
        final MiamiChatToolbar chatToolbar = this;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatToolbar.hideKeyboard();
                chatToolbar.scrollView.scrollTo(0, 0);
                MiamiHelper.getGLSurfaceView().requestFocus();
            }
        });
    }

    /**
     * Empties the edit text on the UI thread.
     */
    public void clear() {
        final MiamiChatToolbar chatToolbar = this;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatToolbar.editText.clearText();
            }
        });
    }

    /**
     * Passes the length limit to the edit text on the UI thread.
     */
    public void setMaxLength(final int maxLength) {
        final MiamiChatToolbar chatToolbar = this;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatToolbar.editText.setMaxLength(maxLength);
            }
        });
    }

    /**
     * With line breaks enabled the IME action is NONE, so Return goes to the text; otherwise the
     * keyboard offers a Send action, which reaches onPointerDownReturnkey.
     */
    public void setEnabledBreak(final boolean isEnabled) {
        final MiamiChatToolbar chatToolbar = this;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatToolbar.editText.setEnabledBreak(isEnabled);
                chatToolbar.editText.setImeOptions(isEnabled ? EditorInfo.IME_ACTION_NONE :
                        EditorInfo.IME_ACTION_SEND);
            }
        });
    }

    public boolean getEnabledSticker() {
        return isEnabledSticker;
    }

    /**
     * Only stored, not posted; the change shows at the next onChangeLine, for example at the next
     * show.
     */
    public void setEnabledSticker(boolean isEnabled) {
        this.isEnabledSticker = isEnabled;
    }

    /**
     * Re-runs the send/close decision at once with the current text, so the toolbar switches
     * between the cross-fade mode and the enable/disable mode.
     */
    public void setEnabledCloseButton(boolean isEnabled) {
        this.isEnabledCloseButton = isEnabled;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateSendButtonEnablility(editText.getInputValue());
            }
        });
    }

    /**
     * The visibility change and the edit text's right padding are both applied on the UI thread.
     */
    public void setEnabledModeChangeButton(boolean isEnabled) {
        this.isEnabledModeChangeButton = isEnabled;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateModeChangeButtonEnablility();
            }
        });
    }

    /**
     * Reports whether the toolbar is launched, not the View's own visibility.
     */
    @Override
    public boolean isShown() {
        return isLaunched.get();
    }

    /**
     * Appends a series whose index is its position in serieses, converts type with
     * SeriesType.valueOf, gives it the current transition-button flag and an empty sticker list
     * for addSticker to fill.
     */
    public void addStickerSeries(String name, int type) {
        StickerSeries sticker = new StickerSeries(name, SeriesType.valueOf(type),
                transitionButtonEnabled);
        sticker.setStickerList(new ArrayList<Sticker>());
        serieses.add(sticker);
    }

    /**
     * Appends one sticker to the series at seriesIndex; an index at or past the end of serieses is
     * ignored. The colour string goes through parseColor, so a bad code becomes 0.
     */
    public void addSticker(int seriesIndex, String value, String imageFilePath, int valueType,
                           String valueInfo, String colorCode, String label, boolean isNew,
                           long startTime, long endTime, boolean enabled) {
        if (serieses.size() <= seriesIndex) {
            return;
        }

        serieses.get(seriesIndex).getStickerList().add(new Sticker(value, imageFilePath,
                ActionType.valueOf(valueType), valueInfo, parseColor(colorCode),
                label, isNew, startTime, endTime, enabled));
    }

    /**
     * Toolbar stickers have no series; they are shown only after updateToolbarStickerView rebuilds
     * the strip.
     */
    public void addToolbarSticker(String value, String imageFilePath,
                                  int valueType, String valueInfo, String colorCode, String label,
                                  boolean isNew, long startTime, long endTime, boolean enabled) {
        toolbarStickers.add(new Sticker(value, imageFilePath,
                ActionType.valueOf(valueType), valueInfo, parseColor(colorCode),
                label, isNew, startTime, endTime, enabled));
    }

    /**
     * Empties the sticker list but keeps the series, so the indices of the other series stay valid
     * for reloadStickerData.
     */
    public void removeStickerData(int seriesIndex) {
        if (serieses.size() <= seriesIndex) {
            return;
        }

        serieses.get(seriesIndex).getStickerList().clear();
    }

    /**
     * The strip keeps its old views until updateToolbarStickerView runs again.
     */
    public void removeToolbarStickerData() {
        toolbarStickers.clear();
    }

    /**
     * Expects six hex digits without '#': "FF0000" becomes "#99FF0000". A null or empty code
     * returns 0, and so does a code Color.parseColor rejects; an eight-digit code, for example,
     * makes a ten-digit string and throws.
     */
    private static int parseColor(String colorCode) {
        if (!TextUtils.isEmpty(colorCode)) {
            try {
                // アルファ値 0x99 を付加して解析する
                return Color.parseColor("#99" + colorCode);
            } catch (IllegalArgumentException e) {
                // 不正な色の場合は無視
            }
        }
        // 0 is a fully transparent colour.
        return 0;
    }

    /**
     * Builds the sticker panel from serieses: a pager adapter with one item per series, a
     * component placed just below the window, tabs only when there is more than one series, and a
     * return to prevTabIndex. Each call adds a new stickerComponent without removing the old one;
     * resetStickerView is what removes it.
     */
    public void updateStickerView() {
        final MiamiChatToolbar chatToolbar = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // AndroidのUIスレッドから呼び出さないとエラーになる
                LayoutInflater inflater = getActivity().getLayoutInflater();

                // Uses the activity's framework FragmentManager, not a support-library one.
                MiamiStickerFragmentPagerAdapter adapter =
                        new MiamiStickerFragmentPagerAdapter(getActivity().getFragmentManager());

                // シーンへのイベントをセット
                adapter.setOnClickGotoSceneListener(chatToolbar);
                adapter.setOnClickStickerListener(chatToolbar);

                // アダプタにデータをセット
                for (StickerSeries data : serieses) {
                    adapter.addItem(data);
                }

                // viewpagerを置く
                FrameLayout frameRoot = (FrameLayout) inflater.inflate(R.layout.sticker_pager, null);
                pager = frameRoot.findViewById(R.id.sticker_viewpager);
                pager.setAdapter(adapter);
                pager.setOnPageChangeListener(chatToolbar);
                // Keeps up to three pages on each side of the current one alive instead of
                // destroying them.
                pager.setOffscreenPageLimit(3);

                // 背景を置く
                Point winSize = MiamiHelper.getWinSize();
                stickerComponent = inflater.inflate(R.layout.sticker_component, null);
                // y = window height keeps the panel just out of view until openStickerView scrolls
                // up by getStickerScrollHeight.
                stickerComponent.setLayoutParams(new AbsoluteLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        0, winSize.y));
                addView(stickerComponent);

                // 下地のViewを置く
                FrameLayout frameLayout = stickerComponent.findViewById(R.id.sticker_frame);
                frameLayout.addView(frameRoot);

                // Tabs, and the tab-frame height they fill, exist only when there are two or more
                // series; with one series, tabHost, tabWidget and indicator stay as they were.
                if (serieses.size() > 1) {
                    // シリーズが複数あれば、タブを表示
                    FrameLayout tabLayout = (FrameLayout) inflater.inflate(R.layout.sticker_tab, null);
                    // viewPagerと連携するViewGroup（こいつがないとタブ表示できない）
                    tabHost = tabLayout.findViewById(android.R.id.tabhost);
                    // A TabHost found by id, not hosted by a TabActivity, needs setup() before
                    // tabs can be added.
                    tabHost.setup();
                    tabWidget = tabHost.findViewById(android.R.id.tabs);
                    indicator = tabHost.findViewById(R.id.indicator);

                    // タブのview
                    FrameLayout layout = stickerComponent.findViewById(R.id.sticker_tab_frame);
                    // タブを設定
                    for (int i = 0; i < adapter.getCount(); i++) {
                        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.tab_title, null);
                        TextView tabIcon = view.findViewById(R.id.tab_icon);
                        tabIcon.setText(adapter.getPageIcon(i));
                        tabIcon.setTypeface(MiamiHelper.getMiamiFont());
                        TextView tabTitle = view.findViewById(R.id.tab_title);
                        tabTitle.setText(adapter.getPageTitle(i));
                        // The tab tag is the index as a string; onTabChanged parses it back with
                        // Integer.valueOf.
                        tabHost.addTab(tabHost.newTabSpec(String.valueOf(i))
                                .setIndicator(view)
                                .setContent(android.R.id.tabcontent));
                    }
                    tabHost.setOnTabChangedListener(chatToolbar);
                    layout.addView(tabLayout);

                    // 有効化したタイミングでインディケータの初期化をする
                    update(0, 0);
                } else {
                    // タブを表示しない場合は、(タブレイアウトの高さを入れなくて済むように)ViewPagerFragmentのlayoutParmasを変更する
                    ViewGroup.LayoutParams frameRootParams = frameRoot.getLayoutParams();
                    // Takes over the tab frame's height, so the panel is exactly
                    // getStickerScrollHeight tall, the distance openStickerView scrolls.
                    frameRootParams.height = MiamiHelper.getPixel(R.dimen.sticker_frame_height)
                            + MiamiHelper.getPixel(R.dimen.sticker_tab_frame_height);
                    frameRoot.setLayoutParams(frameRootParams);
                    // sticker_frameのlayoutParamsも合わせる
                    ViewGroup.LayoutParams pagerParms = frameLayout.getLayoutParams();
                    pagerParms.height = frameRootParams.height;
                    frameLayout.setLayoutParams(pagerParms);
                }

                // setCurrentTab posts another runnable, so the pager moves to prevTabIndex only
                // after this build has finished.
                setCurrentTab(prevTabIndex);
            }
        });
    }

    /**
     * Rebuilds the whole strip from toolbarStickers on each call; removeAllViews drops the
     * previous row first.
     */
    public void updateToolbarStickerView() {
        final MiamiChatToolbar chatToolbar = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stickerToolbarScrollView.removeAllViews();
                LinearLayout stickersRoot = new LinearLayout(getContext());
                stickersRoot.setOrientation(LinearLayout.HORIZONTAL);
                stickerToolbarScrollView.addView(stickersRoot);

                for (Sticker sticker : chatToolbar.toolbarStickers) {
                    stickersRoot.addView(createSticker(sticker));
                }
            }
        });
    }

    /**
     * Blocks the caller until the UI thread has removed the sticker component. It saves the
     * current tab in prevTabIndex and empties serieses, so the caller can add series again and
     * call updateStickerView.
     */
    public void resetStickerView() {
        // CountDownLatchで他のスレッドを待たせる
        final CountDownLatch latch = new CountDownLatch(1);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //AndroidのUIスレッドから呼び出さないとエラーになる
                if (stickerComponent != null) {
                    synchronized (stickerComponent) {
                        if (stickerComponent != null) {
                            // Saved before removal, so the next updateStickerView reopens the same
                            // tab.
                            prevTabIndex = getCurrentTab();
                            removeView(stickerComponent);
                            stickerComponent = null;
                            serieses.clear();
                        }
                    }
                }
                // Counted down outside the null check, so the caller is released even when nothing
                // was built.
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
     * Builds one strip cell SMALL_STICKER_WIDTH wide and as tall as the sticker strip. A full-size
     * touch view comes first, then the thumbnail and the two thin side borders, all drawn on top
     * of the touch view's pressed colour.
     */
    private View createSticker(final Sticker sticker) {
        int width = LayoutUtil.dp2px(SMALL_STICKER_WIDTH);
        // ここにボタン関係のっける
        AbsoluteLayout container = new AbsoluteLayout(getContext());
        container.setLayoutParams(new LinearLayout.LayoutParams(width, stickerBarHeight));

        // タッチ用のボタン
        View view = new View(getContext());
        view.setLayoutParams(new AbsoluteLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
        final MiamiChatToolbar chatToolbar = this;
        view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // DOWN darkens the cell, UP sends the sticker's id as a HISTORY_STICKER click
                    // from history and restores white, and CANCEL restores white without sending
                    // anything.
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundColor(MiamiHelper.getColor(R.color.V2_ALPHA10_DARK_STRONGER));
                        break;
                    case MotionEvent.ACTION_UP:
                        chatToolbar.onClickSticker(sticker.getId(),
                                SeriesType.HISTORY_STICKER, true);
                        v.setBackgroundColor(MiamiHelper.getColor(R.color.V2_WHITE));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        v.setBackgroundColor(MiamiHelper.getColor(R.color.V2_WHITE));
                        break;
                    default:
                        break;
                }
                // Returning true for every event claims the gesture, so UP and CANCEL are
                // delivered to this view.
                return true;
            }
        });
        container.addView(view);

        // サムネイルのViewを作成
        ImageView thumbnail = new ImageView(getContext());
        thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
        thumbnail.setLayoutParams(new AbsoluteLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
        container.addView(thumbnail);
        // 画像の取得
        String imagePath = sticker.getThumbnailUrl();
        // Picasso loads the thumbnail asynchronously into the ImageView.
        Picasso.with(getActivity()).load(imagePath).into(thumbnail);

        int borderHeight = LayoutUtil.dp2px(BORDER_HEIGHT);

        // 左右の境界線 borderHeight
        MiamiFrameLayout frameLayout = new MiamiFrameLayout(getContext());
        // Half the border thickness, in integer pixels: a 3 px border gives 1 px lines, while a 1
        // px border gives 0 px, so no line shows.
        frameLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(
                borderHeight / 2, stickerBarHeight, 0, 0));
        frameLayout.setBackgroundColor(MiamiHelper.getColor(R.color.V2_WHITE));
        container.addView(frameLayout);

        frameLayout = new MiamiFrameLayout(getContext());
        frameLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(
                borderHeight / 2, stickerBarHeight, width - borderHeight, 0));
        frameLayout.setBackgroundColor(MiamiHelper.getColor(R.color.V2_WHITE));
        container.addView(frameLayout);

        return container;
    }

    /**
     * Read by onPointerDownBackkey: true closes the toolbar with remove(), false passes the key to
     * the GL view.
     */
    public void setIsHandleBackKey(boolean isHandleBackKey) {
        this.isHandleBackKey = isHandleBackKey;
    }

    /**
     * Written on the UI thread, the same thread on which onChangeLine reads it.
     */
    public void setMaxLines(final int maxLines) {
        final MiamiChatToolbar chatToolbar = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatToolbar.maxLines = maxLines;
            }
        });
    }

    // 前回開いていた時のモードを開く
    public void open() {
        // lastInputMode is only ever TEXT (set in init and onFocusChange) or STICKER (set in
        // openStickerView), so this reopens the last visible mode.
        final MiamiChatToolbar chatToolbar = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (chatToolbar.lastInputMode == InputMode.TEXT) {
                    chatToolbar.editText.requestFocus();
                } else {
                    chatToolbar.openStickerView();
                }
            }
        });
    }

    /**
     * Converts mode with InputMode.valueOf; only 0 focuses the text field, and every other value,
     * including -1 and unknown ones, opens the sticker view.
     */
    public void open(final int mode) {
        final MiamiChatToolbar chatToolbar = this;
        MiamiChatToolbar.this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (InputMode.valueOf(mode) == InputMode.TEXT) {
                    chatToolbar.editText.requestFocus();
                } else {
                    chatToolbar.openStickerView();
                }
            }
        });
    }

    /**
     * Distance from the window bottom to the bar top: bar height plus keyboard height. With a 1920
     * px window, a visible frame ending at 1100 and a 276 px bar, this gives 820 + 276 = 1096. The
     * bar's height stays WRAP_CONTENT (-2) until onChangeLine first sets it.
     */
    public float getToolbarTopHeight() {
        Point winSize = MiamiHelper.getWinSize();
        Rect r = new Rect();
        getWindowVisibleDisplayFrame(r);
        int keyboardHeight = winSize.y - r.bottom;
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)barLayout.getLayoutParams();
        return params.height + keyboardHeight;
    }

    /**
     * Without a tab host (a single series, or no panel built yet) this reports tab 0.
     */
    public int getCurrentTab() {
        return (tabHost != null) ? tabHost.getCurrentTab() : 0;
    }

    // トランジションボタンを有効・無効にするセット
    public void setTransitionButtonEnabled(boolean flag) {
        transitionButtonEnabled = flag;

        if (pager == null) {
            return;
        }
        final MiamiChatToolbar chatToolbar = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MiamiStickerFragmentPagerAdapter adapter =
                        (MiamiStickerFragmentPagerAdapter)pager.getAdapter();
                for (int i = 0; i < serieses.size(); i++) {
                    serieses.get(i).setTransitionButtonEnabled(chatToolbar.transitionButtonEnabled);
                    adapter.getSeries(i).setTransitionButtonEnabled(chatToolbar.transitionButtonEnabled);
                    MiamiStickerFragment fragment =
                            (MiamiStickerFragment) adapter.instantiateItem(pager, i);
                    fragment.setTransitionButtonEnabled(transitionButtonEnabled);
                }
            }
        });
    }

    /**
     * Posted to the UI thread; pager must already be built by updateStickerView.
     */
    public void setCurrentTab(final int currentTab) {
        MiamiChatToolbar.this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pager.setCurrentItem(currentTab);
            }
        });
    }

    /** View.onFocusChangeListener */
    @Override
    public void onFocusChange(View view, final boolean hasFocus) {
        if (isDeleted.get()) { // deleteView済みの場合は何もしない
            return;
        }

        // Focus gained by the edit text: tell native code input began, open the keyboard, record
        // TEXT as the current and last mode and set the button label to STAMP.
        if (hasFocus && view.equals(editText)) {
            final MiamiChatToolbar chatToolbar = this;
            MiamiHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    // 入力を開始する通知
                    chatToolbar.onInputBegan(chatToolbar.getPointer());
                }
            });
            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            lastInputMode = InputMode.TEXT;
            inputMode = InputMode.TEXT;
            updateModeChangeButton();
        } else if (view.equals(editText)) {
            final MiamiChatToolbar chatToolbar = this;
            MiamiHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    chatToolbar.onInputEnded(chatToolbar.getPointer());
                }
            });
        }
    }

    /** ViewTreeObserver.OnGlobalLayoutListener */
    /**
     * <p>
     * when keyboard showed, keybord height equal window size - app area size.
     * </p>
     * <p>
     * when keyboard hidden, keybord height is 0.
     * </p>
     */
    @Override
    public void onGlobalLayout() {
        // Layout passes while the toolbar is not shown must not scroll it.
        if (!isLaunched.get()) {
            return;
        }

        // ステッカーモードの場合は何もしない
        if (inputMode == InputMode.STICKER) {
            return;
        }

        Point winSize = MiamiHelper.getWinSize();
        Rect r = new Rect();
        getWindowVisibleDisplayFrame(r);
        // Keyboard height is window height minus the bottom of the visible frame: an 820 px
        // keyboard scrolls the bar up 820 px, and a closed keyboard gives 0, back to rest.
        int height = winSize.y - r.bottom;
        scrollView.scrollTo(0, height);
        // In TEXT or NONE mode the sticker panel is out of use, so it is hidden whenever the bar
        // follows the keyboard.
        if (stickerComponent != null) {
            stickerComponent.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Consumes touches on the two bar layouts; for any other view, including this toolbar, false
     * leaves the event to normal handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return v.equals(chatContentLayout) || v.equals(stickerContentLayout);
    }

    /**
     * キーボードを閉じる
     */
    private void hideKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        inputMode = InputMode.NONE;

        // Close sticker view
        // ステッカーコンポーネントも同期
        if (stickerComponent != null) {
            stickerComponent.setVisibility(View.INVISIBLE);
        }
        // EditTextのフォーカスを外す
        editText.clearFocus();

        updateModeChangeButton();
    }

    /**
     * Return is forwarded only when editText.isOverRequireLength() returns true; otherwise nothing
     * is sent.
     */
    @Override
    public void onPointerDownReturnkey(MiamiEditText editText, String text) {
        if (!editText.isOverRequireLength()) {
            return;
        }

        // 改行コード(NEL)を取り除いて通知する
        final String replaceText = text.replace("\u0085", "");
        final MiamiChatToolbar chatToolbar = this;
        MiamiHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                chatToolbar.onPointerDownReturn(chatToolbar.getPointer(), replaceText);
            }
        });
    }

    /**
     * Each text change refreshes the send/close buttons on the UI thread and reports the new
     * character count to native code.
     */
    @Override
    public void onChange(MiamiEditText editText, final String text) {
        updateSendButtonEnablility(text);
        final MiamiChatToolbar chatToolbar = this;
        MiamiHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                chatToolbar.onChangeTextLength(chatToolbar.getPointer(), text.length());
            }
        });

    }

    /**
     * Resizes the bar for count lines of text, keeps its bottom on the window bottom, re-centres
     * the buttons and reports the new top to native code. For 3 lines: edit height 30 + 20 * 2 =
     * 70 dp, margin 9 dp, chat bar 88 dp, plus 44 dp when stickers are enabled. A count of 0 or 1
     * gives the one-line height.
     */
    @Override
    public void onChangeLine(final MiamiEditText editText, int count) {
        // Above maxLines the previous layout is kept and native code is not notified.
        if (maxLines < count) {
            return;
        }

        //Height of the chat input component
        int editTextOneline = LayoutUtil.dp2px(CONTENT_HEIGHT);
        int editTextHeight = editTextOneline + LayoutUtil.dp2px(CONTENT_LINE_HEIGHT) * (count - 1);

        // 1行の時は高さを変えない
        if (count <= 1 || editTextHeight <= editTextOneline) {
            editTextHeight = editTextOneline;
        }

        Point winSize = MiamiHelper.getWinSize();
        int height = winSize.y;
        boolean hasSticker = getEnabledSticker();
        // Local value that hides the field of the same name; it is 0 when stickers are disabled,
        // so the bar then has no sticker part.
        int stickerBarHeight = LayoutUtil.dp2px(hasSticker ? STICKER_BAR_HEIGHT : 0);

        // barLayoutの高さも変更
        // チャットバーの高さ
        int margin = (chatBarHeight - editTextOneline) / 2;
        int barHeight = editTextHeight + margin * 2;
        AbsoluteLayout.LayoutParams aParams = (AbsoluteLayout.LayoutParams)barLayout.getLayoutParams();
        aParams.height = barHeight + stickerBarHeight;
        // Moves the bar up by however much it grew, so its bottom stays at the window bottom.
        aParams.y = height - aParams.height;
        barLayout.setLayoutParams(aParams);

        // EditTextのサイズを変更
        int width = winSize.x;
        int mSideMargin = LayoutUtil.dp2px(SIDE_MARGIN);
        int mButtonWidth = LayoutUtil.dp2px(MODECHANGEBUTTON_WIDTH);
        int sButtonMargin = LayoutUtil.dp2px(SENDBUTTON_MARGIN);
        // Wider than the first layout: only one button width is taken off, so the field runs under
        // the mode-change button, and adjustEditTextRightPadding reserves that space inside it.
        int editTextWidth = width - mButtonWidth - mSideMargin * 2 - sButtonMargin;
        editText.setMaxHeight(editTextHeight);
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)editText.getLayoutParams();
        params.width = editTextWidth;
        params.height = editTextHeight;
        editText.setLayoutParams(params);
        editText.setWidth(editTextWidth);
        editText.setHeight(editTextHeight);

        // 右パディングを調整
        adjustEditTextRightPadding();

        // chatContentLayoutを変更
        AbsoluteLayout.LayoutParams bParams = (AbsoluteLayout.LayoutParams)chatContentLayout.getLayoutParams();
        bParams.height = barHeight;
        chatContentLayout.setLayoutParams(bParams);
        // stickerContentLayoutをchatContentLayoutの下に配置する
        AbsoluteLayout.LayoutParams mbParams = (AbsoluteLayout.LayoutParams)stickerContentLayout.getLayoutParams();
        mbParams.y = barHeight;
        stickerContentLayout.setLayoutParams(mbParams);

        int mMarginVertical = LayoutUtil.dp2px(BUTTON_MARGIN_VERTICAL);
        // ボタンをEditTextの縦中央に合わせる
        int center = margin + mMarginVertical + editTextHeight / 2;
        moveToMountPoint(modeChangeButton, center, 0.5f);
        moveToMountPoint(closeButton, center, 0.5f);
        moveToMountPoint(sendButton, center, 0.5f);
        // Offset 1.0 puts the border's bottom edge on the bar's bottom edge.
        moveToMountPoint(bottomBorder, barHeight, 1.0f);

        final MiamiChatToolbar chatToolbar = this;
        // Native code gets the new bar top, measured from the window bottom, after the layout
        // changes above.
        MiamiHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                chatToolbar.onChangeHeight(chatToolbar.getPointer(), (int)chatToolbar.getToolbarTopHeight());
            }
        });
    }

    /**
     * Sets y so that the point at fraction offset of the view's height lands on pivotY: 0.5
     * centres the view (height 30, pivot 138 gives y 123) and 1.0 aligns its bottom. A null view
     * is skipped.
     */
    private void moveToMountPoint(View view, int pivotY, float offset) {
        if (view == null) {
            return;
        }
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)view.getLayoutParams();
        params.y = pivotY - (int)(params.height * offset);
        view.setLayoutParams(params);
    }

    @Override
    public void onScrollChanged(final int l, final int t) {
        // Read on the UI thread; the GL runnable then uses the bar height it held at that moment.
        final AbsoluteLayout.LayoutParams aParams = (AbsoluteLayout.LayoutParams)barLayout
                .getLayoutParams();
        final MiamiChatToolbar chatToolbar = this;
        MiamiHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // Scroll offset plus bar height is how far the bar top sits above the window
                // bottom.
                chatToolbar.onChangeHeight(chatToolbar.getPointer(), t + aParams.height);
            }
        });
    }

    /**
     * Called when the edit text sees Back.
     */
    @Override
    public void onPointerDownBackkey(int keyCode, KeyEvent event) {
        if (isHandleBackKey) {
            remove();
        } else {
            MiamiHelper.getGLSurfaceView().onKeyDown(keyCode, event);
        }
    }

    /**
     * Every key that reaches this view goes to the GL view, which decides the result.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return MiamiHelper.getGLSurfaceView().onKeyDown(keyCode, event);
    }

    /**
     * Reached from pager fragments and from strip cells. COORDINATE series go to
     * onPointerDownActionCoordinate, all other types to onPointerDownSticker with the history
     * flag.
     */
    @Override
    public void onClickSticker(final String value, final SeriesType type, final boolean isFromHistory) {
        final MiamiChatToolbar chatToolbar = this;
        MiamiHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (type == SeriesType.COORDINATE) {
                    chatToolbar.onPointerDownActionCoordinate(chatToolbar.getPointer(), value);
                } else {
                    chatToolbar.onPointerDownSticker(chatToolbar.getPointer(), value, isFromHistory);
                }
            }
        });
    }

    /** TabHost.OnTabChangeListener */
    @Override
    public void onTabChanged(String tabId) {
        // The tab id is the index string built in updateStickerView, so it maps straight to the
        // pager page.
        pager.setCurrentItem(Integer.valueOf(tabId));
    }

    /** ViewPager.OnPageChangeListener */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Moves the indicator fractionally while a page is dragged.
        update(position, positionOffset);
    }

    /**
     * Left edge = (position + offset) * indicator width + position * tab border. With width 300,
     * border 2, position 1 and offset 0.5 it is 450 + 2 = 452. Does nothing when no tabs were
     * built.
     */
    private void update(int position, float positionOffset) {
        if (indicator == null) {
            return;
        }
        int inidicatorWidth = getIndicatorWidth(position);
        int indicatorLeft = (int) ((position + positionOffset) * inidicatorWidth)
                + (int) (position * MiamiHelper.getDimen(R.dimen.tab_border));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) indicator.getLayoutParams();
        params.width = inidicatorWidth;
        params.setMargins(indicatorLeft, 0, 0, 0);
        indicator.setLayoutParams(params);
    }

    private int getIndicatorWidth(int position) {
        // The measured tab width is 0 before the tabs are laid out, which the fallback below
        // covers.
        int width = tabWidget.getChildTabViewAt(position).getWidth();
        if (width == 0) {
            // Fallback: window width shared equally among the tabs, minus a border on each side,
            // for example 1080 / 3 - 2 * 2 = 356.
            return MiamiHelper.getWinSize().x / tabWidget.getTabCount()
                    - 2 * MiamiHelper.getPixel(R.dimen.tab_border);
        }
        return width;
    }

    @Override
    public void onPageSelected(int position) {
        // スクロール中でない場合（＝スクロールし終わっている場合）
        // onPageScrolledがこの前に呼ばれないので明示的にUIを更新
        if (scrollingState == ViewPager.SCROLL_STATE_IDLE) {
            update(position, 0);
        }

        // Keeps the tab host on the same index when the page changes by swipe.
        if (tabHost != null) {
            tabHost.setCurrentTab(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Native code hears of the tab only once scrolling settles, not on each intermediate
        // state.
        scrollingState = state;
        if (state != ViewPager.SCROLL_STATE_IDLE) {
            return;
        }

        final MiamiChatToolbar chatToolbar = this;
        MiamiHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // getCurrentTab reads the tab host, so a single-series panel always reports 0.
                chatToolbar.onPointerDownTab(chatToolbar.getPointer(), chatToolbar.getCurrentTab());
            }
        });
    }

    // 各ボタンの押下
    @Override
    public void onClick(View v) {
        if (v.equals(sendButton)) {
            // Removes NEL characters before the text goes to native code, the same as the Return
            // path.
            final String text = editText.getInputValue().replace("\u0085", "");
            final MiamiChatToolbar chatToolbar = this;
            MiamiHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    // 入力を確定する通知
                    chatToolbar.onPointerDownSend(chatToolbar.getPointer(), text);
                }
            });
        } else if (v.equals(closeButton)) {
            // 無効時の送信ボタンを押下すると、フォーカスを取り戻す
            editText.requestFocus();

            final MiamiChatToolbar chatToolbar = this;
            MiamiHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    // 閉じるボタン押下の通知
                    chatToolbar.onPointerDownClose(chatToolbar.getPointer());
                }
            });
        } else if (v.equals(modeChangeButton)) {
            // ステッカーモードからキーボードに変更
            //当前是表情
            if (inputMode == InputMode.STICKER) {
                editText.requestFocus();
            } else {
                //当前是键盘
                // 设置GL的焦点
                MiamiHelper.getGLSurfaceView().requestFocus();
                openStickerView();
            }
            // モード切替の通知
            final MiamiChatToolbar chatToolbar = this;
            MiamiHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    chatToolbar.onPointerDownModeChange();
                }
            });
            // Refreshes the label from inputMode once the switch has run.
            updateModeChangeButton();
        }
    }

    // タブのリロード
    public void reloadStickerData(final int seriesIndex) {
        final MiamiChatToolbar chatToolbar = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MiamiStickerFragmentPagerAdapter adapter =
                        (MiamiStickerFragmentPagerAdapter) pager.getAdapter();
                StickerSeries series = chatToolbar.serieses.get(seriesIndex);
                adapter.setStickers(seriesIndex, series.getStickerList());
                ((MiamiStickerFragment) adapter.instantiateItem(pager, seriesIndex))
                        .refreshWithStickers(series.getStickerList());
            }
        });
    }

    /**
     * Forwards the chosen scene value to native code on the GL thread.
     */
    @Override
    public void onClickGotoScene(final String value) {
        final MiamiChatToolbar chatToolbar = this;
        MiamiHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // シーンの切り替え指示
                chatToolbar.onPointerDownGoToScene(chatToolbar.getPointer(), value);
            }
        });
    }

    // ステッカーモードを開く
    private void openStickerView() {
        // ステッカービューを開くことをネイティブ側へ通知
        final MiamiChatToolbar chatToolbar = this;
        // Posted before the mode switch, so native code is told first in GL-thread order.
        MiamiHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                chatToolbar.onWillOpenStickerView(chatToolbar.getPointer());
            }
        });

        // hideKeyboard resets inputMode to NONE, so STICKER has to be set after this call.
        if (inputMode == InputMode.TEXT) {
            hideKeyboard();
        }
        if (stickerComponent != null) {
            stickerComponent.setVisibility(View.VISIBLE);
        }

        // In STICKER mode onGlobalLayout returns early, so the layout pass caused by the keyboard
        // closing does not scroll the bar back down.
        inputMode = InputMode.STICKER;
        lastInputMode = inputMode;

        // ステッカービューが見える位置までスクロールする
        scrollView.scrollTo(0, getStickerScrollHeight());
    }

    /**
     * Height of the sticker frame plus the tab frame, the same sum a single-series panel is
     * resized to.
     */
    private int getStickerScrollHeight() {
        return MiamiHelper.getPixel(R.dimen.sticker_frame_height)
                + MiamiHelper.getPixel(R.dimen.sticker_tab_frame_height);
    }

    // ステッカーモードボタン表示の切り替え
    private void updateModeChangeButton() {
        // The label names the other mode: KEYBOARD while stickers show, STAMP otherwise.
        if (inputMode == InputMode.STICKER) {
            modeChangeButton.setText(R.string.KEYBOARD);
        } else {
            modeChangeButton.setText(R.string.STAMP);
        }
    }

    /**
     * 入力値に応じて送信ボタンと閉じるボタンの表示を切り替える
     */
    private void updateSendButtonEnablility(String inputValue) {
        // The compose step calls this before both buttons exist, so it returns until they are
        // created.
        if (sendButton == null || closeButton == null) {
            return;
        }

        if (isEnabledCloseButton) {
            // Typing the first character turns the state from false to true: send fades from 0 to
            // 1, close fades from 1 to 0, and at the end send is VISIBLE and close INVISIBLE.
            final boolean isSendButtonActive = !inputValue.isEmpty();
            // 状態が変わらない場合は何もしない
            if (sendButtonAnimationFlag == isSendButtonActive) {
                return;
            }
            sendButtonAnimationFlag = isSendButtonActive;

            // 両ボタンを表示してクロスフェードする
            sendButton.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);

            ObjectAnimator sendButtonAnimator;
            // 送信ボタンのアルファ値を変化させるアニメーション
            sendButtonAnimator = ObjectAnimator.ofFloat(sendButton, "alpha",
                    isSendButtonActive ? 0.0f : 1.0f,
                    isSendButtonActive ? 1.0f : 0.0f);
            sendButtonAnimator.setDuration(150);
            sendButtonAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            sendButtonAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Only the send animator's end listener fixes the final visibilities of both
                    // buttons; both animations last 150 ms.
                    sendButton.setVisibility(isSendButtonActive ? View.VISIBLE : View.INVISIBLE);
                    closeButton.setVisibility(isSendButtonActive ? View.INVISIBLE : View.VISIBLE);
                }
            });
            sendButtonAnimator.start();

            ObjectAnimator closeButtonAnimator;
            // 閉じるボタンのアルファ値を変化させるアニメーション
            closeButtonAnimator = ObjectAnimator.ofFloat(closeButton, "alpha",
                    isSendButtonActive ? 1.0f : 0.0f,
                    isSendButtonActive ? 0.0f : 1.0f);
            closeButtonAnimator.setDuration(150);
            closeButtonAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            closeButtonAnimator.start();
        } else {
            // 入力値の有無で送信ボタンの有効状態を切り替える
            sendButton.setEnabled(!inputValue.isEmpty());
            sendButton.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows or hides the mode-change button and resizes the edit text's right padding to match.
     */
    private void updateModeChangeButtonEnablility() {
        if (modeChangeButton == null) {
            return;
        }

        modeChangeButton.setVisibility(isEnabledModeChangeButton ? View.VISIBLE : View.INVISIBLE);

        adjustEditTextRightPadding();
    }

    // モード切替ボタンの分だけEditTextの右パディングを確保する
    private void adjustEditTextRightPadding() {
        if (editText == null) {
            return;
        }

        int mSideMargin = LayoutUtil.dp2px(SIDE_MARGIN);
        int mButtonWidth = isEnabledModeChangeButton ? LayoutUtil.dp2px(MODECHANGEBUTTON_WIDTH) : 0;
        editText.setPadding(editText.getPaddingLeft(), editText.getPaddingTop(),
                mButtonWidth + mSideMargin, editText.getPaddingBottom());
    }

    /**
     * Native callbacks. This class calls them only from runnables posted with
     * MiamiHelper.runOnGLThread, and most take getPointer() as ptr.
     */
    private native void onWillOpenStickerView(long ptr);

    private native void onInputBegan(long ptr);

    private native void onInputEnded(long ptr);

    /**
     * Posted only from remove, after the toolbar is hidden.
     */
    private native void onRemove(long ptr);

    /**
     * Gets the settled tab index from onPageScrollStateChanged.
     */
    private native void onPointerDownTab(long ptr, int tabIndex);

    private native void onPointerDownReturn(long ptr, String text);

    private native void onPointerDownSticker(long ptr, String resolvedValue, boolean isFromHistory);

    /**
     * Unlike the other callbacks, this one takes no pointer argument.
     */
    private native void onPointerDownModeChange();

    private native void onPointerDownSend(long ptr, String text);

    private native void onPointerDownClose(long ptr);

    /**
     * Receives the bar top distance from the window bottom, from onChangeLine and onScrollChanged.
     */
    private native void onChangeHeight(long ptr, int height);

    /**
     * Receives only the length of the text, not the text itself.
     */
    private native void onChangeTextLength(long ptr, int count);

    private native void onPointerDownActionCoordinate(long ptr, String value);

    private native void onPointerDownGoToScene(long ptr, String value);
}
