package im.common.io;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.collections.LinqList;
import im.common.functions.Functions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * An immutable file or directory path. toString() is the path.
 */
public class Filename {
  /**
   * The file's name without its directory and extension.
   */
  public static final Functions.Func1<Filename, String> fileToNameWithoutExtensionFunc = new Functions.Func1<Filename, String>() {
    @Override
    public String apply(Filename file) {
      return Ensure.notNull(FilenameUtils.getBaseName(file.value()));
    }
  };

  public static Filename from(String path) {
    return new Filename(path);
  }

  /**
   * Fails unless the directory exists.
   */
  public static Filename fromExistingDirectory(String path) {
    Filename directory = from(path);
    if (!directory.isDirectory()) {
      throw ProgramError.withMessage("The directory " + path + " doesn't exist");
    }
    return directory;
  }

  /**
   * The path, or defaultValue when the path is null or blank.
   */
  public static Filename ifBlank(@Nullable String path, Filename defaultValue) {
    return StringUtils.isBlank(path) ? defaultValue : from(Ensure.notNull(path));
  }

  private final String _path;

  private Filename(String path) {
    _path = path;
  }

  /**
   * Appends the text to the file, creating it if need be.
   */
  public void append(String text) {
    try {
      FileUtils.writeStringToFile(asFile(), text, StandardCharsets.UTF_8, true);
    } catch (IOException e) {
      throw ProgramError.insteadOf(e);
    }
  }

  public File asFile() {
    return new File(_path);
  }

  /**
   * A file: url of the absolute path, as git takes it.
   */
  public String asUrlString() {
    return StringUtils.removeEnd(asFile().getAbsoluteFile().toPath().normalize().toUri().toString(), "/");
  }

  /**
   * Deletes everything in this directory but the entry with the given name.
   */
  public void deleteContentsExcept(String nameToKeep) {
    File[] children = asFile().listFiles();
    if (children == null) {
      return;
    }
    try {
      for (File child : children) {
        if (!child.getName().equals(nameToKeep)) {
          FileUtils.forceDelete(child);
        }
      }
    } catch (IOException e) {
      throw ProgramError.insteadOf(e);
    }
  }

  /**
   * Deletes this directory and everything in it.
   */
  public void deleteDirectory() {
    try {
      FileUtils.deleteDirectory(asFile());
    } catch (IOException e) {
      throw ProgramError.insteadOf(e);
    }
  }

  /**
   * Deletes the file, or the directory with everything in it, if it is there.
   */
  public void deleteIfExists() {
    try {
      if (isDirectory()) {
        FileUtils.deleteDirectory(asFile());
      } else {
        Files.deleteIfExists(asFile().toPath());
      }
    } catch (IOException e) {
      throw ProgramError.insteadOf(e);
    }
  }

  /**
   * The directory this is in.
   */
  public Filename directory() {
    return from(Ensure.notNull(asFile().getAbsoluteFile().getParent()));
  }

  /**
   * Creates the directory and its parents if they are missing.
   */
  public Filename ensureDirectory() {
    try {
      FileUtils.forceMkdir(asFile());
    } catch (IOException e) {
      throw ProgramError.insteadOf(e);
    }
    return this;
  }

  public boolean exists() {
    return asFile().exists();
  }

  /**
   * The files directly in this directory whose names end in .extension, by name.
   */
  public LinqList<Filename> filesWithExtension(String extension) {
    File[] files = asFile().listFiles((directory, name) -> name.endsWith("." + extension));
    List<Filename> result = new ArrayList<>();
    if (files != null) {
      Arrays.sort(files);
      for (File file : files) {
        if (file.isFile()) {
          result.add(from(file.getPath()));
        }
      }
    }
    return LinqList.wrapping(result);
  }

  public String fullPath() {
    return Ensure.notNull(asFile().getAbsolutePath());
  }

  public boolean isDirectory() {
    return asFile().isDirectory();
  }

  public boolean isFile() {
    return asFile().isFile();
  }

  public long length() {
    return asFile().length();
  }

  /**
   * Lets the owner run the file.
   */
  public void makeExecutable() {
    asFile().setExecutable(true);
  }

  /**
   * Creates this directory; false if it could not (it may already exist).
   */
  public boolean mkdir() {
    return asFile().mkdir();
  }

  public FileInput openForInput() {
    return FileInput.from(this);
  }

  /**
   * A stream that replaces the file's contents and flushes as it goes.
   */
  public PrintStream output() {
    try {
      return new PrintStream(new FileOutputStream(asFile()), true, StandardCharsets.UTF_8.name());
    } catch (IOException e) {
      throw ProgramError.insteadOf(e);
    }
  }

  public String read() {
    try {
      return FileUtils.readFileToString(asFile(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw ProgramError.insteadOf(e);
    }
  }

  /**
   * The entry with the given name in this directory.
   */
  public Filename slash(String name) {
    return from(new File(_path, name).getPath());
  }

  public Filename toAbsolute() {
    return from(fullPath());
  }

  @Override
  public String toString() {
    return _path;
  }

  /**
   * The path as given.
   */
  public String value() {
    return _path;
  }

  /**
   * Replaces the file's contents with the text, creating its directory if need be.
   */
  public void write(String text) {
    try {
      FileUtils.writeStringToFile(asFile(), text, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw ProgramError.insteadOf(e);
    }
  }
}
