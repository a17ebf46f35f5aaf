/*
 * Five shared, stateless instances each hold one compiled regex of rejected characters; callers
 * take one through the static getters, ask isReplaceable, then call filter. The alphabet,
 * alphanumeric and number filters reject everything outside their ASCII ranges, the line-break
 * filter rejects only line terminators, and the null filter leaves text unchanged.
 */
package jp.co.cyberagent.miami.filter;

import java.util.regex.Pattern;

/**
 * Input character filter: removes every character it does not accept. isReplaceable is true
 * exactly when filter would change the text, so filtered text is never filtered again.
 */
public class TextFilter {

    private static final TextFilter NULL_FILTER = new TextFilter(null);
    private static final TextFilter ALPHABET_FILTER = new TextFilter("[^A-Za-z]");
    private static final TextFilter ALPHANUMERIC_FILTER = new TextFilter("[^A-Za-z0-9]");
    private static final TextFilter NUMBER_FILTER = new TextFilter("[^0-9]");
    private static final TextFilter BREAK_LINE_FILTER = new TextFilter("[\\r\\n\\u0085\\u2028\\u2029]");

    /** Characters the filter removes; null removes nothing. */
    private final Pattern rejected;

    private TextFilter(String rejectedRegex) {
        rejected = (rejectedRegex == null) ? null : Pattern.compile(rejectedRegex);
    }

    public static TextFilter getNullFilter() {
        return NULL_FILTER;
    }

    public static TextFilter getAlphabetFilter() {
        return ALPHABET_FILTER;
    }

    public static TextFilter getAlphaNumericFilter() {
        return ALPHANUMERIC_FILTER;
    }

    public static TextFilter getNumberFilter() {
        return NUMBER_FILTER;
    }

    public static TextFilter getBreakLineFilter() {
        return BREAK_LINE_FILTER;
    }

    public boolean isReplaceable(String text) {
        // find stops at the first rejected character; for example, "ab1" under the alphabet filter
        // is true at '1'. The null filter always answers false.
        return rejected != null && rejected.matcher(text).find();
    }

    public String filter(String text) {
        // Each match is replaced with nothing, so "ab1c" becomes "abc" under the alphabet filter
        // and "1" under the number filter.
        return (rejected == null) ? text : rejected.matcher(text).replaceAll("");
    }
}
