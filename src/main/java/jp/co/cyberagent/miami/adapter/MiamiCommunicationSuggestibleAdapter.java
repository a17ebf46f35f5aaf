/*
 * Suggests user names and hashtags while the user types a comment or label, for a filterable
 * dropdown. The filter's worker pass finds the @ or # word that contains the cursor and creates a
 * SuggestsWaiter for it. The waiter registers itself through onRequestSuggests, which cancels any
 * earlier waiter and fires OnRequestSuggestsListener. The worker then blocks until
 * setSuggestsAsResponse delivers a list for the same keyword, or until cancelSuggest or a newer
 * request releases it with an empty list. publishResults stores the list, and getView builds a
 * mention or hashtag row for each entry.
 */
package jp.co.cyberagent.miami.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.cyberagent.miami.MiamiHelper;
import jp.co.cyberagent.miami.R;
import jp.co.cyberagent.miami.data.CommunicationSuggestion;
import jp.co.cyberagent.miami.type.CommunicationSuggestionType;

/**
 * コメントやラベルの入力時にユーザ名やハッシュタグを候補として表示するListAdapter
 *
 */
public class MiamiCommunicationSuggestibleAdapter extends BaseAdapter implements Filterable {

    /**
     * MENTION_PREFIX and HASHTAG_PREFIX set the suggestion type in performFiltering, and
     * HASHTAG_PREFIX is put back in front of names in hashtag rows.
     */
    public static final String HASHTAG_PREFIX = "#";
    public static final String HASHTAG_SUFFIX = " ";
    public static final String MENTION_PREFIX = "@";
    public static final String MENTION_SUFFIX = " ";

    /**
     * カーソル位置を取得するためのリスナ
     *
     */
    public interface CursorPositionListener {
        /**
         * Read once per filtering pass and compared with the bounds of each regex match, so it
         * must be the cursor offset within the same text that was passed as the constraint.
         */
        int currentCursorPosition() ;
    }

    /**
     * 重複を作らないために同期を取るためのクラス
     *
     */
    public class SuggestsWaiter {

        /**
         * Each waiter is single use: the latch opens once, and the getCount checks below make any
         * later notification a no-op.
         */
        private CountDownLatch latch = new CountDownLatch(1);
        private List<CommunicationSuggestion> suggests;

        /**
         * Only the first of a response or a cancel sets the result the waiting filter returns.
         */
        public void notifyDoneRetrievingSuggests(List<CommunicationSuggestion> suggests) {
            if (latch.getCount() == 1) {
                this.suggests = suggests;
                latch.countDown();
            }
        }

        /**
         * The empty list gives the pending filter pass a count of 0, so publishResults takes the
         * invalidate branch instead of showing stale candidates.
         */
        public void notifyToCancel() {
            if (latch.getCount() == 1) {
                suggests = new ArrayList<CommunicationSuggestion>();
                latch.countDown();
            }
        }

        /**
         * Blocks the calling thread (the filter's worker in performFiltering) until released, and
         * an interrupt yields an empty list. The keyword arrives without its @ or # prefix.
         */
        public List<CommunicationSuggestion> requestSuggestsAndWaitUntilRecieveResponse(String keyword, CommunicationSuggestionType type) {
            onRequestSuggests(keyword, type, this);
            try {
                latch.await();
            } catch (InterruptedException e) {
                suggests = new ArrayList<CommunicationSuggestion>();
            }
            return suggests;
        }
    }

    /**
     * Picasso transformation that cuts a square thumbnail from the source. key() reports the
     * offsets recorded by the latest transform call, and these are 0 and 0 before any call.
     */
    private class CropSquareTransformation implements Transformation {

        private int mWidth;
        private int mHeight;

        @Override
        public Bitmap transform(Bitmap source) {
            // The side is 75% of the source width, or the source height where that is less, taken
            // centred horizontally from the top edge. For example, 200x300 gives side 150 at x=25,
            // y=0, and 200x100 gives side 100 at x=50, y=0.
            int width  = Math.min((int)(source.getWidth() * 0.75), source.getHeight()) ;
            mHeight = 0;

            // 横方向は中央、縦方向は上端から正方形を切り出す
            mWidth  = (source.getWidth()  - width)  / 2;

            // The region starts at (mWidth, mHeight) and is width pixels on each side, so the
            // result is always square.
            Bitmap result = Bitmap.createBitmap(source, mWidth, mHeight, width, width);

            if (result != source) {
                // Same bitmap is returned if sizes are the same
                source.recycle();
            }

            return result;
        }

        @Override
        public String key() {
            return "CropSquareTransformation(width=" + mWidth + ", height=" + mHeight + ")";
        }
    }

    /**
     * 入力内容をフィルタリングするためのクラス
     *
     */
    public class HashtagAndMentionFilter extends Filter {

        private final Pattern pattern;
        /**
         * These hold the bounds of the last word that contained the cursor. A pass that finds no
         * such word leaves the earlier values in place.
         */
        private int start;
        private int end;

        {
            pattern = Pattern.compile("(?<=\\s|　|^)[@#][^#\\s　]*(?=\\s|　|$)");
        }

        public int getStartPosition() {
            return start;
        }

        public int getEndPosition() {
            return end;
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // Returns the bare name, without the @ or # prefix and without a suffix.
            return ((CommunicationSuggestion)resultValue).getName();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            List<CommunicationSuggestion> suggests = new ArrayList<CommunicationSuggestion>();
            // Without text or a cursor listener, the pass returns an empty result and no request
            // is made.
            if (constraint != null && cursorPositionListener != null) {
                int currentCursorPosition = cursorPositionListener.currentCursorPosition();
                final Matcher matcher = pattern.matcher(constraint.toString());
                while (matcher.find()) {
                    // The word must contain the cursor, or have the cursor just after it. For "hi
                    // @ab" (3 to 6), cursor 3 sits before the @ and is rejected, while cursors 4
                    // to 6 select the word.
                    if (matcher.start() < currentCursorPosition && currentCursorPosition <= matcher.end()) {
                        start = matcher.start();
                        end = matcher.end();
                        String currentWord = constraint.subSequence(matcher.start(), matcher.end()).toString();
                        // The pattern forces the first character to be @ or #, so one of the two
                        // branches below always replaces UNKNOWN.
                        CommunicationSuggestionType type = CommunicationSuggestionType.UNKNOWN;
                        if (currentWord.startsWith(MENTION_PREFIX)) {
                            type = CommunicationSuggestionType.MENTION;
                        } else if (currentWord.startsWith(HASHTAG_PREFIX)) {
                            type = CommunicationSuggestionType.HASHTAG;
                        }
                        // Drops the one-character prefix, so a lone "@" requests suggestions for
                        // an empty keyword.
                        currentWord = currentWord.substring(1);
                        suggests = new SuggestsWaiter().requestSuggestsAndWaitUntilRecieveResponse(currentWord, type);
                        // Only the first word that contains the cursor is looked up.
                        break;
                    }
                }
            }
            filterResults.values = suggests;
            filterResults.count = suggests.size();
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // 結果を表示する
            if (results != null && results.count > 0) {
                // A non-empty result replaces the list. An empty one leaves suggests unchanged and
                // only calls notifyDataSetInvalidated.
                suggests = (List<CommunicationSuggestion>)results.values;
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

    }

    /**
     * 新たに候補を実行するイベント送出のためのリスナ
     *
     */
    public interface OnRequestSuggestsListener {
        /**
         * 新たに候補を取得したいときに発火するイベント
         *
         * @param currentWord     タイピング中の単語
         * @param type            タイピング中の単語のタイプ（メンション、ハッシュタグ）
         */
        void onRequestSuggests(String currentWord, CommunicationSuggestionType type);
    }

    private Activity mActivity;
    private List<CommunicationSuggestion> suggests;
    private HashtagAndMentionFilter filter;
    private CursorPositionListener cursorPositionListener;
    private OnRequestSuggestsListener onRequestSuggestsListener;
    /**
     * currentSuggestWaiter and currentSuggestingKeyword change together, always under
     * synchronized(this), because the filter thread and the thread that delivers responses both
     * use them.
     */
    private SuggestsWaiter currentSuggestWaiter;
    private String currentSuggestingKeyword;

    public MiamiCommunicationSuggestibleAdapter(Activity activity) {
        this.suggests = new ArrayList<CommunicationSuggestion>();
        this.mActivity = activity;
    }

    @Override
    public int getCount() {
        return suggests.size();
    }

    @Override
    public Object getItem(int position) {
        return suggests.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the hash code of the suggestion's id string.
        return suggests.get(position).getId().hashCode();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        CommunicationSuggestion suggest = suggests.get(position);
        LayoutInflater layoutInflater = mActivity.getLayoutInflater();
        // A new row is inflated on every call, and the recycled view is not reused. Types other
        // than MENTION and HASHTAG get no row (null).
        switch (suggest.getType()) {
        case MENTION:
            return createMentionView(suggest, layoutInflater);
        case HASHTAG:
            return createHashtagView(suggest, layoutInflater);
        default:
            return null;
        }
    }

    @Override
    public Filter getFilter() {
        // A single filter instance is created lazily, so getStartPosition and getEndPosition read
        // the instance that did the filtering.
        if (filter == null) {
            filter = new HashtagAndMentionFilter();
        }
        return filter;
    }

    private View createMentionView(CommunicationSuggestion suggest, LayoutInflater layoutInflater) {
        final LinearLayout view = (LinearLayout)layoutInflater.inflate(R.layout.communication_suggestion_mention, null);
        final ImageView thumbnailImage = view.findViewById(R.id.user_thumbail);
        String thumbnailUrl = suggest.getThumbnailUrl();
        final FrameLayout thumbnailBg = view.findViewById(R.id.user_thumbnail_bg);
        final FrameLayout dummyThumbnailBg = view.findViewById(R.id.user_dummy_thumbnail_bg);
        // getThumbnailUrl must not return null. An empty URL shows the placeholder frame, drawn
        // with the icon font, in place of the photo.
        if (thumbnailUrl.isEmpty()) {
            ((TextView)view.findViewById(R.id.user_dummy_icon_text)).setTypeface(MiamiHelper.getMiamiFont());
            thumbnailBg.setVisibility(View.GONE);
            dummyThumbnailBg.setVisibility(View.VISIBLE);
        } else {
            thumbnailBg.setVisibility(View.VISIBLE);
            dummyThumbnailBg.setVisibility(View.GONE);
            // The load is asynchronous. The progress view is hidden only on success, so it stays
            // visible after an error.
            Picasso.with(mActivity).load(thumbnailUrl).transform(new CropSquareTransformation()).into(thumbnailImage, new Callback() {
                @Override
                public void onSuccess() {
                    view.findViewById(R.id.user_thumbnail_progress).setVisibility(View.INVISIBLE);
                }
                @Override
                public void onError() {
                }
            });
        }
        LinearLayout iconTextArea = view.findViewById(R.id.icon_text_area);
        // The badge area shows only when the user is a friend, a beginner or both, and the
        // separator only when both are true.
        if (!suggest.getIsFriend() && !suggest.getIsBeginner()) {
            iconTextArea.setVisibility(View.GONE);
        } else {
            iconTextArea.setVisibility(View.VISIBLE);
            TextView isFriendIcon = view.findViewById(R.id.is_friend_icon_text);
            isFriendIcon.setVisibility(suggest.getIsFriend() ? View.VISIBLE : View.GONE);
            isFriendIcon.setTypeface(MiamiHelper.getMiamiFont());
            view.findViewById(R.id.icon_text_separator).setVisibility(
                    suggest.getIsFriend() && suggest.getIsBeginner() ? View.VISIBLE : View.GONE);
            TextView isBeginnerIcon = view.findViewById(R.id.is_beginner_icon_text);
            isBeginnerIcon.setVisibility(suggest.getIsBeginner() ? View.VISIBLE : View.GONE);
            isBeginnerIcon.setTypeface(MiamiHelper.getMiamiFont());
        }
        // The official badge is independent of the friend and beginner badges.
        TextView iconText = view.findViewById(R.id.official_badge);
        iconText.setVisibility(suggest.getIsOfficial() ? View.VISIBLE : View.GONE);
        iconText.setTypeface(MiamiHelper.getMiamiFont());
        TextView userName = view.findViewById(R.id.user_name);
        userName.setText(suggest.getName());
        return view;
    }

    private View createHashtagView(CommunicationSuggestion suggest, LayoutInflater layoutInflater) {
        LinearLayout view = (LinearLayout)layoutInflater.inflate(R.layout.communication_suggestion_hashtag, null);
        TextView tagName = view.findViewById(R.id.tag_name);
        // Rows show the name with "#", while the text inserted on selection
        // (convertResultToString) is the bare name.
        tagName.setText(HASHTAG_PREFIX + suggest.getName());
        TextView hashtagIcon = view.findViewById(R.id.hashtag_icon_text);
        hashtagIcon.setTypeface(MiamiHelper.getMiamiFont());
        return view;
    }

    /**
     * サジェスト結果を設定する
     *
     * @param keyword       検索キーワード
     * @param suggests      実際の結果
     */
    public void setSuggestsAsResponse(String keyword, List<CommunicationSuggestion> suggests) {
        // A response is accepted only for the keyword of the pending request. If "abc" was
        // requested after "ab", a late answer for "ab" is dropped. Clearing both fields makes a
        // repeated answer for the same keyword a no-op as well. keyword must not be null.
        synchronized (this) {
            if (currentSuggestingKeyword != null) {
                if (keyword.equals(currentSuggestingKeyword)) {
                    currentSuggestWaiter.notifyDoneRetrievingSuggests(suggests);
                    currentSuggestWaiter = null;
                    currentSuggestingKeyword = null;
                }
            }
        }
    }

    /**
     * サジェスト候補の検索を中断する
     */
    public void cancelSuggest() {
        // Releases the waiting filter pass with an empty list. Nothing happens if no request is
        // pending.
        synchronized (this) {
            if (currentSuggestWaiter != null) {
                currentSuggestWaiter.notifyToCancel();
                currentSuggestWaiter = null;
                currentSuggestingKeyword = null;
            }
        }
    }

    /**
     * 現在のカーソル位置のリスナを設定する
     *
     * @param listener  リスナ
     */
    public void setCursorPositionListener(CursorPositionListener listener) {
        this.cursorPositionListener = listener;
    }

    /**
     * サジェスト候補の生成を行うリスナを設定する
     *
     * @param listener  リスナ
     */
    public void setOnRequestSuggestsListener(OnRequestSuggestsListener listener) {
        this.onRequestSuggestsListener = listener;
    }

    /**
     * {@link OnRequestSuggestsListener#onRequestSuggests(String, CommunicationSuggestionType)} イベントを発火させる.
     * また、現在のSuggestsWaiterを更新し、現在サジェスト候補を生成していたKeywordを更新する
     *
     * @param currentWord   現在キーボードから入力されているKeyword
     * @param type          Hashtag か Mention
     * @param waiter        KeyWordから作られたWaiter
     */
    public void onRequestSuggests(String currentWord, CommunicationSuggestionType type, SuggestsWaiter waiter) {
        // Cancelling the old waiter first lets its blocked filter pass return empty. The fields
        // are set before the listener fires, so a listener that answers synchronously through
        // setSuggestsAsResponse, on the same thread under the reentrant lock, is matched.
        synchronized (this) {
            if (currentSuggestWaiter != null) {
                currentSuggestWaiter.notifyToCancel();
            }
            currentSuggestWaiter = waiter;
            currentSuggestingKeyword = currentWord;
            if (onRequestSuggestsListener != null) {
                onRequestSuggestsListener.onRequestSuggests(currentWord, type);
            }
        }
    }
}
