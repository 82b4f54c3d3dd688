/*
 * Answers polling requests with a JSONP update. The URL's last path segment is a start time, and
 * the reply wraps the current time, jobs since then and projects changed since then in the
 * callback named by the request. Projects arrive through a subscription to the project list and
 * are cached by id, so a later update of a project replaces the earlier one. A lock guards that
 * cache between the subscriber and readers. Server info is added only when the start time is 0.
 */
package im.apps.cycles.ui;

import im.apps.cycles.business.GlobalTime;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectList;
import im.common.Ensure;
import im.common.Safe;
import im.common.functions.Actions;
import im.common.json.Json;
import im.common.logs.Log;
import im.common.logs.Logger;
import im.common.rest.RestConnection;
import im.common.rest.RestConnectionFake;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;
import im.common.rest.RestServer;
import im.common.testing.TestBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.junit.Test;

public class UpdateServer implements RestHandler {
	public static class Testing {
		public static RestHandler create () {
			// Uses the jobs list's own time, so the clock and the job timestamps come from the
			// same source.
			JobsList list = Ensure.notNull(JobsList.Testing.create());
			return UpdateServer.create(list.time(), ServerInfo.Testing.withName("guido"), list, ProjectList.Testing.create());
		}
	}
	public static class Tests extends TestBase {
		@Test
		public void testServerInformation () {
			RestHandler handler = UpdateServer.Testing.create();
			RestConnectionFake.FakeRestResult result = RestServer.Testing.run("http://update/0", handler);
			assertContains("guido", result.data);
		}
	}

	private class UpdateMessage {
		@Nullable
		private final List<Project> projects;
		@Nullable
		private final List<JobsList.Entry> queue;
		@Nullable
		public final ServerInfo server;
		private final int time;

		public UpdateMessage(int time, @Nullable ServerInfo si, List<JobsList.Entry> entries, List<Project> projects) {
			this.time = time;
			this.server = si;
			// Empty lists are stored as null, so an update with nothing new carries no queue or
			// projects.
			this.queue = entries.size() > 0 ? entries : null;
			this.projects = projects.size() > 0 ? projects : null;
		}
	}

	public static RestHandler create (GlobalTime time, ServerInfo si, JobsList jobs, ProjectList projects) {
		return new UpdateServer(time, si, jobs, projects);
	}

	private final Map<String, Project> _currentProjects = new HashMap<>();
	private final JobsList _jobs;
	private final Object _lockObject = new Object();
	private final Logger _log = Log.loggerFor("rest");
	private final Actions.Action1<Project> _projectChanged = new Actions.Action1<Project>() {
		@Override
		public void run (Project theProject) {
			synchronized (_lockObject) {
				_currentProjects.put(theProject.id, theProject);
			}
		}
	};
	private final ProjectList _projects;
	private final ServerInfo _server;
	private final GlobalTime _time;

	private UpdateServer (GlobalTime time, ServerInfo si, JobsList jobs, ProjectList projects) {
		_time = time;
		_server = si;
		_jobs = jobs;
		_projects = projects;
		projects.updatedProjects().subscribe(_projectChanged);
	}

	@Override
	public RestResult handle (RestConnection connection) {
		_log.info("Got request for " + connection.url());
		int startAt = Safe.integer(connection.url().filename());
		_log.info("starting at " + startAt);
		String callback = connection.url().optionalString("callback", "callback");
		// server info is only sent with the initial request
		ServerInfo si = startAt == 0 ? _server : null;
		UpdateMessage message = new UpdateMessage(_time.peek(), si, _jobs.jobsSince(startAt), projectsSince(startAt));
		// The result looks like callback({...}); and the callback parameter defaults to callback.
		return connection.sendString("text/plain", callback + "(" + Json.encode(message) + ");");
	}

	private List<Project> projectsSince (int time) {
		synchronized (_lockObject) {
			List<Project> result = new ArrayList<>();
			for (Project toCheck : _currentProjects.values()) {
				// Only strictly newer projects pass: with time 5, a project at time 5 is skipped
				// and one at time 6 is sent. The copy is built under the lock so callers never see
				// the map change.
				if (toCheck.time > time) {
					result.add(toCheck);
				}
			}
			return result;
		}
	}
}
