/*
 * Stands in for a live HTTP connection. Each send method returns a FakeRestResult instead of
 * writing anything, and that result records a short message describing the call and the data that
 * would have gone out. A caller can then inspect what a handler chose to send. The URL and post
 * body are fixed when the fake is made and are returned unchanged.
 */
package im.common.rest;

import com.sun.net.httpserver.HttpExchange;

import im.common.Result;
import im.common.io.Filename;
import im.common.io.Streams;

import java.io.InputStream;

public class RestConnectionFake implements RestConnection {
  /**
   * Holds the call description in message and the payload, as text, in data; sendTo writes nothing
   * to the exchange.
   */
  public class FakeRestResult implements RestResult {
    public final String data;
    public final String message;

    public FakeRestResult(final String message, final String data) {
      this.message = message;
      this.data = data;
    }

    @Override
    public void sendTo(final HttpExchange connection) {
    }
  }

  public static RestConnectionFake create() {
    // Serves callers whose handler under test does not read the URL.
    return create("http://notreal");
  }

  public static RestConnectionFake create(final String url) {
    return new RestConnectionFake(url, RestPost.blank);
  }

  public static RestConnectionFake create(final String url, final String post) {
    return new RestConnectionFake(url, RestPost.from(post));
  }

  private final RestPost _post;
  private final RestUrl _url;

  private RestConnectionFake(final String url, final RestPost post) {
    _url = RestUrl.from(url);
    _post = post;
  }

  @Override
  public RestResult fileNotFound() {
    return new FakeRestResult("File not found", "");
  }

  @Override
  public RestPost post() {
    return _post;
  }

  @Override
  public RestResult sendFile(final Filename fileToSend) {
    return new FakeRestResult("sendFile", fileToSend.toString());
  }

  @Override
  public RestResult sendFile(final Filename fileToSend, final int startPosition) {
    // The offset goes into the message, so sendFile(name, 10) yields "sendFile starting at 10"
    // with the file name as data.
    return new FakeRestResult("sendFile starting at " + startPosition, fileToSend.toString());
  }

  @Override
  public RestResult sendResult(final Result result) {
    return new FakeRestResult("result", result.toString());
  }

  @Override
  public RestResult sendStream(final String mimeType, final InputStream stream) {
    // Reads the whole stream into data at once, since no later step would consume it.
    return new FakeRestResult("sent " + mimeType, Streams.captureString(stream));
  }

  @Override
  public RestResult sendString(final String mimeType, final String data) {
    return new FakeRestResult("returning string as " + mimeType, data);
  }

  @Override
  public RestUrl url() {
    return _url;
  }
}
