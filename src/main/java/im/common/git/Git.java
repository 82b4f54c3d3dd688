/*
 * Wraps a JGit repository handle with blocking operations for cloning, opening, branching,
 * committing, pulling, pushing, tagging and editing config. JGit checked exceptions mostly become
 * ProgramError, and expected outcomes come back as Result values. Every instance adds itself to a
 * static set on construction and leaves it on close, so closeAll can release all open
 * repositories, as the tests' teardown does. Merge, pull with a branch name, and push first check
 * that HEAD is on the named branch. A successful push hands the commit id to attached notification
 * handlers on a thread pool.
 */
package im.common.git;

import im.apps.cycles.business.RepositoryNotificationHandler;
import im.common.Ensure;
import im.common.ProgramError;
import im.common.Result;
import im.common.Safe;
import im.common.StringEx;
import im.common.ThreadPool;
import im.common.ValueResult;
import im.common.collections.IterableEx;
import im.common.functions.Actions;
import im.common.io.Filename;
import im.common.io.Streams;
import im.common.logs.Log;
import im.common.logs.Logger;
import im.common.testing.TestBase;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.eclipse.jgit.api.CreateBranchCommand;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.CheckoutConflictException;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.junit.Ignore;
import org.junit.Test;

public class Git implements AutoCloseable
{
	/**
	 * Summary of one commit as gitLogTop reads it. It is a non-static inner class, so each
	 * instance is tied to the Git that made it, and the private constructor leaves gitLogTop as
	 * its only creator.
	 */
	public class LogEntry
	{
		public String authorEmailAddress;
		public String authorName;
		public String commitRef;
		public String fullMessage;
		public String type;

		private LogEntry(String type, String commitRef, String authorName, String authorEmailAddress, String fullMessage)
		{
			this.type = type;
			this.commitRef = commitRef;
			this.authorName = authorName;
			this.authorEmailAddress = authorEmailAddress;
			this.fullMessage = fullMessage;
		}

		public String toString()
		{
			// Yields three lines: "commit: <id>", then "author: Name <mail>", then "comment:
			// <message>".
			return type + ": " + commitRef + "\nauthor: " + authorName + " <" + authorEmailAddress + ">\ncomment: " + fullMessage;
		}
	}
	/**
	 * Each test builds an origin with Git.init in a temp directory and clones it locally. Teardown
	 * closes every registered Git so the repository handles opened during the test are released.
	 */
	public static class Tests extends TestBase
	{
		@Override
		protected void onTearDown()
		{
			Git.closeAll();
			super.onTearDown();
		}

		@Ignore("Just for local testing")
		@Test
		public void real()
		{
			Git git = Git.open(Filename.from("D:\\dev\\cyclestest"));
			Map<String, String> map = git.remoteReferences();
			for (Map.Entry<String, String> entry : map.entrySet())
				System.out.println(entry.getKey() + " -> " + entry.getValue());

			git.assertConfig("user.name","Sample User");
			git.assertConfig("branch.master.remote","origin");
			git.assertConfig("branch.master.merge","refs/heads/master");
			git.assertConfig("remote.origin.url","https://git.example/sample/cyclestest.git");
			git.assertConfig("remote.origin.pushurl","git@git.example:sample/cyclestest.git");
			git.assertConfig("remote.origin.fetch","+refs/heads/*:refs/remotes/origin/*");
		}
		@Test
		public void testCheckoutWithCreate()
		{
			// shadow exists only in the origin. The first checkout in the clone does not find it
			// locally and so creates it. The later checkout of shadow finds the branch and
			// switches without creating it.
			Filename temp = tempDir().path();

			Filename originRoot = temp.slash("blah_origin");
			Git remote = Git.init(originRoot);
			originRoot.slash("readme.txt").write("Hello there\n");
			remote.commitEverything("Added readme file");
			remote.createBranch("shadow");

			Filename localRoot = temp.slash("blah");
			Git local = Git.clone(originRoot.value(), localRoot);
			assertEquals("master",local.currentBranch());
			assertEquals("Hello there\n", localRoot.slash("readme.txt").read());

			assertTrue(local.checkoutBranch("shadow").wasSuccessful());
			assertEquals("shadow",local.currentBranch());
			assertEquals("Hello there\n",localRoot.slash("readme.txt").read());

			assertTrue(local.checkoutBranch("master").wasSuccessful());
			assertEquals("master",local.currentBranch());
			assertEquals("Hello there\n",localRoot.slash("readme.txt").read());

			assertTrue(local.checkoutBranch("shadow").wasSuccessful());
			assertEquals("shadow",local.currentBranch());
			assertEquals("Hello there\n",localRoot.slash("readme.txt").read());
			}

		@Test
		public void testPushResult()
		{
			Filename temp = tempDir().path();

			Filename originRoot = temp.slash("blah_origin");
			Git remote = Git.init(originRoot);
			originRoot.slash("readme.txt").write("Hello there\n");
			String firstRef = remote.commitEverything("Added readme file");

			Filename localRoot = temp.slash("blah");
			Git local = Git.clone(originRoot.value(), localRoot);
			ValueResult<LogEntry> topLogResult = local.gitLogTop();
			assertSuccess(topLogResult);
			assertContains(firstRef,topLogResult.value().toString());

			assertEquals("master",local.currentBranch());
			BranchRef currentRef = local.currentBranchRef();
			assertEquals(firstRef,currentRef.ref);

			Filename localFile = localRoot.slash("readme.txt");
			assertEquals("Hello there\n",localFile.read());

			localFile.write(localFile.read() + "\n");
			String submitRef = local.commitEverything("added a line to readme");
			ValueResult<BranchRef> pushResult = local.push("master");
			assertTrue(pushResult.wasSuccessful());
			assertEquals(submitRef, pushResult.value().ref);

			originRoot.slash("readme.txt").write("Hello from the origin\n");
			remote.commitEverything("changed readme in the origin");
			localFile.write("Hello from the clone\n");
			local.commitEverything("changed readme in the clone");
			// Both repositories commit to master independently, so the clone's push is no longer a
			// fast-forward of the origin and push reports a failure instead of throwing.
			assertFalse("push behind the origin", local.push("master").wasSuccessful());
		}
		@Test
		public void testTag()
		{
			Filename temp = tempDir().path();

			Filename originRoot = temp.slash("blah_origin");
			Git remote = Git.init(originRoot);
			originRoot.slash("readme.txt").write("Hello there\n");
			String firstRef = remote.commitEverything("Added readme file");

			Filename localRoot = temp.slash("blah");
			Git local = Git.clone(originRoot.value(), localRoot);
			ValueResult<LogEntry> topLogResult = local.gitLogTop();
			assertSuccess(topLogResult);
			assertEquals(firstRef,topLogResult.value().commitRef);

			// Tags the cloned commit and pushes refs/tags/build1 back to the origin.
			local.tagAndPush("build1", topLogResult.value().commitRef, "Build Number One");
		}
	}
	/**
	 * Registry of open instances, guarded by synchronizing on the set itself. The constructor adds
	 * to it and closeOne removes from it.
	 */
	private static Set<Git> _allGits = new HashSet();
	private static final Logger _log = Log.loggerFor("git");
	// The wrapped jgit instance
	private final org.eclipse.jgit.api.Git _jgit;

	/**
	 * Creates the target directory first and clones every branch from repositoryUri into it. It
	 * then saves core.autocrlf=false in the new repository so files are checked out without
	 * line-ending conversion.
	 */
	public static Git clone(String repositoryUri, Filename directory)
	{
		_log.info("git clone " + repositoryUri + " -> " + directory);
		directory.ensureDirectory();
		try
		{
			Git git = new Git(directory, Ensure.notNull(org.eclipse.jgit.api.Git.cloneRepository().setURI(
				repositoryUri).setCloneAllBranches(true).setDirectory(directory.asFile()).call()));
			git.setAutoCrlfOff();
			return git;
		}
		catch (GitAPIException theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}

	public static void closeAll()
	{
		synchronized (_allGits)
		{
			// Iterates a copy because close removes each entry from _allGits, which would
			// otherwise change the set during iteration. The lock is reentrant, so closeOne can
			// take it again inside this block.
			Set<Git> copy = new HashSet(_allGits);
			for (Git git : copy)
				git.close();
		}
	}

	/**
	 * Closes the underlying repository and drops the wrapper from the registry in one locked step.
	 */
	private static void closeOne(Git git)
	{
		synchronized (_allGits)
		{
			git._jgit.getRepository().close();
			_allGits.remove(git);
		}
	}

	/**
	 * Initialises a repository in directory, creating the directory if needed. It then reopens the
	 * repository through open so the result is registered like any other instance, and saves
	 * core.autocrlf=false.
	 */
	public static Git init(Filename directory)
	{
		_log.info("git init in " + directory);
		try
		{
			org.eclipse.jgit.api.Git.init().setDirectory(directory.ensureDirectory().asFile()).call();
		}
		catch (GitAPIException e)
		{
			throw ProgramError.insteadOf(e);
		}
		Git git =open(directory);
		git.setConfig("core.autocrlf","false");
		return git;
	}

	/**
	 * Turns a pull result into a BranchRef whose comment is the merge status. A failed pull gives
	 * a failure built from the fetch messages and the merge status. With no branch, the first
	 * non-symbolic advertised ref is used, since symbolic refs such as HEAD only point at another
	 * ref. With a branch, refs/heads/<branch> is looked up, and if it is not advertised the ref is
	 * reported as "unknown".
	 */
	private static ValueResult<BranchRef> makeResult(PullResult result, @Nullable String branch)
	{
		if (!result.isSuccessful()) {
			StringBuilder message = new StringBuilder("Fetch: ");
			message.append(result.getFetchResult().getMessages());
			message.append("\nMerge: ").append(result.getMergeResult().getMergeStatus());
			return Result.failure(Ensure.notNull(message.toString()));
		}
		String comment = Ensure.notNull(result.getMergeResult().getMergeStatus().toString());
		if(branch == null)
		{
			for(Ref other : result.getFetchResult().getAdvertisedRefs())
			{
				if(!other.isSymbolic())
					return Result.success(new BranchRef(other,comment));
			}
			return Result.success(new BranchRef("unknown","unknown",comment));
		}
		else
		{
			Ref ref = result.getFetchResult().getAdvertisedRef("refs/heads/" + branch);
			if(ref != null)
				return Result.success(new BranchRef(ref,comment));
			else
				return Result.success(new BranchRef(branch,"unknown",comment));
		}
	}

	/**
	 * Ensures the directory exists, then opens the repository in it. A directory holding no
	 * repository surfaces as an IOException, which is rethrown as a ProgramError.
	 */
	public static Git open(Filename directory)
	{
		_log.info("git open in " + directory);
		directory.ensureDirectory();
		try
		{
			return new Git(directory, Ensure.notNull(org.eclipse.jgit.api.Git
				.open(directory.asFile())));
		}
		catch (IOException e)
		{
			throw ProgramError.insteadOf(e);
		}
	}

	private static void registerGit(Git git)
	{
		synchronized (_allGits)
		{
			_allGits.add(git);
		}
	}

	/**
	 * Triple of a ref name, the commit id it points at, and a free-text comment such as a merge
	 * status. The Ref-based constructor stores the full ref name, e.g. refs/heads/master, while
	 * push builds one with the bare branch name.
	 */
	public static class BranchRef {
		public final String branch;
		public final String ref;
		public final String comment;

		private BranchRef(Ref ref, String comment) {
			this(Ensure.notNull(ref.getName()), Ensure.notNull(ref.getObjectId().name()), comment);
		}

		private BranchRef(String branch, String ref, String comment)
		{
			this.branch = branch;
			this.ref = ref;
			this.comment = comment;
		}
		public String toString()
		{
			// Example: comment FAST_FORWARD, ref <id> and branch refs/heads/master give
			// "FAST_FORWARD ref <id> [refs/heads/master]". An empty comment is omitted, and the
			// bracket part appears only when branch and ref differ, so the "unknown"/"unknown"
			// fallback shows no bracket.
			StringBuilder sb = new StringBuilder();
			if(!StringEx.isNullOrEmpty(comment))
				sb.append(comment).append(' ');
			sb.append("ref ").append(ref);
			if(!branch.equals(ref))
				sb.append(" [").append(branch).append("]");
			return Ensure.notNull(sb.toString());
		}
	}

	/**
	 * Handlers called after each successful push. invokeNotificationHandler iterates this list on
	 * a pool thread.
	 */
	private final List<RepositoryNotificationHandler> _notificationHandlers = new ArrayList();
	private final Filename _root;

	/**
	 * Adds this instance to the registry so closeAll can reach it. clone and open are the only
	 * callers, and each passes the directory and the JGit handle.
	 */
	private Git(Filename root, org.eclipse.jgit.api.Git jgit)
	{
		registerGit(this);
		_root = root;
		_jgit = jgit;
		log("constructor");
	}

	/**
	 * Reads the key through getConfig and throws a ProgramError when the value differs from
	 * expectedValue. Safe.string is applied to the value before it is compared and placed in the
	 * message.
	 */
	public  void assertConfig(String key, String expectedValue)
	{
		String actualValue = Safe.string(getConfig(key));
		if(!expectedValue.equals(actualValue))
			throw ProgramError.withMessage("Git configuration not correct. Expected " + key + "=" + expectedValue + " but got " + actualValue);
	}
	public void attachNotificationHandler(RepositoryNotificationHandler handler)
	{
		_notificationHandlers.add(handler);
	}

	public ValueResult<BranchRef> checkoutBranch(String branchName)
	{
		return checkoutBranch(branchName,true);
	}
	/**
	 * A branch counts as existing when branchName resolves in the local repository. Only a missing
	 * branch is created, since asking JGit to create an existing branch fails. TRACK sets up
	 * upstream tracking for a newly created branch. setForce(true) lets the checkout proceed over
	 * conflicting working-tree changes.
	 */
	public ValueResult<BranchRef> checkoutBranch(String branchName, boolean createIfNotExists)
	{
		log("checkout " + branchName + " createIfNotExists=" + createIfNotExists);
		try
		{
			boolean exists = _jgit.getRepository().getRef(branchName) != null;
			boolean doCreate = createIfNotExists && !exists;
			Ref ref = _jgit.checkout().setName(branchName).setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.TRACK).setCreateBranch(doCreate).setForce(true).call();
			return Result.success(new BranchRef(Ensure.notNull(ref),""));
		}
		catch(Exception e)
		{
			throw ProgramError.insteadOf(e);
		}
	}

	/**
	 * Removes untracked files and directories, and with eraseFiles also wipes everything under the
	 * root except .git. It then hard-resets to HEAD, which rewrites tracked files from the last
	 * commit. A checkout conflict during this returns a failure listing the conflicting paths;
	 * other JGit errors are thrown.
	 */
	public Result cleanAndReset(boolean eraseFiles)
	{
		try
		{
			log("clean");
			_jgit.clean().setCleanDirectories(true).call();
			if (eraseFiles)
			{
				_root.deleteContentsExcept(".git");
			}
			log("reset --hard HEAD");
			Ref ref = _jgit.reset().setMode(ResetCommand.ResetType.HARD).setRef("HEAD").call();
			log("reset returned ref " + ref);
			return Result.success();
		}
		catch (CheckoutConflictException e)
		{
			return Result.failure("Unresolved conflicts in branch: " +
				IterableEx.toString(e.getConflictingPaths()));
		}
		catch (GitAPIException e)
		{
			throw ProgramError.insteadOf(e);
		}
	}

	@Override
	public void close()
	{
		closeOne(this);
	}

	/**
	 * Creates a branch at the current HEAD without switching to it. A duplicate name makes JGit
	 * throw, which surfaces as a ProgramError.
	 */
	public Result createBranch(String branchName)
	{
		try
		{
			log("branch (create)");
			_jgit.branchCreate().setName(branchName).call();
			return Result.success();
		}
		catch (GitAPIException theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}

	public String currentBranch()
	{
		try
		{
			// Example: HEAD pointing at refs/heads/shadow yields "shadow". A HEAD that is missing,
			// or that names something without the refs/heads/ prefix, throws instead.
			String fullBranch = _jgit.getRepository().getFullBranch();
			if(fullBranch == null)
				throw ProgramError.withMessage("HEAD reference not set");
			if(!fullBranch.startsWith("refs/heads/"))
				throw ProgramError.withMessage("HEAD reference not in form refs/heads/?");
			return Ensure.notNull(fullBranch.substring("refs/heads/".length()));
		}
		catch (Exception ex)
		{
			throw ProgramError.insteadOf(ex);
		}
	}

	public BranchRef currentBranchRef()
	{
		try
		{
			// HEAD is normally symbolic, so getTarget gives the branch ref it points at. The
			// result carries that full ref name and its commit id; testPushResult compares the id
			// against the first commit.
			Ref head = _jgit.getRepository().getRef("HEAD");
			Ensure.notNull(head);
			return new BranchRef(Ensure.notNull(head.getTarget()), "");
		}
		catch(Exception ex)
		{
			throw ProgramError.insteadOf(ex);
		}
	}

	/**
	 * Captures the output of the PrintStream overload as a string.
	 */
	public String dumpConfig()
	{
		return Streams.printToString(new Actions.Action1<PrintStream>()
		{
			public void run(PrintStream ps)
			{
				Git.this.dumpConfig(ps);
			}
		});
	}
	public void dumpConfig(PrintStream out)
	{
		StoredConfig config = _jgit.getRepository().getConfig();
		// Prints top-level keys as section.name=value, then subsection keys as
		// section.subsection.name=value, e.g. remote.origin.url=..., with one getString value per
		// key.
		for(String section : config.getSections())
		{
			for(String name : config.getNames(section))
				out.println(section + "." + name + "=" + config.getString(section,null,name));
			for(String subsection : config.getSubsections(section))
			{
				for(String name : config.getNames(section,subsection))
				{
					String value = config.getString(section,subsection,name);
					out.println(section + "." + subsection + "." + name + "=" + value);
				}
			}
		}
	}

	/**
	 * Non-null variant of getConfigNullable; the key is handed to Ensure.notNull together with the
	 * value.
	 */
	public String getConfig(String key)
	{
		return Ensure.notNull(key,getConfigNullable(key));
	}
	@Nullable
	public String getConfigNullable(String key)
	{
		StoredConfig config = _jgit.getRepository().getConfig();
		// Two parts map to section and name, as in core.autocrlf. Three parts map to section,
		// subsection and name, as in branch.master.merge. Any other count throws.
		String[] keyParts = StringEx.split(key,".");
		if(keyParts.length == 2)
			return config.getString(keyParts[0],null,keyParts[1]);
		else if(keyParts.length == 3)
			return config.getString(keyParts[0],keyParts[1],keyParts[2]);
		else
			throw ProgramError.withMessage("Don't know how to handle keys with " + keyParts.length + " parts");
	}
	public ValueResult<LogEntry> gitLogTop()
	{
		try
		{
			// Asks for at most one commit starting at HEAD, so the loop body returns on its first
			// pass. A missing author name or email becomes "unknown", and a missing message
			// becomes an empty string. If no commit is yielded, control falls out of the loop to
			// the failure result.
			Iterable<RevCommit> logs = _jgit.log().setMaxCount(1).call();
			for (RevCommit revCommit : logs)
			{
				PersonIdent author = revCommit.getAuthorIdent();
				return Result.success(new LogEntry(Ensure.notNull(Constants.typeString(revCommit.getType())),
					StringEx.denull(revCommit.name(),"unknown"), StringEx.denull(author.getName(),"unknown"),
					StringEx.denull(author.getEmailAddress(),"unknown"),
					StringEx.denull(revCommit.getFullMessage(),"")));
			}
		}
		catch (GitAPIException theException)
		{
			throw ProgramError.insteadOf(theException);
		}
		return Result.failure("No git log available");
	}

	/**
	 * Builds the location on the calling thread, then runs every attached handler on a pool
	 * thread, so push returns without waiting for the handlers.
	 */
	private void invokeNotificationHandler(String branchName, String commitRef)
	{
		final RepositoryLocation location = RepositoryLocation.remoteRepository(this);
		ThreadPool.run(new Runnable() { public void run()
		{
			for(RepositoryNotificationHandler handler : _notificationHandlers)
				handler.notifyCommit(location, branchName, commitRef);
		}});
	}
	private void log(String action)
	{
		_log.info("git " + action + " [" + _root + "]");
	}

	/**
	 * Requires HEAD to be on toBranch, because JGit merges into the current branch; fromBranch is
	 * resolved to a local ref first. Success returns the new head id with the status, e.g. "<id>
	 * (FAST_FORWARD)". A status that is not successful, such as a conflict, returns a failure
	 * carrying the merge result's text.
	 */
	public ValueResult<String> merge(String fromBranch, String toBranch)
	{
		log("merge " + fromBranch + " -> " + toBranch);
		try
		{
			String currentBranch = currentBranch();
			if(!toBranch.equals(currentBranch))
				throw ProgramError.withMessage("Expected to be on branch " + toBranch + " but we are on " + Safe.string(currentBranch));

			Ref fromBranchRef = Ensure.notNull(("Ref for " + fromBranch),_jgit.getRepository().getRef(fromBranch));
			MergeResult result = _jgit.merge().include(fromBranchRef).call();
			if(result.getMergeStatus().isSuccessful())
				return Result.success(Ensure.notNull(result.getNewHead().getName() + " (" + result.getMergeStatus() + ")"));
			else
				return Result.failure("merge failed: " + result.toString());
		}
		catch (GitAPIException | IOException e)
		{
			throw ProgramError.insteadOf(e);
		}
	}

	public ValueResult<BranchRef> pull()
	{
		return pullInternal(null);
	}
	public ValueResult<BranchRef> pull(String assertBranchName)
	{
		return pullInternal(assertBranchName);
	}
	/**
	 * With a branch name, first checks that HEAD is on it. It then writes
	 * branch.<name>.remote=origin and branch.<name>.merge=refs/heads/<name> into the repository's
	 * loaded config, so the pull knows which remote branch to fetch and merge. Without a name,
	 * both steps are skipped and the pull relies on the existing config.
	 */
	public ValueResult<BranchRef> pullInternal(@Nullable String assertBranchName)
	{
		log("pull (in branch " + StringEx.denull(assertBranchName,"?") + ")");
		try
		{
			if(assertBranchName != null)
			{
				String currentBranch = currentBranch();
				if(!assertBranchName.equals(currentBranch))
					throw ProgramError.withMessage("Expected to be on branch " + assertBranchName + " but we are on " + Safe.string(currentBranch));
			}

			StoredConfig config = _jgit.getRepository().getConfig();
			if(assertBranchName != null)
			{
				config.setString("branch", assertBranchName, "remote", "origin");
				config.setString("branch", assertBranchName, "merge", "refs/heads/" + assertBranchName);
			}

			PullResult result = Ensure.notNull(_jgit.pull().call());
			return makeResult(result,assertBranchName);
		}
		catch (GitAPIException e)
		{
			throw ProgramError.insteadOf(e);
		}
	}
	public ValueResult<BranchRef> push(String branchName)
	{
		log("push (in branch " + branchName + ")");
		try
		{
			String currentBranch = currentBranch();
			if(!branchName.equals(currentBranch))
				throw ProgramError.withMessage("Expected to be on branch " + branchName + " but we are on " + Safe.string(currentBranch));

			// Pushes only branchName and inspects the update for refs/heads/<branchName> in the
			// first result returned. OK and UP_TO_DATE count as success; any other status, such as
			// a rejected non-fast-forward, returns a failure. On success the pushed commit id goes
			// to the handlers and becomes the BranchRef's ref.
			Iterable<PushResult> results = _jgit.push().add(branchName).call();
			for(PushResult result : results)
			{
				RemoteRefUpdate.Status status = result.getRemoteUpdate("refs/heads/" + branchName).getStatus();
				if(status != RemoteRefUpdate.Status.OK && status != RemoteRefUpdate.Status.UP_TO_DATE)
					return Result.failure("push of " + branchName + " failed: " + status);
				String ref = Ensure.notNull(result.getRemoteUpdate("refs/heads/" + branchName).getNewObjectId().name());
				invokeNotificationHandler(branchName,ref);
				return Result.success(new BranchRef(branchName,ref,""));
			}
			return Result.failure("No push results returned");
		}
		catch (GitAPIException e)
		{
			throw ProgramError.insteadOf(e);
		}
	}

	/**
	 * Follows the same pattern as push but for refs/tags/<tagName>, with no branch check and no
	 * notifications. Success returns the object id the pushed tag ref now holds.
	 */
	public ValueResult<String> pushTag(String tagName)
	{
		log("push tag " + tagName);
		try
		{
			String tagRef = "refs/tags/" + tagName;
			Iterable<PushResult> results = _jgit.push().add(tagRef).call();
			for(PushResult result : results)
			{
				RemoteRefUpdate.Status status = result.getRemoteUpdate(tagRef).getStatus();
				if(status != RemoteRefUpdate.Status.OK && status != RemoteRefUpdate.Status.UP_TO_DATE)
					return Result.failure("push of " + tagRef + " failed: " + status);
				return Result.success(Ensure.notNull(result.getRemoteUpdate(tagRef).getNewObjectId().name()));
			}
			return Result.failure("No push results returned");
		}
		catch (GitAPIException theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}

	/**
	 * Lists the remote's refs and keeps only branches, with the prefix stripped: refs/heads/shadow
	 * becomes key shadow, mapped to its commit id. Tags and HEAD are skipped.
	 */
	public Map<String,String> remoteReferences()
	{
		log("ls-remote");
		try
		{
			Collection<Ref> refs = _jgit.lsRemote().call();
			Map<String,String> map = new HashMap(refs.size());
			for(Ref ref : refs)
			{
				String refName = ref.getName();
				if(!refName.startsWith("refs/heads/"))
					continue;

				map.put(refName.substring("refs/heads/".length()),ref.getObjectId().name());
			}
			return map;
		}
		catch(GitAPIException theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}
	/**
	 * Runs cleanAndReset with erasing, so uncommitted work is discarded, and returns its failure
	 * before any checkout is attempted. The checkout creates the branch if it is missing.
	 */
	public Result resetAndCheckout(String branchName)
	{
		log("reset and checkout " + branchName);
		Result cleanResult = cleanAndReset(true);
		if (cleanResult.failed())
			return cleanResult;
		return checkoutBranch(branchName);
	}

	/**
	 * Chains resetAndCheckout and pull(branchName). A checkout failure is rewrapped with its
	 * message so the return type stays ValueResult.
	 */
	public ValueResult<BranchRef> resetAndPull(String branchName)
	{
		log("reset and pull " + branchName);
		Result checkoutResult = resetAndCheckout(branchName);
		if (checkoutResult.failed())
			return Result.failure(checkoutResult.errorMessage());
		return pull(branchName);
	}

	public Filename root()
	{
		return _root;
	}

	public void setAutoCrlfOff()
	{
		setConfig("core.autocrlf","false");
	}

	/**
	 * Splits keys as getConfigNullable does, and a bad key throws before anything is saved. Each
	 * valid call saves the config file immediately, so setRemoteAs writes it five times.
	 */
	public void setConfig(String key, String value)
	{
		log("config set " + key + "=" + value);

		StoredConfig config = _jgit.getRepository().getConfig();
		String[] keyParts = StringEx.split(key,".");
		if(keyParts.length == 2)
			config.setString(keyParts[0],null,keyParts[1],value);
		else if(keyParts.length == 3)
			config.setString(keyParts[0],keyParts[1],keyParts[2],value);
		else
			throw ProgramError.withMessage("Don't know how to handle " + key + " - we expect a 2 or 3 part key (dot delimited");

		try
		{
			config.save();
		}
		catch(IOException theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}
	/**
	 * Points origin at the other instance's root for both fetch and push, and makes master track
	 * refs/heads/master on origin.
	 */
	public void setRemoteAs(Git gitTo)
	{
		try
		{
			setConfig("branch.master.remote","origin");
			setConfig("branch.master.merge","refs/heads/master");
			setConfig("remote.origin.fetch","+refs/heads/*:refs/remotes/origin/*");
			setConfig("remote.origin.url",gitTo._root.asUrlString());
			setConfig("remote.origin.pushurl",gitTo._root.asUrlString());
		}
		catch(Exception theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}

	public String status()
	{
		log("status");
		try
		{
			// Reduces JGit status to "clean" when nothing is changed, staged or untracked, and to
			// "not clean" otherwise.
			Status status = _jgit.status().call();
			return status.isClean() ? "clean" : "not clean";
		}
		catch(Exception e)
		{
			throw ProgramError.insteadOf(e);
		}
	}
	/**
	 * Stages paths under the root with the pattern "." and commits them, returning the new commit
	 * id.
	 */
	public String commitEverything(String message)
	{
		try
		{
			log("add .");
			_jgit.add().addFilepattern(".").call();
			log("commit -m '" + message + "'");
			RevCommit result = _jgit.commit().setMessage(message).call();
			return Ensure.notNull(result.getName());
		}
		catch (Exception theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}

	/**
	 * Commits, then pushes branchName. push's branch check and its failure result pass through
	 * unchanged.
	 */
	public ValueResult<BranchRef> commitEverythingAndPush(String branchName, String message)
	{
		try
		{
			commitEverything(message);
			return push(branchName);
		}
		catch (Exception theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}

	public String tag(String tagName, String commitRef, String message)
	{
		return tag(tagName,commitRef,message,false);
	}

	/**
	 * commitRef must be a full hex object id that ObjectId.fromString accepts; the RevWalk serves
	 * only the lookup and is closed before tagging. With overWrite false, an existing tag name
	 * makes JGit fail. On success the full ref name, e.g. refs/tags/build1, is returned.
	 */
	public String tag(String tagName, String commitRef, String message, boolean overWrite)
	{
		RevCommit revCommit;
		try (RevWalk revWalk = new RevWalk(_jgit.getRepository()))
		{
			revCommit = revWalk.lookupCommit(ObjectId.fromString(commitRef));
		}
		if(revCommit == null)
			throw ProgramError.withMessage("The commit ref " + commitRef + " was not found in the repository");

		Ref ref;
		try {
			ref = _jgit.tag().setObjectId(revCommit).setName(tagName).setMessage(message).setForceUpdate(overWrite).call();
		}
		catch(GitAPIException theException)
		{
			throw ProgramError.insteadOf(theException);
		}
		return Ensure.notNull(ref.getName());
	}
	public ValueResult<String> tagAndPush(String tagName, String commitRef, String message)
	{
		return tagAndPush(tagName,commitRef,message,false);
	}
	/**
	 * Creates the tag locally, then pushes it. A tagging error throws, while a rejected push
	 * returns a failure.
	 */
	public ValueResult<String> tagAndPush(String tagName, String commitRef, String message, boolean overWrite)
	{
		tag(tagName,commitRef,message,overWrite);
		return pushTag(tagName);
	}
}
