/*
 * Pairs a value with a Disposable so that closing the wrapper runs that cleanup, while the value
 * stays publicly readable and close never touches it.
 */
package im.common.testing;

import im.common.Disposable;

/**
 * Use this as a clean up wrapper.
 */
public class Temporary<T> implements Disposable
	{
	public static <T> Temporary<T> from(final T value)
		{
		// With no cleanup given, closing does nothing.
		return from(value, Disposable.empty);
		}

	public static <T> Temporary<T> from(final T value, final Disposable toCleanup)
		{
		return new Temporary<T>(value, toCleanup);
		}

	private final Disposable _toCleanup;

	public final T value;

	private Temporary(final T value, final Disposable toCleanup)
		{
		this.value = value;
		_toCleanup = toCleanup;
		}

	@Override
	public void close()
		{
		_toCleanup.close();
		}
	}
