/*
 * Holds exactly one of a success value (right) or a failure value (left), never both and never
 * neither. The private constructor enforces this, and the static factories right, left and
 * leftFavored create instances. map, mapRight and mapLeft transform whichever side is present into
 * a new Either, and unit supplies the identity filter for the side left untouched.
 */
package jp.co.cyberagent.base.async;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 成功と失敗をまとめてアウトプットとして管理するためのクラス。
 * <p/>
 * どちらかの値だけを保持します。
 *
 * @param <TRight> 正常か否かで言う正常。成功を想定。
 * @param <TLeft>  正常か否かで言う異常。失敗を想定。
 */
public final class Either<TRight, TLeft> {
	private final TLeft mLeft;
	private final TRight mRight;

	/**
	 * The checks run before assignment, so an invalid pair throws IllegalArgumentException and no
	 * instance exists.
	 */
	private Either(TLeft left, TRight right) {
		checkArguments(left, right);

		mLeft = left;
		mRight = right;
	}


	/**
	 * The two checks leave only one-sided pairs: (null, null) fails checkNullity and (a, b) fails
	 * checkNonNullity.
	 */
	private void checkArguments(TLeft left, TRight right) {
		checkNullity(left, right);
		checkNonNullity(left, right);
	}


	private static <TRight, TLeft> void checkNonNullity(TLeft left, TRight right) {
		if (left != null && right != null) {
			throw new IllegalArgumentException("Both left and right has value for Either constructor (left:" + left + ", right:" + right + ")");
		}
	}

	private static <TRight, TLeft> void checkNullity(TLeft left, TRight right) {
		if (left == null && right == null) {
			throw new IllegalArgumentException("Both left and right is null for Either constructor");
		}
	}

	/**
	 * 成功を表現します。
	 */
	@NonNull
	public static <TRight, TLeft> Either<TRight, TLeft> right(@NonNull TRight right) {
		return new Either<>(null, right);
	}

	/**
	 * 失敗を表現します。
	 */
	@NonNull
	public static <TRight, TLeft> Either<TRight, TLeft> left(@NonNull TLeft left) {
		return new Either<>(left, null);
	}

	/**
	 * 成功の値を返します。失敗の場合は null。
	 */
	@Nullable
	public TRight right() {
		return mRight;
	}

	/**
	 * 失敗の値を返します。成功の場合は null。
	 */
	@Nullable
	public TLeft left() {
		return mLeft;
	}

	/**
	 * The constructor guarantees exactly one non-null side, so isRight is true precisely when
	 * isLeft is false.
	 */
	public boolean isRight() {
		return mRight != null;
	}

	public boolean isLeft() {
		return mLeft != null;
	}

	/**
	 * left優先で生成します。
	 * 両方nullの場合は例外をスロー。
	 * 両方non-nullの場合は、left優先でEitherを生成します。
	 */
	@NonNull
	public static <TRight, TLeft> Either<TRight, TLeft> leftFavored(@Nullable TLeft leftValue, @Nullable TRight rightValue) {
		// Example: leftFavored(err, val) gives left(err), leftFavored(null, val) gives right(val),
		// and leftFavored(null, null) throws.
		if (leftValue != null) {
			return Either.left(leftValue);
		} else if (rightValue != null) {
			return Either.right(rightValue);
		} else {
			throw new IllegalArgumentException("Both left and right is null");
		}
	}

	/**
	 * right値をマッピングします。
	 *
	 * @param filter right用のfilter
	 * @param <TRightOut> 変換後のright
	 * @return 新しく変換した{@link Either}
	 */
	@NonNull
	public <TRightOut> Either<TRightOut, TLeft> mapRight(
			@NonNull final Filter<TRight, TRightOut> filter
	) {
		return map(unit(), filter);
	}

	/**
	 * right値をマッピングします。
	 *
	 * @param filter right用のfilter
	 * @param <TRightOut> 変換後のright
	 * @return 新しく変換した{@link Either}
	 */
	@NonNull
	public <TRightOut> Either<TRightOut, TLeft> mapRight(
			@NonNull final EitherFilter<TRight, TRightOut, TLeft> filter
	) {
		// Here the filter returns an Either itself, so a right value may become a left; an
		// existing left is rebuilt with the same value.
		return isRight() ? filter.filter(right()) : left(left());
	}

	/**
	 * Left値をマッピングします。
	 *
	 * @param filter Left用のfilter
	 * @param <TLeftOut> 変換後のleft
	 * @return 新しく変換した{@link Either}
	 */
	@NonNull
	public <TLeftOut> Either<TRight, TLeftOut> mapLeft(
			@NonNull final Filter<TLeft, TLeftOut> filter
	) {
		return map(filter, unit());
	}

	/**
	 * rightとleftどちらも指定されているので、どちらかがnullであることを想定しない場合はこのメソッドを利用します。
	 *
	 * @param leftFilter left用のfilter
	 * @param rightFilter right用のfilter
	 * @param <TRightOut> 変換後のright
	 * @param <TLeftOut> 変換後のleft
	 * @return 新しく変換した{@link Either}
	 */
	@NonNull
	public <TRightOut, TLeftOut> Either<TRightOut, TLeftOut> map(
			@NonNull final Filter<TLeft, TLeftOut> leftFilter,
			@NonNull final Filter<TRight, TRightOut> rightFilter
	) {
		// The filter's result is passed back through right or left, so a filter that returns null
		// makes the constructor throw IllegalArgumentException.
		return isRight() ? right(rightFilter.filter(right())) : left(leftFilter.filter(left()));
	}

	@NonNull
	public static <TBoth> Filter<TBoth, TBoth> unit() {
		// Each call returns a new identity filter; mapRight and mapLeft use it to carry the other
		// side through unchanged.
		return new Filter<TBoth, TBoth>() {
			@Override
			public TBoth filter(TBoth input) {
				return input;
			}
		};
	}

	@Override
	public String toString() {
		return isRight() ? "right(" + right() + ")" : "left(" + left() + ")";
	}
}
