package im.apps.cycles.data;

/**
 * Says that a branch of a project needs building, at a git reference or at "latest".
 */
public class ProjectDirtyNotification
{
	/* public statics */
	
	public static ProjectDirtyNotification shadow( final Project project, final String branch, final String gitRef )
	{
		return new ProjectDirtyNotification( project, branch, gitRef, false );
	}
	
	
	public static ProjectDirtyNotification trunk( final Project project, final String gitRef )
	{
		return new ProjectDirtyNotification( project, project.trunk.branch, gitRef, true );
	}
	
	
	/* structors */
	
	private ProjectDirtyNotification( final Project project, final String branchName, final String gitRef, final boolean isTrunk )
	{
		this.project = project;
		this.branchName = branchName;
		this.gitRef = gitRef;
		this.isTrunk = isTrunk;
	}
	
	
	/* public data */
	
	public final Project project;
	public final String branchName;
	public final String gitRef;
	public final boolean isTrunk;
}
