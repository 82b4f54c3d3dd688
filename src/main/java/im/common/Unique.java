package im.common;

import java.util.UUID;

/**
 * Unique identifiers
 */
public class Unique {
  /**
   * @return a new id, unique in time and space and usable in file names
   */
  public static String id() {
    return Ensure.notNull(UUID.randomUUID().toString().replace("-", ""));
  }

  private Unique() {
    // prevent construction
  }
}
