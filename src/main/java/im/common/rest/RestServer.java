/*
 * Runs an embedded JDK HTTP server on a given port and routes path prefixes to RestHandlers,
 * optionally behind HTTP Basic authentication. The server starts in the constructor, so contexts
 * added later go live at once. Each request is wrapped as a RestConnectionReal and passed to its
 * handler, and the returned RestResult is sent back before the exchange is closed. url builds
 * addresses from the local host name and the port, and close stops the server.
 */
package im.common.rest;

import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.Safe;
import im.common.io.Sockets;
import im.common.io.Web;
import im.common.testing.TestBase;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.annotation.Nullable;

import org.junit.Test;

public class RestServer implements AutoCloseable {
  public static class SimplePassword extends BasicAuthenticator {
    private final String _password;
    private final String _user;

    /**
     * The realm passed to the superclass is fixed; only the single user and password given here
     * are accepted.
     */
    public SimplePassword(final String user, final String password) {
      super("theuniverse");
      _user = user;
      _password = password;
    }

    @Override
    public boolean checkCredentials(@Nullable final String user, @Nullable final String password) {
      // A null user or password from the request fails, since equals on null returns false.
      return _user.equals(user) && _password.equals(password);
    }
  }

  public static class Testing {
    public static RestServer create() {
      return onPort(Sockets.freePort());
    }

    /**
     * Calls the handler directly on a fake connection with no network involved; the cast throws
     * ClassCastException unless the handler's result came from that fake connection.
     */
    public static RestConnectionFake.FakeRestResult run(final String url, final RestHandler handler) {
      final RestConnectionFake connection = RestConnectionFake.create(url);
      return (RestConnectionFake.FakeRestResult) handler.handle(connection);
    }
  }

  public static class Tests extends TestBase {
    @Test
    public void testBasicAuthentication() {
      final RestServer server = addTeardown(RestServer.onPort(Sockets.freePort()));
      server.add("/whatever", new RestHandler() {
        @Override
        public RestResult handle(final RestConnection connection) {
          return connection.sendString("text/plain", "terapixels");
        }
      }, new SimplePassword("green", "red"));
      final URL url = server.url("/whatever");
      boolean caught = false;
      try {
        // Without credentials the authenticator rejects the request, so this read is expected to
        // throw with 401 in its message.
        Web.url(url).readSync();
      } catch (final Exception theException) {
        caught = true;
        assertContains("401", Ensure.notNull(theException.getMessage()));
      }
      assertTrue("check caught", caught);
      final String result = Web.withLogin("green", "red").url(url).readSync();
      assertEquals("terapixels", result);
    }
  }

  public static RestServer onPort(final int port) {
    return new RestServer(port);
  }

  private String _host;
  private final int _port;
  private HttpServer _server;

  public RestServer(final int port) {
    _port = port;
    try {
      // Backlog 0 lets the system choose the queue length; a null executor makes requests run on
      // the server's own dispatcher thread, so one slow handler delays every other request.
      _server = Ensure.notNull(HttpServer.create(new InetSocketAddress(port), 0));
      _server.setExecutor(null);
      _server.start();
      // The host name, not the bound address, is what url puts into addresses.
      _host = Ensure.notNull(InetAddress.getLocalHost().getHostName());
    } catch (final IOException theError) {
      throw ProgramError.insteadOf(theError);
    }
  }

  public void add(final String context, final RestHandler handler) {
    add(context, handler, null);
  }

  /**
   * Paths are context prefixes, so /a also receives /a/b; a path without a leading slash is
   * rejected before anything is registered.
   */
  public void add(final String path, final RestHandler handler, @Nullable final Authenticator authenticator) {
    if (!path.startsWith("/")) {
      throw ProgramError.withMessage("the path " + path + " is invalid because it doesn't start with /");
    } else {
      final HttpContext context = _server.createContext(path, new HttpHandler() {
        @Override
        public void handle(@Nullable final HttpExchange exchange) throws IOException {
          if (exchange == null) {
            // FIXME: Something's gone wrong.
            return;
          }
          try {
            final RestResult result = handler.handle(RestConnectionReal.wrapping(Ensure.notNull(exchange)));
            result.sendTo(Ensure.notNull(exchange));
          } finally {
            exchange.getResponseBody().close();
            exchange.close();
          }
        }
      });
      // With no authenticator, the context accepts every request.
      if (authenticator != null) {
        context.setAuthenticator(authenticator);
      }
    }
  }

  @Override
  public void close() {
    // Delay 0 stops at once without waiting for exchanges in progress.
    _server.stop(0);
  }

  public URL url(final String path) {
    return Web.makeUrl(Safe.format("http://%s%s%s", _host, _port == 80 ? "" : ":" + _port, path));
  }
}
