/*
 * Adapts a com.sun.net.httpserver HttpExchange to RestConnection. The send methods write nothing
 * themselves; each builds a RestResult whose sendTo later writes status, headers and body to an
 * exchange. The request body is read once, in the constructor, into a RestPost, while the URL is
 * parsed again from the request URI on every call. When the query holds an acceptable callback
 * parameter, files and results are wrapped as JSONP calls instead of being sent raw.
 */
package im.common.rest;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.Result;
import im.common.io.FileInput;
import im.common.io.Filename;
import im.common.io.Streams;
import im.common.json.Json;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nullable;

public class RestConnectionReal implements RestConnection {
  private class RestResultFileNotFound implements RestResult {
    @Override
    public void sendTo(final HttpExchange connection) {
      try {
        // In HttpExchange a length of 0 asks for a chunked body, and closing the body straight
        // away ends the 404 reply with no content.
        connection.sendResponseHeaders(404, 0);
        connection.getResponseBody().close();
      } catch (final Exception theException) {
        throw ProgramError.insteadOf(theException);
      }
    }
  }

  private class RestResultSendFile implements RestResult {
    private final Filename _file;
    private final int _startPosition;

    public RestResultSendFile(final Filename file, final int startPosition) {
      _file = file;
      _startPosition = startPosition;
    }

    @Override
    public void sendTo(final HttpExchange connection) {
      final Headers response = connection.getResponseHeaders();
      response.set("Content-type", "text/html");
      try {
        // Headers go out before the file is opened, with the exact remaining length; a 1000-byte
        // file sent from position 200 announces 800 bytes. A failure after this point can no
        // longer change the status.
        connection.sendResponseHeaders(200, _file.length() - _startPosition);
      } catch (final Exception theException) {
        throw ProgramError.insteadOf(theException);
      }
      final FileInput input = _file.openForInput();
      // Position 0 skips nothing; any other value starts reading at the offset that matches the
      // length announced above.
      if (_startPosition != 0) {
        input.skip(_startPosition);
      }
      try {
        final OutputStream output = connection.getResponseBody();
        input.copyTo(Ensure.notNull(output));
        output.close();
      } catch (final IOException e) {
        throw ProgramError.insteadOf(e);
      } finally {
        // The file is closed whether or not the copy succeeds, and an IOException from copying
        // becomes a ProgramError.
        input.close();
      }
    }
  }

  /**
   * Sends a file's bytes as one JavaScript string literal passed to the callback. With callback cb
   * and a file holding say "hi" and a newline, the body is (cb("say \"hi\"\n"));.
   */
  private static class RestResultSendFileJson implements RestResult {
    private final String _callback;
    private final Filename _file;
    private final int _startPosition;

    public RestResultSendFileJson(final Filename fileToSend, final int startPosition, final String callback) {
      _file = fileToSend;
      _startPosition = startPosition;
      _callback = callback;
    }

    @Override
    public void sendTo(final HttpExchange connection) {
      try {
        final Headers response = connection.getResponseHeaders();
        response.set("Content-type", "application/javascript");
        // The escaped length is not known in advance, so 0 asks HttpExchange for a chunked body.
        connection.sendResponseHeaders(200, 0);
        final FileInputStream input = new FileInputStream(_file.asFile());
        if (_startPosition != 0) {
          input.skip(_startPosition);
        }
        try {
          final OutputStream output = connection.getResponseBody();
          output.write(("(" + _callback + "(\"").getBytes());
          // Reads one byte at a time and escapes only backslash, newline, carriage return and
          // double quote, each as a backslash pair; every other byte passes through unchanged.
          for (;;) {
            final int i = input.read();
            if (i == -1) {
              break;
            }
            if (i == '\\') {
              output.write('\\');
              output.write('\\');
            } else if (i == '\n') {
              output.write('\\');
              output.write('n');
            } else if (i == '\r') {
              output.write('\\');
              output.write('r');
            } else if (i == '"') {
              output.write('\\');
              output.write('"');
            } else {
              output.write(i);
            }
          }
          output.write("\"));".getBytes());
          output.close();
        } finally {
          input.close();
        }
      } catch (final Exception theException) {
        throw ProgramError.insteadOf(theException);
      }
    }
  }

  /**
   * Copies any input stream to the body after skipping startPosition bytes; both constructions in
   * this class pass 0.
   */
  private static class ResultSendStream implements RestResult {
    private final String _mimeType;
    private final int _startPosition;
    private final InputStream _stream;

    public ResultSendStream(final InputStream stream, final String mimeType, final int startPosition) {
      _stream = stream;
      _mimeType = mimeType;
      _startPosition = startPosition;
    }

    @Override
    public void sendTo(final HttpExchange connection) {
      final Headers response = connection.getResponseHeaders();
      response.set("Content-type", _mimeType);
      // These two headers keep clients from reusing a cached copy of the reply.
      response.set("Cache-Control", "no-cache");
      response.set("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
      try {
        connection.sendResponseHeaders(200, 0);
        if (_startPosition != 0) {
          _stream.skip(_startPosition);
        }
        try {
          final OutputStream output = Ensure.notNull(connection.getResponseBody());
          try {
            // The inner finally closes the output even if copying fails, and the outer one closes
            // the source stream; any exception is rethrown as a ProgramError.
            Streams.copy(_stream, output);
          } finally {
            output.close();
          }
        } finally {
          _stream.close();
        }
      } catch (final Exception theException) {
        throw ProgramError.insteadOf(theException);
      }
    }
  }

  public static RestConnection wrapping(final HttpExchange underlying) {
    return new RestConnectionReal(underlying);
  }

  private final RestPost _post;
  private final HttpExchange _underlying;

  private RestConnectionReal(final HttpExchange underlying) {
    _underlying = underlying;
    // The request body stream can be read only once, so it is captured here rather than on each
    // post() call.
    _post = RestPost.from(_underlying);
  }

  @Nullable
  private String callback() {
    final String callback = url().optionalString("callback");
    // Only plain (possibly dotted) identifiers are echoed back as the JSONP callback.
    return callback != null && callback.matches("[A-Za-z_$][\\w$.]*") ? callback : null;
  }

  @Override
  public RestResult fileNotFound() {
    return new RestResultFileNotFound();
  }

  @Override
  public RestPost post() {
    return _post;
  }

  @Override
  public RestResult sendFile(final Filename fileToSend) {
    return sendFile(fileToSend, 0);
  }

  @Override
  public RestResult sendFile(final Filename fileToSend, final int startPosition) {
    final String callback = callback();
    // With a valid callback the file goes out as a JSONP call; otherwise it is sent raw as
    // text/html.
    if (callback != null) {
      return new RestResultSendFileJson(fileToSend, startPosition, callback);
    }
    return new RestResultSendFile(fileToSend, startPosition);
  }

  @Override
  public RestResult sendResult(final Result result) {
    final String output = Json.encode(result);
    final String callback = callback();
    // With callback cb and JSON {"a":1} this gives cb({"a":1});, and either way the content type
    // is application/javascript.
    final String toSend = callback == null ? output : callback + "(" + output + ");";
    return sendString("application/javascript", toSend);
  }

  @Override
  public RestResult sendStream(final String mimeType, final InputStream stream) {
    return new ResultSendStream(stream, mimeType, 0);
  }

  @Override
  public RestResult sendString(final String mimeType, final String data) {
    final InputStream reader = new ByteArrayInputStream(data.getBytes());
    return new ResultSendStream(reader, mimeType, 0);
  }

  @Override
  public RestUrl url() {
    // Builds a new RestUrl from the request URI on each call; nothing is cached.
    return RestUrl.from(Ensure.notNull(_underlying.getRequestURI()));
  }
}
