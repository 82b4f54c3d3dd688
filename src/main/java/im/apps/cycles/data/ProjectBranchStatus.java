/*
 * Records the outcome of one build of one project branch: the commit, a Failed, Succeeded or
 * Unknown result, the time and the build number. ProjectList.setBranchStatus creates one for each
 * reported build and stores it under "projectId.branch".
 */
package im.apps.cycles.data;

import im.common.StringEx;
import im.common.time.DateTime;

public class ProjectBranchStatus
{
	/* public static */
	
	public enum Status
	{
		Failed,
		Succeeded,
		Unknown
	}
	
	
	/* structors */
	
	public ProjectBranchStatus( final String projectId, final String branch, final String commit, final Status success,
	        final DateTime time, final int buildNumber )
	{
		this.projectId = projectId;
		this.branch = branch;
		this.commitRef = commit;
		this.success = success;
		this.time = time;
		this.buildNumber = buildNumber;
	}
	
	
	/* Object impl */
	
	@Override
	public String toString()
	{
		return StringEx.defaultToString( this );
	}
	
	
	/* public data */
	
	public String projectId;
	public String branch;
	public String commitRef;
	
	public Status success;
	public DateTime time;
	
	public int buildNumber;
}
