/*
 * Receives word of a new head commit on a branch of a remote repository; Testing supplies a
 * handler that ignores every notification.
 */
package im.apps.cycles.business;

import im.common.git.RepositoryLocation;

public interface RepositoryNotificationHandler
{
	public void notifyCommit(RepositoryLocation repositoryUrl, final String branchName, final String headCommit);

	public static class Testing
	{
		public static RepositoryNotificationHandler create()
		{
			return new RepositoryNotificationHandler()
			{
				@Override public void notifyCommit(RepositoryLocation repositoryUrl, String ref, String headCommit)
				{
					// do nothing
				}
			}; 
		}
	}
}
