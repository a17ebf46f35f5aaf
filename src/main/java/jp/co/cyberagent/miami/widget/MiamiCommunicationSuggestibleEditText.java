/*
 * An auto-complete text field that tracks mentions and hashtags. Mentions picked from suggestions
 * are stored as CommunicationMentionData entries with offsets and colour spans, while hashtags are
 * recoloured by regex after every change. onTextChanged drives the bookkeeping, first shifting or
 * dropping mentions for the edit, then rebuilding hashtag spans. The adapter asks for suggestions
 * through onRequestSuggests, which forwards to the outside listener unless that type is disabled,
 * and answers come back through setSuggests. getTextWithSuggestedIds turns tracked mentions into
 * @id form, and setTextWithMetadata rebuilds mentions from such text when loading it.
 */
package jp.co.cyberagent.miami.widget;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.cyberagent.miami.adapter.MiamiCommunicationSuggestibleAdapter;
import jp.co.cyberagent.miami.data.CommunicationIdAndName;
import jp.co.cyberagent.miami.data.CommunicationMentionData;
import jp.co.cyberagent.miami.data.CommunicationMentionData.ForegroundColorSpanForSuggest;
import jp.co.cyberagent.miami.data.CommunicationSuggestion;
import jp.co.cyberagent.miami.type.CommunicationSuggestionType;

public class MiamiCommunicationSuggestibleEditText extends MiamiSuggestibleEditText implements  MiamiCommunicationSuggestibleAdapter.CursorPositionListener, MiamiCommunicationSuggestibleAdapter.OnRequestSuggestsListener,
        AdapterView.OnItemClickListener {

	/**
	 * Implemented by the host to fetch suggestions; adapter requests reach it through
	 * onRequestSuggests.
	 */
	public static interface OnRequestSuggestsListener {
		public void onRequestSuggests(String keyword, CommunicationSuggestionType type);
	}

	private MiamiCommunicationSuggestibleAdapter cmcAdapter;

	/**
	 * Matches # plus characters that are not #, whitespace or ideographic space, bounded by
	 * whitespace, ideographic space or the text edges; "a #tag b" matches "#tag", "a#tag" does
	 * not.
	 */
	private final String HASHTAG_MATCH_PATTERN_DEFAULT = "(?<=\\s|　|^)#[^#\\s　]+(?=\\s|　|$)";
	private final int SPANNED_TEXT_COLOR = 0x99139DD6;

	private Pattern hashtagMatchPattern = Pattern.compile(HASHTAG_MATCH_PATTERN_DEFAULT);
	private OnRequestSuggestsListener onRequestSuggestsListener;

	/**
	 * Set by setTextWithMetadata; while true, filtering and suggestion responses are ignored and
	 * appendMentionText adds plain text with no mention entry.
	 */
	private boolean isEditing = false;

	/**
	 * Last text handled by onTextChanged, so a repeated callback with identical text does not
	 * shift mention offsets a second time.
	 */
	private String beforeText = "";
	private boolean isEnabledMention = true;
	private boolean isEnabledHashtag = true;

	private boolean isEnabledHighlighting = true;
	private int maxLength = Integer.MAX_VALUE;
	/**
	 * Mentions with their character ranges in the current text and their colour spans; every edit
	 * must keep these offsets in step with the text.
	 */
	private ArrayList<CommunicationMentionData> mentions = new ArrayList<CommunicationMentionData>();
	private ArrayList<CommunicationMentionData.ForegroundColorSpanForSuggest> hashtagSpans =
			new ArrayList<>();

	public MiamiCommunicationSuggestibleEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MiamiCommunicationSuggestibleEditText(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		// The context must be an Activity, or this cast fails.
		cmcAdapter = new MiamiCommunicationSuggestibleAdapter((Activity)context);
		cmcAdapter.setCursorPositionListener(this);
		cmcAdapter.setOnRequestSuggestsListener(this);
		setAdapter(cmcAdapter);
		setOnItemClickListener(this);
	}

	@Override
	public void setMaxLength(int max) {
		maxLength = max;
		// Replaces all existing input filters with one length filter.
		setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
	}

	@Override
	public int getMaxLength() {
		return maxLength;
	}

	public boolean isSubmittable() {
		return isOverRequireLength() && getInputValue().length() <= maxLength;
	}

	public void setIsEnabledMention(boolean b){
		isEnabledMention = b;
		// 入力中のメンションを消す
		mentions.clear();
	}

	public void setIsEnabledHashtag(boolean b){
		isEnabledHashtag = b;
		// 入力中のハッシュタグを消す
		hashtagSpans.clear();
	}

	public void setIsEnabledHighlighting(boolean b){
		isEnabledHighlighting = b;
	}

	public void setSuggests(String keyword, List<CommunicationSuggestion> suggests) {
		if (isEditing) {
			// 過去のサジェストリクエストのレスポンスは無視する
			// 編集中に候補が表示されないようにする
			return;
		}
		cmcAdapter.setSuggestsAsResponse(keyword, suggests);
	}

	public void setOnRequestSuggestsListener(OnRequestSuggestsListener listener) {
		onRequestSuggestsListener = listener;
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);

		if (text.toString().equals(beforeText)) return;
		beforeText = text.toString();

		// 文字変更時にメンション更新
		updateMentions(start, lengthBefore, lengthAfter);
		// ハッシュタグの範囲指定はupdateMentionのあとやらないと色変更などで崩れてしまう
		updateHashTagSpans();
	}

	@Override
	public int currentCursorPosition() {
		return getSelectionStart();
	}

	@Override
	public void onRequestSuggests(String keyword, CommunicationSuggestionType type) {
		if (onRequestSuggestsListener == null) return;

		if (isEnabledMention == false && type == CommunicationSuggestionType.MENTION){
			//メンションAPIを叩かない
			return;
		}
		if (isEnabledHashtag == false && type == CommunicationSuggestionType.HASHTAG){
			//ハッシュタグAPIを叩かない
			return;
		}

		onRequestSuggestsListener.onRequestSuggests(keyword, type);

	}

	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
		// アダプタの選択要素からidと名前を取得, Mentionの場合はAtPattern中の文字列を置換する.
		final MiamiCommunicationSuggestibleAdapter adapter =
				(MiamiCommunicationSuggestibleAdapter)getAdapter();
		// The filter holds the range of the keyword being completed; that range is what the chosen
		// suggestion replaces.
		final MiamiCommunicationSuggestibleAdapter.HashtagAndMentionFilter filter =
				(MiamiCommunicationSuggestibleAdapter.HashtagAndMentionFilter)adapter.getFilter();
		final int startPosition = filter.getStartPosition();
		final int endPosition = filter.getEndPosition();

		CommunicationSuggestion suggest = (CommunicationSuggestion)listView.getItemAtPosition(position);
		if (suggest.getType() == CommunicationSuggestionType.MENTION) {
			insertMentionText(suggest.getName(), suggest.getId(), startPosition, endPosition);
		} else if (suggest.getType() == CommunicationSuggestionType.HASHTAG) {
		    insertHashTagText(suggest.getName(), startPosition, endPosition);
        }
	}

	@Override
	protected void replaceText(CharSequence text) {
		// Only clears composing text, so the inherited replacement with the item text does not
		// happen here; onItemClick inserts the text instead.
		clearComposingText();
	}

	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		if (isEditing) {
			return;
		}
		// Cancels any pending suggestion request before filtering the new text.
		cmcAdapter.cancelSuggest();
		super.performFiltering(text, keyCode);
	}

	// 文字列を事前補填
	public void appendMentionText(String suggest_name, String suggest_id) {

		if(isEnabledMention == false) return;

		String str = getText().toString();
		// スペースを先につけておく 編集中は後でサジェストを呼ばない
		int length = str.length();
		// Adds a separating space unless the text already ends in an ASCII or ideographic space,
		// so "hi" becomes "hi " and the mention starts at 3.
		if (length > 0) {
			char c = str.charAt(length - 1);
			if (c != ' ' && c != '　') {
				getText().append(' ');
				length = getText().toString().length();
			}
		}
		// insert後ではカーソルが末尾にない可能性もあるので位置を更新しておく
		setSelection(length);
		if (isEditing) {
			// 編集中は配列にメンションデータを入れずテキストに強制的にinsert
			getText().append("@" + suggest_name + " ");
		} else {
			insertMentionText(suggest_name, suggest_id, length, length);
		}
	}

	private void insertMentionText(String suggest_name, String suggest_id, int startPosition,
											int endPosition) {
	    if (isEnabledMention == false){
	        return;
        }
        // @センセイ
        String atPatternText = "@" + suggest_name + " ";
        // offsetが変更されるのでこのタイミングで確保 (UnderLinePositonが算出されるまえに変更するとうまくいかない)
        int offset = startPosition + atPatternText.length();
        // offset is the index just past the trailing space; with maxLength 10, startPosition 2 and
        // name "abc", offset is 7 and the insertion proceeds. The check uses start plus the new
        // text length, not the total length.
        if (offset < getMaxLength()) {
            // テキストを書き換え
            getText().replace(startPosition, endPosition, atPatternText);
            // メンションデータを更新
            updateTextAsMention(suggest_name, suggest_id, startPosition, offset);
        }
    }

	private void updateTextAsMention(String suggest_name, String suggest_id, int startPosition,
											  int endPosition) {
		// メンション追加したときに(startPosition～endPosition)の範囲に
		// 色変更するspanを付けてリストで管理する
		final int color = isEnabledHighlighting ? SPANNED_TEXT_COLOR : getTextColors().getDefaultColor();
		ForegroundColorSpanForSuggest newColorSpan = new ForegroundColorSpanForSuggest(color, CommunicationSuggestionType.MENTION);
		// The mention is stored with its span so later edits can shift or remove both together.
		if (endPosition < getMaxLength()) {
			getText().setSpan(newColorSpan, startPosition, endPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			mentions.add(new CommunicationMentionData(suggest_id, suggest_name, startPosition, endPosition, newColorSpan));
		}
	}

    private void insertHashTagText(String suggestName, int startPosition,
                                    int endPosition) {
        if (isEnabledHashtag == false){
            return;
        }
        String hashtagPatternText = "#" + suggestName + " ";
        int offset = startPosition + hashtagPatternText.length();
        // No hashtag entry is kept; the replace fires onTextChanged, whose updateHashTagSpans
        // colours the new tag.
        if (offset < getMaxLength()) {
            // テキストを書き換え
            getText().replace(startPosition, endPosition, hashtagPatternText);
        }
    }

	//文字列中のハッシュタグに色付けする
	private void updateHashTagSpans(){
		// All spans are removed and every tag is found again on each call, so the spans follow the
		// current text and pattern.
		if(hashtagSpans == null || isEnabledHashtag == false) return;

		for (int i = 0, l = hashtagSpans.size(); i < l; i++) {
			getText().removeSpan(hashtagSpans.get(i));
		}
		hashtagSpans.clear();

		final int color = isEnabledHighlighting ? SPANNED_TEXT_COLOR : getTextColors().getDefaultColor();

		String str = getText().toString();
		Matcher tagMacher = hashtagMatchPattern.matcher(str);

		while (tagMacher.find()) {
			ForegroundColorSpanForSuggest span = new ForegroundColorSpanForSuggest(color, CommunicationSuggestionType.HASHTAG);
			hashtagSpans.add(span);
			getText().setSpan(span, tagMacher.start(), tagMacher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	private void updateMentions(int start, int lengthBefore, int lengthAfter) {
		if (mentions == null) return;
		if(isEnabledMention == false) return;

		// Picks a handler by net change: any growth, a single-character deletion, or any other
		// shrink or same-length replacement.
		int length = lengthAfter - lengthBefore;
		if (length >= 1) {
			updateMentionsWhenAddedChars(start, lengthBefore, lengthAfter);
		} else if (length == -1 && lengthAfter == 0 && lengthBefore == 1) {
			updateMentionsWhenDeleteOneChar(start, lengthBefore, lengthAfter);
		} else if (length <= 0) {
			updateMentionsWhenDeleteChars(start, lengthBefore, lengthAfter);
		}
	}

	private void updateMentionsWhenAddedChars(int start, int lengthBefore, int lengthAfter) {
		// Mentions at or after the edit shift by the added length. An insertion strictly inside a
		// mention, or a replaced range that overlaps one, drops it but keeps its text. Mentions
		// before the edit are untouched.
		int offset = lengthAfter - lengthBefore;
		// positionAfter is the end of the replaced range in the old text.
		int positionAfter = start + lengthBefore;
		for (int i = 0; i < mentions.size(); i++) {
			if (positionAfter <= mentions.get(i).getStartOffset()) {
				mentions.get(i).slideOffset(offset);
			} else if (start < mentions.get(i).getEndOffset()) {
				// オフセットの途中をセンセイにした場合は色付をはずして配列から取り外す
				getText().removeSpan(mentions.get(i).getSpan());
				mentions.remove(i);
				// Steps back because remove shifts the later entries down one index.
				i--;
			}
		}
	}

	private void updateMentionsWhenDeleteOneChar(int start, int lengthBefore, int lengthAfter) {
		int offset = lengthAfter - lengthBefore;
		int positionAfter = start + lengthBefore;

		int argStart = 0;
		int argEnd = 0;

		for (int i = 0; i < mentions.size(); i++) {
			CommunicationMentionData suggestMention = mentions.get(i);
			// A backspace inside a mention or on its trailing space drops the mention and deletes
			// what is left of it. For "@abc " at 0..5, deleting index 4 gives positionAfter 5,
			// argStart 0 and argEnd 4, so the remaining "@abc" is removed.
			if (suggestMention.getStartOffset() < positionAfter &&
					positionAfter <= suggestMention.getEndOffset()) {
				// UnderLinePositionのstartより大きく、endより小さい範囲が削除されたら
				// そのUnderLinePositionの色付を外し、そのまま全文字削除
				getText().removeSpan(mentions.get(i).getSpan());
				mentions.remove(i);
				i--;
				// ここで削除された文字列を覚えておいて、
				argStart = suggestMention.getStartOffset();
				argEnd = suggestMention.getEndOffset() - 1;
			} else if (positionAfter <= suggestMention.getStartOffset()) {
				suggestMention.slideOffset(offset);
			}
		}
		// 削除する文字がもしあれば削除,
		// 個監視ループ内でテキストを削除するとindexOutOfBoundsになるので
		if (argStart != argEnd) {
			getText().replace(argStart, argEnd, "");
		}
	}

	private void updateMentionsWhenDeleteChars(int start, int lengthBefore, int lengthAfter) {
		int offset = lengthAfter - lengthBefore;
		int positionAfter = start + lengthBefore;
		for (int i = 0; i < mentions.size(); i++) {
			// Drops any mention overlapping the removed range from start to positionAfter and
			// shifts those starting at or after its end; mentions ending at or before start stay
			// put.
			if (start < mentions.get(i).getEndOffset()
					&& mentions.get(i).getStartOffset() < positionAfter) {
				getText().removeSpan(mentions.get(i).getSpan());
				mentions.remove(i);
				i--;
			} else if (positionAfter <= mentions.get(i).getStartOffset()) {
				mentions.get(i).slideOffset(offset);
			}
		}
	}

	/**
	 * リストにあるメンションデータからID名を取得しテキストにあてる
	 */
	public String getTextWithSuggestedIds() {
		if (mentions == null) {
			return "";
		}

		String text = getText().toString();
		String resultText = "";
		int offset = 0;

		// ソートする
		Collections.sort(mentions);

		// Each mention's range, its name plus trailing space, becomes "@id "; text between
		// mentions is copied unchanged. For "hi @abc ok" with a mention at 3..8 and id 42, the
		// result is "hi @42 ok".
		for (int i = 0; i < mentions.size(); i++) {
			CommunicationMentionData suggestMention = mentions.get(i);
			if (suggestMention.getStartOffset() - offset > 0) {
				resultText += text.substring(offset, suggestMention.getStartOffset());
			}
			resultText += "@" + suggestMention.getId() + " ";
			offset = suggestMention.getEndOffset();
		}
		if (text.length() > offset) {
			resultText += text.substring(offset);
		}
		return resultText;
	}

	public CommunicationIdAndName[] getCommunicationIdAndNames() {
		// 利用されていないSuggestMentionがあるかもしれないのでunion set
		Set<CommunicationIdAndName> union = new HashSet<CommunicationIdAndName>();
		Collections.sort(mentions);
		for (int i = 0; i < mentions.size(); i++) {
			CommunicationMentionData suggestMention = mentions.get(i);
			String id = suggestMention.getId();
			String name = suggestMention.getName();

			union.add(new CommunicationIdAndName(id, name));
		}
		// The array order follows the HashSet, not the sorted text order.
		return union.toArray(new CommunicationIdAndName[union.size()]);
	}

	public String[] getHashTags(){
		Editable text = getText();
		// Reads tags from the spans now on the text, so it reflects the last updateHashTagSpans
		// pass; mention spans are skipped by their type.
		ForegroundColorSpanForSuggest[] spans = text.getSpans(
				0,
				text.length(),
				ForegroundColorSpanForSuggest.class
		);

		Set<String> tags = new HashSet<>();
		for (int i = 0; i < spans.length; i++){
			if (spans[i].getType() != CommunicationSuggestionType.HASHTAG) {
				continue;
			}
			// The +1 skips the leading #, so a span over "#tag" at 5..9 yields "tag"; repeated
			// tags collapse in the set.
			int from = text.getSpanStart(spans[i]) + 1;
			int to = text.getSpanEnd(spans[i]);
			tags.add(text.toString().substring(from, to));
		}
		return tags.toArray(new String[tags.size()]);
	}

	public void setTextWithMetadata(String text, String idReplacedText,
									String[] suggestMentionIds, String[] suggestMentionNames,
									String[] hashtags, boolean isEditingMode) {
		// setText fires onTextChanged first; the lists are then cleared and beforeText set, so the
		// loaded text starts with no tracked mentions.
		setText(text);
		beforeText = text;
		// リストを全部削除する
		mentions.clear();
		hashtagSpans.clear();
		isEditing = isEditingMode;

		if(isEnabledMention == true && suggestMentionIds.length > 0){
			// 正規表現パターンのマッチモードを構築する
			HashMap<String, String> map = new HashMap<String, String>();
			// Builds "@(" plus the quoted ids joined by "|", then a lookahead for whitespace or
			// the end, so regex characters in ids match literally and "@1" does not match inside
			// "@12".
			String pattern = "@(";
			for (int i = 0, l = suggestMentionIds.length; i < l; i++) {
				pattern += Pattern.quote(suggestMentionIds[i]);
				pattern += (i != l - 1) ? "|" : "";
				map.put(suggestMentionIds[i], suggestMentionNames[i]);
			}
			pattern += ")(?=(\\s|　|$))";
			Pattern compiledPattern = Pattern.compile(pattern);

			// Matching runs on idReplacedText, while insertions edit the displayed text at the
			// same positions; after each match the id in str is swapped for the name so both stay
			// aligned.
			String str = idReplacedText;
			Matcher tagMatcher = compiledPattern.matcher(str);
			int startingOffset = 0;

			while (tagMatcher.find(startingOffset)) {
				String id = tagMatcher.group().substring(1);
				String name = map.get(id);
				String atPatternText = "@" + name + " ";
				int startPosition = tagMatcher.start();
				startingOffset = startPosition + atPatternText.length();

				// 一番ケツのテキストの場合
				int tempOffset = startingOffset - 1;
				// At the end of the text there is no trailing space to cover: for "@abc" of length
				// 4, startingOffset 5 becomes 4, and the replace then appends the space.
				if (tempOffset == getText().length()) {
					startingOffset = tempOffset;
				}

				insertMentionText(name, id, startPosition, startingOffset);
				// Rewrites "@id" as "@name" in str and rebuilds the matcher; the next search
				// starts at startingOffset in this rewritten string.
				str = str.substring(0, startPosition + 1) + name + str.substring(tagMatcher.end());
				tagMatcher = compiledPattern.matcher(str);
			}
		}

		if( isEnabledHashtag == true){
			//ハッシュタグ編集可能モード
			if (isEditingMode){
				String pattern = "(?<=(\\s|　|^))#(";
				for (int i = 0, l = hashtags.length; i < l; i++){
					pattern += Pattern.quote(hashtags[i]);
					pattern += (i != l - 1) ? "|" : "";
				}
				pattern += ")(?=(\\s|　|$))";
				hashtagMatchPattern = Pattern.compile(pattern);
			} else {
				hashtagMatchPattern = Pattern.compile(HASHTAG_MATCH_PATTERN_DEFAULT);
			}
		}

		updateHashTagSpans();
	}

	public boolean replaceHashtagsWithValidOnes(HashMap<String, String> validHashTags) {
		boolean isReplaced = false;
		String str = getText().toString();
		Matcher tagMacher = hashtagMatchPattern.matcher(str);
		int startingOffset = 0;

		while (tagMacher.find(startingOffset)) {
			String beforeReplacedStr = tagMacher.group().substring(1);
			// validHashTags maps a tag without its # to its replacement; a non-empty value keeps
			// the # and replaces the rest, while an empty value removes the whole tag with its #.
			String replacedStr = validHashTags.get(beforeReplacedStr);
			int start = tagMacher.start();
			if (replacedStr != null && replacedStr.length() != 0){
				start += 1;//#を消さない
			}

			int end = tagMacher.end();
			if (!beforeReplacedStr.equals(replacedStr)){
				getText().replace(start, end, replacedStr);
				// The matcher is rebuilt on the edited text and searching resumes just past the
				// replacement. For "#abc x" with abc mapped to ABC, range 1..4 is replaced and the
				// search resumes at 4.
				tagMacher = hashtagMatchPattern.matcher(getText().toString());
				startingOffset = start + replacedStr.length();
				isReplaced = true;
			} else {
				// Tags already equal to their valid form are left as they are.
				startingOffset = tagMacher.end();
			}
		}
		return isReplaced;
	}
}
