/*
 * Creates and tracks a directory for short-lived files, deleting it on close only when built with
 * eraseWhenDone true. create makes a fresh, uniquely named directory under Habitat.temp and erases
 * it later. createButKeepAround and use keep their directory, and createWith fills a fresh one
 * from name and text pairs. write and slash resolve names inside the path.
 */
package im.common.testing;

import im.common.Disposable;
import im.common.Ensure;
import im.common.Habitat;
import im.common.ProgramError;
import im.common.Safe;
import im.common.Unique;
import im.common.io.Filename;
import im.common.time.Clock;

import org.junit.Test;

/**
 * A wrapper class to manage cleanup of directories. The factory methods create
 * the directory, closing the object may destroy it. The decision about whether
 * to delete a directory is controlled by the constructor.
 */
public class TemporaryDirectory implements Disposable
	{
	public static class Tests extends TestBase
		{
		@Test
		public void testCleaningUp()
			{
			final var temp = TemporaryDirectory.create();
			final var path = temp.path();
			System.out.println("Path is " + path);
			assertTrue("check the path exists", path.isDirectory());
			temp.write("blah", "This is a test");
			temp.close();
			assertFalse("check the path is gone", path.isDirectory());
			}
		}

	public static TemporaryDirectory create()
		{
		return new TemporaryDirectory(createUniqueDirectory(), true);
		}

	public static TemporaryDirectory createButKeepAround()
		{
		return new TemporaryDirectory(createUniqueDirectory(), false);
		}

	private static Filename createUniqueDirectory()
		{
		// The name joins the application name, a sortable timestamp and a unique id, so runs don't
		// reuse a name and list in time order.
		final var name = Habitat.applicationName() + "_" + Clock.now().toStringSortable() + "_" + Unique.id();
		final var directory = Habitat.temp().slash(name);
		if (!directory.mkdir())
			{
			throw ProgramError.withMessage("Failed to create directory " + directory);
			}
		return directory;
		}

	public static TemporaryDirectory createWith(final String... files)
		{
		final var length = files.length;
		// Arguments alternate name and content, so an odd count throws before any directory is
		// made; for example, three strings fail and four give two files.
		if (length % 2 == 1)
			{
			throw ProgramError.withMessage(
				"expecting file name, file value pairs %s ", Safe.string(files));
			}

		final var number = length / 2;
		final var dir = create();

		for (var i = 0; i < number; ++i)
			{
			dir.write(Ensure.notNull(files[i * 2]), Ensure.notNull(files[i * 2 + 1]));
			}
		return dir;
		}

	public static TemporaryDirectory use(final String location)
		{
		final var directory = Filename.from(location);
		// Whatever already exists at location is removed and recreated, and it is never erased on
		// close.
		directory.deleteIfExists();
		return new TemporaryDirectory(directory.ensureDirectory(), false);
		}

	private boolean _closed;

	private final boolean _eraseWhenDone;
	private final Filename _path;

	public TemporaryDirectory(final Filename path, final boolean eraseWhenDone)
		{
		_path = path;
		_eraseWhenDone = eraseWhenDone;
		}

	/**
	 * Deletes the directory if it is to be erased when done.
	 */
	@Override
	public void close()
		{
		if (!_eraseWhenDone)
			{
			return;
			}

		// Locking on the path makes close run once across threads: only the first caller gets past
		// the _closed check, and the delete happens outside the lock.
		synchronized (_path)
			{
			if (_closed)
				{
				return;
				}

			_closed = true;
			}
		_path.deleteDirectory();
		}

	public Filename path()
		{
		return _path;
		}

	public Filename slash(final String file)
		{
		return _path.slash(file);
		}

	@Override
	public String toString()
		{
		return _path.toString();
		}

	public Filename write(final String filename, final String textToWrite)
		{
		final var file = _path.slash(filename);
		file.write(textToWrite);
		return file;
		}
	}
