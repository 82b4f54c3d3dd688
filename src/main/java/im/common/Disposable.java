package im.common;

/**
 * Allows deterministic finalizing
 */
public interface Disposable extends AutoCloseable {

  static final Disposable empty = new Disposable() {
    @Override
    public void close() {
      // do nothing
    }
  };

  @Override
  void close();
}
