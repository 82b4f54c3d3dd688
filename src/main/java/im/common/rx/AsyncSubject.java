/*
 * Buffers at most one value and hands it out only once the subject finishes. onNext stores the
 * value under a shared lock. onCompleted or onError then marks the subject finished and copies the
 * watcher list, and that copy is notified outside the lock. subscribe either registers a Watcher,
 * which also serves as the subscription handle and removes itself on close, or, once finished,
 * replays the stored outcome directly and returns Disposable.empty.
 */
package im.common.rx;

import im.common.Disposable;
import im.common.Ensure;
import im.common.ProgramError;
import im.common.Safe;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * An AsyncSubject holds the single value sent with onNext and emits it, followed by onCompleted, once onCompleted
 * is called. Subscribers get that value whether they subscribe before or after completion. If the subject ended
 * with onError, subscribers get that error instead.
 */
public class AsyncSubject<T> extends Subject<T>
{
    /**
     * Creates an AsyncSubject.
     *
     * @param <T>
     *           The type of values being sent.
     */
    public static <T> AsyncSubject<T> create()
    {
        return new AsyncSubject<>();
    }

    private AsyncSubject()
    {
    }

    @Override
    public void onCompleted()
    {
        final List<Watcher> watchers;
        synchronized(_lockObject)
        {
            // A second onCompleted throws, and so does completing before any value was stored,
            // since there would be nothing to emit.
            if(_isFinished)
                throw ProgramError.withMessage("Oncompleted called twice");
            if(!_hasValue)
                throw ProgramError.withMessage("OnComppleted called before a value was set");
            _isFinished = true;
            // Copying under the lock lets the loop below run without holding it, so an observer
            // that closes its subscription or subscribes during notification changes _watchers
            // rather than the list being iterated.
            watchers = new ArrayList<>(_watchers);
        }

        T value = Ensure.notNull(_result);
        for(Watcher watcher : watchers)
        {
            watcher.observer.onNext(value);
            watcher.observer.onCompleted();
        }
    }

    @Override
    public void onError(Throwable value)
    {
        final List<Watcher> watchers;
        synchronized(_lockObject)
        {
            // onError needs no prior value and does not check _isFinished, so a later call
            // replaces the stored error.
            _isFinished = true;
            _theError = value;
            watchers = new ArrayList<>(_watchers);
        }

        for(Watcher watcher : watchers)
        {
            watcher.observer.onError(value);
        }
    }

    @Override
    public void onNext(T value)
    {
        synchronized(_lockObject)
        {
            // Only one value is accepted, and a second call throws with both values quoted in the
            // message.
            if(_hasValue)
                throw ProgramError.withMessage("Onnext called twice, with %s and %s", Safe.string(_result), Safe.string(value));
            _hasValue = true;
            _result = value;
        }
    }

    @Override
    public Disposable subscribe(Observer<T> observer)
    {
        synchronized(_lockObject)
        {
            // Before the subject finishes, the observer is only queued and receives nothing until
            // onCompleted or onError runs.
            if(!_isFinished)
            {
                Watcher newWatcher = new Watcher(observer);
                _watchers.add(newWatcher);
                return newWatcher;
            }
        }

        // Already finished, so report the outcome right away.
        if(_theError == null)
        {
            // A null _theError means the subject finished through onCompleted, which required a
            // value to be set first.
            observer.onNext(Ensure.notNull(_result));
            observer.onCompleted();
        }
        else
            observer.onError(Ensure.notNull(_theError));

        // Nothing was registered, so there is nothing to remove on close.
        return Disposable.empty;
    }

    private class Watcher implements Disposable
    {
        public Watcher(Observer<T> observer)
        {
            this.observer = observer;
        }

        @Override
        public void close()
        {
            synchronized(_lockObject)
            {
                // Removal only affects later notifications, because a snapshot already taken by
                // onCompleted or onError still contains this watcher.
                _watchers.remove(this);
            }
        }

        public final Observer<T> observer;
    }

    private final Object _lockObject = new Object();

    @Nullable
    private T _result;
    @Nullable
    private Throwable _theError;
    private final List<Watcher> _watchers = new ArrayList<>();
    private boolean _hasValue;
    /**
     * Set by both onCompleted and onError, and it decides whether subscribe queues the observer or
     * replays the outcome.
     */
    private boolean _isFinished;
}
