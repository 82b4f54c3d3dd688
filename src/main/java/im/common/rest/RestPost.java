/*
 * Holds the body of a POST request as a string. Built from an HttpExchange, it reads the whole
 * body, URL-decodes it as UTF-8 and closes the stream, wrapping IO failures in ProgramError.
 * decodeJson then parses that text with Json, skipping a leading prefix when present. Testing and
 * Tests supply a sample instance and a check that one can be built.
 */
package im.common.rest;

import com.sun.net.httpserver.HttpExchange;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.io.Streams;
import im.common.json.Json;
import im.common.testing.TestBase;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

import org.junit.Test;

public class RestPost {
  public static class Testing {
    public static RestPost create() {
      return new RestPost("hello world");
    }
  }

  public static class Tests extends TestBase {
    @Test
    public void testCreatingOne() {
      assertNotNull("Simple post", Testing.create());
    }
  }

  /**
   * Shared empty body for connections that carry no post data.
   */
  public static RestPost blank = new RestPost("");

  public static RestPost from(final HttpExchange request) {
    try {
      final InputStream in = Ensure.notNull(request.getRequestBody());
      try {
        // URL decoding turns + into a space and %xx sequences into characters before the text is
        // stored.
        return new RestPost(Ensure.notNull(URLDecoder.decode(Streams.captureString(in), "UTF-8")));
      } finally {
        in.close();
      }
    } catch (final IOException theException) {
      throw ProgramError.insteadOf(theException);
    }
  }

  public static RestPost from(final String data) {
    return new RestPost(data);
  }

  private final String _buffer;

  private RestPost(final String buffer) {
    _buffer = buffer;
  }

  public String asString() {
    return _buffer;
  }

  public <T> T decodeJson(final String skipPrefix, final Class<T> theType) {
    // The prefix is skipped only when present: buffer "data={...}" with prefix "data=" starts
    // parsing at index 5, otherwise parsing starts at 0.
    final int skipCharacters = _buffer.startsWith(skipPrefix) ? skipPrefix.length() : 0;
    return Json.decode(_buffer, skipCharacters, theType);
  }

  @Override
  public String toString() {
    return "POST: " + asString();
  }
}
