package im.common.immutable;

import im.common.Ensure;
import im.common.ProgramError;

import javax.annotation.Nullable;

/**
 * A stack that never changes: push and pop give new stacks that share the rest
 */
public class ImmutableStack<T>
{
	private static final ImmutableStack<Object> _empty = new ImmutableStack<Object>(null, null);

	@SuppressWarnings("unchecked")
	public static <T> ImmutableStack<T> empty()
	{
		return (ImmutableStack<T>) _empty;
	}

	@Nullable
	private final T _current;
	@Nullable
	private final ImmutableStack<T> _rest;

	private ImmutableStack(@Nullable T current, @Nullable ImmutableStack<T> rest)
	{
		_current = current;
		_rest = rest;
	}

	/** @return the item on top of the stack */
	public T current()
	{
		if (_rest == null)
			throw ProgramError.withMessage("The stack is empty");

		return Ensure.notNull(_current);
	}

	/** @return the stack without its top item */
	public ImmutableStack<T> pop()
	{
		if (_rest == null)
			throw ProgramError.withMessage("The stack is empty");

		return _rest;
	}

	/** @return a stack with the item on top of this one */
	public ImmutableStack<T> push(T item)
	{
		return new ImmutableStack<T>(item, this);
	}
}
