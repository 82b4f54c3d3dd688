/*
 * Typed key-value access by string key; find and getAndSet may return null.
 */
package im.common.datastore;

import javax.annotation.Nullable;

public interface DataAccess extends AutoCloseable
{
	@Nullable
	<T> T find(String key, Class<T> type);

	<T> T get(String key, Class<T> type);

	@Nullable
	<T> T getAndSet(String key, T value, Class<T> type);

	<T> void set(String key, T value);
}
