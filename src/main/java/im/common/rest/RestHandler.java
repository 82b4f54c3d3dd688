package im.common.rest;

/**
 * Answers the requests for one path of a rest server.
 */
public interface RestHandler {
  RestResult handle(RestConnection connection);
}
