/*
 * Stores string values per slash-separated path and key, and resolves a key by walking every
 * prefix of the path so the most specific prefix holding a value wins. set and get share one map
 * from exact path to key/value map, and each access locks that map. The nested Tests show a value
 * set on /x being inherited by /x/y and overridden deeper down.
 */
package im.apps.scope;

import im.common.ProgramError;
import im.common.testing.TestBase;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.junit.Test;

public class ScopeEngine {
  @SuppressWarnings("javadoc")
  public static class Testing {
    public static ScopeEngine create() {
      return new ScopeEngine();
    }
  }

  @SuppressWarnings("javadoc")
  public static class Tests extends TestBase {
    private ScopeEngine _engine = Testing.create();

    public ScopeEngine engine() {
      return Testing.create();
    }

    @Override
    protected void onSetup() {
      super.onSetup();
      _engine = engine();
    }

    @Test
    public void testHierarchy() {
      _engine.set("/x", "color", "red");
      assertEquals("red", _engine.get("/x/y", "color"));
    }

    @Test
    public void testOverride() {
      _engine.set("/x", "color", "yellow");
      _engine.set("/x/y", "color", "purple");
      assertEquals("purple", _engine.get("/x/y/z/w", "color"));
    }

    @Test
    public void testWriteSetting() {
      final ScopeEngine engine = Testing.create();
      engine.set("/x/y/z", "hello", "blue");
      assertEquals("blue", engine.get("/x/y/z", "hello"));
    }
  }

  /**
   * Paths are stored exactly as given to set, unchecked; get only ever looks up prefixes that
   * start with a slash and have no trailing slash.
   */
  private final Map<String, Map<String, String>> _underlying = new HashMap<>();

  /**
   * @param path
   *          a path e.g. /x/y
   * @param key
   *          a key to look up
   * @return the value from the most specific path that has one, or null
   */
  @Nullable
  public String get(String path, String key) {
    if (!path.startsWith("/")) {
      throw ProgramError.withMessage("The path should start with /");
    }
    if (path.endsWith("/")) {
      throw ProgramError.withMessage("the path shouldn't end with /");
    }
    @Nullable
    String currentResult = null;

    // walk each prefix of the path, later (more specific) values override earlier ones
    int lastPosition = 0;
    while (lastPosition < path.length()) {
      // Searching from lastPosition + 1 skips the slash just reached; for "/x/y" this yields "/x"
      // (next slash at 2), then "/x/y" (no slash, so the full length 4).
      final int nextSlash = path.indexOf('/', lastPosition + 1);
      lastPosition = nextSlash == -1 ? path.length() : nextSlash;
      final String pathBit = path.substring(0, lastPosition);

      System.out.println("checking " + pathBit);

      // The lock covers one prefix lookup, not the whole walk, so a concurrent set may land
      // between prefixes.
      synchronized (_underlying) {
        final Map<String, String> override = _underlying.get(pathBit);
        if (override != null) {
          final String overrideValue = override.get(key);
          // A null stored through set never clears a value inherited from a shorter prefix.
          if (overrideValue != null) {
            currentResult = overrideValue;
          }
        }
      }
    }

    return currentResult;
  }

  public void set(String path, String key, String value) {
    synchronized (_underlying) {
      Map<String, String> existing = _underlying.get(path);
      // The inner map is created on first write to a path.
      if (existing == null) {
        existing = new HashMap<>();
        _underlying.put(path, existing);
      }

      existing.put(key, value);
    }
  }
}
