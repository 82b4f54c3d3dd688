/*
 * Holds an immutable pair with element-wise equality and hashing, a toString built by Json.encode,
 * and append to extend it into a Tuple3.
 */
package im.common.functions;

import im.common.json.Json;

import javax.annotation.Nullable;

public class Tuple<TFirst, TSecond> {
	public static <TFirst, TSecond> Tuple<TFirst, TSecond> from(TFirst first, TSecond second) {
		return new Tuple<>(first, second);
	}

	public Tuple(TFirst first, TSecond second) {
		_first = first;
		_second = second;
	}

	public <T3> Tuple3<TFirst, TSecond, T3> append(T3 third) {
		return Tuple3.from(_first, _second, third);
	}

	@Override
	public boolean equals(@Nullable Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Tuple))
			return false;
		// Uses each element's equals, so both elements must be non-null; it matches any Tuple
		// whatever its type arguments.
		return _first.equals(((Tuple) obj)._first) && _second.equals(((Tuple) obj)._second);
	}

	public TFirst first() {
		return _first;
	}

	@Override
	public int hashCode() {
		// e.g. element hashes 2 and 5 give 2 * 31 + 5 = 67.
		return _first.hashCode() * 31 + _second.hashCode();
	}

	public boolean refEquals(TFirst first, TSecond second) {
		// Identity comparison with ==, unlike equals, so equal but distinct objects give false.
		return _first == first && _second == second;
	}

	public TSecond second() {
		return _second;
	}

	@Override
	public String toString() {
		return Json.encode(this);
	}

	private final TFirst _first;
	private final TSecond _second;
}
