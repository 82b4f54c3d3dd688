/*
 * Runs a manual demo of FileTailer: it writes a file "baba" into a temporary directory, serves
 * that directory under /x on port 4000 and prints the file's URL. A pool thread appends a
 * numbered, time-stamped paragraph every two seconds until input arrives on standard input. The
 * server and directory then close through try-with-resources. The test only checks the help
 * output.
 */
package im.apps.cycles.ui;

import im.common.ProgramError;
import im.common.Result;
import im.common.ThreadPool;
import im.common.Threads;
import im.common.applications.Application;
import im.common.io.Filename;
import im.common.rest.RestServer;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;
import im.common.time.Clock;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class FileTailerTestApp extends Application {

  public static class Tests extends TestBase {

    @Test
    public void testFileTailerTestApp() {
      testHelpFor(new FileTailerTestApp());
    }

  }

  public static void main(String[] args) {
    start(new FileTailerTestApp(), args);
  }

  @Override
  public Result execute() {
    // Shared with the appender thread; the atomic flag makes the main thread's stop signal visible
    // to it.
    final AtomicBoolean finished = new AtomicBoolean(false);

    try (TemporaryDirectory directory = TemporaryDirectory.create();) {
      Filename theFile = directory.path().slash("baba");
      theFile.write("<h1>hi there</h1><p>wow, this is the infinitely expanding file</p>\n");

      try (RestServer server = RestServer.onPort(4000);) {
        server.add("/x", FileTailer.expose(directory.path()));
        System.out.println(server.url("/x/baba"));

        ThreadPool.run(new Runnable() {

          @Override
          public void run() {
            int count = 0;
            while (!finished.get()) {
              count++;
              theFile.append("<p style=\"display-inline\"><span style='color:black'>" + //
                  count + "</span>" + //
                  " the time is now " + //
                  Clock.now().toStringSortable() + "   " + //
                  "</p>\n");
              // Two seconds between lines gives a reader time to fetch each addition with a start
              // offset.
              Threads.sleep(2000L);
            }
          }
        });

        // Blocks until at least one byte arrives, so pressing Enter ends the demo.
        System.in.read();
        finished.set(true);
      } catch (IOException theException) {
        throw ProgramError.insteadOf(theException);
      }
    }
    return Result.success();
  }

}
