/*
 * Builds Disposable objects from a cancel flag, an action, or several other disposables. The
 * combined form takes its array atomically on the first close, so later closes do nothing. It
 * closes members from last to first and, after trying all of them, rethrows the last failure
 * through ProgramError. Once gives subclasses the same close-only-once guard.
 */
package im.common.rx;

import im.common.Disposable;
import im.common.Ensure;
import im.common.ProgramError;
import im.common.functions.Actions;
import im.common.testing.TestBase;
import im.common.threading.CancelFlag;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class Disposables
{
    private static class CombinedDisposable implements Disposable
    {
        private final AtomicReference<Disposable[]> _disposables;

        public CombinedDisposable(Disposable[] disposables)
        {
            _disposables = new AtomicReference<>(disposables);
        }

        @Override
        public void close()
        {
            // getAndSet(null) hands the array to exactly one caller, even across threads; every
            // later close sees null and returns.
            Disposable[] disposables = _disposables.getAndSet(null);
            if(disposables == null)
                return;

            Throwable lastException = null;
            // The decrement sits inside the try, so a throwing close still advances i; with three
            // members, indices 2, 1 and 0 are closed in that order.
            for(int i = disposables.length; i > 0;)
            {
                try
                {
                    i--;
                    disposables[i].close();
                }
                catch(Throwable ex)
                {
                    // Earlier failures are overwritten, so only the exception from the
                    // lowest-index failing member is rethrown.
                    lastException = ex;
                }
            }

            if(lastException != null)
                throw ProgramError.insteadOf(lastException);
        }
    }

    public abstract static class Once implements Disposable
    {
        @Override
        public void close()
        {
            // compareAndSet lets closeOnce run at most once; repeated or concurrent close calls
            // after the first have no effect.
            if(_disposed.compareAndSet(false, true))
                closeOnce();
        }

        public abstract void closeOnce();

        private final AtomicBoolean _disposed = new AtomicBoolean();
    }

    public static class Tests extends TestBase
    {
        private class SimpleDisposable implements Disposable
        {
            @Override
            public void close()
            {
                _isDisposed = true;
            }

            public boolean isDisposed()
            {
                return _isDisposed;
            }

            private boolean _isDisposed = false;
        }

        @Test
        public void testCombinedDisposable()
        {
            SimpleDisposable a = new SimpleDisposable();
            SimpleDisposable b = new SimpleDisposable();
            SimpleDisposable c = new SimpleDisposable();
            // Closing the combination must reach every member.
            Disposable combined = Disposables.combine(a, b, c);
            combined.close();
            assertTrue(a.isDisposed());
            assertTrue(b.isDisposed());
            assertTrue(c.isDisposed());
        }
    }

    public static Disposable cancel(CancelFlag cancelFlag)
    {
        return new Disposable()
        {
            @Override
            public void close()
            {
                cancelFlag.set();
            }
        };
    }

    public static Disposable combine(Disposable... disposables)
    {
        // Zero members give the shared empty Disposable, and one member is returned itself after a
        // null check; only two or more are wrapped, and the wrapper keeps the caller's array.
        if(disposables.length == 0)
            return Disposable.empty;
        else if(disposables.length == 1)
            return Ensure.notNull(disposables[0]);

        return new CombinedDisposable(disposables);
    }

    public static Disposable create(final Actions.Action action)
    {
        return new Disposable()
        {
            @Override
            public void close()
            {
                action.run();
            }
        };
    }

    private Disposables()
    {
    }
}
