/*
 * Starts a Cycles web server on port 2609 with testing controller, lists and notification handler,
 * then adds a job named blah0, blah1 and so on every five seconds until the controller is stopped,
 * as a manual check of the UI; Tests checks its help output.
 */
package im.apps.cycles.testing;

import im.apps.cycles.business.CyclesController;
import im.apps.cycles.business.JobStarter;
import im.apps.cycles.business.RepositoryNotificationHandler;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.ProjectList;
import im.apps.cycles.ui.CyclesServer;
import im.common.Ensure;
import im.common.Result;
import im.common.Threads;
import im.common.applications.Application;
import im.common.testing.TestBase;

import org.junit.Test;

public class CyclesUiTest extends Application
{
   public static void main(final String[] args)
   {
      start(new CyclesUiTest(), Ensure.notNull(args));
   }

   @Override
   public Result execute()
   {
      CyclesController controller = CyclesController.Testing.create();
      JobsList jobsList = JobsList.Testing.create(controller);
      ProjectList projects = Ensure.notNull(ProjectList.Testing.create(controller.time()));
      JobStarter starter = JobStarter.createWith(controller, projects, jobsList);
      // The server is started before the loop, which then keeps feeding it jobs to show.
      CyclesServer.start(2609, "Mucking around", controller, projects, jobsList, starter, RepositoryNotificationHandler.Testing.create());
      System.out.println("time is now "+controller.time().peek());
      int count = 0;
      while(controller.isNotStopped())
      {
         Threads.sleep(5000);
         jobsList.add("blah"+count, "1", "master");
         count++;
      }
     return Result.success();
   }

   public static class Tests extends TestBase
   {
      @Test
      public void testgettingHelp()
      {
         testHelpFor(new CyclesUiTest());
      }
   }
}
