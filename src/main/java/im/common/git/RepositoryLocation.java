package im.common.git;

import im.common.StringEx;
import im.common.testing.TestBase;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Where a repository is fetched from and pushed to. Two locations are equal when they name the same
 * repository, whatever form its urls are written in (git://, https://, git@host:, with or without .git);
 * a local path is only equal to itself.
 */
public class RepositoryLocation
{
	public static class Tests extends TestBase
	{
		@Test
		public void testSameRepositoryInOtherForms()
		{
			RepositoryLocation project = github("git://github.com/Owner/repo.git", "https://github.com/Owner/repo.git");
			assertEquals(project, github("https://github.com/owner/repo"));
			assertEquals(project.hashCode(), github("git@github.com:owner/repo.git").hashCode());
			assertFalse(project.equals(github("https://github.com/owner/repo2")));
			assertFalse(github("/srv/git/repo").equals(github("/srv/git/repo.git")));
		}
	}

	/** scheme://[user@]host[:port]/path, for any scheme but file */
	private static final Pattern _url = Pattern.compile("^(?!file:)[A-Za-z][A-Za-z0-9+.-]*://(?:[^@/]*@)?([^/:]+)(?::\\d*)?/+(.*)$");

	/** [user@]host:path, the scp-like form of ssh (a one letter host is a Windows drive) */
	private static final Pattern _scp = Pattern.compile("^(?![A-Za-z][A-Za-z0-9+.-]*://)(?:[^@/]+@)?([^/:\\\\]{2,}):/*(.*)$");

	public static RepositoryLocation github(String url)
	{
		return new RepositoryLocation(url, url);
	}

	/**
	 * A missing push url falls back to the fetch url.
	 */
	public static RepositoryLocation github(String fetchUrl, String pushUrl)
	{
		return new RepositoryLocation(fetchUrl, StringEx.deNullOrEmpty(pushUrl, fetchUrl));
	}

	/**
	 * The origin remote of the given repository.
	 */
	public static RepositoryLocation remoteRepository(Git git)
	{
		String fetchUrl = git.getConfig("remote.origin.url");
		return github(fetchUrl, StringEx.denull(git.getConfigNullable("remote.origin.pushurl"), fetchUrl));
	}

	/**
	 * The part of a url that names the repository: host and path, lower case, without .git or trailing slashes.
	 */
	private static String identity(String url)
	{
		String text = url.trim();
		Matcher matcher = _url.matcher(text);
		if (!matcher.matches())
		{
			matcher = _scp.matcher(text);
			if (!matcher.matches())
				return text;
		}

		String path = matcher.group(2).replaceAll("/+$", "");
		if (path.endsWith(".git"))
			path = path.substring(0, path.length() - ".git".length());
		return (matcher.group(1) + "/" + path).toLowerCase(Locale.ROOT);
	}

	public final String fetchUrl;
	public final String pushUrl;

	private RepositoryLocation(String fetchUrl, String pushUrl)
	{
		this.fetchUrl = fetchUrl;
		this.pushUrl = pushUrl;
	}

	@Override
	public boolean equals(Object other)
	{
		if (this == other)
			return true;
		if (!(other instanceof RepositoryLocation))
			return false;
		RepositoryLocation that = (RepositoryLocation) other;
		return identity(fetchUrl).equals(identity(that.fetchUrl)) && identity(pushUrl).equals(identity(that.pushUrl));
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(identity(fetchUrl), identity(pushUrl));
	}

	@Override
	public String toString()
	{
		return fetchUrl.equals(pushUrl) ? fetchUrl : fetchUrl + " (push " + pushUrl + ")";
	}
}
