/*
 * Parses a URL string or URI and reads its path, its last path segment and its query parameters.
 * The query is split into a key/value map on the first parameter lookup and kept in _parameters,
 * so later lookups reuse it. optionalInt, optionalString and string all go through getParameter
 * and differ only in how they treat a missing or unparsable value.
 */
package im.common.rest;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.testing.TestBase;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.junit.Test;

public class RestUrl {
  public static class Tests extends TestBase {
    @Test
    public void testFilename() {
      final RestUrl url = RestUrl.from("http://whatever/root/abc?project=apple&thing=fish");
      assertEquals("abc", url.filename());
      assertEquals("apple", url.getParameter("project"));
      assertEquals("fish", url.getParameter("thing"));
    }

    @Test
    public void testOptionalInt() {
      assertEquals(99, RestUrl.from("http://whatever").optionalInt("zap", 99));
      assertEquals(12, RestUrl.from("http://whatever?zap=12").optionalInt("zap", 99));
      assertEquals(123, RestUrl.from("http://whatever?zap=abc").optionalInt("zap", 123));
    }
  }

  /**
   * A malformed URL string becomes a ProgramError rather than a checked exception.
   */
  public static RestUrl from(final String url) {
    try {
      return new RestUrl(new URI(url));
    } catch (final URISyntaxException e) {
      throw ProgramError.insteadOf(e);
    }
  }

  public static RestUrl from(final URI uri) {
    return new RestUrl(uri);
  }
  /**
   * Null until the first getParameter call fills it.
   */
  @Nullable
  private Map<String, String> _parameters;

  private final String _path;

  private final URI _underlying;

  private RestUrl(final URI uri) {
    _underlying = uri;
    _path = Ensure.notNull(uri.getPath());
  }

  /**
   * Returns the text after the last slash, so /root/abc gives abc, while a path ending in a slash
   * gives an empty string.
   */
  public String filename() {
    final int index = _path.lastIndexOf("/");
    return index == -1 ? _path :  Ensure.notNull(_path.substring(index + 1));
  }

  @Nullable
  private String getParameter(final String key) {
    // getQuery gives the decoded query, or null when there is none; null is parsed as an empty
    // string, which yields an empty map.
    final String queryString = _underlying.getQuery();
    Map<String, String> parameters = _parameters;
    if (parameters == null) {
      parameters = parseQueryString(Ensure.notNull(queryString == null ? "" : queryString));
      _parameters = parameters;
    }
    return parameters.get(key);
  }

  /**
   * Both a missing key and a value that Integer.parseInt rejects yield defaultValue; for example,
   * zap=abc with default 123 gives 123.
   */
  public int optionalInt(final String key, final int defaultValue) {
    final String value = getParameter(key);
    try {
      if (value == null) {
        return defaultValue;
      } else {
        return Integer.parseInt(value);
      }
    } catch (final Exception theException) {
      return defaultValue;
    }
  }

  @Nullable
  public String optionalString(final String key) {
    return getParameter(key);
  }

  public String optionalString(final String key, final String defaultValue) {
    final String result = optionalString(key);
    return result == null ? defaultValue : result;
  }

  /**
   * Pairs are split on & and then only on the first =, so a=b=c maps a to b=c; a piece with no =
   * is dropped, and a repeated key keeps its last value.
   */
  private Map<String, String> parseQueryString(final String query) {
    final Map<String, String> output = new HashMap<String, String>();
    final String[] bits = query.split("&");
    for (final String bit : bits) {
      final String[] subBits = bit.split("=", 2);
      if (subBits.length == 2) {
        output.put(subBits[0], subBits[1]);
      }
    }
    return output;
  }

  public String path() {
    return _path;
  }

  /**
   * Unlike optionalString, this treats a missing key as an error.
   */
  public String string(final String key) {
    final String value = optionalString(key);
    if (value == null) {
      throw ProgramError.withMessage("Couldn't find expected key " + key);
    }
    return value;
  }

  @Override
  public String toString() {
    return Ensure.notNull(_underlying.toString());
  }
}
