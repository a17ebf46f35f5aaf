/*
 * An EditText that passes its own text changes, editor actions and key presses to optional single
 * listeners. Each edit reaches onTextChanged, which reports the full text and any change in line
 * count (tracked in oldLine), then afterTextChanged, which runs the text filter and then the
 * line-break filter over the text. Send, Go, Done and Search actions, and Enter on a multi-line
 * field with breaks disabled, go to the return-key listener; Back goes to the back-key listener.
 * setMaxLength, setEnabledBreak, setRequireLength and setTextFilter set the limits and filters
 * that these paths read.
 */
package jp.co.cyberagent.miami.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.TextView;

import jp.co.cyberagent.miami.filter.TextFilter;
import jp.co.cyberagent.miami.logger.LoggerFactory;
import jp.co.cyberagent.miami.logger.MiamiLogger;
import jp.co.cyberagent.miami.util.LayoutUtil;

public class MiamiEditText extends EditText implements TextWatcher, TextView.OnEditorActionListener{

    private static final MiamiLogger log = LoggerFactory.getGeneral(MiamiEditText.class);

    /**
     * Line count last reported to the line listener. It starts at 1, so a one-line text fires
     * nothing, and it changes only when getLineCount differs from it.
     */
    private int oldLine;

    /**
     * Built in code: init() supplies the size, padding, gravity, single-line mode and IME action
     * that a layout would give.
     */
    public MiamiEditText(Context context) {
        super(context);
        init();
    }

    public MiamiEditText(Context context, AttributeSet attr) {
        // Inflated from a layout: the layout's size, padding, gravity and lines stay, and only the
        // watcher, the editor-action listener and the line count of init() are set up here.
        super(context, attr);
        this.addTextChangedListener(this);
        this.setOnEditorActionListener(this);
        oldLine = 1;
    }

    private void init() {

        // Width, height, x and y are all 0, so the view has no size or place until the parent's
        // params are changed.
        setLayoutParams(new AbsoluteLayout.LayoutParams(0,0,0,0));
        // Each side gets 3 dp, converted to pixels.
        setPadding(LayoutUtil.dp2px(3), LayoutUtil.dp2px(3), LayoutUtil.dp2px(3), LayoutUtil.dp2px(3));
        setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT );
        setScrollContainer(true);
        setHorizontallyScrolling(true);
        setHorizontalScrollBarEnabled(true);
        setImeOptions(EditorInfo.IME_ACTION_SEND);
        // Goes through the override below, so isSingleLine becomes true and onKeyDown skips its
        // Enter handling.
        setSingleLine(true);
        // The view is its own watcher and action listener, so the TextWatcher and editor-action
        // methods below receive its events.
        this.addTextChangedListener(this);
        this.setOnEditorActionListener(this);
        // With 0, isOverRequireLength is true even for empty text.
        requireLength = 0;
        oldLine = 1;
    }

    //////////////////////////////////////////////////////////
    // 以下、本クラス特有のパブリックメソッド
    //////////////////////////////////////////////////////////
    public String getInputValue() {
        return this.getText().toString();
    }

    /**
     * setFilters replaces the whole filter array, so any earlier input filters are dropped and a
     * later setFilters call drops this length limit.
     */
    public void setMaxLength(int length) {
        maxLength = length;
        InputFilter[] baseFilters = {new InputFilter.LengthFilter(maxLength)};
        this.setFilters(baseFilters);
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void clearText() {
        this.setText("");
        // setText already reaches onChange through onTextChanged, so the listener can receive the
        // empty text more than once.
        onChange();
    }


    /**
     * Applied first in afterTextChanged; setTextFilter replaces it.
     */
    private TextFilter textFilter = TextFilter.getNullFilter();
    public void setTextFilter(TextFilter filter) {
        textFilter = filter;
    }
    /**
     * setEnabledBreak(true) sets the null filter and setEnabledBreak(false) sets the break-line
     * filter; until one of them is called the null filter stays.
     */
    private TextFilter lineBreakFilter = TextFilter.getNullFilter();

    /**
     * Mirrors the last value passed to setSingleLine through the override, and is read by
     * onKeyDown.
     */
    private boolean isSingleLine;
    private boolean isEnabledBreak;
    public void setEnabledBreak(boolean enabledBreak) {
        isEnabledBreak = enabledBreak;
        lineBreakFilter = (isEnabledBreak)? TextFilter.getNullFilter(): TextFilter.getBreakLineFilter();
    }

    /**
     * The background is replaced on each call: a fill, corners rounded by cornerRadius pixels, and
     * a stroke 2 pixels wide.
     */
    public void setBorderStrokeDrawable(int backgroundColor, int strokeColor, int cornerRadius) {

        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(backgroundColor);
        drawable.setCornerRadius(cornerRadius);
        drawable.setStroke(2, strokeColor);
        this.setBackground(drawable);
    }

    /**
     * Minimum length for isOverRequireLength; the text itself is never limited by it.
     */
    private int requireLength;

    public void setRequireLength(int length) {
        requireLength = length;
    }

    /**
     * Stored only here; the limit is enforced by the LengthFilter that setMaxLength installs.
     */
    private int maxLength = Integer.MAX_VALUE;

    //////////////////////////////////////////////////////////
    // 以下、TextWatcher実装メソッド
    //////////////////////////////////////////////////////////
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {

        // The text filter runs before the line-break filter. Each setText re-enters this watcher,
        // and the recursion ends only once isReplaceable is false for the filtered text. The
        // cursor keeps its distance from the text end, as setText would put it at the start.
        if (textFilter.isReplaceable(getInputValue())) {
            // Example: in "abXcd" with the cursor after 'c' (end 4), fromEnd is 1; if the filter
            // drops 'X', the new length is 4, so the cursor goes to 3, still after 'c'.
            int fromEnd = getInputValue().length() - getSelectionEnd();
            setText(textFilter.filter(getInputValue()));
            // If the filtered text is shorter than fromEnd, the cursor is clamped to 0: 10
            // characters with the cursor at 0 give fromEnd 10, and a 4-character result gives -6,
            // so 0.
            setSelection(Math.max(0, getInputValue().length() - fromEnd));
        }
        // Reads the text again because the text filter step may have replaced it.
        if (lineBreakFilter.isReplaceable(getInputValue())) {
            int fromEnd = getInputValue().length() - getSelectionEnd();
            setText(lineBreakFilter.filter(getInputValue()));
            setSelection(Math.max(0, getInputValue().length() - fromEnd));
        }

    }

    /**
     * Runs on every change, including the setText calls in afterTextChanged and clearText, so
     * listeners also see the intermediate text before filtering.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        onChange();
        int currentLine = getLineCount();
        if (currentLine != oldLine) {
            onChangeLine(currentLine);
            oldLine = currentLine;
        }
    }


    //////////////////////////////////////////////////////////
    // 以下、TextView.OnEditorActionListener
    //////////////////////////////////////////////////////////
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Other action ids return false and are left to the default handling.
        boolean result = false;

        switch (actionId) {
            case EditorInfo.IME_ACTION_SEND:
            case EditorInfo.IME_ACTION_GO:
            case EditorInfo.IME_ACTION_DONE:
            case EditorInfo.IME_ACTION_SEARCH:
                result = true;
                // The action is still consumed with empty text, but the return-key listener is not
                // called.
                if (this.getInputValue().length() < 1) {
                    break;
                }
                onPointerDownReturnKey();
                break;
            default:
                break;
        }

        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Enter counts only on a multi-line field with breaks disabled, and only when a return-key
        // listener is set; returning true consumes the key, so the superclass never receives it.
        if(!isSingleLine && !isEnabledBreak && keyCode == KeyEvent.KEYCODE_ENTER) {
            if(onPointerDownReturnkeyListener != null) {
                onPointerDownReturnKey();
                return true;
            }
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back-key listener runs before the superclass sees the key.
            onPointerDownBackKey(keyCode, event);
        }
        // Back is reported as handled once its listener has run; any other key, or Back with no
        // listener, gets the superclass result, so the system and the activity see what it leaves.
        return super.onKeyDown(keyCode, event)
                || (keyCode == KeyEvent.KEYCODE_BACK && onPointerDownBackkeyListener != null);
    }

    //////////////////////////////////////////////////////////
    // 以下、OnPointerDownBackkeyListener照合メソッド
    //////////////////////////////////////////////////////////
    public interface OnPointerDownBackkeyListener {
        /**
         * Receives the Back key code and event from onKeyDown, before the superclass handles them.
         */
        void onPointerDownBackkey(int keyCode, KeyEvent event);
    }

    /**
     * Holds a single listener; a later setter call replaces it, and null turns the callback off.
     */
    private OnPointerDownBackkeyListener onPointerDownBackkeyListener;

    private void onPointerDownBackKey(int keyCode, KeyEvent event) {
        if(onPointerDownBackkeyListener != null) {
            onPointerDownBackkeyListener.onPointerDownBackkey(keyCode, event);
        }
    }

    public void setOnPointerDownBackkeyListener(
                                                OnPointerDownBackkeyListener listener
    ) {
        onPointerDownBackkeyListener = listener;
    }
    //////////////////////////////////////////////////////////

    //////////////////////////////////////////////////////////
    // 以下、OnPointerDownReturnkeyListener照合メソッド
    //////////////////////////////////////////////////////////
    public interface OnPointerDownReturnkeyListener {
        /**
         * Gets this view and its current text; onEditorAction calls it only for non-empty text,
         * while the Enter path in onKeyDown calls it whatever the length.
         */
        void onPointerDownReturnkey(MiamiEditText view, String text);
    }

    private OnPointerDownReturnkeyListener onPointerDownReturnkeyListener;

    private void onPointerDownReturnKey() {
        if(onPointerDownReturnkeyListener != null) {
            onPointerDownReturnkeyListener.onPointerDownReturnkey(this, getInputValue());
        }
    }

    public void setOnPointerDownReturnkeyListener(
            OnPointerDownReturnkeyListener listener
    ) {
        onPointerDownReturnkeyListener = listener;
    }

    //////////////////////////////////////////////////////////

    //////////////////////////////////////////////////////////
    // 以下、OnChangeTextListener照合メソッド
    //////////////////////////////////////////////////////////
    public interface OnChangeTextListener {
        /**
         * Receives the whole current text after each change, from onTextChanged and from
         * clearText.
         */
        void onChange(MiamiEditText view, String text);
    }

    private OnChangeTextListener onChangeTextListener;

    private void onChange() {
        if(onChangeTextListener != null) {
            onChangeTextListener.onChange(this, getInputValue());
        }
    }

    public void setOnChangeTextListener(
            OnChangeTextListener listener
    ) {
        onChangeTextListener = listener;
    }

    //////////////////////////////////////////////////////////
    // 以下、OnChangeLineListener照合メソッド
    //////////////////////////////////////////////////////////
    public interface OnChangeLineListener {
        /**
         * line is the new getLineCount value, which always differs from the one reported before.
         */
        void onChangeLine(MiamiEditText view, int line);
    }

    private OnChangeLineListener onChangeLineListener;

    private void onChangeLine(int currentLine) {
        if(onChangeLineListener != null) {
            onChangeLineListener.onChangeLine(this, currentLine);
        }
    }

    public void setOnChangeLineListener(OnChangeLineListener listener) {
        onChangeLineListener = listener;
    }


    /**
     * The check is inclusive: with requireLength 3, "abc" gives true and "ab" gives false.
     */
    public boolean isOverRequireLength() {

        return (this.getText().length() >= this.requireLength);

    }


    /**
     * The flag is recorded before the superclass applies the mode, so onKeyDown always sees the
     * last value passed here.
     */
    @Override
    public void setSingleLine(boolean singleLine) {
        isSingleLine = singleLine;
        super.setSingleLine(singleLine);
    }
}
