/*
 * Serves files from one fixed directory, picked by the last segment of the request URL and read
 * from an optional offset, so a client can fetch only what was appended since its last read. A
 * missing name gives a not-found response, and any exception is rethrown as a ProgramError.
 * Testing pairs a temporary directory with a test REST server that mounts the handler under /fred;
 * the tests cover a missing file, partial and end-of-file reads, the whole file, and a
 * callback-wrapped reply.
 */
package im.apps.cycles.ui;

import im.common.Disposable;
import im.common.Ensure;
import im.common.ProgramError;
import im.common.io.Filename;
import im.common.io.Web;
import im.common.logs.Log;
import im.common.logs.Logger;
import im.common.rest.RestConnection;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;
import im.common.rest.RestServer;
import im.common.rest.RestUrl;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import org.junit.Test;

/**
 * Serves up a log file from within a directory.
 * 
 * Provides a json interface so we can easily pull data.
 * 
 */
public class FileTailer implements RestHandler {

  public static RestHandler expose(Filename path) {
    return new FileTailer(path);
  }

  @Override
  public RestResult handle(RestConnection connection) {
    try {
      RestUrl url = connection.url();
      String filename = url.filename();
      _log.info("Filetailer request for " + filename);

      // Defaults to 0, the whole file; with "small stinking bananas", start=6 gives "stinking
      // bananas" and start=22, the length, gives "".
      int startPosition = url.optionalInt("start", 0);

      Filename asText = _dir.slash(filename);
      // Only a regular file is sent; a missing name gives not found.
      if (asText.isFile()) {
        return connection.sendFile(asText, startPosition);
      } else {
        return connection.fileNotFound();
      }
    } catch (Exception theException) {
      throw ProgramError.insteadOf(theException);
    }
  }

  public static class Testing {

    /**
     * Holds the directory and the server together so one try-with-resources shuts both down.
     */
    public static class TestEnvironment implements Disposable {

      public final TemporaryDirectory directory;
      public final RestServer server;

      public TestEnvironment(TemporaryDirectory directory, RestServer server) {
        this.directory = directory;
        this.server = server;
      }

      @Override
      public void close() {
        // The server closes first so no request reads the directory while it is being removed.
        server.close();
        directory.close();
      }

    }

    public static TestEnvironment createWith(String... files) {
      // Tests pass a file name followed by its contents, such as a file blah holding "small
      // stinking bananas".
      TemporaryDirectory directory = TemporaryDirectory.createWith(files);
      RestServer server = RestServer.Testing.create();
      // Mounted at /fred, so /fred/blah reads the file blah in the temporary directory.
      server.add("/fred", new FileTailer(directory.path()));

      return new TestEnvironment(directory, server);
    }
  }

  public static class Tests extends TestBase {

    @Test
    public void testFileNotFound() {
      try (Testing.TestEnvironment server = Testing.createWith("blah", "small stinking bananas");) {
        boolean caught = false;
        try {
          Web.url(server.server.url("/fred/whatsit")).readSync();
        } catch (Exception theException) {
          // The not-found reply surfaces as an exception whose message holds the 404 status.
          assertContains("404", Ensure.notNull(theException.getMessage()));
          caught = true;
        }
        assertTrue(caught);
      }
    }

    @Test
    public void testpartialFile() {
      try (Testing.TestEnvironment server = Testing.createWith("blah", "small stinking bananas");) {
        String result = Web.url(server.server.url("/fred/blah?start=6")).readSync();
        assertEquals("stinking bananas", result);
      }
    }

    @Test
    public void testsendingEndOfFile() {
      try (Testing.TestEnvironment server = Testing.createWith("blah", "small stinking bananas");) {
        String result = Web.url(server.server.url("/fred/blah?start=22")).readSync();
        assertEquals("", result);
      }
    }

    @Test
    public void testSimpleFile() {
      try (Testing.TestEnvironment server = Testing.createWith("blah", "small stinking bananas");) {
        String result = Web.url(server.server.url("/fred/blah")).readSync();
        assertEquals("small stinking bananas", result);
      }
    }

    @Test
    public void testSimpleFileJson() {
      try (Testing.TestEnvironment server = Testing.createWith("blah", "small stinking bananas");) {
        // A callback parameter makes the reply wrap the file text, starting with "(fritata(".
        String result = Web.url(server.server.url("/fred/blah?callback=fritata")).readSync();
        assertContains("small stinking bananas", result);
        assertStartsWith("(fritata(", result);
      }
    }
  }

  private FileTailer(Filename dir) {
    _dir = dir;
  }

  private final Filename _dir;
  private final Logger _log = Log.loggerFor("rest");

}
