package im.common;

/**
 * A value that is created the first time it is asked for
 * 
 * @param <T>
 *          type of the value
 */
public abstract class Lazy<T> {
  private final com.google.common.base.Supplier<T> _value = com.google.common.base.Suppliers.memoize(this::create);

  /**
   * @return the value, created on the first call
   */
  public T value() {
    return _value.get();
  }

  protected abstract T create();
}
