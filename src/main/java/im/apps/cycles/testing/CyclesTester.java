/*
 * Runs the Cycles application against a test environment that supplies its project directory,
 * either as a standalone program or through JUnit. execute opens the environment in
 * try-with-resources, launches Cycles on it, and closes the environment once the run returns or
 * throws.
 */
package im.apps.cycles.testing;

import im.apps.cycles.Cycles;
import im.common.Ensure;
import im.common.ProgramError;
import im.common.Result;
import im.common.applications.Application;
import im.common.testing.TestBase;

import org.junit.Test;

public class CyclesTester extends Application
{
   public static void main(String[] args)
   {
      start(new CyclesTester(), Ensure.notNull(args));
   }

   @Override
   public Result execute()
   {
      try
      {
         try(CyclesTestEnvironment testEnvironment = CyclesTestEnvironment.create())
         {
            // The environment's directory is passed as the -projectdir argument, so Cycles works
            // on that project.
            start(new Cycles(), new String[] {"-projectdir", testEnvironment.projectDir()});
            return Result.success();
         }
      }
      catch(Exception theException)
      {
         // Exceptions from setup, the run or close are rethrown as a ProgramError, so execute
         // either returns success or throws.
         throw ProgramError.insteadOf(theException);
      }
   }

   public static class Tests extends TestBase
   {
      @Test
      public void createTestEnvironment()
      {
         // Passes only if creating and closing the environment raises no exception.
         try(CyclesTestEnvironment  environment=CyclesTestEnvironment.create()){}
         catch(Exception theException)
         {
            throw ProgramError.insteadOf(theException);
         }
      }

      @Test
      public void testCyclesTester()
      {
         Application.testHelpFor(new CyclesTester());
      }
   }

   private static class CyclesTestEnvironment implements AutoCloseable
   {
      public static CyclesTestEnvironment create()
      {
         return new CyclesTestEnvironment();
      }

      @Override
      public void close() throws Exception
      {
         // clean up here? Or do we need this at all?
      }

      public String projectDir()
      {
         // A fixed relative name, so every environment reports the same directory.
         return "helloworld";
      }
   }
}
