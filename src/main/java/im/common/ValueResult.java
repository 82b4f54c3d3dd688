package im.common;

/**
 * Success or failure that carries a value when successful
 * 
 * @param <T>
 *          type of the value
 */
public abstract class ValueResult<T> extends Result {
  protected ValueResult() {
    super();
  }

  /**
   * @return the plain result, without the value
   */
  public abstract Result toResult();

  /**
   * @return the value; throws if this is a failure
   */
  public abstract T value();
}
