/*
 * Implements a bottom text-input bar with mention and hashtag suggestions, and reports its events
 * to native code through the pointer given to the constructor. The constructor builds the view
 * tree on the UI thread and blocks until that is done. show() and remove() attach and detach a
 * scroll view that holds the bar, and isLaunched records whether it is attached. A global layout
 * listener reads the soft keyboard height, scrolls the bar above the keyboard and places the
 * suggestion list. A send starts from the OK button or the return key and runs on a background
 * thread: it may ask native code on the GL thread to check hashtags, waits on a latch until a
 * replace callback answers, then passes the text and its metadata to native code on the GL thread.
 */
package jp.co.cyberagent.miami.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ListView;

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
import jp.co.cyberagent.miami.type.KeyType;
import jp.co.cyberagent.miami.type.ReturnKeyType;
import jp.co.cyberagent.miami.util.LayoutUtil;
import jp.co.cyberagent.miami.widget.MiamiCommunicationSuggestibleEditText;
import jp.co.cyberagent.miami.widget.MiamiEditText;
import jp.co.cyberagent.miami.widget.MiamiSuggestibleEditText;
import jp.co.cyberagent.miami.widget.MiamiTextView;
import jp.co.cyberagent.miami.widget.MiamiTouchThroghtScrollView;
import jp.co.cyberagent.miami.widget.factory.MiamiEditTextFactory;
import jp.co.cyberagent.miami.widget.layout.MiamiAbsoluteLayout;
import jp.co.cyberagent.miami.widget.layout.MiamiFrameLayout;

/**
 * Toolbar layout placed at the bottom of the window and set as the child of a touch-through scroll
 * view, which show() adds to the decor root. Scrolling that view by the keyboard height lifts the
 * bar above the keyboard. It listens to its own edit text, buttons, layout and scroll events, and
 * passes the user-facing ones on to the native methods declared at the end.
 */
@SuppressWarnings("unused")
public class MiamiCommunicationSuggestibleInputToolbar
	extends MiamiAbsoluteLayout
	implements View.OnTouchListener,
	ViewTreeObserver.OnGlobalLayoutListener,
	View.OnFocusChangeListener,
	View.OnClickListener,
	MiamiEditText.OnPointerDownBackkeyListener,
	MiamiEditText.OnPointerDownReturnkeyListener,
	MiamiEditText.OnChangeTextListener,
	MiamiEditText.OnChangeLineListener,
	MiamiTouchThroghtScrollView.OnScrollChangedListener,
	MiamiCommunicationSuggestibleEditText.OnRequestSuggestsListener,
	MiamiSuggestibleEditText.OnListViewShowListener,
	MiamiSuggestibleEditText.OnListViewDismissListener {

	private static final MiamiLogger log = LoggerFactory.getGeneral(MiamiCommunicationSuggestibleInputToolbar.class);
	/**
	 * Extra vertical offset, in dp, added to the mount point of the three buttons, so their
	 * centres sit this far below the centre of the length label.
	 */
	private static final int BUTTON_MARGIN_VERTICAL = 2;
	/**
	 * Text size in sp shared by the three icon buttons, which use the font from
	 * MiamiHelper.getMiamiFont.
	 */
	private static final float OKBUTTON_TEXT_SIZE = 22;
	/**
	 * Serialises callers of show() and remove(). The real attach or detach runs later on the UI
	 * thread, where isLaunched is checked again with compareAndSet.
	 */
	private Lock lock = new ReentrantLock();
	private InputMethodManager inputMethodManager;
	private AlertDialog hashtagReplaceSuccessDialog;
	private AlertDialog hashtagReplaceFailureDialog;
	/**
	 * Height of extra white area under the bar content. It is part of the initial barLayout
	 * height, so the background reaches below the bar.
	 */
	private int keyboardBgHeight;
	/**
	 * Bar height read from resources, and read again in adjust. onScrollChanged adds it to the
	 * scroll offset it reports, while onChangeLine resizes barLayout without changing this value.
	 */
	private int barHeight;

	private MiamiTouchThroghtScrollView scrollView;
	/**
	 * Latch of the send in progress. While it is non-null with a count above zero, onClick and
	 * onPointerDownReturnkey ignore new send requests. The replace callbacks count it down and set
	 * it to null.
	 */
	private CountDownLatch onRequestReplaceHashtagLatch;
	private MiamiFrameLayout barLayout;
	private AbsoluteLayout contentLayout;
	private MiamiFrameLayout bottomBorder;
	private MiamiCommunicationSuggestibleEditText editText;
	private ListView suggestListView;
	private MiamiTextView currentLengthText;
	private Button okButton;
	private Button okDisableButton;
	private Button keyboardButton;

	/**
	 * When true, onTouch returns true for touches outside the bar content, so they do not pass on.
	 * Set through setIsPropagateTouch.
	 */
	private boolean isConsumeTouch;
	/**
	 * Upper bound on the line count. onChangeLine ignores higher counts, and setText and
	 * setTextWithMetadata clamp the measured count to it before resizing.
	 */
	private int maxLines = Integer.MAX_VALUE;
	/**
	 * Whether the active OK button is the one meant to be seen; it mirrors
	 * editText.isOverRequireLength(). onChange compares it with the new state so the cross-fade
	 * runs only when that state changes.
	 */
	private boolean okButtonAnimationFlag = false;
	private String okButtonTitle;
	private KeyType key = KeyType.NONE;
	/**
	 * When true, closing the keyboard keeps the toolbar attached and shows keyboardButton, which
	 * reopens input, in place of the two send buttons.
	 */
	private boolean isRemainView = false;
	/**
	 * Last focus state reported to onFocusChange. onChange animates the send buttons only while
	 * this is true.
	 */
	private boolean isFocused = false;
	/**
	 * Whether scrollView is attached. It is atomic because show() and remove() read it on the
	 * calling thread and flip it on the UI thread, and isShown returns it.
	 */
	private AtomicBoolean isLaunched = new AtomicBoolean(false);
	/**
	 * Volatile because setEnabledAutoComplete writes it on the calling thread and the UI runnable
	 * reads it.
	 */
	private volatile boolean isEnabledAutoComplete = true;
	/**
	 * Selects the native send callback: true after an OK tap leads to onPointerDownOk, false after
	 * the return key leads to onPointerDownReturn.
	 */
	private boolean endEditWithTappingOkButton = false;
	/**
	 * Result of the hashtag check, read by the send thread after the latch is released; false
	 * makes that thread return without sending.
	 */
	private boolean isReadyToSubmit = false;
	/**
	 * Keyboard height seen at the previous global layout. A drop from a positive value to zero is
	 * taken as the keyboard closing. remove() resets it.
	 */
	private int beforeHeight = 0;

	/**
	 * Builds the views on the UI thread and waits on a latch until init finishes, so every field
	 * is set when the constructor returns. Called on the UI thread itself, runOnUiThread runs init
	 * at once, so the wait ends at once as well.
	 */
	public MiamiCommunicationSuggestibleInputToolbar(long pointer) {
		super(pointer, ClayHelper.getActivity());
		final MiamiCommunicationSuggestibleInputToolbar self = this;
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
			// An interruption is only logged, so the constructor can return before init has
			// finished.
			log.warning(e.getMessage());
		}
	}

	/**
	 * Builds barLayout at the bottom of this layout, holding contentLayout with a top and a bottom
	 * border strip, the edit text, the remaining-length label and three buttons stacked at one
	 * spot. It then wraps this layout in scrollView, adds a white block below the window, and
	 * creates both dialogs.
	 */
	private void init() {
		inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		Point winSize = MiamiHelper.getWinSize();
		int winWidth = winSize.x;
		int winHeight = winSize.y;

		barHeight = MiamiHelper.getPixel(R.dimen.bar_height);
		int barContentHeight = MiamiHelper.getPixel(R.dimen.bar_content_height);
		// Top offset that centres content of height barContentHeight inside the bar; for example,
		// a 50 px bar with 36 px content gives (50 - 36) / 2 = 7.
		int barMountPoint = (barHeight - barContentHeight) / 2;

		int sideMargin = MiamiHelper.getPixel(R.dimen.side_margin);
		int innerMargin = MiamiHelper.getPixel(R.dimen.inner_margin);

		int buttonWidth = MiamiHelper.getPixel(R.dimen.send_button_width);
		int buttonHeight = MiamiHelper.getPixel(R.dimen.send_button_height);

		int lengthTextWidth = MiamiHelper.getPixel(R.dimen.length_textlabel_unit_width);
		// The edit text gets what remains of the window width; for example, 1080 - (120 + 60) -
		// 2*24 - 2*12 = 828 px.
		int editTextWidth = winWidth - (buttonWidth + lengthTextWidth) - (sideMargin * 2) - (innerMargin * 2);
		keyboardBgHeight = MiamiHelper.getPixel(R.dimen.keyboard_bg_height);

		// barLayout
		barLayout = new MiamiFrameLayout(getContext());
		// The bar part sits at the bottom edge of the window, since y = winHeight - barHeight; the
		// extra keyboardBgHeight hangs below the window until scrolling reveals it.
		LayoutParams barParams = new LayoutParams(winWidth, barHeight + keyboardBgHeight, 0, winHeight - barHeight);
		barLayout.setLayoutParams(barParams);
		barLayout.setBackgroundColor(MiamiHelper.getColor(R.color.V2_WHITE));

		this.addView(barLayout);


		// contentLayout
		contentLayout = new AbsoluteLayout(getContext());
		// contentLayout covers the bar part only, and onTouch swallows its touches so taps on the
		// bar do not close the toolbar.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(winWidth, barHeight);
		contentLayout.setLayoutParams(params);
		contentLayout.setOnTouchListener(this);
		barLayout.addView(contentLayout);

		// ToolBarの上のborder
		int borderHeight = MiamiHelper.getPixel(R.dimen.bar_border_height);
		MiamiFrameLayout layout = new MiamiFrameLayout(getContext());
		layout.setLayoutParams(new LayoutParams(winWidth, borderHeight, 0, 0));
		layout.setBackgroundColor(MiamiHelper.getColor(R.color.V2_WHITE));
		contentLayout.addView(layout);

		// borderLighter
		bottomBorder = new MiamiFrameLayout(getContext());
		// Placed at the bottom of the content area; onChangeLine moves it when the bar height
		// changes.
		bottomBorder.setLayoutParams(new LayoutParams(winWidth, borderHeight, 0, barHeight - borderHeight));
		bottomBorder.setBackgroundColor(MiamiHelper.getColor(R.color.V2_LIGHT_BASIC));
		contentLayout.addView(bottomBorder);

		// editText
		editText = MiamiEditTextFactory.createCommunicationSuggestbleEditText(getContext());
		editText.setLayoutParams(new LayoutParams(editTextWidth, barContentHeight, sideMargin, barMountPoint));
		editText.setOnFocusChangeListener(this);
		editText.setOnPointerDownBackkeyListener(this);
		editText.setOnPointerDownReturnkeyListener(this);
		editText.setOnChangeTextListener(this);
		editText.setOnChangeLineListener(this);
		editText.setOnRequestSuggestsListener(this);
		editText.setOnListViewShowListener(this);
		editText.setOnListViewDismissListener(this);
		editText.setEnabledBreak(false);
		editText.setTextSize(12);
		editText.setPadding(36, 0, 36, 0);
		contentLayout.addView(editText);

		// The suggestion list comes from the edit text but is added to this layout, so it can be
		// placed above the bar; onGlobalLayout sets its size and position.
		suggestListView = editText.getListView();
		suggestListView.setBackgroundResource(R.drawable.suggestion_list_bg);
		suggestListView.setDivider(getActivity().getResources().getDrawable(R.drawable.dotted_divider));
		suggestListView.setDividerHeight(LayoutUtil.dp2px(2));
		suggestListView.setPadding(0, LayoutUtil.dp2px(2), 0, 0);
		suggestListView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		this.addView(suggestListView);

		//currentLengthText
		currentLengthText = new MiamiTextView(getContext());
		currentLengthText.setLayoutParams(new LayoutParams(lengthTextWidth, barContentHeight, editTextWidth + sideMargin + innerMargin, barMountPoint));
		// Initial text only; adjust and onChange replace it with the remaining character count.
		currentLengthText.setText("999");
		currentLengthText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		currentLengthText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		currentLengthText.setTextColor(MiamiHelper.getColor(R.color.V2_DARK_WEAK));
		contentLayout.addView(currentLengthText);

		LayoutInflater inflater = getActivity().getLayoutInflater();

		// okDisableButton
		LayoutParams buttonParams = new LayoutParams(buttonWidth, buttonHeight, winWidth - (buttonWidth) - sideMargin, barMountPoint);
		okDisableButton = (Button)inflater.inflate(R.layout.miami_icon_button, null);
		okDisableButton.setLayoutParams(buttonParams);
		okDisableButton.setText(MiamiHelper.getString(R.string.SEND_DEACTIVE));
		okDisableButton.setTypeface(MiamiHelper.getMiamiFont());
		okDisableButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, OKBUTTON_TEXT_SIZE);
		// The disabled button starts visible and the other two start invisible; later code decides
		// which of the stacked buttons is seen by changing visibility only.
		okDisableButton.setVisibility(View.VISIBLE);
		okDisableButton.setEnabled(false);
		contentLayout.addView(okDisableButton);

		// okButton
		okButton = (Button)inflater.inflate(R.layout.miami_icon_button, null);
		okButton.setLayoutParams(buttonParams);
		okButton.setText(MiamiHelper.getString(R.string.SEND));
		okButton.setTypeface(MiamiHelper.getMiamiFont());
		okButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, OKBUTTON_TEXT_SIZE);
		okButton.setOnClickListener(this);
		okButton.setVisibility(View.INVISIBLE);
		contentLayout.addView(okButton);

		// keyboardButton
		keyboardButton = (Button)inflater.inflate(R.layout.miami_icon_button, null);
		keyboardButton.setLayoutParams(buttonParams);
		keyboardButton.setText(MiamiHelper.getString(R.string.SEND_DEACTIVE));
		keyboardButton.setTypeface(MiamiHelper.getMiamiFont());
		keyboardButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, OKBUTTON_TEXT_SIZE);
		keyboardButton.setOnClickListener(this);
		keyboardButton.setVisibility(View.INVISIBLE);
		keyboardButton.setEnabled(true);
		contentLayout.addView(keyboardButton);

		// Vertical centre of the content area, where refleshButtonPositionY centres the label and,
		// 2 dp lower, the buttons.
		int buttonMountPoint = barMountPoint + barContentHeight / 2;
		// 文字数表示位置調整
		refleshButtonPositionY(buttonMountPoint);

		scrollView = new MiamiTouchThroghtScrollView(getContext());

		// This layout becomes the scroll view's child, so show() and remove() attach and detach
		// scrollView rather than this.
		scrollView.addView(this);
		scrollView.setVerticalScrollBarEnabled(false);
		scrollView.setOnScrollChangedListener(this);

		View hideBackLayout = new View(getContext());
		// White block one window tall, placed just below the window, so the area shown under the
		// bar while scrollView is scrolled up is white.
		hideBackLayout.setLayoutParams(new LayoutParams(winWidth, winHeight, 0, winHeight));
		hideBackLayout.setBackgroundColor(MiamiHelper.getColor(R.color.V2_WHITE));
		this.addView(hideBackLayout);

		// トグル動作を行う
		this.getViewTreeObserver().addOnGlobalLayoutListener(this);
		this.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		this.setFocusableInTouchMode(true);
		this.setOnTouchListener(this);

		// 成功ダイアログ準備
		hashtagReplaceSuccessDialog = new AlertDialog.Builder(getActivity()).setCancelable(false).create();

		// 失敗ダイアログ準備
		hashtagReplaceFailureDialog = new AlertDialog.Builder(getActivity()).setCancelable(false).create();
	}

	/**
	 * Returns early if already attached. Otherwise it posts the attach, and compareAndSet there
	 * stops a second posted run from adding scrollView twice. Without remain-view it focuses the
	 * edit text, and onFocusChange opens the keyboard; with it, only keyboardButton is shown.
	 */
	public void show() {
		lock.lock();
		try {
			if (isLaunched.get()) {
				return;
			}

			final MiamiCommunicationSuggestibleInputToolbar self = this;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isLaunched.compareAndSet(false, true)) {
						return;
					}
					// scrollView is added to the decor root, above the activity content, so the
					// bar overlays the whole window.
					ViewGroup rootView = (ViewGroup)getActivity().getWindow().getDecorView().getRootView();
					rootView.addView(scrollView);

					if (!isRemainView) {
						self.focus();
					} else {
						okButton.setVisibility(View.INVISIBLE);
						okDisableButton.setVisibility(View.INVISIBLE);
						keyboardButton.setVisibility(View.VISIBLE);
					}
				}
			});
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Reverse of show(): hides the keyboard, detaches scrollView, gives focus to the GL surface
	 * view and notifies native code. It resets beforeHeight so the first layout after the next
	 * show() is not read as the keyboard closing.
	 */
	public void remove() {
		lock.lock();
		try {
			if (!isLaunched.get()) {
				return;
			}
			final MiamiCommunicationSuggestibleInputToolbar self = this;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isLaunched.compareAndSet(true, false)) {
						return;
					}
					self.hideKeyboard();

					final ViewGroup rootView = (ViewGroup)getActivity().getWindow().getDecorView().getRootView();
					rootView.removeView(scrollView);

					// foucusをGlSurfaceViewに移動
					MiamiHelper.getGLSurfaceView().requestFocus();

					self.onRemove(getPointer());
					beforeHeight = 0;
				}
			});
		} finally {
			lock.unlock();
		}
	}


	// ---------------- properties ----------------

	/**
	 * ヒントテキストをセットします。
	 *
	 * @param placeholder
	 * プレースホルダーテキスト
	 */
	public void setPlaceholder(final String placeholder) {
		// Like most setters here, it posts the change to the UI thread and returns before it is
		// applied.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				editText.setHint(placeholder);
			}
		});
	}

	/**
	 * OKボタンのタイトルをセットします。
	 *
	 * @param title
	 * OKボタンタイトル
	 */
	public void setOkButtonTitle(final String title) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Kept along with the button text, which is set to the same value.
				okButtonTitle = title;
				okButton.setText(title);
			}
		});
	}

	/**
	 * 単語置換成功ダイアログのタイトルをセットします。
	 *
	 * @param title
	 * ダイアログタイトル
	 *
	 */
	public void setHashtagReplaceSuccessDialogTitle(final String title) {
		// Applies to the dialog object at once, on the calling thread, with no posting to the UI
		// thread.
		hashtagReplaceSuccessDialog.setTitle(title);
	}

	/**
	 * 単語置換成功ダイアログのメッセージをセットします。
	 *
	 * @param message
	 * ダイアログメッセージ
	 */
	public void setHashtagReplaceSuccessDialogMessage(final String message) {
		hashtagReplaceSuccessDialog.setMessage(message);
	}

	/**
	 * 単語置換成功ダイアログの「OK」ボタンタイトルをセットします。
	 * @param title
	 * 「OK」ボタンタイトル
	 */
	public void setHashtagReplaceSuccessDialogOkButtonTitle(final String title) {
		// A null listener leaves the button to dismiss the dialog only.
		hashtagReplaceSuccessDialog.setButton(AlertDialog.BUTTON_POSITIVE, title, (DialogInterface.OnClickListener)null);
	}

	/**
	 * 単語置換失敗ダイアログのタイトルをセットします。
	 *
	 * @param title
	 * ダイアログタイトル
	 *
	 */
	public void setHashtagReplaceFailureDialogTitle(final String title) {
		hashtagReplaceFailureDialog.setTitle(title);
	}

	/**
	 * 単語置換失敗ダイアログのメッセージをセットします。
	 *
	 * @param message
	 * ダイアログメッセージ
	 */
	public void setHashtagReplaceFailureDialogMessage(final String message) {
		hashtagReplaceFailureDialog.setMessage(message);
	}

	/**
	 * 単語置換失敗ダイアログの「OK」ボタンタイトルをセットします。
	 * @param title
	 * 「OK」ボタンタイトル
	 */
	public void setHashtagReplaceFailureDialogOkButtonTitle(final String title) {
		hashtagReplaceFailureDialog.setButton(AlertDialog.BUTTON_POSITIVE, title, (DialogInterface.OnClickListener)null);
	}


	//-------------- Initialize Methods ---------------

	public void setHidden(final boolean isHidden) {
		// Changes visibility only; scrollView stays attached and isShown keeps reporting true.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isHidden) {
					scrollView.setVisibility(View.INVISIBLE);
				} else {
					scrollView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	//---------------- Public Methods ----------------

	/**
	 * フォーカスをセットします。
	 */
	public void focus() {
		final MiamiCommunicationSuggestibleInputToolbar self = this;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				self.editText.requestFocus();
			}
		});
	}

	/**
	 * フォーカスを外します。
	 */
	public void blur() {
		final MiamiCommunicationSuggestibleInputToolbar self = this;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				self.hideKeyboard();
			}
		});
	}

	public void clear() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// onChange is called directly so the counter, the buttons and native code see the
				// emptied text.
				editText.clearText();
				onChange(editText, editText.getInputValue());
			}
		});
	}

	public void setText(final String text) {
		final MiamiCommunicationSuggestibleInputToolbar self = this;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				editText.setText(text);
				// Puts the cursor after the new text.
				editText.setSelection(text.length());
				self.onChange(editText, editText.getInputValue());
				// Posted so the resize runs after the edit text has laid out the new text and
				// getLineCount is current; for example, 5 lines with maxLines 3 resizes for 3
				// lines.
				editText.post(new Runnable() {
					@Override
					public void run() {
						int lines = (maxLines < editText.getLineCount()) ? maxLines : editText.getLineCount();
						self.onChangeLine(editText, lines);
					}
				});
			}
		});
	}

	/**
	 * 入力可能な文字数をセットします。
	 *
	 * @param maxLength
	 * 入力可能最大文字数
	 */
	public void setMaxLength(final int maxLength) {

		final MiamiCommunicationSuggestibleInputToolbar self = this;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				self.adjust(maxLength);
			}
		});
	}

	/**
	 * Sets the limit and shows the remaining count, for example 140 - 20 = 120. It sizes the label
	 * to the measured width of the limit's digits and gives the edit text the rest of the width,
	 * as init does.
	 */
	private void adjust(int maxLength) {

		editText.setMaxLength(maxLength);
		currentLengthText.setText(String.valueOf(maxLength - editText.getInputValue().length()));

		Point winSize = MiamiHelper.getWinSize();
		int winWidth = winSize.x;

		barHeight = MiamiHelper.getPixel(R.dimen.bar_height);
		int sideMargin = MiamiHelper.getPixel(R.dimen.side_margin);
		int innerMargin = MiamiHelper.getPixel(R.dimen.inner_margin);

		int buttonWidth = MiamiHelper.getPixel(R.dimen.send_button_width);

		// Measured width of the limit written out, for example "140", which is at least as wide as
		// any smaller count shown later.
		int lengthTextWidth = (int)MiamiTextView.getTextWidth(currentLengthText, String.valueOf(maxLength));
		int editTextWidth = winWidth - (buttonWidth + lengthTextWidth) - (sideMargin * 2) - (innerMargin * 2);
		keyboardBgHeight = MiamiHelper.getPixel(R.dimen.keyboard_bg_height);

		LayoutParams params;
		// editText
		params = (LayoutParams)editText.getLayoutParams();
		params.width = editTextWidth;
		editText.setLayoutParams(params);

		//currentLengthText
		params = (LayoutParams)currentLengthText.getLayoutParams();
		params.x = editTextWidth + sideMargin + innerMargin;
		params.width = lengthTextWidth;
		currentLengthText.setLayoutParams(params);
	}

	/**
	 * 送信可能な最小文字数をセットします
	 *
	 * @param requireLength
	 * 送信可能な最小文字数
	 */
	public void setRequireLength(final int requireLength) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Sets the button state directly with no animation, and records it in
				// okButtonAnimationFlag so the next onChange animates only on a real change.
				editText.setRequireLength(requireLength);
				boolean isActiveOkButton = editText.isOverRequireLength();

				okButton.setVisibility((!isRemainView && isActiveOkButton) ? View.VISIBLE : View.INVISIBLE);

				okDisableButton.setVisibility((!isRemainView && !isActiveOkButton) ? View.VISIBLE : View.INVISIBLE);
				keyboardButton.setVisibility((isRemainView) ? View.VISIBLE : View.INVISIBLE);
				okButtonAnimationFlag = isActiveOkButton;
			}
		});
	}

	/**
	 * 入力種別をセットします。
	 *
	 * @param inputType
	 * 種別ID
	 * @see KeyType
	 */
	public void setInputType(final int inputType) {
		final MiamiCommunicationSuggestibleInputToolbar self = this;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Maps the numeric ID to a KeyType and applies that type's input filter to the
				// edit text.
				self.key = KeyType.getKeyType(inputType);
				editText.setTextFilter(self.key.getFilter());
			}
		});
	}

	/**
	 * アクションボタンをセットします。
	 *
	 * @param returnKeyType
	 * アクションボタンのID
	 * @see ReturnKeyType
	 */
	public void setReturnKeyType(final int returnKeyType) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The numeric ID is mapped to an IME action through ReturnKeyType and set as the
				// edit text's IME options.
				editText.setImeOptions(ReturnKeyType.getReturnKeyType(returnKeyType).getType());
			}
		});
	}

	/**
	 * ツールバーより下部のView全域に対するイベントを停止するかを設定します。
	 *
	 * @param isPropagate
	 * イベントを伝播させる場合は true
	 */
	public void setIsPropagateTouch(final boolean isPropagate) {
		// The flag read by onTouch is set on the calling thread, and the scroll view's own flag on
		// the UI thread.
		isConsumeTouch = !isPropagate;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				scrollView.setStopPropagation(!isPropagate);
			}
		});
	}

	public void setMaxLines(final int num) {
		final MiamiCommunicationSuggestibleInputToolbar self = this;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Affects only later resizes; the current height is left as it is.
				self.maxLines = num;
			}
		});
	}

	public void setIsMultiLine(final boolean isMultiLine) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				editText.setSingleLine(!isMultiLine);
			}
		});
	}

	/**
	 * Reports whether the toolbar is attached, not the platform's notion of on-screen visibility.
	 */
	@Override
	public boolean isShown() {
		return isLaunched.get();
	}

	public void setEnabledAutoComplete(final boolean isEnable) {
		isEnabledAutoComplete = isEnable;
		final MiamiCommunicationSuggestibleInputToolbar self = this;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (self.isEnabledAutoComplete) {
					// Autocomplete on enables IME correction and completion; off asks the IME for
					// no suggestions.
					editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
				} else {
					editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				}
			}
		});
	}

	public void setEnabledBreak(final boolean isEnable) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				editText.setEnabledBreak(isEnable);
			}
		});
	}

	public void setModalBackgroundColor(final int alpha, final int red, final int green, final int blue) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Color.argb takes each component in the range 0 to 255.
				scrollView.setBackgroundColor(Color.argb(alpha, red, green, blue));
			}
		});
	}

	/**
	 * Runs on the calling thread and applies the same visibility rule as hideKeyboard.
	 */
	public void setEnabledRemainView(boolean flag) {
		isRemainView = flag;

		okButton.setVisibility((!isRemainView && okButtonAnimationFlag) ? View.VISIBLE : View.INVISIBLE);
		okDisableButton.setVisibility((!isRemainView && !okButtonAnimationFlag) ? View.VISIBLE : View.INVISIBLE);
		keyboardButton.setVisibility((isRemainView) ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Distance from the window bottom to the top of the bar: keyboard height (window height minus
	 * bottom of visible frame) plus the current barLayout height. For example, 1920 - 1200 + 120 =
	 * 840.
	 */
	public float getToolbarTopHeight() {
		Point winSize = MiamiHelper.getWinSize();
		Rect rect = new Rect();
		getWindowVisibleDisplayFrame(rect);
		LayoutParams params = (LayoutParams)barLayout.getLayoutParams();
		return (winSize.y - rect.bottom) + params.height;
	}

	@Override
	public void onClick(View view) {
		if (view.equals(okButton)) {
			// Taps are ignored while a send is under way.
			if (onRequestReplaceHashtagLatch != null && onRequestReplaceHashtagLatch.getCount() != 0L) {
				return;
			}
			// Marks the send as coming from the OK button before the send starts.
			endEditWithTappingOkButton = true;
			replaceHashtagsBeforeSend();
		} else if (view.equals(keyboardButton)) {
			// Focusing the edit text leads to onFocusChange, which opens the keyboard and swaps in
			// the send buttons.
			editText.requestFocus();
		}
	}

	@Override
	public void onFocusChange(View view, boolean isFocused) {
		this.isFocused = isFocused;
		if (isFocused && view.equals(editText)) {
			onInputBegan(getPointer());
			inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
			okButton.setVisibility(okButtonAnimationFlag ? View.VISIBLE : View.INVISIBLE);
			okDisableButton.setVisibility(okButtonAnimationFlag ? View.INVISIBLE : View.VISIBLE);
			keyboardButton.setVisibility(View.INVISIBLE);
			bottomBorder.setBackgroundColor(MiamiHelper.getColor(R.color.V2_LIGHT_BASIC));
		} else if (view.equals(editText)) {
			okButton.setVisibility((!isRemainView && okButtonAnimationFlag) ? View.VISIBLE : View.INVISIBLE);
			okDisableButton.setVisibility((!isRemainView && !okButtonAnimationFlag) ? View.VISIBLE : View.INVISIBLE);
			keyboardButton.setVisibility((isRemainView) ? View.VISIBLE : View.INVISIBLE);
			onInputEnded(getPointer());
		}
	}

	@Override
	public void onGlobalLayout() {
		if (!isLaunched.get()) {
			return;
		}
		Point winSize = MiamiHelper.getWinSize();
		Rect rect = new Rect();
		getWindowVisibleDisplayFrame(rect);
		// Keyboard height, read as the part of the window below the visible display frame; 0 when
		// no keyboard covers it.
		int height = winSize.y - rect.bottom;
		// キーボード非表示時は固定量スクロールする
		scrollView.scrollTo(0, height == 0 && !isRemainView ? 500 : height);
		// キーボード非表示の判定は2回目以降のレイアウト変化のみ
		if (height == 0 && beforeHeight > 0 && !isRemainView) {
			// remove() only posts the detach; beforeHeight is still updated here.
			remove();
			beforeHeight = height;
		} else {
			beforeHeight = height;
		}

		int toolbarHeight = ((LayoutParams) barLayout.getLayoutParams()).height;
		// The list takes 60% of the space above the keyboard and bar; for example, 0.6 * (1920 -
		// (800 + 120)) = 600.
		height = (int)(0.6 * (winSize.y - (height + toolbarHeight)));
		// Ends right at the bar's top, with y = 1920 - 120 - 600 = 1200 in the example; scrolling
		// moves it above the keyboard with the bar.
		int suggestListPosY = winSize.y - toolbarHeight - height;
		LayoutParams params = new LayoutParams(winSize.x, height, 0, suggestListPosY);
		suggestListView.setLayoutParams(params);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Touches on the bar content are consumed so they do not reach this layout's handler.
		if (view.equals(contentLayout)) {
			return true;
		} else {
			// Any other touch on this layout closes the keyboard, or removes the toolbar when
			// remain-view is off; isConsumeTouch decides whether the event goes on.
			if (isRemainView) {
				hideKeyboard();
			} else {
				remove();
			}
			return isConsumeTouch;
		}
	}


	// ---------- Listeners ----------


	@Override
	public void onPointerDownReturnkey(MiamiEditText view, final String value) {
		// Empty text or text over the limit does not send.
		if (view.getInputValue().length() <= 0 || view.getInputValue().length() > view.getMaxLength()) {
			return;
		}
		// A send still waiting on its latch makes the return key do nothing.
		if (onRequestReplaceHashtagLatch != null && onRequestReplaceHashtagLatch.getCount() != 0L) {
			return;
		}
		endEditWithTappingOkButton = false;
		replaceHashtagsBeforeSend();
	}

	@Override
	public void onChange(MiamiEditText editText, String value) {
		currentLengthText.setText(String.valueOf(editText.getMaxLength() - value.length()));
		// 送信ボタンの活性・非活性
		boolean isActiveOkButton = editText.isOverRequireLength();
		if (isFocused && okButtonAnimationFlag != isActiveOkButton) {
			okButtonAnimationFlag = isActiveOkButton;

			// Both buttons are made visible so the 150 ms alpha fades can overlap. The end
			// listener then leaves only the right one visible.
			okButton.setVisibility(View.VISIBLE);
			okDisableButton.setVisibility(View.VISIBLE);
			keyboardButton.setVisibility(View.INVISIBLE);

			// The OK button fades in from 0 to 1 when it becomes active, and out from 1 to 0
			// otherwise.
			ObjectAnimator animation = ObjectAnimator.ofFloat(okButton, "alpha", (isActiveOkButton) ? 0 : 1, (isActiveOkButton) ? 1 : 0);
			animation.setDuration(150);
			animation.setInterpolator(new AccelerateDecelerateInterpolator());
			animation.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					okButton.setVisibility(isActiveOkButton ? View.VISIBLE : View.INVISIBLE);
					okDisableButton.setVisibility(isActiveOkButton ? View.INVISIBLE : View.VISIBLE);
				}
			});
			animation.start();

			// The disabled button fades the opposite way at the same time.
			animation = ObjectAnimator.ofFloat(okDisableButton, "alpha", (isActiveOkButton) ? 1 : 0, (isActiveOkButton) ? 0 : 1);
			animation.setDuration(150);
			animation.setInterpolator(new AccelerateDecelerateInterpolator());
			animation.start();
		}

		onInputChanged(getPointer(), value);
	}

	@Override
	public void onChangeLine(MiamiEditText editText, int currentLine) {
		if (maxLines < currentLine) {
			return;
		}
		Rect lineBounds = new Rect();
		this.editText.getLineBounds(0, lineBounds);
		int barContentHeight = MiamiHelper.getPixel(R.dimen.bar_content_height);
		int newEditTextHeight = (currentLine <= 1) ? barContentHeight : lineBounds.height() * currentLine;

		Point winSize = MiamiHelper.getWinSize();
		int barMountPoint = (barHeight - barContentHeight) / 2;

		// barLayout
		LayoutParams barParams = (LayoutParams)barLayout.getLayoutParams();
		barParams.height = newEditTextHeight + (barMountPoint * 2);
		// Moves the bar up by its new height so its bottom stays at the window bottom; the height
		// no longer includes keyboardBgHeight.
		barParams.y = winSize.y - barParams.height;
		barLayout.setLayoutParams(barParams);

		// editText
		editText.setMaxHeight(newEditTextHeight);
		LayoutParams params = (LayoutParams)editText.getLayoutParams();
		params.height = newEditTextHeight;
		editText.setLayoutParams(params);
		// The height is set through max height, layout params and setHeight together.
		editText.setHeight(newEditTextHeight);

		int borderHeight = MiamiHelper.getPixel(R.dimen.bar_border_height);

		// ボーダーの移動
		moveToMountPoint(bottomBorder, barParams.height - borderHeight, 1.0f);

		FrameLayout.LayoutParams cParams = (FrameLayout.LayoutParams)contentLayout.getLayoutParams();
		// contentLayout is resized to the bar so onTouch keeps covering the whole bar.
		cParams.height = barParams.height;
		contentLayout.setLayoutParams(cParams);

		// Re-centres the label and buttons on the middle of the new edit text height.
		refleshButtonPositionY(barMountPoint + (newEditTextHeight / 2));
	}

	/**
	 * Centres the label on mountPoint and the buttons BUTTON_MARGIN_VERTICAL dp below it. The
	 * buttons share one params object, so the last call sets y for all three.
	 */
	private void refleshButtonPositionY(int mountPoint) {
		// 文字数表示・決定・キャンセルボタンの位置変更
		int okButtonTopMarginTmp = LayoutUtil.dp2px(BUTTON_MARGIN_VERTICAL);
		moveToMountPoint(currentLengthText, mountPoint, 0.5f);
		// ボタン位置調整
		moveToMountPoint(okButton, mountPoint + okButtonTopMarginTmp, 0.5f);
		moveToMountPoint(okDisableButton, mountPoint + okButtonTopMarginTmp, 0.5f);
		moveToMountPoint(keyboardButton, mountPoint + okButtonTopMarginTmp, 0.5f);
	}

	/**
	 * positionFlag is the share of the view's own height placed above the mount point: 0.5 centres
	 * it, 1.0 puts its bottom there. For example, a 40 px view at 60 with 0.5 gets y = 40.
	 */
	private void moveToMountPoint(View parts, int mountPointY, float positionFlag) {
		if (parts == null) {
			return;
		}
		LayoutParams params = (LayoutParams)parts.getLayoutParams();
		params.y = mountPointY - (int)(params.height * positionFlag);
		parts.setLayoutParams(params);
	}

	private void hideKeyboard() {
		// HIDE_NOT_ALWAYS asks the IME to close unless it was opened explicitly by the user.
		inputMethodManager.hideSoftInputFromWindow(this.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		okButton.setVisibility((!isRemainView && okButtonAnimationFlag) ? View.VISIBLE : View.INVISIBLE);
		okDisableButton.setVisibility((!isRemainView && !okButtonAnimationFlag) ? View.VISIBLE : View.INVISIBLE);
		keyboardButton.setVisibility((isRemainView) ? View.VISIBLE : View.INVISIBLE);
		bottomBorder.setBackgroundColor(MiamiHelper.getColor(R.color.V2_LIGHT_BASIC));
		// If the edit text had focus, clearing it triggers onFocusChange(false), which sends
		// onInputEnded to native code.
		editText.clearFocus();
	}

	@Override
	public void onScrollChanged(int l, int t) {
		// The scroll offset tracks the keyboard height, so this reports how far the bar top is
		// from the window bottom; for example, 800 + 120 = 920.
		onChangeHeight(getPointer(), t + barHeight);
	}

	@Override
	public void onListViewShow() {
	}

	@Override
	public void onListViewDismiss() {
	}

	@Override
	public void onPointerDownBackkey(int keyCode, KeyEvent event) {
		// The back key gets the same remain-view rule as a touch outside the bar.
		if (!isRemainView) {
			remove();
		} else {
			hideKeyboard();
		}
	}

	public void setIsEnabledMention(boolean isEnabled) {
		// Applied at once on the calling thread, like the two setters below.
		editText.setIsEnabledMention(isEnabled);
	}

	public void setIsEnabledHashtag(boolean isEnabled) {
		editText.setIsEnabledHashtag(isEnabled);
	}

	public void setIsEnabledHighlighting(boolean isEnabled) {
		editText.setIsEnabledHighlighting(isEnabled);
	}

	/**
	 * Sending runs on its own thread because it may block on a latch until native code answers the
	 * hashtag check. The handshake is: create the latch, ask native code on the GL thread, then
	 * wait until onSuccessReplaceWordsWithValidWords or onFailureReplaceWordsWithValidWords counts
	 * it down. isReadyToSubmit, set before that release, decides whether anything is sent. The
	 * latch is created here on the UI thread, where taps arrive, before the thread starts, so the
	 * callers ignore further taps until the answer comes or, with no hashtags, until the text has
	 * gone to native code.
	 */
	private void replaceHashtagsBeforeSend() {
		// Cleared first so a true left from an earlier send cannot let this one through without
		// its own check.
		isReadyToSubmit = false;
		final CountDownLatch latch = new CountDownLatch(1);
		// Stored on the UI thread before the thread starts, so a second tap arriving before the
		// thread runs already sees a pending send.
		onRequestReplaceHashtagLatch = latch;
		Thread replaceThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// ここで単語置換
					final String hashtags[] = editText.getHashTags();

					// With hashtags, native code checks them on the GL thread, and this thread
					// blocks until a replace callback releases the latch.
					if (hashtags.length != 0) {
						MiamiHelper.runOnGLThread(new Runnable() {
								@Override
								public void run() {
									onRequestReplaceHashtag(getPointer(), hashtags);
								}
							});

						// 単語置換を待つ
						try {
							latch.await();
						} catch (InterruptedException e) {
							// Clearing the field on interruption lets new sends start again;
							// nothing is sent.
							onRequestReplaceHashtagLatch = null;
							log.warning(e.getMessage());
							return;
						}
					} else {
						// With no hashtags there is nothing to check, so sending goes ahead
						// without waiting.
						isReadyToSubmit = true;
					}

					// A failed check has already cleared the latch field, so the user can send
					// again after the failure dialog.
					if (!isReadyToSubmit) {
						return;
					}

					// Collects the text, the text with suggestion IDs, and the ID and name of each
					// mention as two parallel arrays of the same length.
					final String text = editText.getInputValue();
					final String textWithIds = editText.getTextWithSuggestedIds();
					final CommunicationIdAndName comIdAndNames[] = editText.getCommunicationIdAndNames();
					final String ids[] = new String[comIdAndNames.length];
					final String names[] = new String[comIdAndNames.length];
					int i = 0;
					for (int len = comIdAndNames.length; i < len; ++i) {
						ids[i] = comIdAndNames[i].id;
						names[i] = comIdAndNames[i].name;
					}

					// 単語置換の後に送信をGLスレッドへ通知する
					MiamiHelper.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							// Runs on the GL thread, after any hashtag replacement, so the text
							// read above is the replaced one.
							if (endEditWithTappingOkButton) {
								onPointerDownOk(getPointer(), text, textWithIds, ids, names, hashtags);
							} else {
								onPointerDownReturn(getPointer(), text, textWithIds, ids, names, hashtags);
							}
							// With no hashtags this is the first countDown, and new sends stay
							// blocked until native code has the text; after a check the count is
							// already zero and nothing changes.
							latch.countDown();
						}
					});
				}
			});
		replaceThread.start();
	}

	// metadataを渡す
	public void setTextWithMetadata(final String text, final String textWithSuggestedIds, final String[] communicationIds, final String[] communicationNames,
		final String[] hashtagNames, final int isFirstAdjust) {
		final MiamiCommunicationSuggestibleInputToolbar self = this;

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Native code passes the flag as an int; any nonzero value means true.
				boolean _isFirstAdjust = isFirstAdjust != 0;
				editText.setTextWithMetadata(text, textWithSuggestedIds, communicationIds, communicationNames, hashtagNames, _isFirstAdjust);
				// As in setText: cursor after the text, counters updated at once, line resize
				// posted until after layout.
				editText.setSelection(text.length());
				self.onChange(editText, editText.getInputValue());
				editText.post(new Runnable() {
					@Override
					public void run() {
						int lines = (maxLines < editText.getLineCount()) ? maxLines : editText.getLineCount();
						self.onChangeLine(editText, lines);
					}
				});
			}
		});
	}

	public void appendMentionText(final String userName, final String userId) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				editText.appendMentionText(userName, userId);
			}
		});
	}

	public void setSuggests(final String keyword, final String[] labels, final String[] descriptions, final String[] imageURLs,
		final int[] hasUser, final int[] hasProgram, final int[] hasMention, final int[] typeIDs) {
		// Builds the suggestions on the calling thread from parallel arrays, indexed up to
		// labels.length, and hands the list to the edit text on the UI thread. Nonzero ints become
		// true, and typeIDs map through CommunicationSuggestionType.valueOf.
		final List<CommunicationSuggestion> suggests = new ArrayList<CommunicationSuggestion>();

		boolean _hasUser;
		boolean _hasProgram;
		boolean _hasMention;
		CommunicationSuggestionType type;
		for (int i = 0; i < labels.length; i++) {
			_hasUser = hasUser[i] != 0;
			_hasProgram = hasProgram[i] != 0;
			_hasMention = hasMention[i] != 0;
			type = CommunicationSuggestionType.valueOf(typeIDs[i]);
			suggests.add(new CommunicationSuggestion(labels[i], imageURLs[i], descriptions[i], _hasUser, _hasProgram, _hasMention, type));
		}

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				editText.setSuggests(keyword, suggests);
			}
		});
	}

	/**
	 * Native answer to a hashtag check, as parallel arrays of old and new words. A repeated old
	 * word keeps the last new word in the map.
	 */
	public void onSuccessReplaceWordsWithValidWords(String[] oldWords, String[] newWords) {
		boolean listEquals = true;
		HashMap<String, String> validHashtag = new HashMap<String, String>();
		int i = 0;
		for (int len = oldWords.length; i < len; ++i) {
			validHashtag.put(oldWords[i], newWords[i]);
			if (!oldWords[i].equals(newWords[i])) {
				listEquals = false;
			}
		}
		// When no word changed, sending is allowed and the latch is released at once, on the
		// calling thread.
		if (listEquals) {
			isReadyToSubmit = true;
			if (onRequestReplaceHashtagLatch != null && onRequestReplaceHashtagLatch.getCount() != 0L) {
				onRequestReplaceHashtagLatch.countDown();
				onRequestReplaceHashtagLatch = null;
			}
			return;
		}
		// Otherwise the dialog is shown and the hashtags are replaced on the UI thread before the
		// latch is released, so the send thread reads the replaced text.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hashtagReplaceSuccessDialog.show();
				editText.replaceHashtagsWithValidOnes(validHashtag);
				isReadyToSubmit = true;
				if (onRequestReplaceHashtagLatch != null && onRequestReplaceHashtagLatch.getCount() != 0L) {
					onRequestReplaceHashtagLatch.countDown();
					onRequestReplaceHashtagLatch = null;
				}
			}
		});
	}

	/**
	 * Marks the send as refused and releases the latch, so the send thread returns without
	 * sending, then shows the failure dialog on the UI thread.
	 */
	public void onFailureReplaceWordsWithValidWords() {
		isReadyToSubmit = false;
		if (onRequestReplaceHashtagLatch != null && onRequestReplaceHashtagLatch.getCount() != 0L) {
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
	//-------------------------------- EventDispatchers -----------------------------------------

	@Override
	public void onRequestSuggests(final String keyword, final CommunicationSuggestionType suggestType) {
		// Called by the edit text when it needs suggestions; the request goes to native code on
		// the GL thread with the type's numeric ID, and the results come back through setSuggests.
		MiamiHelper.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				onRequestSuggests(getPointer(), keyword, suggestType.getTypeId());
			}
		});
	}

	/**
	 * Each native callback takes the pointer passed to the constructor, so native code can find
	 * its own object.
	 */
	private native void onInputBegan(long pointer);

	private native void onInputEnded(long pointer);

	private native void onInputChanged(long pointer, String value);

	private native void onChangeHeight(long pointer, int newHeight);

	/**
	 * Sent after an OK tap, with the text, the text with IDs, the parallel mention ID and name
	 * arrays, and the hashtags found before the check.
	 */
	private native void onPointerDownOk(long pointer, String text, String textWithIds, String ids[], String names[], String hashtags[]);

	/**
	 * Same data as onPointerDownOk, sent when the return key ends editing.
	 */
	private native void onPointerDownReturn(long pointer, String text, String textWithIds, String ids[], String names[], String hashtags[]);

	private native void onRemove(long pointer);

	private native void onRequestSuggests(long pointer, String keyword, int type);

	/**
	 * Called on the GL thread by the send; native code answers through
	 * onSuccessReplaceWordsWithValidWords or onFailureReplaceWordsWithValidWords.
	 */
	private native void onRequestReplaceHashtag(long pointer, String hashtags[]);
}
