package im.common.jobs;

import im.common.Disposable;
import im.common.functions.Actions;
import im.common.testing.TestBase;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class CancelToken {
	
	private class CancelFunction implements Disposable {
		private final Actions.Action _action; 
		
		public CancelFunction(Actions.Action action) {
			_action = action;
			
			synchronized (_lockObject) {
				if (!_isCancelled) {
					_cancelFunctions.add(this);
					return;
				}
			}
			
			// If it was already cancelled, action right away
			_action.run();
		}
		
		@Override
		public void close() {
			synchronized (_lockObject) {
				_cancelFunctions.remove(this);
			}
		}
	}
	
	public static class Tests extends TestBase {
		
		@Test
		public void testActiveCancel() {
			CancelToken token = CancelToken.create();
			
			final AtomicInteger value = new AtomicInteger(0);
			
			token.onCancel(new Actions.Action() {
				@Override public void run() {
					value.addAndGet(1);
				}
			});
			
			token.cancel();
			
			assertEquals(1, value.get());
			
			token.cancel();
			
			assertEquals(1, value.get());
		}
		
		@Test
		public void testSynchronousCancel() {
			CancelToken token = CancelToken.create();
			assertEquals(false, token.isCancelled());
			token.cancel();
			assertEquals(true, token.isCancelled());
		}
		
	}
	
	public static CancelToken create() {
		return new CancelToken();
	}
	
	private final Set<CancelFunction> _cancelFunctions = new HashSet<CancelFunction>();
	private boolean _isCancelled = false;
	
	private final Object _lockObject = new Object();
	
	private CancelToken() {}
	
	public void cancel() {
		synchronized (_lockObject) {
			if (_isCancelled) return;
			_isCancelled = true;
		}
		
		// Don't hold the lock while actioning cancel() functions
		while (true) {
			CancelFunction nextCleanup;
			synchronized (_lockObject) {
				if (_cancelFunctions.isEmpty()) return;
				nextCleanup = _cancelFunctions.iterator().next();
				_cancelFunctions.remove(nextCleanup);
			}
			nextCleanup._action.run();
		}
	}
	
	public boolean isCancelled() {
		synchronized (_lockObject) {
			return _isCancelled;
		}
	}
	
	/**
	 * Info posted through the action must be a final variable, so if you
	 * need more information, encapsulate it within an object 
	 * 
	 * @param action Code to be called at the right time
	 * @return A resource that must be explicity disposed of
	 */
	public Disposable onCancel(Actions.Action action) {
		return new CancelFunction(action);
	}
	
}
