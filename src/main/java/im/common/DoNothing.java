package im.common;

/**
 * Uses a value without doing anything with it, e.g. to cover private constructors
 */
public class DoNothing {
  /**
   * @param value
   *          ignored
   */
  public static void with(Object value) {
    // do nothing
  }

  private DoNothing() {
    // prevent construction
  }
}
