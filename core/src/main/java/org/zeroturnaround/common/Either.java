package org.zeroturnaround.common;

/**
 * One of two values: by convention the left one is an error or message, the right one the result.
 */
public final class Either<L, R> {

  private final L left;
  private final R right;
  private final boolean isRight;

  private Either(L left, R right, boolean isRight) {
    this.left = left;
    this.right = right;
    this.isRight = isRight;
  }

  public static <L, R> Either<L, R> left(L value) {
    return new Either<L, R>(value, null, false);
  }

  public static <L, R> Either<L, R> right(R value) {
    return new Either<L, R>(null, value, true);
  }

  public boolean isLeft() {
    return !isRight;
  }

  public boolean isRight() {
    return isRight;
  }

  /**
   * @throws IllegalStateException when this is a right value
   */
  public L getLeft() {
    if (isRight) {
      throw new IllegalStateException("Right value has no left side: " + this);
    }
    return left;
  }

  /**
   * @throws IllegalStateException when this is a left value
   */
  public R getRight() {
    if (!isRight) {
      throw new IllegalStateException("Left value has no right side: " + this);
    }
    return right;
  }

  @Override
  public String toString() {
    return isRight ? "Right(" + right + ")" : "Left(" + left + ")";
  }

}
