package im.common;

import im.common.logs.Log;

/**
 * Success or failure
 */
public abstract class Result {
  private static class FailureValueResult<T> extends ValueResult<T> {
    private final String _errorMessage;

    public FailureValueResult(String errorMessage) {
      super();
      _errorMessage = Ensure.notBlank("errorMessage", errorMessage);
    }

    @Override
    public Result and(Result otherResult) {
      if (otherResult.failed()) {
        return failure(_errorMessage + "; " + otherResult.errorMessage());
      }
      return this;
    }

    @Override
    public String errorMessage() {
      return _errorMessage;
    }

    @Override
    public boolean failed() {
      return true;
    }

    @Override
    public Result toResult() {
      return this;
    }

    @Override
    public String toString() {
      return "Failed: " + _errorMessage;
    }

    @Override
    public T value() {
      throw new ProgramError("The result was a failure and has no value");
    }

    @Override
    public boolean wasSuccessful() {
      return false;
    }
  }

  private static class SuccessResult extends Result {
    @Override
    public Result and(Result otherResult) {
      return otherResult.wasSuccessful() ? this : otherResult;
    }

    @Override
    public String errorMessage() {
      throw new ProgramError("The result was successful and has no error message");
    }

    @Override
    public boolean failed() {
      return false;
    }

    @Override
    public String toString() {
      return "Success";
    }

    @Override
    public boolean wasSuccessful() {
      return true;
    }
  }

  private static class SuccessValueResult<T> extends ValueResult<T> {

    private final T _value;

    public SuccessValueResult(T value) {
      super();
      _value = value;
    }

    @Override
    public Result and(Result otherResult) {
      return otherResult.wasSuccessful() ? this : otherResult;
    }

    @Override
    public String errorMessage() {
      throw new ProgramError("The result was successful and has no error message");
    }

    @Override
    public boolean failed() {
      return false;
    }

    @Override
    public Result toResult() {
      return success();
    }

    @Override
    public String toString() {
      return "Success: " + StringEx.leftElipsis(_value, 240);
    }

    @Override
    public T value() {
      return _value;
    }

    @Override
    public boolean wasSuccessful() {
      return true;
    }
  }

  private static final Result _success = new SuccessResult();

  /**
   * @param <T>
   * @param errorMessage
   * @return a failure value result
   */
  public static <T> ValueResult<T> failure(String errorMessage) {
    return new FailureValueResult<T>(errorMessage);
  }

  /**
   * @param <T>
   * @param errorMessage
   * @return a failure value result
   */
  public static <T> ValueResult<T> loggedFailure(String errorMessage) {
    Log.info(errorMessage);
    return failure(errorMessage);
  }

  /**
   * @return the shared success Result
   */
  public static Result success() {
    return _success;
  }

  /**
   * @param <T>
   * @param value
   * @return a new successful Result holding the value
   */
  public static <T> ValueResult<T> success(T value) {
    return new SuccessValueResult<T>(value);
  }

  /**
   * @param otherResult
   * @return a failure result if either of the two results are failures, this if
   *         both succeed
   */
  public abstract Result and(Result otherResult);

  /**
   * @return the error message
   */
  public abstract String errorMessage();

  /**
   * @return whether the operation failed
   */
  public abstract boolean failed();

  @Override
  public abstract String toString();

  /**
   * @return whether the operation succeeded
   */
  public abstract boolean wasSuccessful();

  /**
   * @param <T>
   * @param successValue
   *          value to return if we are a success value
   * @return a success with the value if successful otherwise a failure with the
   *         same error message
   */
  public <T> ValueResult<T> withValue(T successValue) {
    if (wasSuccessful()) {
      return success(successValue);
    }

    return failure(errorMessage());
  }
}
