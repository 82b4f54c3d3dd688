package im.common;

import javax.annotation.Nullable;

/**
 * Predicate which compiles under guava and has a sensible equals method,
 */
public abstract class Predicate<T> implements com.google.common.base.Predicate<T> {

  /**
   * @param <T>
   * @param value
   *          value to compare
   * @return a predicate that is true for inputs equal to the value
   */
  public static <T> Predicate<T> isEqualTo(final T value) {
    return new Predicate<T>() {

      @Override
      public boolean apply(T input) {
        return value.equals(input);
      }

    };
  }

  @Override
  public boolean equals(@Nullable Object object) {
    return object == this;
  }
}
