/*
 * Handles a rebuild request whose last URL segment has the form projectId:branch, as built by
 * formatCommand. It splits that text on the colon, answers with a failure unless there are exactly
 * two parts, and otherwise marks that project's branch dirty in the project list before replying
 * with success.
 */
package im.apps.cycles.ui;

import im.apps.cycles.data.ProjectList;
import im.common.Ensure;
import im.common.Result;
import im.common.StringEx;
import im.common.logs.Log;
import im.common.logs.Logger;
import im.common.rest.RestConnection;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;
import im.common.rest.RestUrl;

public class CommandRebuild implements RestHandler {

  public static RestHandler create(ProjectList projects) {
    return new CommandRebuild(projects);
  }

  /**
   * Builds the text handle expects; ("web", "master") gives "web:master".
   */
  public static String formatCommand(String projectId, String branch) {
    return projectId + ":" + branch;
  }

  @Override
  public RestResult handle(RestConnection connection) {

    RestUrl url = connection.url();
    _log.info("Got " + url);

    // "web:master" splits into "web" and "master"; a name with no colon gives one part and a
    // failure reply.
    String[] parts = StringEx.split(url.filename(), ':');
    if (parts.length != 2) {
      return connection.sendResult(Result.failure("Rebuild command must be in the form projectId:branch"));
    }

    _projects.markDirty(Ensure.notNull(parts[0]), Ensure.notNull(parts[1]));

    return connection.sendResult(Result.success());
  }

  private CommandRebuild(ProjectList projects) {
    _projects = projects;
  }

  private final Logger _log = Log.loggerFor("rest");
  private final ProjectList _projects;

}
