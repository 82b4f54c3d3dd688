package im.common.threading;

import im.common.functions.Actions;

import java.util.ArrayDeque;
import java.util.Queue;

import javax.annotation.Nullable;

/**
 * Runs actions one at a time, in the order given, without a thread of its own: the caller that finds the queue
 * idle runs the actions, including those queued meanwhile by other threads or by the actions themselves.
 */
public class WorkQueueWithoutThread {
	
	public static WorkQueueWithoutThread create() {
		return new WorkQueueWithoutThread();
	}
	
	private boolean _isRunning = false;
	private final Object _lockObject = new Object();
	private final Queue<Actions.Action> _queue = new ArrayDeque<>();
	
	private WorkQueueWithoutThread() {}
	
	public void run(Actions.Action action) {
		synchronized (_lockObject) {
			_queue.add(action);
			if (_isRunning) return;
			_isRunning = true;
		}
		
		boolean isDrained = false;
		try {
			while (true) {
				final Actions.Action next = nextOrNull();
				if (next == null) { isDrained = true; return; }
				next.run();
			}
		} finally {
			if (!isDrained) synchronized (_lockObject) { _isRunning = false; }
		}
	}
	
	@Nullable
	private Actions.Action nextOrNull() {
		synchronized (_lockObject) {
			final Actions.Action next = _queue.poll();
			if (next == null) _isRunning = false;
			return next;
		}
	}
}
