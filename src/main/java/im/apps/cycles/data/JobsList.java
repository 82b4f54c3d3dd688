/*
 * Keeps the jobs in memory, mirrored to a DataStore keyed by job id, and moves each job through
 * waiting, started, named steps and finished by replacing its entry with a new version. All list
 * access happens under _lockObject, and each added version takes a GlobalTime tick, so jobsSince
 * can return what changed after a given time. Opening a list reloads stored entries, moves the
 * clock and next job number past them, and records any unfinished job as failed. Testing builds
 * in-memory lists with sample jobs, which Tests use to check this behaviour.
 */
package im.apps.cycles.data;

import im.apps.cycles.business.CyclesController;
import im.apps.cycles.business.GlobalTime;
import im.apps.cycles.business.JobStarter;
import im.apps.cycles.ui.CommandList;
import im.apps.cycles.ui.CommandRebuild;
import im.common.Ensure;
import im.common.NonNullByDefault;
import im.common.ProgramError;
import im.common.datastore.DataStore;
import im.common.datastore.DataStoreInDirectory;
import im.common.datastore.DataStoreInMemoryJson;
import im.common.functions.Actions;
import im.common.functions.Functions;
import im.common.io.Filename;
import im.common.json.Json;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;
import im.common.time.Clock;
import im.common.time.DateTime;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.junit.Test;

public class JobsList
{
	/*
	 * The list of jobs is kept in a persistent store, so jobs survive the program exiting.
	 */
	public class Entry
	{
		public final DateTime added;
		public final String branch;
		/**
		 * Built from the job id by the commands function passed to add; startStep carries them
		 * into the next version.
		 */
		@Nullable public List<CommandList.Command> commands;
		@Nullable public final DateTime finished;

		/** Job id number. */
		public final int id;

		public final String name;
		/**
		 * Private, but finish, start and startStep read it from the enclosing class to carry it
		 * into the next version.
		 */
		private final String projectId;

		@Nullable public final DateTime started;

		public final String step;

		public boolean successful;

		/**
		 * GlobalTime tick at which this version was added; each replacement takes a fresh tick,
		 * and this is what jobsSince and latestOrNull compare.
		 */
		public final int time;
		
		public Entry(int tick, int id, String projectId, String branch, String name, DateTime added, @Nullable DateTime started, @Nullable DateTime finished, String step, boolean successful, @Nullable List<CommandList.Command> commands)
		{
			this.time = tick;
			this.id = id;
			this.projectId = projectId;
			this.branch = branch;
			this.name = name;
			this.added = added;
			this.started = started;
			this.finished = finished;
			this.step = step;
			this.successful = successful;
			this.commands = commands;
		}
		
		/**
		 * The tests expect a null started value to be left out of this output.
		 */
		public String toJson()
		{
			return Json.encode(this);
		}

		@Override public String toString()
		{
			return name;
		}
	}
	
	@NonNullByDefault
	public static class Testing
	{
		/**
		 * Adds a finished, successful job for project 1 on master, added, started and finished
		 * 300, 200 and 100 seconds ago.
		 */
		public static Entry addJobTo(JobsList list)
		{
			return list.add("testJob", "1", "master", Clock.secondsAgo(300), Clock.secondsAgo(200), Clock.secondsAgo(100), "finished", true, new Functions.Func1<Integer, List<CommandList.Command>>()
			{
				@Override public CommandList apply(Integer input)
				{
					return CommandList.empty().plusServer("cancel job", "/cancel/" + input);
				}
			});
		}
		
		public static Entry addWaitingTo(JobsList list)
		{
			return list.add("testJob", "1", "master", Clock.secondsAgo(300), null, null, "waiting", true, new Functions.Func1<Integer, List<CommandList.Command>>()
			{
				@Override public List<CommandList.Command> apply(Integer input)
				{
					return CommandList.empty().plusServer("cancel", "/cancel/" + input);
				}
			});
		}
		
		public static JobsList create()
		{
			return create(GlobalTime.create());
		}
		
		public static JobsList create(CyclesController controller)
		{
			return create(controller.time());
		}
		
		/**
		 * The list holds one job in each state (finished, running, waiting), which
		 * testTestJobsList checks.
		 */
		public static JobsList create(GlobalTime time)
		{
			Functions.Func1<Integer, List<CommandList.Command>> commands = new Functions.Func1<Integer, List<CommandList.Command>>()
			{
				@Override public List<CommandList.Command> apply(Integer input)
				{
					return CommandList.empty();
				}
			};
			
			JobsList list = new JobsList(DataStoreInMemoryJson.create(), time);

			// store some junk to be viewed in the list
			list.add("something completed", "1", "master", Clock.secondsAgo(1000), Clock.secondsAgo(400), Clock.secondsAgo(200), "finished", true, commands);
			list.add("something in progress", "1", "master", Clock.secondsAgo(600), Clock.secondsAgo(500), null, "running", true, commands);
			list.add("something waiting", "1", "master", Clock.secondsAgo(200), null, null, "waiting", true, commands);
			
			return list;
		}
	}

	public static class Tests extends TestBase
	{
		@Test public void testJobsSinceTime()
		{
			// A time read before the add excludes the three sample jobs, so only the job added
			// afterwards is returned.
			JobsList list = Testing.create();

			int time = list.currentTime();
			
			Testing.addJobTo(list);
			
			List<Entry> jobs = list.jobsSince(time);
			assertEquals(1, jobs.size());
		}
		
		@Test public void testJsonList()
		{
			JobsList list = Testing.create();
			String changes = Json.encode(list.jobsSince(0));
			System.out.println(changes);
			assertStartsWith("[", changes);
		}
		
		@Test public void testPersistence()
		{
			// Requires a filesystem
			try (TemporaryDirectory temp = TemporaryDirectory.create())
			{
				// A second list opened over the same directory must reload the job written by the
				// first.
				JobsList jobs = JobsList.open(GlobalTime.create(), temp.path());
				Testing.addJobTo(jobs);
				
				JobsList later = JobsList.open(GlobalTime.create(), temp.path());
				assertEquals(1, later.count());
			}
		}
		
		@Test public void testTestJobsList()
		{
			JobsList list = Testing.create();
			
			boolean completed = false, waiting = false, inprogress = false;

			for (Entry job : list.snapshot())
			{
				if (job.started == null)
					waiting = true;
				else
				if (job.finished == null)
					inprogress = true;
				else
					completed = true;
			}
			
			assertTrue("check found waiting", waiting);
			assertTrue("check found completed", completed);
			assertTrue("check found in progress", inprogress);
		}
		
		@Test public void testToJson()
		{
			JobsList list = Testing.create();
			
			Entry started = Testing.addJobTo(list);
			assertContains("started", started.toJson());
			
			Entry waiting = Testing.addWaitingTo(list);
			assertDoesNotContain("started", waiting.toJson());
			
			System.out.println(started.toJson());
		}
		
		@Test public void testUpdatingAJob()
		{
			JobsList list = Testing.create();

			// start removes the waiting entry and adds a new started one, so the count stays the
			// same and only the new object is present.
			Entry original = Testing.addWaitingTo(list);
			int count = list.snapshot().size();
			
			// update it, replacing the entry
			Entry started = list.start(original);
			
			// check count is unchanged
			List<Entry> newList = list.snapshot();
			assertEquals(count, newList.size());
			
			// check the latest version is in the list
			assertContains(started, newList);
			assertDoesNotContain(original, newList);
		}
	}

	/**
	 * For job 7 named build this gives /viewer.html?path=/log/7.html&title=7 - build.
	 */
	private static String logUrl(int jobNumber, String name)
	{
		return "/viewer.html?path=/log/" + jobNumber + ".html&title=" + jobNumber + " - " + name;
	}

	/**
	 * Entries go in a store named jobs inside jobsDir; the constructor reloads any entries already
	 * there.
	 */
	public static JobsList open(GlobalTime time, Filename jobsDir)
	{
		return new JobsList(DataStoreInDirectory.in(jobsDir, "jobs"), time);
	}

	/**
	 * Guards _underlying and _nextJobNumber. Java monitors are re-entrant, so the public methods
	 * can call add while holding it.
	 */
	private final Object _lockObject = new Object();
	/**
	 * Id for the next brand-new job; it starts at 1 and, after loading, is one more than the
	 * highest stored id.
	 */
	private int _nextJobNumber;
	private final DataStore _store;
	private final GlobalTime _time;
	
	/**
	 * Holds the current version of each job. Entry doesn't override equals, so remove matches by
	 * reference and callers must pass the instance that is in the list.
	 */
	private List<Entry> _underlying;

	private JobsList(DataStore store, GlobalTime time)
	{
		synchronized (_lockObject)
		{
			_store = store;
			_time = time;
			_underlying = new ArrayList<>();
			_nextJobNumber = 1;

			// load from ds
			store.valuesAs(Entry.class).each(new Actions.Action1<Entry>()
			{
				@Override public void run(Entry job)
				{
					// Each stored tick is handed to movePast, and the next id becomes the larger
					// of id + 1 and its current value; for stored ids 3 and 7 it ends at 8.
					time.movePast(job.time);
					_nextJobNumber = Math.max(job.id + 1, _nextJobNumber);
					_underlying.add(job);
				}
			});
			
			// finish all jobs with no 'finished'
			List<Entry> items = new ArrayList<>(_underlying);
			for (Entry toCheck : items)
			{
				// This isn't right because it might have actually IN FACT finished, but whatever

				if (toCheck.finished == null)
					finish(toCheck, false);
			}
		}
	}
	
	/**
	 * Creates the entry with a fresh tick and its commands, appends it and writes it to the store
	 * under its id, replacing the stored previous version of that job.
	 */
	private Entry add(
			String name, 
			int jobNumber,
			String projectId,
			String branch, 
			DateTime added, 
			@Nullable DateTime started, 
			@Nullable DateTime finished, 
			String step, 
			boolean success,
			Functions.Func1<Integer, List<CommandList.Command>> commands)
	{
		Entry job;
		
		synchronized (_lockObject)
		{
			job = new Entry(_time.tick(), jobNumber, projectId, branch, name, added, started, finished, step, success, commands.apply(jobNumber));
	
			_underlying.add(job);
			_store.set(String.valueOf(job.id), job);
		}
		
		return job;
	}
	
	public Entry add(String name, String projectId, String branch)
	{
		// A new job starts out waiting, stamped now, and offers a cancel command.
		return add(name, projectId, branch, Clock.now(), null, null, "waiting", true, new Functions.Func1<Integer, List<CommandList.Command>>()
		{
			@Override public List<CommandList.Command> apply(Integer jobid)
			{
				return CommandList.empty().plusServer("cancel this job", "/cancel/" + jobid);
			}
		});
	}

	private Entry add(String name, String projectId, String branch, DateTime added, @Nullable DateTime started, @Nullable DateTime finished, String step, boolean success, Functions.Func1<Integer, List<CommandList.Command>> commands)
	{
		synchronized (_lockObject)
		{
			// Reading and incrementing the number under the lock gives each new job a distinct id.
			return add(name, _nextJobNumber++, projectId, branch, added, started, finished, step, success, commands);
		}
	}

	public int count()
	{
		synchronized (_lockObject)
		{
			return _underlying.size();
		}
	}

	public int currentTime()
	{
		return _time.peek();
	}

	/**
	 * Replaces the entry with a finished copy, which offers commands to view the log and rebuild.
	 */
	public Entry finish(final Entry original, boolean success)
	{
		// Checked before locking; finishing the same entry a second time fails here.
		if (original.finished != null)
			throw ProgramError.withMessage("Entry %s was already finished", original);

		synchronized (_lockObject)
		{
			// A job finished without ever starting also gets now as its start time.
			DateTime started = original.started == null
					? Clock.now()
					: original.started;

			_underlying.remove(original);

			return add(original.name, original.id, original.projectId, original.branch, original.added, started, Clock.now(), "finished", success,
				new Functions.Func1<Integer, List<CommandList.Command>>()
				{
					@Override public CommandList apply(Integer input)
					{
						return CommandList.empty()
								.plusView("View log", logUrl(input, original.name))
								.plusServer("rebuild", "/rebuild/" + CommandRebuild.formatCommand(original.projectId, original.branch));
					}
				});
		}
	}

	/**
	 * Only entries with a tick strictly greater than time are returned; passing 0 returns every
	 * entry whose tick is above zero.
	 */
	public List<Entry> jobsSince(int time)
	{
		List<Entry> result = new ArrayList<>();
		
		synchronized (_lockObject)
		{
			for (Entry entry : _underlying)
				if (entry.time > time)
					result.add(entry);
		}
		
		return result;
	}

	public Entry latest()
	{
		Entry result = latestOrNull();
		if (result == null)
			throw ProgramError.withMessage("No jobs were found");

		return result;
	}

	@Nullable public Entry latestOrNull()
	{
		synchronized (_lockObject)
		{
			// Starting at 0 means only entries with a time above zero can be chosen; on a tie the
			// earlier entry in the list wins, and an empty list gives null.
			int bestTime = 0;
			Entry bestValue = null;
			
			for (Entry entry : _underlying)
			{
				int entryTime = entry.time;
				if (entryTime > bestTime)
				{
					bestTime = entryTime;
					bestValue = entry;
				}
			}
			
			return bestValue;
		}
	}

	public void restartAnythingThatWasInProgress(JobStarter starter)
	{
		// not implemented yet
	}

	public List<Entry> snapshot()
	{
		synchronized (_lockObject)
		{
			// Returns a copy, so callers can iterate without holding the lock while other calls
			// replace entries.
			return new ArrayList<>(_underlying);
		}
	}

	/**
	 * Replaces the entry with a started copy, which offers commands to cancel the job and view its log.
	 */
	public Entry start(final Entry original)
	{
		// The new version sets started to now and step to started, and keeps finished and
		// successful from the original.
		if (original.started != null)
			throw ProgramError.withMessage("Entry %s was already started", original);

		synchronized (_lockObject)
		{
			_underlying.remove(original);

			return add(original.name, original.id, original.projectId, original.branch, original.added, Clock.now(), original.finished, "started", original.successful,
				new Functions.Func1<Integer, List<CommandList.Command>>()
				{
					@Override public CommandList apply(Integer input)
					{
						return CommandList
								.empty()
								.plusServer("cancel job", "/cancel/" + input)
								.plusView("view log", logUrl(input, original.name));
					}
				});
		}
	}

	public Entry startStep(Entry original, String stepName)
	{
		// Only the step changes; started, finished and the commands carry over, and Ensure.notNull
		// rejects an original with no commands.
		synchronized (_lockObject)
		{
			_underlying.remove(original);

			return add(original.name, original.id, original.projectId, original.branch, original.added, original.started, original.finished, stepName, original.successful,
				new Functions.Func1<Integer, List<CommandList.Command>>()
				{
					@Override public List<CommandList.Command> apply(Integer input)
					{
						return Ensure.notNull(original.commands);
					}
				});
		}
	}

	public GlobalTime time()
	{
		return _time;
	}

	public Entry withId(int id)
	{
		// Searches current versions only, so a replaced instance's id still finds its latest
		// version; an unknown id gives a ProgramError.
		synchronized (_lockObject)
		{
			for (Entry entry : _underlying)
				if (entry.id == id)
					return entry;
		}
		
		throw ProgramError.withMessage("couldn't find job " + id);
	}
}
