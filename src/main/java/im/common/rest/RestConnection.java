package im.common.rest;

import im.common.Result;
import im.common.io.Filename;

import java.io.InputStream;

/**
 * One request to the rest server, and the ways of answering it.
 */
public interface RestConnection {
  RestResult fileNotFound();

  RestPost post();

  RestResult sendFile(Filename fileToSend);

  RestResult sendFile(Filename fileToSend, int startPosition);

  RestResult sendResult(Result result);

  RestResult sendStream(String mimeType, InputStream stream);

  RestResult sendString(String mimeType, String data);

  RestUrl url();
}
