/*
 * Handles a cancel request: the last segment of the request URL is taken as the job id and handed
 * to the job starter's cancel. It then replies with a success result without checking whether such
 * a job existed.
 */
package im.apps.cycles.ui;

import im.apps.cycles.business.JobStarter;
import im.apps.cycles.data.JobsList;
import im.common.Result;
import im.common.logs.Log;
import im.common.logs.Logger;
import im.common.rest.RestConnection;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;

public class CommandCancel implements RestHandler {

  public static RestHandler create(JobsList jobs, JobStarter starter) {
    return new CommandCancel(jobs, starter);
  }

  @Override
  public RestResult handle(RestConnection connection) {

    // A URL ending in /42 cancels job 42.
    String jobIdToCancel = connection.url().filename();
    _log.info("Cancelling " + jobIdToCancel);

    _starter.cancel(jobIdToCancel);

    return connection.sendResult(Result.success());
  }

  private CommandCancel(JobsList jobs, JobStarter starter) {
    _jobs = jobs;
    _starter = starter;
  }

  private final Logger _log = Log.loggerFor("rest");
  private final JobsList _jobs;
  private final JobStarter _starter;

}
