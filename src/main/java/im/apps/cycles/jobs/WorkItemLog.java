/*
 * Writes a work item's progress to a print stream as one line of HTML per entry: headings for
 * steps, pre blocks for process, stdout and stderr text, and a div for the result. Each entry
 * carries the time in milliseconds, and its content is escaped. A stack of open steps sets the
 * heading level, so nested steps get h1, h2 and so on. Every public writer takes the same lock, so
 * lines from concurrent output listeners do not interleave.
 */
package im.apps.cycles.jobs;

import im.common.DoNothing;
import im.common.Ensure;
import im.common.Result;
import im.common.io.Filename;
import im.common.logs.Log;
import im.common.testing.TestBase;
import im.common.time.Clock;

import java.io.PrintStream;
import java.util.Stack;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringEscapeUtils;
import org.junit.Test;

//------------------------------------------------------------------------------------------------------------

public class WorkItemLog {
//------------------------------------------------------------------------------------------------------------

  public static class Testing {
    // Static Methods ---------------------------------------------------------------------------------------------

    public static WorkItemLog create() {
      DoNothing.with(new Testing());
      // Test logs go to standard output.
      return WorkItemLog.create(Ensure.notNull(System.out));
    }
  }

  ;

  //------------------------------------------------------------------------------------------------------------

  public static class Tests extends TestBase {
    //------------------------------------------------------------------------------------------------------------

    @Test
    public void testCoverTesting() {
      assertNotNull("Testing", Testing.create());
    }
  }

  private final PrintStream _out;
  private final Object _lockObject = new Object();
  /**
   * Names of open steps; its size after a push is the heading level of that step.
   */
  private final Stack<String> _steps = new Stack<>();

  private WorkItemLog(PrintStream out) {
    _out = out;
  }

  public static WorkItemLog create(Filename file) {
    return new WorkItemLog(file.output());
  }

  public static WorkItemLog create(PrintStream out) {
    return new WorkItemLog(out);
  }

  // Instance Methods -----------------------------------------------------------------------------------------

  public void addResult(boolean success) {
    synchronized (_lockObject) {
      // Success writes a div whose class is buildresult success.
      log("div", success ? "buildresult success" : "buildresult failure", success ? "Success" : "Failure");
    }
  }

  public void close() {
    synchronized (_lockObject) {
      _out.close();
    }
  }

  public void beginStep(String step) {
    synchronized (_lockObject) {
      Log.info("Begin step " + step);
      _steps.push(step);
      // One open step gives h1, and a step nested inside it gives h2.
      String tag = "h" + _steps.size();
      log(tag, null, step);
    }
  }

  public Result endStep(Result result) {
    synchronized (_lockObject) {
      // An endStep without a matching beginStep logs the name unknown instead of throwing.
      String step = _steps.isEmpty() ? "unknown" : _steps.pop();
      String message = "End of step " + step + " - " + result;
      Log.info(message);
      process(message);
    }
    // Returns its argument unchanged, so callers can pass the result through.
    return result;
  }

  /**
   * Not synchronized; it is called only by the public writers while they hold the lock.
   */
  private void log(String tag, @Nullable String cssClass, String content) {
    String classAttribute = cssClass == null ? "" : (" class=\"" + cssClass + "\"");
    // Only the content is escaped, e.g. stdout text a<b is written as <pre class="stdout"
    // time="..."> a&lt;b </pre>; tag and class names are written as given.
    _out.println("<" + tag + classAttribute + " time=\"" + Clock.now().timeInMillis() + "\">" + StringEscapeUtils.escapeHtml4(content) + "</" + tag + ">");
  }

  public void process(String message) {
    synchronized (_lockObject) {
      log("pre", "process", message);
    }
  }

  public void stderr(String message) {
    synchronized (_lockObject) {
      log("pre", "stderr", message);
    }
  }

  public void stdout(String message) {
    synchronized (_lockObject) {
      log("pre", "stdout", message);
    }
  }
}
