/*
 * Turns each dirty-project notification into a build job. It resolves the git ref, records the
 * branch status and a job list entry, and opens an HTML log named after the job id. It then runs a
 * trunk or shadow work item on a shared job manager. A per-job updater moves the job list entry
 * through start, steps and finish; on finish it records the branch result and mails the project's
 * notify list a link to the log. Running items are kept by job id so cancel can reach them. close
 * stops the subscription before shutting the manager down.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.apps.cycles.data.ProjectDirtyNotification;
import im.apps.cycles.data.ProjectList;
import im.apps.cycles.jobs.CyclesJob;
import im.apps.cycles.jobs.ShadowWorkItem;
import im.apps.cycles.jobs.TrunkWorkItem;
import im.apps.cycles.jobs.WorkItem;
import im.apps.cycles.jobs.WorkItemLog;
import im.common.Disposable;
import im.common.communication.Mail;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.jobs.JobManager;
import im.common.rx.DeferredDisposer;
import im.common.rx.ObserverBase;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class JobStarter implements Disposable {
    private final CyclesController _controller;

    public static JobStarter createWith(CyclesController controller, ProjectList projectList, JobsList jobs) {
        final CyclesConfiguration config = controller.configuration;
        return new JobStarter(config.jobLogsDir, controller, projectList, jobs);
    }

    /**
     * Keyed by the job id turned into a string, which is the form cancel must be given. Every
     * access locks the map itself, because notifications and job finishes can come from other
     * threads.
     */
    private final Map<String, WorkItem> _itemsInProgress = new HashMap<>();
    private final JobsList _jobList;
    private final Filename _jobLogDir;
    private final JobManager<CyclesJob> _jobManager;
    private final ProjectList _projectList;
    private final DeferredDisposer
            _projectSubscription = DeferredDisposer.create();

    private JobStarter(Filename jobLogDir, CyclesController controller, ProjectList projectList, JobsList jobList) {
        this._controller = controller;
        this._jobLogDir = jobLogDir;
        this._projectList = projectList;
        this._jobList = jobList;
        this._jobManager = JobManager.start(5, new CyclesJob.Compatibility());
        // Subscribing in the constructor means builds can start as soon as the starter exists. The
        // subscription lives until close.
        this._projectSubscription.setTo(projectList.dirtyProjects().subscribe(new ObserverBase<ProjectDirtyNotification>() {
            @Override
            public void onNext(ProjectDirtyNotification projectDirty) {
                buildProject(projectDirty);
            }
        }));
    }

    private void buildProject(ProjectDirtyNotification projectDirty) {
        final Project project = projectDirty.project;
        final String branchName = projectDirty.branchName;
        final Git git = this._controller.repositories().getOrCreate(project);
        final Git deployGit = this.repositoryGitFor(project);

        final String gitRef = this.calculateGitRef(git, projectDirty);
        // The branch is marked Unknown before the job runs. The returned next build number is
        // handed only to trunk work items.
        final int nextBuildNumber = this._projectList.setBranchStatus(project, branchName, gitRef, ProjectBranchStatus.Status.Unknown);

        final JobsList.Entry jobListEntry = this._jobList.add(project.displayName, project.id, branchName);
        final WorkItemLog log = WorkItemLog.create(this._jobLogDir.slash(jobListEntry.id + ".html"));
        final WorkItem.JobUpdater jobUpdater = new WorkItem.JobUpdater() {
            // Each job list call returns the updated entry. The updater keeps the latest one so
            // that later calls and the mail use current state.
            private JobsList.Entry _currentState = jobListEntry;

            @Override
            public void finish(boolean success, String extraMailText) {
                synchronized (JobStarter.this._itemsInProgress) {
                    JobStarter.this._itemsInProgress.remove(jobListEntry.id + "");
                }

                // The log is closed once the result is written. Nothing may be written to it after
                // finish.
                log.addResult(success);
                log.close();

                this._currentState = JobStarter.this._jobList.finish(this._currentState, success);
                JobStarter.this._projectList.setBranchStatus(project, branchName, gitRef, success ? ProjectBranchStatus.Status.Succeeded : ProjectBranchStatus.Status.Failed);
                Mail.from("cycles@builds.example").to(project.notify).subject("Build " + this._currentState.id + " - " + project.displayName + " (" + branchName + ")" + (success ? " succeeded" : " failed")).body("<html><body>" + extraMailText + "<br/><br/>click <a href='http://" + JobStarter.this._controller.configuration.publicLogHost + "/viewer.html?path=/log/" + this._currentState.id + ".html&title=" + this._currentState.id + " - " + this._currentState.name + "'>here</a> to view log</body></html>").sendHtml();
            }

            @Override
            public void start() {
                this._currentState = JobStarter.this._jobList.start(this._currentState);
            }

            @Override
            public void startStep(String stepName) {
                this._currentState = JobStarter.this._jobList.startStep(this._currentState, stepName);
            }
        };

        // Trunk items also get the build number and the deploy mirror, which may be null. Shadow
        // items get neither.
        WorkItem workItem = projectDirty.isTrunk ?
                new TrunkWorkItem(log, git, project, branchName, jobUpdater, nextBuildNumber, deployGit) :
                new ShadowWorkItem(log, git, project, branchName, jobUpdater);

        // The item is registered before it starts, so a finish that runs at once still finds and
        // removes its own entry.
        synchronized (this._itemsInProgress) {
            this._itemsInProgress.put(jobListEntry.id + "", workItem);
        }
        workItem.startOn(this._jobManager);
    }

    private String calculateGitRef(Git git, ProjectDirtyNotification projectDirty) {
        final String gitRef = projectDirty.gitRef;

        // Only the literal "latest" is resolved. It becomes the remote head of the branch, and
        // stays "latest" if the remote has no such branch.
        if (!gitRef.equals("latest"))
            return gitRef;

        final String ref = git.remoteReferences().get(projectDirty.branchName);
        return ref == null ? gitRef : ref;
    }

    public void cancel(String jobIdToCancel) {
        WorkItem running;
        synchronized (this._itemsInProgress) {
            running = this._itemsInProgress.get(jobIdToCancel);
            if (running == null)
                return;
        }
        // cancel is called outside the lock so that a slow cancel does not block other jobs from
        // starting or finishing. An unknown or finished id does nothing.
        running.cancel();
    }

    @Override
    public void close() {
        // The subscription is closed first so no new builds are queued onto a manager that is
        // shutting down.
        this._projectSubscription.close();
        this._jobManager.shutdown();
    }

    @Nullable
    private Git repositoryGitFor(Project project) {
        final Project.DeploySpecification deploy = project.trunk.deploy;
        if (deploy == null)
            return null;
        final Project.RemoteRepository repository = deploy.remoteRepository;
        if (repository == null)
            return null;

        return this._controller.repositories().localMirrorOf(repository);
    }
}
