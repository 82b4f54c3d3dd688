package im.common.rx;

import im.common.ProgramError;
import im.common.StringEx;
import im.common.testing.TestBase;

import javax.annotation.Nullable;

import org.junit.Test;

/**
 * A message object, either a call to onCompleted, onError, or onNext. Note that due to Java limitations
 * onNext can contain a null value, including when T is not nullable as it is just a raw reference and is
 * not verified before it is called.
 */
public abstract class Notification<T>
{
    /**
     * The types of notifications, either onCompleted, onError, or onNext.
     */
    public static enum Kind
    {
        OnCompleted,
        OnError,
        OnNext
    }

    /**
     * Accept and forward this notification to an observer.
     */
    public abstract void accept(Observer<T> target);

    /**
     * If this is an onError call, then this gets the exception that was passed in.
     * Otherwise, it gets <code>null</code>, as null is standard practice for no exception. This
     * is null for onCompleted and onNext.
     */
    @Nullable
    public Throwable exception()
    {
        return null;
    }

    /**
     * Returns true only if the notification is an onNext, even when the value it holds is null.
     */
    public boolean hasValue()
    {
        return false;
    }

    /**
     * Gets whether this is onCompleted, onError, or onNext.
     */
    public abstract Kind kind();

    /**
     * Gets the next call's type value if the call is onNext, otherwise it throws a program error.
     */
    public T value()
    {
        throw ProgramError.withMessage("Notification has no value");
    }

    /**
     * Methods for creating notification objects.
     */
    public static class Create
    {
        /**
         * Creates an onCompleted notification.
         */
        public static <T> Notification<T> onCompleted()
        {
            return new OnCompletedNotification<>();
        }

        /**
         * Creates an onError notification for the provided error.
         *
         * @param error
         *          The error this notification carries.
         */
        public static <T> Notification<T> onError(Throwable error)
        {
            return new OnErrorNotification<>(error);
        }

        /**
         * Creates an onNext notification for the value (which can be null).
         * @param value
         *          The value for the message. This can be any value, including a null if T is nullable.
         */
        public static <T> Notification<T> onNext(T value)
        {
            return new OnNextNotification<>(value);
        }

        private static class OnCompletedNotification<T> extends Notification<T>
        {
            @Override
            public void accept(Observer<T> target)
            {
                target.onCompleted();
            }

            @Override
            public Notification.Kind kind()
            {
                return Notification.Kind.OnCompleted;
            }

            @Override
            public String toString()
            {
                return "onCompleted";
            }
        }

        private static class OnErrorNotification<T> extends Notification<T>
        {
            public OnErrorNotification(Throwable exception)
            {
                _exception = exception;
            }

            @Override
            public void accept(Observer<T> target)
            {
                target.onError(_exception);
            }

            @Override
            @Nullable
            public Throwable exception()
            {
                return _exception;
            }

            @Override
            public Notification.Kind kind()
            {
                return Notification.Kind.OnError;
            }

            @Override
            public String toString()
            {
                return "onError(" + StringEx.leftElipsis(_exception, 80) + ")";
            }

            private final Throwable _exception;
        }

        private static class OnNextNotification<T> extends Notification<T>
        {
            public OnNextNotification(T value)
            {
                _value = value;
            }

            @Override
            public void accept(Observer<T> target)
            {
                target.onNext(_value);
            }

            @Override
            public boolean hasValue()
            {
                return true;
            }

            @Override
            public Notification.Kind kind()
            {
                return Notification.Kind.OnNext;
            }

            @Override
            public String toString()
            {
                return "onNext(" + StringEx.leftElipsis(_value, 40) + ")";
            }

            @Override
            public T value()
            {
                return _value;
            }

            private final T _value;
        }

        private Create()
        {
        }
    }

    public static class NotificationTests extends TestBase
    {
        @Test
        public void testKind()
        {
            assertEquals("OnNext", Kind.OnNext.toString());
        }
    }
}
