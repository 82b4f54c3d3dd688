/*
 * Builds GET requests for one URL, with or without a basic authentication header, and reads the
 * whole response body as UTF-8 text. Error statuses and I/O failures become ProgramError.
 */
package im.common.io;

import im.common.Ensure;
import im.common.ProgramError;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.annotation.Nullable;

/**
 * A small http client: Web.url(url).readSync(), or Web.withLogin(user, password).url(url).readSync().
 */
public class Web {
  /**
   * Makes requests with basic authentication.
   */
  public static class Client {
    private final String _authorization;

    private Client(String user, String password) {
      // The header is "Basic " plus Base64 of user:password in UTF-8; for user a and password b,
      // "a:b" becomes "Basic YTpi".
      _authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public Request url(URL url) {
      return new Request(url, _authorization);
    }
  }

  /**
   * A GET of one url.
   */
  public static class Request {
    /**
     * Null for requests made by Web.url, which then send no Authorization header.
     */
    @Nullable
    private final String _authorization;
    private final URL _url;

    private Request(URL url, @Nullable String authorization) {
      _url = url;
      _authorization = authorization;
    }

    /**
     * The body of the response. An http error status throws, with the status in its message.
     */
    public String readSync() {
      try {
        HttpURLConnection connection = (HttpURLConnection) _url.openConnection();
        try {
          if (_authorization != null) {
            connection.setRequestProperty("Authorization", _authorization);
          }
          // Sends the request, so the header must already be set. A status of 400 or more throws
          // before the body is read.
          int status = connection.getResponseCode();
          if (status >= 400) {
            throw ProgramError.withMessage("HTTP %d %s from %s", status, connection.getResponseMessage(), _url);
          }
          try (InputStream in = connection.getInputStream()) {
            return Streams.captureString(Ensure.notNull(in));
          }
        } finally {
          // Runs on every path, including the throw for an error status.
          connection.disconnect();
        }
      } catch (IOException e) {
        // Connect and read failures are wrapped with the url in the message.
        throw ProgramError.insteadOf(e, "reading %s", _url);
      }
    }
  }

  public static URL makeUrl(String url) {
    try {
      return new URL(url);
    } catch (MalformedURLException e) {
      throw ProgramError.insteadOf(e);
    }
  }

  public static Request url(URL url) {
    return new Request(url, null);
  }

  public static Client withLogin(String user, String password) {
    return new Client(user, password);
  }
}
