package im.apps.cycles.jobs;

import im.common.jobs.Job;
import im.common.jobs.JobCompatibility;

//------------------------------------------------------------------------------------------------------------

/**
 * A job that works on one project.
 */
public abstract class CyclesJob implements Job {
//------------------------------------------------------------------------------------------------------------

  /**
   * Two jobs of one project never run at once; jobs of different projects may.
   */
  public static class Compatibility implements JobCompatibility<CyclesJob> {
    @Override
    public boolean isCompatible(CyclesJob jobNew, CyclesJob jobRunning) {
      return !jobNew._projectId.equals(jobRunning._projectId);
    }
  }

  private final String _projectId;

  protected CyclesJob(String projectId) {
    _projectId = projectId;
  }
}
