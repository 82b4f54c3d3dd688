package im.common.jobs;

import im.common.Ensure;
import im.common.Predicate;
import im.common.ProgramError;
import im.common.Result;
import im.common.ThreadPool;
import im.common.Threads;
import im.common.collections.IterableEx;
import im.common.logs.Log;
import im.common.testing.TestBase;
import im.common.time.TimeSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.junit.Ignore;
import org.junit.Test;

/**
 * The manager is very simple. A new job is inserted in the waiting queue. When the manager checks the
 * running jobs, if there is space left in the pool, and if the job is compatible with other running
 * jobs, it will be sent to the pool. 
 * 
 * A job can be resubmitted together with a replacementJob. If the original job is still running,
 * the replacement is added to a separate resubmission queue, which is pulled from before the
 * normal waiting queue.
 */
@Ignore ("tests taking a long time")
public class JobManager<T extends Job> {
	
	public static class Tests extends TestBase {

		private class TestJob implements Job {
			
			private final CancelToken _cancel = CancelToken.create();
			private final String _id;
			private final List<String> _done;
			@Nullable private final JobManager<TestJob> _resubmit;
			
			public TestJob(String id, @Nullable JobManager<TestJob> resubmit, List<String> done) {
				 _id = id;
				 _done = done;
				 _resubmit = resubmit;
			}
			
			public TestJob(String id, List<String> done) {
				this(id, null, done);
			}
			
			@Override
			public CancelToken cancelToken() {
				return _cancel;
			}
			
			@Override
			public String id() {
				return _id;
			}

			@Override
			public int priority() {
				return 5;
			}

			@Override
			public void run() {
				Log.info(this + " started on thread " + Thread.currentThread().getId());
				Threads.sleep(1000);
				Log.info(this + " completed on thread " + Thread.currentThread().getId());
				// Jobs append from different pool threads, so the shared list is locked.
				synchronized (_done) {
					_done.add(toString());
				}
				
				if (_resubmit != null) {
					_resubmit.resubmit(this, new TestJob(_id + "B", null, _done));
				}
			}
			
			@Override
			public String toString() {
				return "TestJob " + _id;
			}
			
		}
		
		@Test
		public void testStuff() {
			List<String> done = new ArrayList<String>();
			JobManager<TestJob> manager = JobManager.start(2);
			manager.submit(new TestJob("1", done));
			Threads.sleep(500);
			manager.submit(new TestJob("2", done));
			Threads.sleep(500);
			manager.submit(new TestJob("3", done));
			Threads.sleep(500);
			manager.submit(new TestJob("4", done));
			Threads.sleep(500);
			manager.submit(new TestJob("5", done));
			manager.waitUntilAllDone();
			assertEndsWith("TestJob 1, TestJob 2, TestJob 3, TestJob 4, TestJob 5", IterableEx.toString(done));
		}
		
		@Test
		public void testStuff2() {
			List<String> done = new ArrayList<String>();
			JobManager<TestJob> manager = JobManager.start(2);
			manager.submit(new TestJob("1", done));
			Threads.sleep(100);
			manager.submit(new TestJob("2", manager, done));
			Threads.sleep(100);
			manager.submit(new TestJob("3", done));
			Threads.sleep(100);
			manager.submit(new TestJob("4", done));
			Threads.sleep(100);
			manager.submit(new TestJob("5", done));
			manager.waitUntilAllDone();
			// Job 2 resubmits while it is still running. So 2B waits in the resubmission queue and
			// is pulled before 4 and 5, which were queued earlier.
			assertEndsWith("TestJob 1, TestJob 2, TestJob 3, TestJob 2B, TestJob 4, TestJob 5", IterableEx.toString(done));
		}
		
		@Test(timeout = 20000)
		public void testFailingJobFreesItsSlot() {
			List<String> done = new ArrayList<String>();
			// With a single slot, job 2 can only run if the throwing job's slot was released.
			JobManager<TestJob> manager = JobManager.start(1);
			manager.submit(new TestJob("1", done) {
				@Override
				public void run() {
					throw ProgramError.withMessage("job failed");
				}
			});
			manager.submit(new TestJob("2", done));
			manager.waitUntilAllDone();
			assertEquals("TestJob 2", IterableEx.toString(done));
		}
		
		@Test(timeout = 20000)
		public void testJobResubmittingItselfWaitsForItself() {
			final List<String> done = new ArrayList<String>();
			final JobManager<TestJob> manager = JobManager.start(2);
			manager.submit(new TestJob("1", done) {
				private int _runs;
				
				@Override
				public void run() {
					synchronized (done) {
						done.add("start " + ++_runs);
					}
					// The second run waits for the first to end, because its id is still running.
					// Job 2 takes the other slot in the meantime.
					if (_runs == 1) manager.resubmit(this);
					Threads.sleep(1200);
					synchronized (done) {
						done.add("end");
					}
				}
			});
			manager.submit(new TestJob("2", done));
			manager.waitUntilAllDone();
			assertEquals("start 1, TestJob 2, end, start 2, end", IterableEx.toString(done));
		}
		
	}
	
	/**
	 * Start the task queue where all jobs are compatible with each other
	 * 
	 * @param maxConcurrentJobs Max number of jobs that can run concurrently
	 * @return The job manager
	 */
	public static <T extends Job> JobManager<T> start(int maxConcurrentJobs) {
		// Even when every pair is compatible, two jobs with the same id never run together.
		return start(maxConcurrentJobs, new JobCompatibility<T>() {
			@Override
			public boolean isCompatible(T jobNew, T jobRunning) {
				return true;
			}
		});
	}
	
	/**
	 * Start the task queue with a pre-determined compatibility group
	 * 
	 * @param maxConcurrentJobs Max number of jobs that can run concurrently
	 * @param compatibility Predicate testing whether two jobs are compatible to run concurrently
	 * @return The job manager
	 */
	public static <T extends Job> JobManager<T> start(int maxConcurrentJobs, final JobCompatibility<T> compatibility) {
		return new JobManager<T>(maxConcurrentJobs, compatibility);
	}
	
	private final Predicate<T> _compatibility;
	private final Object _lockObject = new Object();
	private final int _maxConcurrentJobs;
	private final Map<String, T> _running = new HashMap<String, T>();
	
	/** Tasks that have just been added */
	private final JobQueue<T> _waiting = JobQueue.create();
	
	/** Tasks that have just been completed and resubmitted for further work */
	private final JobQueue<T> _waitingResubmitted = JobQueue.create();
	
	private JobManager(int maxConcurrentJobs, final JobCompatibility<T> compatibility) {
		_maxConcurrentJobs = maxConcurrentJobs;
		_compatibility = new Predicate<T>() {
			@Override
			public boolean apply(T jobNew) {
				// a job whose id is running waits for it, as _running holds one job per id
				if (_running.containsKey(jobNew.id())) return false;
				for (T job : _running.values()) {
					if (!compatibility.isCompatible(jobNew, Ensure.notNull(job))) {
						return false;
					}
				}
				return true;
			}
		};
	}
	
	public Result cancelWaiting(T job) {
		Log.info("JobManager: cancelWaiting");
		
		synchronized (_lockObject) {
			// This only removes queued jobs. A job already handed to the pool is not cancelled.
			if (_waitingResubmitted.remove(job)) return Result.success();
			if (_waiting.remove(job)) return Result.success(); 
				
			return Result.failure("The job has already started");
		}
	}
	
	private void checkJobs() {
		Log.info("Checking for new jobs");
		
		while (true) {
			// Start one job per iteration until the pool is full or no compatible job is waiting
			synchronized (_lockObject) {
				// With a limit of zero or less, this always returns and submitted jobs stay
				// queued.
				if (_running.size() >= _maxConcurrentJobs) return;

				final T job = checkJobsPullNext();
				
				if (job == null) {
					return;
				}
				
				Log.info("Starting job " + job);
				_running.put(job.id(), job);
				
				// The job goes into _running before its thread starts, so the next iteration
				// counts it and a waiting job with the same id is held back.
				ThreadPool.run(new Runnable() {
					@Override public void run() {
						try {
							job.run();
						} finally {
							Log.info("Finished job " + job);
							synchronized (_lockObject) {
								// Clearing the slot happens in finally, and checkJobs runs again
								// afterwards, so a job that throws still frees its slot and lets
								// waiting jobs start.
								_running.remove(job.id());
							}
							checkJobs();
						}
					}
				});
			}
		}
	}
	
	@Nullable
	private T checkJobsPullNext() {
		// This runs under _lockObject, which the predicate relies on when it reads _running.
		// Resubmitted jobs are tried first, so they go ahead of jobs already in the normal queue.
		T rejob = _waitingResubmitted.pull(_compatibility);
		if (rejob != null) return rejob;
		return _waiting.pull(_compatibility);
	}
	
	/**
	 * Resubmit a job to update information, usually because it has run 
	 * 
	 * @param job Job that is currently running
	 */
	public void resubmit(T job) {
		resubmit(job, job);
	}
	
	/**
	 * Resubmit a job to update information, usually because it has run 
	 * 
	 * @param job Job that is currently running
	 * @param replacementJob The job to queue for resubmission if the other job is still running
	 */
	public void resubmit(T job, T replacementJob) {
		Log.info("Resubmitting job " + job + " with replacement " + replacementJob);
		
		synchronized (_lockObject) {
			// A replacement queued here cannot start until this job's id leaves _running, because
			// the predicate rejects a running id. So it always starts after the current run ends.
			if (_running.containsKey(job.id())) {
				_waitingResubmitted.add(replacementJob);
			} else {
				Log.info("Job is not running, so resubmitting job into normal queue");
				// Monitors are reentrant, so submit can take _lockObject again while it is held
				// here.
				submit(job);
			}
		}
	}
	
	public void shutdown() {
		ThreadPool.shutdown();
		// This waits at most 10 minutes. After that it logs and returns while jobs may still be
		// running.
		if (ThreadPool.awaitTermination(TimeSpan.fromMinutes(10))) {
			Log.info("All jobs completed");
		} else {
			Log.info("Jobs still running after 10 minutes");
		}
		Log.info("Shutting down");
	}
	
	/**
	 * Blocks until all jobs are done and then shuts down. Better is to use
	 * waitUntilAllDone() and then shutdown()
	 */
	@Deprecated
	public void shutdownWhenAllDone() {
		waitUntilAllDone();
		Log.info("Shutting down");
		shutdown();
	}
	
	public void submit(T job) {
		Log.info("JobManager: submit job " + job + " from thread " + Thread.currentThread().getId());
		
		synchronized (_lockObject) {
			_waiting.add(job);
		}
		
		checkJobs();
	}
	
	public void waitUntilAllDone() {
		Log.info("Waiting for all jobs to be completed");
		
		while (true) {
			synchronized (_lockObject) {
				// A finished job stays in _running until its finally block clears it, so all three
				// collections must be checked together under the lock. The state is polled once a
				// second.
				if (_running.isEmpty() && _waitingResubmitted.isEmpty() && _waiting.isEmpty()) break;
			}
			Threads.sleep(1000);
		}
		
		Log.info("Waiting queue is empty");
	}
	
}
