/*
 * Opens local Git clones for projects and remote repositories, checking that each clone's
 * configuration matches the expected remote before handing it out. getOrCreate works out the fetch
 * URL, push URL and local path, then branches on whether that directory exists; localMirrorOf
 * instead opens a directory named by the remote repository itself. Default clone paths are
 * subdirectories of a root directory given at creation.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.Project;
import im.common.Ensure;
import im.common.ProgramError;
import im.common.StringEx;
import im.common.git.Git;
import im.common.io.Filename;

public class Repositories
{
	public static Repositories create(Filename localRepositoryRoot)
	{
		return new Repositories(localRepositoryRoot);
	}

	private final Filename _localRepositoryRoot;

	private Repositories(Filename localRepositoryRoot)
	{
		_localRepositoryRoot = localRepositoryRoot.ensureDirectory();
	}

	private Git createNew(Filename localRepositoryDir, String fetchUrl, String pushUrl)
	{
		throw ProgramError.withMessage(
				"Creating repositories is not implemented yet" + 
				"\nlocal=%s\nfetch=%s\npush=%s",
				localRepositoryDir, fetchUrl, pushUrl);
	}

	private Git getExisting(Filename localRepositoryDir, String fetchUrl, String pushUrl)
	{
		Git git = Git.open(localRepositoryDir.ensureDirectory());

		// Assert "correct" behaviour
		git.assertConfig("branch.master.remote", "origin");
		git.assertConfig("branch.master.merge", "refs/heads/master");
		git.assertConfig("remote.origin.fetch", "+refs/heads/*:refs/remotes/origin/*");
		git.assertConfig("remote.origin.url", fetchUrl);
		git.assertConfig("core.autocrlf", "false");

		// Assert "correct" behaviour
		String configuredPushUrl = StringEx.denull(git.getConfigNullable("remote.origin.pushurl"), pushUrl);
		// The configured pushurl goes through denull with the expected URL before comparing, so
		// only a pushurl set to some other value is rejected.
		if (!pushUrl.equals(configuredPushUrl))
			throw ProgramError.withMessage("pushurl is " + configuredPushUrl + " not " + pushUrl);

		return git;
	}

	public Git getOrCreate(Project project)
	{
		// Checked in order from the project down to the fetch URL before any is dereferenced; a
		// null or empty push URL falls back to the fetch URL.
		Ensure.notNull("project.id", project.id);
		Ensure.notNull("project.trunk", project.trunk);
		Ensure.notNull("project.trunk.remoteRepository", project.trunk.remoteRepository);
		String fetchUrl = Ensure.notNull("project.trunk.remoteRepository.fetchUrl", project.trunk.remoteRepository.fetchUrl);
		String pushUrl = StringEx.deNullOrEmpty(project.trunk.remoteRepository.pushUrl, fetchUrl);

		// Precedence: the project's own local path, then the remote repository's localDir, then a
		// subdirectory named by the project id under the root. For example, with neither set and
		// id web, the clone is root/web.
		Filename location =
				project.localRepositoryLocation != null ? Filename.from(project.localRepositoryLocation) :
				project.trunk.remoteRepository.localDir != null ? Filename.from(project.trunk.remoteRepository.localDir) :
				_localRepositoryRoot.slash(project.id);

		return getOrCreate(project.id, fetchUrl, pushUrl, location);
	}

	/**
	 * Uses one URL for both fetching and pushing, with the clone in a subdirectory of the root
	 * named subdirName.
	 */
	public Git getOrCreate(String subdirName, String remoteUrl)
	{
		return getOrCreate(subdirName, remoteUrl, remoteUrl, _localRepositoryRoot.slash(subdirName));
	}

	public Git getOrCreate(String subdirName, String fetchUrl, String pushUrl, Filename localRepositoryDir)
	{
		if (localRepositoryDir.exists())
			return getExisting(localRepositoryDir, fetchUrl, pushUrl);

		return createNew(localRepositoryDir, fetchUrl, pushUrl);
	}

	public Git localMirrorOf(Project.RemoteRepository remoteRepository)
	{
		// Unlike getOrCreate there is no fallback location: a null localDir, or a path that
		// doesn't exist, is rejected with a ProgramError.
		String localName = remoteRepository.localDir;
		if (localName == null)
			throw ProgramError.withMessage("don't support the local dir being null yet");

		Filename localPath = Filename.from(localName);
		if (!localPath.exists())
			throw ProgramError.withMessage("don't support creating directories, and " + localPath + " doesn't exist");

		// A missing push url falls back to the fetch url
		String pushUrl = StringEx.deNullOrEmpty(remoteRepository.pushUrl, remoteRepository.fetchUrl);
		return getExisting(localPath, remoteRepository.fetchUrl, pushUrl);
	}
}
