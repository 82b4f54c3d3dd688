package im.common.rest;

import com.sun.net.httpserver.HttpExchange;

/**
 * The answer to a request, written when the handler has finished.
 */
public interface RestResult {
  void sendTo(HttpExchange connection);
}
