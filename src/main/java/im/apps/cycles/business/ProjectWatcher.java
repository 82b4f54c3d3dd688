/*
 * Detects project branches whose remote head differs from the last built commit and marks them
 * dirty in the ProjectList, both by a repeating poll and on commit notifications. A Poller is
 * scheduled on the ThreadPool one second after construction, and after each run it schedules
 * itself again after the polling delay; pollNow moves the pending poll forward to run at once.
 * Both paths fetch a project's remote references once and pass each branch through checkBranch,
 * which decides whether a build is needed. The schedule token is shared state guarded by
 * _scheduleLock.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.apps.cycles.data.ProjectList;
import im.common.Ensure;
import im.common.Errors;
import im.common.Predicate;
import im.common.Result;
import im.common.ThreadPool;
import im.common.ValueResult;
import im.common.functions.Actions;
import im.common.functions.Tuple;
import im.common.git.Git;
import im.common.git.RepositoryLocation;
import im.common.logs.Log;
import im.common.time.TimeSpan;

import java.util.Map;

public class ProjectWatcher implements RepositoryNotificationHandler
{
	public class Poller implements Runnable
	{
		/**
		 * Any exception or error from a poll is logged and swallowed, so the rescheduling below
		 * still happens; without the catch, one failing poll would end polling for good.
		 */
		@Override public void run()
		{
			try { runUnsafe(); }
			catch (Throwable e) { Errors.handleSilently(e, "Exception in polling loop"); }

			scheduleAfter(_pollingDelay);
		}

		public void runUnsafe()
		{
			Log.info("ProjectWatcher - polling project repositories");

			// Remote references are fetched once per project and shared by all its branches;
			// shadows are checked before the trunk, and each branch is marked dirty on its own.
			_projectList.getAllProjects().each(new Actions.Action1<Project>()
			{
				@Override public void run(Project project)
				{
					Log.info("Polling for changes to project " + project);

					Git git = _controller.repositories().getOrCreate(project);
					Map<String, String> branchReferences = git.remoteReferences();

					for (Project.Shadow candidate : project.shadows)
					{
						Project.Shadow shadow = Ensure.notNull(candidate);

						ValueResult<String> branchCheck = checkBranch(project, shadow, branchReferences);
						if (branchCheck.wasSuccessful()) _projectList.markDirtyShadow(project, shadow.branch, branchCheck.value());
					}

					ValueResult<String> check = checkBranch(project, project.trunk, branchReferences);
					if (check.wasSuccessful()) _projectList.markDirtyTrunk(project, check.value());
				}
			});
		}
	}

	public static ProjectWatcher watch(CyclesController controller, ProjectList projectList, TimeSpan pollingDelay)
	{
		return new ProjectWatcher(controller, projectList, pollingDelay);
	}

	private final CyclesController _controller;
	/**
	 * Handle to the pending poll. It starts empty, so the first scheduleAfter starts a new Poller;
	 * it is read and replaced only inside scheduleAfter under _scheduleLock.
	 */
	private ThreadPool.Token _currentToken = ThreadPool.Token.empty;
	private final TimeSpan _pollingDelay;
	private final ProjectList _projectList;
	private final Object _scheduleLock = new Object();

	private ProjectWatcher(CyclesController controller, ProjectList projectList, TimeSpan pollingDelay)
	{
		_controller = controller;
		_projectList = projectList;
		_pollingDelay = pollingDelay;

		// Scheduled last so the Poller sees every field already assigned; the first poll comes
		// after one second rather than the full polling delay.
		scheduleAfter(TimeSpan.fromSeconds(1.0));
	}

	/** Returns the branch's remote reference if it differs from whatever was last built for the branch, otherwise a failure. */
	private ValueResult<String> checkBranch(Project project, Project.Branch branch, Map<String, String> branchReferences)
	{
		// The map is keyed by branch name, so a branch absent from the remote yields null here.
		String ref = branchReferences.get(branch.branch);
		if (ref == null)
			return Result.loggedFailure("Project " + project + " branch " + branch.branch + " has no remote gif reference");

		Log.info("Project " + project + " branch " + branch.branch + " is at ref " + ref);

		ProjectBranchStatus status = _projectList.getBranchStatus(project, branch.branch);
		if (status == null)
		{
			Log.info("Project " + project + " branch " + branch.branch + " has no recorded status, so building it");
			return Result.success(ref);
		}

		Log.info("Project " + project + " branch " + branch.branch + " was last built at ref " + status.commitRef);

		if (status.commitRef.equals(ref))
			return Result.loggedFailure("Project " + project + " branch " + branch.branch + " is up to date (" + ref + ")");
		if (status.commitRef.equals("latest"))
			return Result.loggedFailure("Project " + project + " branch " + branch.branch + " is currently building the latest");

		Log.info("Project " + project + " branch " + branch.branch + " is out of date (" + status.commitRef + "; " + ref + ")");
		return Result.success(ref);
	}

	/** Marks the matching branch of each project using this repository as dirty, if its remote reference needs building. */
	@Override public void notifyCommit(RepositoryLocation repositoryUrl, final String branchName, final String headCommitRef)
	{
		Log.info("ProjectWatcher - nofityCommit(" + repositoryUrl + "," + branchName + "," + headCommitRef + ")");

		// Only projects whose remote location equals the notified one are considered;
		// headCommitRef is only logged, and the remote references are fetched afresh for the
		// check.
		_projectList.getAllProjects().where(new Predicate<Project>()
		{
			@Override public boolean apply(Project input)
			{
				Log.info("notifyCommit - testing against project " + input);
				return input.remoteRepositoryLocation().equals(repositoryUrl);
			};
		})
		.each(new Actions.Action1<Project>()
		{
			@Override public void run(Project project)
			{
				Log.info("notifyCommit - checking with project " + project);
				
				// Null means the project has no branch of that name; the Boolean is true for a
				// trunk match, which goes to markDirtyTrunk, and false for a shadow.
				Tuple<Project.Branch, Boolean> found = project.findBranch(branchName);
				if (found == null) return;

				Log.info("notifyCommit - found branch " + found);

				Git git = _controller.repositories().getOrCreate(project);
				Map<String, String> branchReferences = git.remoteReferences();

				ValueResult<String> check = checkBranch(project, found.first(), branchReferences);
				
				Log.info("notifyCommit - check returned " + check);
				
				if (check.wasSuccessful())
				{
					if (found.second())
						_projectList.markDirtyTrunk(project, check.value());
					else
						_projectList.markDirtyShadow(project, branchName, check.value());
				}
			}
		});
	}

	/**
	 * Brings the pending poll forward to run now, or starts one if the token can't be rescheduled;
	 * polling then continues at the usual delay.
	 */
	public void pollNow()
	{
		scheduleAfter(TimeSpan.zero);
	}

	/** Reschedules the pending poll if possible, otherwise starts a new one. */
	private void scheduleAfter(TimeSpan delay)
	{
		Log.info("ProjectWatcher - scheduling poll after delay of " + delay);

		// The lock makes reschedule-or-replace one step, so two callers such as pollNow and a
		// finishing Poller can't both find the token unusable and each start a Poller.
		synchronized (_scheduleLock)
		{
			ValueResult<ThreadPool.Token> result = _currentToken.reschedule(delay);
			
			// Whether a token can be rescheduled is up to ThreadPool; on failure a fresh Poller is
			// started and its token replaces the old one.
			if (result.wasSuccessful())
				_currentToken = result.value();
			else
				_currentToken = ThreadPool.run(new Poller(), delay);
		}
	}
}
