/*
 * Holds one non-null value or none. A null field marks absence, so some rejects null and
 * fromNullable maps null to the shared empty instance.
 */
package org.zeroturnaround.common;

/**
 * A value that may be absent.
 */
public final class Maybe<T> {

  /**
   * Holds no value, so one instance serves every type parameter through the cast in none().
   */
  private static final Maybe<Object> NONE = new Maybe<Object>(null);

  private final T value;

  private Maybe(T value) {
    this.value = value;
  }

  @SuppressWarnings("unchecked")
  public static <T> Maybe<T> none() {
    return (Maybe<T>) NONE;
  }

  /**
   * @throws IllegalArgumentException for null; use fromNullable
   */
  public static <T> Maybe<T> some(T value) {
    if (value == null) {
      throw new IllegalArgumentException("Maybe.some(null)");
    }
    return new Maybe<T>(value);
  }

  public static <T> Maybe<T> fromNullable(T value) {
    return value == null ? Maybe.<T> none() : some(value);
  }

  public boolean isDefined() {
    return value != null;
  }

  /**
   * @throws IllegalStateException when empty
   */
  public T get() {
    if (value == null) {
      throw new IllegalStateException("Maybe.none() has no value");
    }
    return value;
  }

  public T getOrElse(Function0<T> other) {
    // other is called only when this is empty.
    return value != null ? value : other.apply();
  }

  @Override
  public boolean equals(Object obj) {
    // Two empty instances are equal whatever their type parameters; otherwise the values decide
    // through equals.
    return obj instanceof Maybe && (value == null ? ((Maybe<?>) obj).value == null : value.equals(((Maybe<?>) obj).value));
  }

  @Override
  public int hashCode() {
    return value == null ? 0 : value.hashCode();
  }

  @Override
  public String toString() {
    return value == null ? "None" : "Some(" + value + ")";
  }

}
