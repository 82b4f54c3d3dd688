/*
 * Persists each key as its own file in one directory, holding the value's JSON and named key, dot,
 * extension. Reads decode that file to the requested type, writes overwrite it, and keys are
 * rebuilt from the directory listing. Each instance serializes its file access on a private lock.
 */
package im.common.datastore;

import im.common.ProgramError;
import im.common.StringEx;
import im.common.collections.LinqList;
import im.common.io.Filename;
import im.common.json.Json;
import im.common.testing.Temporary;
import im.common.testing.TemporaryDirectory;

import javax.annotation.Nullable;

public class DataStoreInDirectory extends DataStore
{
	/**
	 * Store whose close also closes the TemporaryDirectory it was built on, so the directory's
	 * lifetime follows the store.
	 */
	private static class DataStoreInTempDirectory extends DataStoreInDirectory
	{
		private final TemporaryDirectory _tempDir;

		public DataStoreInTempDirectory(TemporaryDirectory tempDir, String extension)
		{
			super(tempDir.path(), extension);

			_tempDir = tempDir;
		}

		@Override
		public void close()
		{
			_tempDir.close();
		}
	}

	public static class Tests extends DataStoreTests
	{
		@Override
		protected Temporary<DataStore> create()
		{
			TemporaryDirectory directory = TemporaryDirectory.create();

			return Temporary.from(DataStoreInDirectory.in(directory.path(), "txt"), directory);
		}
	}

	public static DataStore in(Filename directory, String extension)
	{
		return new DataStoreInDirectory(directory, extension);
	}

	public static DataStore inTemp(String extension)
	{
		return inTemp(TemporaryDirectory.create(), extension);
	}

	public static DataStore inTemp(TemporaryDirectory tempDir, String extension)
	{
		return new DataStoreInTempDirectory(tempDir, extension);
	}

	private final Filename _directory;

	private final String _extension;

	/**
	 * One lock per instance, so two stores over the same directory do not exclude each other.
	 */
	private final Object _lockObject = new Object();

	private DataStoreInDirectory(Filename directory, String extension)
	{
		_directory = directory;

		_extension = StringEx.removePrefix(extension, ".");
	}

	private Filename filename(String key)
	{
		// For key "good" and extension "txt" this gives good.txt inside _directory.
		return _directory.slash(key + "." + _extension);
	}

	@Override
	@Nullable
	public <T> T find(String key, Class<T> type)
	{
		synchronized (_lockObject)
		{
			Filename file = filename(key);

			if (file.isFile())
				return Json.decode(file.read(), type);
			else
				return null;
		}
	}

	@Override
	public <T> T get(String key, Class<T> type)
	{
		T result = find(key, type);

		if (result == null)
			throw ProgramError.withMessage("Couldn't find expected " + key + " (" + filename(key) + ")");

		return result;
	}

	@Override
	@Nullable
	public <T> T getAndSet(String key, T newValue, Class<T> type)
	{
		synchronized (_lockObject)
		{
			// find and set lock _lockObject too; Java monitors are reentrant, so holding it here
			// makes the read and the overwrite one step for other callers.
			T previous = find(key, type);

			set(key, newValue);

			return previous;
		}
	}

	@Override
	public LinqList<String> keys()
	{
		synchronized (_lockObject)
		{
			// Each matching file's name minus its extension is a key, so good.txt yields "good".
			return _directory.filesWithExtension(_extension)
			                 .select(Filename.fileToNameWithoutExtensionFunc);
		}
	}

	@Override
	public void remove(String key)
	{
		synchronized (_lockObject)
		{
			filename(key).deleteIfExists();
		}
	}

	@Override
	public <T> void set(String key, T value)
	{
		// Encoding and naming happen before taking the lock, so only the file write is serialized.
		String coded = Json.encode(value);

		Filename name = filename(key);

		synchronized (_lockObject)
		{
			name.write(coded);
		}
	}
}
