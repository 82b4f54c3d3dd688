package im.common;

import im.common.collections.MapEx;
import im.common.io.Filename;
import im.common.logs.Log;
import im.common.time.DateTime;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;

import sun.management.VMManagement;

/**
 * Representation of the environment in which the program is running
 */
public class Habitat {
  @SuppressWarnings("javadoc")
  public static class FakeExit extends RuntimeException {
    public FakeExit(int exitStatus) {
      super("exiting with status " + exitStatus);
    }
  }

  private static boolean _exitTrapped = false;

  /**
   * @return the name of the application
   */
  public static String applicationName() {
    return "cycles";
  }

  /**
   * @return the current working directory of the process
   */
  public static Filename currentDirectory() {
    return Filename.from(Ensure.notNull(System.getProperty("user.dir")));
  }

  /**
   * Exits the process, or throws {@link FakeExit} once if {@link #trapExit()}
   * was called
   * 
   * @param exitStatus
   */
  public static void exit(int exitStatus) {
    if (_exitTrapped) {
      _exitTrapped = false;
      throw new FakeExit(exitStatus);
    } else {
      System.exit(exitStatus);
    }
  }

  /**
   * @return the fully qualified domain name of the current computer
   */
  public static String fullDomainName() {
    try {
      final InetAddress iAddress = InetAddress.getLocalHost();
      return StringEx.denull(iAddress.getCanonicalHostName(), machineName());
    } catch (final Exception theException) {
      return machineName();
    }
  }

  /**
   * @return true if we can tell this is a mac machine
   */
  public static boolean isMac() {
    return selectByPlatform(false, false, true);
  }

  /**
   * @return whether the program seems to be running under a debugger
   */
  public static boolean isUnderDebugger() {
    try {
      if (0 < ManagementFactory.getRuntimeMXBean().getInputArguments().toString().toLowerCase().indexOf("-agentlib:jdwp")) {
        return true;
      }
      return false;
    } catch (final Throwable ex) {
      // put in something of a bulkhead here.
      return false;
    }
  }

  /**
   * @return true if we can tell this is a linux machine
   */
  public static boolean isUnix() {
    return selectByPlatform(false, true, false);
  }

  /**
   * @return true if we can tell this is a linux or mac machine
   */
  public static boolean isUnixOrMac() {
    return selectByPlatform(false, true);
  }

  /**
   * @return true if we can tell this is a windows machine
   */
  public static boolean isWindows() {
    return selectByPlatform(true, false);
  }

  /**
   * Output the environment
   */
  public static void logEnvironment() {
    if (isUnderDebugger()) {
      // skip this under a debugger
      return;
    }

    try {
      final StringBuilder out = new StringBuilder();

      out.append("-----------------------------------------------------------------------------\nEnvironment:");
      final Map<String, String> env = Ensure.notNull(System.getenv());
      for (final Map.Entry<String, String> property : MapEx.sortedByKey(env)) {
        out.append("\n")
            .append(property.getKey())
            .append("=")
            .append(property.getValue());
      }

      out.append("\n-----------------------------------------------------------------------------\nProperties:");
      final Properties properties = Ensure.notNull(System.getProperties());
      final Map<String, String> propertiesT = MapEx.cast(properties);
      for (final Map.Entry<String, String> property : MapEx.sortedByKey(propertiesT)) {
        out.append("\n")
            .append(property.getKey())
            .append("=")
            .append(property.getValue());
      }

      out.append("\n-----------------------------------------------------------------------------");

      Log.info(Ensure.notNull(out.toString()));
    } catch (final Throwable t) {
      Log.error(t, "Error gathering environment");
    }
  }

  /**
   * @return the name of the current host
   */
  @Nonnull
  public static String machineName() {
    try {
      return Ensure.notNull(InetAddress.getLocalHost().getHostName());
    } catch (final Exception theException) {
      return "whoknows";
    }
  }

  /**
   * Always throws; use Clock.now
   */
  @Deprecated
  private static DateTime now() {
    throw ProgramError.withMessage("Use Clock.now");
  }

  /**
   * Always throws; use Clock.nowLocal
   */
  @Deprecated
  private static DateTime nowLocal() {
    throw ProgramError.withMessage("Use Clock.nowLocal");
  }

  /**
   * @return the Operating System present
   */
  public static String operatingSystem() {
    return StringEx.denull(System.getProperty("os.name"), "unknown");
  }

  /**
   * @return the id of the current process
   */
  public static int processId() {
    try {
      final RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
      final Field jvm = runtime.getClass().getDeclaredField("jvm");
      jvm.setAccessible(true);
      final VMManagement mgmt = (VMManagement) jvm.get(runtime);
      final Method pid_method = mgmt.getClass().getDeclaredMethod("getProcessId");
      pid_method.setAccessible(true);
      final int pid = (Integer) pid_method.invoke(mgmt);

      return pid;
    } catch (final Exception theException) {
      return 0;
    }
  }

  /**
   * Return a different value for each platform. Handles the following cases.
   * 
   * <pre>
   * Windows, windows
   * Everything else, unixOrMac
   * </pre>
   * 
   * @param <T>
   * @param windows
   * @param unixOrMac
   * @return the provided unixOrMac value if we can't tell for sure one way or
   *         the other
   */
  public static <T> T selectByPlatform(T windows, T unixOrMac) {
    return selectByPlatform(windows, unixOrMac, unixOrMac);
  }

  /**
   * Return a different value for each platform. Handles the following cases.
   * 
   * <pre>
   * Windows, windows
   * MacOS X, other MacOS, mac
   * Everything else, unix
   * </pre>
   * 
   * @param <T>
   * @param windows
   * @param unix
   * @param mac
   * @return the provided unix value if we can't tell for sure one way or the
   *         other
   */
  public static <T> T selectByPlatform(T windows, T unix, T mac) {
    final String osName = System.getProperty("os.name").toLowerCase();

    if (osName.contains("windows")) {
      return windows;
    }
    if (osName.contains("mac")) {
      return mac;
    }
    return unix;
  }

  /**
   * @return the appropriate place for temporary files
   */
  public static Filename temp() {
    return Filename.from(Ensure.notNull(System.getProperty("java.io.tmpdir")));
  }

  /**
   * For testing
   */
  public static void trapExit() {
    _exitTrapped = true;
  }

  /**
   * @return the name of the user running the current process
   */
  public static String userName() {
    return Ensure.notNull(System.getProperty("user.name"));
  }

}
