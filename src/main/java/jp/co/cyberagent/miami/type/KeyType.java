/*
 * Pairs each integer key type code with the TextFilter used for that input kind. getKeyType scans
 * the constants in order and falls back to NONE, whose filter comes from getNullFilter, for any
 * code outside 0 to 3.
 */
package jp.co.cyberagent.miami.type;

import jp.co.cyberagent.miami.filter.TextFilter;

public enum KeyType {

	NONE(0, TextFilter.getNullFilter()),

	ALPHABET(1, TextFilter.getAlphabetFilter()), //英字
	ALPHANUMERIC(2, TextFilter.getAlphaNumericFilter()), //英数字
	NUMBER(3, TextFilter.getNumberFilter()); //数値

	private int miamiType;
	private TextFilter textFilter;

	private KeyType(int miamiType, TextFilter textFilter) {
		this.miamiType = miamiType;
		this.textFilter = textFilter;
	}

	public TextFilter getFilter() {
		return this.textFilter;
	}

	public static KeyType getKeyType(int miamiType) {
		for (KeyType keyType : KeyType.values()) {
			if (miamiType == keyType.miamiType) {
				return keyType;
			}
		}
		return KeyType.NONE;
	}

}
