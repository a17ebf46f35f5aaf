/*
 * Maps integer return key codes to a second int returned by getType. getReturnKeyType scans the
 * constants and returns NONE for unknown codes; for NONE and DONE, the two numbers differ.
 */
package jp.co.cyberagent.miami.type;

public enum ReturnKeyType {

	NONE(0, 1),

	DONE(1, 6),
	GO(2, 2),
	SEARCH(3, 3),
	SEND(4, 4);

	private int miamiType;
	private int type;

	private ReturnKeyType(int miamiType, int type) {
		this.miamiType = miamiType;
		this.type = type;
	}

	public int getMiamiType() {
		return this.miamiType;
	}

	public int getType() {
		return this.type;
	}

	public static ReturnKeyType getReturnKeyType(int miamiType) {
		for (ReturnKeyType returnKeyType : ReturnKeyType.values()) {
			if (miamiType == returnKeyType.miamiType) {
				return returnKeyType;
			}
		}
		return ReturnKeyType.NONE;
	}

}
