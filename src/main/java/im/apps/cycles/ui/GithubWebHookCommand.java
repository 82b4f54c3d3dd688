/*
 * Receives GitHub push webhooks over REST and passes the repository URL, branch name and head
 * commit id to the RepositoryNotificationHandler given to create. The POST body, after its
 * payload= prefix, is decoded from JSON into PostData. Apart from its logger and that notifier the
 * command keeps no state, so each request stands alone. A failure while decoding or notifying is
 * logged and rethrown rather than answered with an error result. The nested tests run a recorded
 * push payload through the full handle path and also straight through Json.decode.
 */
package im.apps.cycles.ui;

import im.apps.cycles.business.RepositoryNotificationHandler;
import im.common.Result;
import im.common.StringEx;
import im.common.git.RepositoryLocation;
import im.common.json.Json;
import im.common.logs.Log;
import im.common.logs.Logger;
import im.common.rest.RestConnection;
import im.common.rest.RestConnectionFake;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;
import im.common.testing.TestBase;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class GithubWebHookCommand implements RestHandler {
	/**
	 * Mirrors only the parts of the push payload this handler reads. Field names match the JSON
	 * keys, such as head_commit, so renaming a field would stop it from being filled. The test
	 * payload carries many more keys, and decoding is expected to pass over them.
	 */
	private static class PostData {
		public Commit head_commit;
		public String ref;
		public Repository repository;
		public static class Commit {
			public String id = "";
		}
		public static class Repository {
			public String url = "";
		}
		private PostData (String ref, Commit head, Repository repository) {
			this.ref = ref;
			head_commit = head;
			this.repository = repository;
		}
		@Override
		public String toString () {
			// Used in the log line of handle, so it shows the three values that are passed on to
			// the notifier.
			return "PostData {url " + repository.url + ", ref " + ref + ", commit " + head_commit.id + "}";
		}
	}
	public static class Tests extends TestBase {
		/**
		 * A recorded push to branch alex. Only ref, head_commit.id and repository.url matter to
		 * the code; the rest checks that extra keys are tolerated.
		 */
		private final String payload =
				   "{\r\n"
				+ "   \"ref\":\"refs/heads/alex\",\r\n"
				+ "   \"after\":\"7fa80a2387f64469d8c44640fa8704d460436800\",\r\n"
				+ "   \"before\":\"3f0a7c7f78b0209415d88daaedb9cb002a2a4a03\",\r\n"
				+ "   \"created\":false,\r\n"
				+ "   \"deleted\":false,\r\n"
				+ "   \"forced\":false,\r\n"
				+ "   \"compare\":\"https://github.com/ExampleOrg/java/compare/3f0a7c7f78b0...7fa80a2387f6\",\r\n"
				+ "   \"commits\":[\r\n"
				+ "      {\r\n"
				+ "         \"id\":\"7fa80a2387f64469d8c44640fa8704d460436800\",\r\n"
				+ "         \"distinct\":true,\r\n"
				+ "         \"message\":\"Set autocrlf false on new and cloned repositories.\",\r\n"
				+ "         \"timestamp\":\"2013-07-08T21:41:07-07:00\",\r\n"
				+ "         \"url\":\"https://github.com/ExampleOrg/java/commit/7fa80a2387f64469d8c44640fa8704d460436800\",\r\n"
				+ "         \"author\":{\r\n"
				+ "            \"name\":\"Alex\",\r\n"
				+ "            \"email\":\"alex.doe@company.example\",\r\n"
				+ "            \"username\":\"alexdoe\"\r\n"
				+ "         },\r\n"
				+ "         \"committer\":{\r\n"
				+ "            \"name\":\"Alex\",\r\n"
				+ "            \"email\":\"alex.doe@company.example\",\r\n"
				+ "            \"username\":\"alexdoe\"\r\n"
				+ "         },\r\n"
				+ "         \"added\":[\r\n"
				+ "\r\n"
				+ "         ],\r\n"
				+ "         \"removed\":[\r\n"
				+ "\r\n"
				+ "         ],\r\n"
				+ "         \"modified\":[\r\n"
				+ "            \"src/im/common/git/Git.java\"\r\n"
				+ "         ]\r\n"
				+ "      }\r\n"
				+ "   ],\r\n"
				+ "   \"head_commit\":{\r\n"
				+ "      \"id\":\"7fa80a2387f64469d8c44640fa8704d460436800\",\r\n"
				+ "      \"distinct\":true,\r\n"
				+ "      \"message\":\"Set autocrlf false on new and cloned repositories.\",\r\n"
				+ "      \"timestamp\":\"2013-07-08T21:41:07-07:00\",\r\n"
				+ "      \"url\":\"https://github.com/ExampleOrg/java/commit/7fa80a2387f64469d8c44640fa8704d460436800\",\r\n"
				+ "      \"author\":{\r\n"
				+ "         \"name\":\"Alex\",\r\n"
				+ "         \"email\":\"alex.doe@company.example\",\r\n"
				+ "         \"username\":\"alexdoe\"\r\n"
				+ "      },\r\n"
				+ "      \"committer\":{\r\n"
				+ "         \"name\":\"Alex\",\r\n"
				+ "         \"email\":\"alex.doe@company.example\",\r\n"
				+ "         \"username\":\"alexdoe\"\r\n"
				+ "      },\r\n"
				+ "      \"added\":[\r\n"
				+ "\r\n"
				+ "      ],\r\n"
				+ "      \"removed\":[\r\n"
				+ "\r\n"
				+ "      ],\r\n"
				+ "      \"modified\":[\r\n"
				+ "         \"src/im/common/git/Git.java\"\r\n"
				+ "      ]\r\n"
				+ "   },\r\n"
				+ "   \"repository\":{\r\n"
				+ "      \"id\":10750029,\r\n"
				+ "      \"name\":\"java\",\r\n"
				+ "      \"url\":\"https://github.com/ExampleOrg/java\",\r\n"
				+ "      \"description\":\"Our Java software\",\r\n"
				+ "      \"watchers\":0,\r\n"
				+ "      \"stargazers\":0,\r\n"
				+ "      \"forks\":0,\r\n"
				+ "      \"fork\":false,\r\n"
				+ "      \"size\":18760,\r\n"
				+ "      \"owner\":{\r\n"
				+ "         \"name\":\"ExampleOrg\",\r\n"
				+ "         \"email\":\"github@company.example\"\r\n"
				+ "      },\r\n"
				+ "      \"private\":true,\r\n"
				+ "      \"open_issues\":0,\r\n"
				+ "      \"has_issues\":true,\r\n"
				+ "      \"has_downloads\":true,\r\n"
				+ "      \"has_wiki\":true,\r\n"
				+ "      \"language\":\"Java\",\r\n"
				+ "      \"created_at\":1371513356,\r\n"
				+ "      \"pushed_at\":1373344870,\r\n"
				+ "      \"master_branch\":\"master\"\r\n"
				+ "   },\r\n"
				+ "   \"pusher\":{\r\n"
				+ "      \"name\":\"ExampleOrg\",\r\n"
				+ "      \"email\":\"github@company.example\"\r\n"
				+ "   }\r\n"
				+ "}";
		@Test
		public void testCommand () {
			// Set inside the callback so the final assertion proves notifyCommit actually ran,
			// since assertions in a callback that never fires would pass silently.
			AtomicBoolean fired = new AtomicBoolean();
			GithubWebHookCommand command = GithubWebHookCommand.create(new RepositoryNotificationHandler() {
				@Override
				public void notifyCommit (RepositoryLocation repositoryUrl, String branch, String headCommitRef) {
					// Both fetch and push URLs are expected to equal the repository url from the
					// payload, and the branch is the ref with refs/heads/ removed.
					assertEquals("https://github.com/ExampleOrg/java", repositoryUrl.fetchUrl);
					assertEquals("https://github.com/ExampleOrg/java", repositoryUrl.pushUrl);
					assertEquals("alex", branch);
					assertEquals("7fa80a2387f64469d8c44640fa8704d460436800", headCommitRef);
					fired.set(true);
				}
			});
			// The body is sent as payload= followed by the raw JSON, the form that handle expects.
			command.handle(RestConnectionFake.create("http://cycles/notify", "payload=" + payload));
			assertTrue(fired.get());
		}

		@Test
		public void testReadJson () {
			PostData postData = Json.decode(payload, PostData.class);
			assertEquals("refs/heads/alex", postData.ref);
			assertEquals("7fa80a2387f64469d8c44640fa8704d460436800", postData.head_commit.id);
			assertEquals("https://github.com/ExampleOrg/java", postData.repository.url);
			assertEquals("PostData {url https://github.com/ExampleOrg/java, ref refs/heads/alex, commit 7fa80a2387f64469d8c44640fa8704d460436800}", postData.toString());
		}
	}

	/**
	 * The only way to build the command. The notifier is held for the object's lifetime and called
	 * once per successful request.
	 */
	public static GithubWebHookCommand create (RepositoryNotificationHandler repositoryNotificationHandler) {
		return new GithubWebHookCommand(repositoryNotificationHandler);
	}

	private final Logger _log = Log.loggerFor("rest");
	private final RepositoryNotificationHandler _repositoryNotificationHandler;

	private GithubWebHookCommand (RepositoryNotificationHandler repositoryNotificationHandler) {
		_repositoryNotificationHandler = repositoryNotificationHandler;
	}

	@Override
	public RestResult handle (RestConnection connection) {
		// Logs the whole POST body before decoding, so a malformed payload is still visible in the
		// log.
		_log.info("Got " + connection.url() + " with " + connection.post());
		try {
			// decodeJson takes the text after the payload= prefix and decodes it into PostData.
			PostData postData = connection.post().decodeJson("payload=", PostData.class);
			_log.info("Github webhook for: " + postData);
			// Trace: ref refs/heads/alex becomes branch alex, repository.url becomes the
			// RepositoryLocation, and head_commit.id is passed as the commit. A payload without
			// repository or head_commit fails here and ends up in the catch.
			_repositoryNotificationHandler.notifyCommit(RepositoryLocation.github(postData.repository.url), StringEx.removePrefix(postData.ref, "refs/heads/"), postData.head_commit.id);
			return connection.sendResult(Result.success());
		} catch (Throwable t) {
			_log.error(t, "failed to parse POST data");
			throw t;
		}
	}

}
