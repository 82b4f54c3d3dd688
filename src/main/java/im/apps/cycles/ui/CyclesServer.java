/*
 * Starts a REST server on a given port and maps URL paths to handlers for the client files, update
 * data, job log tailing, job cancelling, project rebuilds, stopping the controller and repository
 * notifications. The constructor opens the server and registers every route. Nested test helpers
 * build a server from test instances on a free port. Closing the instance shuts the REST server
 * down.
 */
package im.apps.cycles.ui;

import im.apps.cycles.business.CyclesController;
import im.apps.cycles.business.JobStarter;
import im.apps.cycles.business.RepositoryNotificationHandler;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.ProjectList;
import im.common.Disposable;
import im.common.Ensure;
import im.common.Result;
import im.common.io.Sockets;
import im.common.io.Web;
import im.common.logs.Log;
import im.common.logs.Logger;
import im.common.rest.RestConnection;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;
import im.common.rest.RestServer;
import im.common.testing.TestBase;

import java.net.URL;

import javax.annotation.Nullable;

import org.junit.Test;

/**
 * Top level of the cycles application.
 */
public class CyclesServer implements Disposable {

  public static class Config {
    @Nullable
    String name;

    @Nullable
    Integer port;
  }

  public static class Tests extends TestBase {

    @Test
    public void testConfig() {
      Config x = new Config();
      x.name = "hello";
      x.port = 10;
    }

    @Test
    public void testmainPage() {
      // Try-with-resources closes the server even if an assertion fails, which releases the port.
      try (CyclesServer server = Testing.create();) {
        // Fetching the root URL must return a full HTML page from the client file provider.
        String result = Web.url(server.root()).readSync();
        assertStartsWith("<!DOCTYPE html>", result);
        assertEndsWith("</html>", result);
      }
    }
  }

  public static class Testing {

    public static CyclesServer create() {
      CyclesController controller = Ensure.notNull(CyclesController.Testing.create());
      ProjectList projectList = Ensure.notNull(ProjectList.Testing.create());
      JobsList jobs = Ensure.notNull(JobsList.Testing.create());
      // The starter is built from the same controller, project list and jobs list that the server
      // gets, so they share one state.
      JobStarter starter = JobStarter.createWith(controller, projectList, jobs);
      // Sockets.freePort() lets test servers run without a fixed port.
      return start(//
          Sockets.freePort(),//
          "testing server", //
          controller,//
          projectList,//
          jobs,//
          starter,//
          RepositoryNotificationHandler.Testing.create());
    }
  }

  public static CyclesServer start(int port,//
      String name,//
      CyclesController controller,//
      ProjectList projects,//
      JobsList jobs,//
      JobStarter starter,//
      RepositoryNotificationHandler repositoryNotificationHandler) {
    return new CyclesServer(//
        port,//
        name,//
        controller,//
        projects,//
        jobs,//
        starter,
        repositoryNotificationHandler);
  }

  private final RestServer _server;
  private final Logger _log = Log.loggerFor("rest");

  @Override
  public void close() {
    // Closing the REST server is the only cleanup this class does.
    _server.close();
  }

  public URL root() {
    return _server.url("/");
  }

  public URL url(String path) {
    return _server.url(path);
  }

  public CyclesServer(//
      int port, //
      String name, //
      CyclesController controller,//
      ProjectList projects,//
      JobsList jobs, //
      JobStarter starter,
      RepositoryNotificationHandler repositoryNotificationHandler) {

    // The server is opened before routes are added; handlers are registered on the live server.
    _server = RestServer.onPort(port);
    _log.info("listening on port " + port);

    ClientFileProvider ui = ClientFileProvider.create();

    _server.add("/", ui);
    // The update handler reads the controller's time source and configured name along with the
    // shared jobs and projects.
    _server.add("/update", UpdateServer.create(controller.time(), //
        ServerInfo.create(controller.configuration.name), //
        jobs, //
        projects));

    // Only files in the configured job logs directory are exposed for tailing.
    _server.add("/log", FileTailer.expose(controller.configuration.jobLogsDir));

    _server.add("/cancel", CommandCancel.create(jobs, starter));

    _server.add("/rebuild", CommandRebuild.create(projects));

    // Stops the controller first, then replies with a success result on the same connection.
    _server.add("/stopServer", new RestHandler() {

      @Override
      public RestResult handle(RestConnection connection) {
        controller.stop();
        return connection.sendResult(Result.success());
      }
    });

    _server.add("/notify", GithubWebHookCommand.create(repositoryNotificationHandler));

  }
}
