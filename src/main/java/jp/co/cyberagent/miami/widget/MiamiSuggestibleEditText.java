/*
 * Every text edit, including the setText inside replaceText, runs the adapter's Filter, and the
 * FilterListener then toggles the list's visibility and fires the show or dismiss listener. A tap
 * on a suggestion calls the client's item listener first, then writes the item's converted string
 * into the field and hides the list. Filtering stays off until setAdapter has run, because the
 * text watcher skips filtering while filter is null.
 */
package jp.co.cyberagent.miami.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * MiamiEditText with its own suggestion ListView, in the manner of AutoCompleteTextView. After each
 * text change the whole text goes to the adapter's filter; the list is shown when the filter finds
 * something and dismissed (GONE) when it finds nothing. The list starts unparented: the owner adds
 * it to its layout, or hands one from its layout to setListView.
 */
public class MiamiSuggestibleEditText extends MiamiEditText {

    public interface OnListViewShowListener {
        void onListViewShow();
    }

    public interface OnListViewDismissListener {
        void onListViewDismiss();
    }

    private ListView listView;
    private ListAdapter adapter;
    /**
     * Taken from the adapter in setAdapter; while it is null, text changes trigger no filtering.
     */
    private Filter filter;
    private AdapterView.OnItemClickListener onItemClickListener;
    private OnListViewShowListener onListViewShowListener;
    private OnListViewDismissListener onListViewDismissListener;

    public MiamiSuggestibleEditText(Context context) {
        super(context);
        init(context);
    }

    public MiamiSuggestibleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Runs from both constructors, after MiamiEditText has set itself up, so getListView never
     * returns null.
     */
    private void init(Context context) {
        setListView(new ListView(context));
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (filter != null) {
                    // Filters the whole current text, not only the edited span; performFiltering
                    // never reads the key code passed here.
                    performFiltering(getText(), KeyEvent.KEYCODE_UNKNOWN);
                }
            }
        });
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * The new view gets the current adapter (null before setAdapter), a hidden state and the
     * forwarding click listener; a list passed in earlier keeps its own settings.
     */
    public void setListView(ListView view) {
        listView = view;
        listView.setVisibility(View.GONE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(parent, view, position, id);
                }
                // replaceText's setText fires afterTextChanged, so a new filtering pass starts on
                // the chosen text, and its result decides the list's visibility again later.
                replaceText(filter.convertResultToString(adapter.getItem(position)));
                dismissListView();
            }
        });
    }

    public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
        this.adapter = adapter;
        // Calling setAdapter again replaces the filter and the list's adapter together.
        filter = adapter.getFilter();
        listView.setAdapter(adapter);
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnListViewShowListener(OnListViewShowListener listener) {
        onListViewShowListener = listener;
    }

    public void setOnListViewDismissListener(OnListViewDismissListener listener) {
        onListViewDismissListener = listener;
    }

    /**
     * Replaces the text with the chosen suggestion.
     */
    protected void replaceText(CharSequence text) {
        // Any unfinished IME composition is dropped first; the cursor is then moved to the end, so
        // choosing "apple" leaves it at offset 5.
        clearComposingText();
        setText(text);
        setSelection(getText().length());
    }

    /**
     * Starts filtering text; the list follows the number of results.
     */
    protected void performFiltering(CharSequence text, int keyCode) {
        // Results come back later through the listener, not on return from this call.
        filter.filter(text, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                // count is the number of matching items; for example, 3 shows the list and 0 hides
                // it.
                if (count > 0) {
                    showListView();
                } else {
                    dismissListView();
                }
            }
        });
    }

    /**
     * The show listener fires on every non-empty result, even when the list is already visible.
     */
    private void showListView() {
        listView.setVisibility(View.VISIBLE);
        if (onListViewShowListener != null) {
            onListViewShowListener.onListViewShow();
        }
    }

    private void dismissListView() {
        // Returning early when the list is already GONE means the dismiss listener fires only on
        // an actual change, not on every empty result.
        if (listView.getVisibility() == View.GONE) {
            return;
        }
        listView.setVisibility(View.GONE);
        if (onListViewDismissListener != null) {
            onListViewDismissListener.onListViewDismiss();
        }
    }
}
