/*
 * Serves the static files of the web client from classpath resources in a "client" folder beside
 * this class's package, choosing a MIME type from the file extension. A request for "/" is served
 * as /index.html. A missing resource, or any exception while looking it up, gives a not-found
 * response. The tests push URLs through the fake REST server and check that the HTML pages come
 * back whole.
 */
package im.apps.cycles.ui;

import im.common.Ensure;
import im.common.logs.Log;
import im.common.logs.Logger;
import im.common.rest.RestConnection;
import im.common.rest.RestConnectionFake;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;
import im.common.rest.RestServer;
import im.common.testing.TestBase;

import java.io.InputStream;

import org.junit.Test;

/**
 * Provides files for the client end of the Cycles system.
 */
public class ClientFileProvider implements RestHandler {

  public static class Tests extends TestBase {

    private RestConnectionFake.FakeRestResult run(String url) {
      return RestServer.Testing.run(url, create());
    }

    @Test
    public void testindexHtml() {
      RestConnectionFake.FakeRestResult result = run("http://server/index.html");
      assertEndsWith("</html>", result.data);
    }

    @Test
    public void testviewerHtml() {
      RestConnectionFake.FakeRestResult result = run("http://server/viewer.html");
      assertEndsWith("</html>", result.data);
    }

  }

  public static ClientFileProvider create() {
    return new ClientFileProvider();
  }

  /**
   * Matching is case-insensitive, so "PNG" gives image/png; an empty or unknown extension falls
   * back to text/plain.
   */
  private static String mimeTypeFor(String extension) {
    String toCheck = extension.toLowerCase();
    switch (toCheck) {
      case "js":
        return "application/javascript";
      case "html":
        return "text/html";
      case "xml":
        return "text/xml";
      case "css":
        return "text/css";
      case "png":
        return "image/png";
      case "jpg":
        return "image/jpeg";
      case "jpeg":
        return "image/jpeg";
      case "ico":
        return "image/x-icon";
      default:
        return "text/plain";
    }
  }

  @Override
  public RestResult handle(RestConnection connection) {
    String path = connection.url().path();
    _log.info("Got request for " + path);

    _log.info("Initial path " + path);
    if (path.toString().equals("/")) {
      path = "/index.html";
    }

    _log.info("new path " + path);

    try {

      String extension = extension(path);
      String mimeType = mimeTypeFor(extension);
      // The name has no leading slash, so Class.getResourceAsStream resolves it relative to this
      // class's package; "/viewer.html" becomes client/viewer.html there.
      String pathToFind = "client" + path.toString();
      InputStream stream = ClientFileProvider.class.getResourceAsStream(pathToFind);
      // A null stream means no such resource on the classpath.
      if (stream == null) {
        _log.info("File not found - " + pathToFind);
        return connection.fileNotFound();
      } else {
        _log.info("delivering " + path + " as " + mimeType);
        return connection.sendStream(mimeType, stream);
      }
    } catch (Exception theException) {
      Log.error(theException, "Failed to get " + path);
      return connection.fileNotFound();
    }
  }

  private final Logger _log = Log.loggerFor("rest");

  /**
   * Takes the text after the last dot, so "/index.html" gives "html" and "/readme" gives "".
   */
  private String extension(String path) {
    int lastDot = path.lastIndexOf(".");
    return lastDot == -1 //
        ? "" //
        : Ensure.notNull(path.substring(lastDot + 1));
  }

  /**
   * Private so instances come only from create.
   */
  private ClientFileProvider() {
    // Construct through create
  }
}
