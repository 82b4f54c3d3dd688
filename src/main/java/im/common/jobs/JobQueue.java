package im.common.jobs;

import im.common.Ensure;
import im.common.Predicate;
import im.common.testing.TestBase;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import javax.annotation.Nullable;

import org.junit.Assert;
import org.junit.Test;

class JobQueue<T extends Job> {

	public static class Tests extends TestBase {
		
		private class TestJob implements Job {
			private final CancelToken _cancel = CancelToken.create();
			private final String _id;
			private final int _priority;
			
			public TestJob(String id, int priority) {
				 _id = id;
				 _priority = priority;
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
				return _priority;
			}

			@Override
			public void run() {
			}
			
			@Override
			public String toString() {
				return "TestJob " + _id;
			}
			
		}
		
		@Test
		public void testOrder() {
			JobQueue<TestJob> queue = JobQueue.create();
			Assert.assertEquals(null, queue.peek());
			queue.add(new TestJob("apple", 5));
			queue.add(new TestJob("banana", 10));
			queue.add(new TestJob("cherry", 5));
			
			TestJob jobPeek = Ensure.notNull(queue.peek());
			Assert.assertEquals("banana", jobPeek.id());
			TestJob job1 = Ensure.notNull(queue.pull());
			Assert.assertEquals("banana", job1.id());
			TestJob job2 = Ensure.notNull(queue.pull());
			Assert.assertEquals("apple", job2.id());
			TestJob job3 = Ensure.notNull(queue.pull());
			Assert.assertEquals("cherry", job3.id());
			
			Assert.assertEquals(null, queue.peek());
			Assert.assertEquals(null, queue.pull());
		}
		
		@Test
		public void testPullWithCondition() {
			JobQueue<TestJob> queue = JobQueue.create();
			queue.add(new TestJob("apple", 5));
			queue.add(new TestJob("banana", 10));
			queue.add(new TestJob("cherry", 5));
			
			TestJob jobA = Ensure.notNull(queue.pull(new Predicate<TestJob>() {
				@Override
				public boolean apply(@Nullable TestJob input) {
					return Ensure.notNull(input).id().startsWith("a");
				}
			}));
			
			Assert.assertEquals("apple", jobA.id());
			Assert.assertEquals(2, queue.size());
			
			TestJob jobC = Ensure.notNull(queue.pull(new Predicate<TestJob>() {
				@Override
				public boolean apply(@Nullable TestJob input) {
					return Ensure.notNull(input).id().startsWith("c");
				}
			}));
			
			Assert.assertEquals("cherry", jobC.id());
			Assert.assertEquals(1, queue.size());
		}
		
	}
	
	public static <S extends Job> JobQueue<S> create() {
		return new JobQueue<S>(new Comparator<S>() {
			@Override
			public int compare(S a, S b) {
				return b.priority() - a.priority();
			}
		});
	}
	
	private final Comparator<T> _priorityComparer;
	private final LinkedList<T> _queue = new LinkedList<T>();
	
	private JobQueue(Comparator<T> priorityComparer) {
		_priorityComparer = priorityComparer;
	}
	
	public void add(T job) {
		synchronized (_queue) {
			_queue.add(job);
			Collections.sort(_queue, _priorityComparer);
		}
	}
	
	public boolean isEmpty() {
		return _queue.isEmpty();
	}
	
	@Nullable
	public T peek() {
		synchronized (_queue) {
			return _queue.peekFirst();
		}
	}
	
	/**
	 * Pulls the highest-priority job off the queue
	 * 
	 * @return The highest priority job
	 */
	@Nullable
	public T pull() {
		synchronized (_queue) {
			return _queue.poll();
		}
	}
	
	/**
	 * Pulls the highest-priority job off the queue for which select.apply() is true
	 * Note that this synchronizes on the queue, so the select should finish quickly
	 * If no job is found, null is returned
	 * 
	 * @param select Function testing jobs to see if they can be pulled off the queue
	 * @return The highest priority job
	 */
	@Nullable
	public T pull(Predicate<T> select) {
		synchronized (_queue) {
			for (T job : _queue) {
				if (select.apply(job)) {
					_queue.remove(job);
					return job;
				}
			}
			
			return null;
		}
	}
	
	/**
	 * Remove the given item from the queue 
	 * 
	 * @param job Job to remove
	 * @return True if the item was removed, or false if it wasn't there
	 */
	public boolean remove(T job) {
		Ensure.notNull("job", job);
		synchronized (_queue) {
			return _queue.remove(job);
		}
	}
	
	public int size() {
		return _queue.size();
	}
	
}
