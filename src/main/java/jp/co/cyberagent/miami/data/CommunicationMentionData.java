/*
 * Records one mention inside edited text: the target id and name, its character range and the
 * coloured span marking it. Mentions sort by start offset, and slideOffset moves a range when text
 * before it changes length.
 */
package jp.co.cyberagent.miami.data;

import android.text.NoCopySpan;
import android.text.style.ForegroundColorSpan;

import jp.co.cyberagent.miami.type.CommunicationSuggestionType;

public class CommunicationMentionData implements Comparable{
    private String id;
    private String name;
    private int startOffset;
    private int endOffset;
    private ForegroundColorSpanForSuggest span;

    public CommunicationMentionData(String id, String name, int startOffset, int endOffset, ForegroundColorSpanForSuggest span) {
        this.id = id;
        this.name = name;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.span = span;
    }

    /**
     * Shifts both ends by the same signed amount, so the length is kept: a range 3 to 8 slid by -2
     * becomes 1 to 6.
     */
    public void slideOffset(int offset) {
        startOffset += offset;
        endOffset += offset;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public ForegroundColorSpanForSuggest getSpan() {
        return span;
    }

    /**
     * Orders ascending by start offset, so starts 5 and 12 give -7 and the first sorts first; o
     * must be a CommunicationMentionData or the cast throws.
     */
    @Override
    public int compareTo(Object o) {
        CommunicationMentionData other = (CommunicationMentionData)o;
        return this.startOffset - other.startOffset;
    }

    /**
     * As a NoCopySpan, this span is left out when Android copies the text into a new spanned
     * string; it also carries the suggestion type of the mention.
     */
    public static class ForegroundColorSpanForSuggest extends ForegroundColorSpan implements NoCopySpan {
        private CommunicationSuggestionType type;

        public ForegroundColorSpanForSuggest(int color, CommunicationSuggestionType type) {
            super(color);
            this.type = type;
        }

        public CommunicationSuggestionType getType() {
            return type;
        }
    }
}
