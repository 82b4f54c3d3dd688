/*
 * Dispatches a command line to one of the tools registered in `Tool.tools`, keyed by the first
 * argument, and passes the remaining arguments to that tool as its own command line.
 */
package im.apps.cycles;

import im.apps.cycles.tools.Tool;
import im.common.Habitat;
import im.common.applications.Application;
import im.common.collections.ArrayEx;
import im.common.collections.MapEx;
import im.common.testing.TestBase;

import lombok.val;

import org.junit.Test;

public class ImCycles {
    public static class Tests extends TestBase
    {
        @Test
        public void testEmpty() {
            // Trapping exit lets the no-arguments path reach `Habitat.exit` inside the test, and
            // the resulting `FakeExit` is swallowed.
            Habitat.trapExit();
            try {
                main(new String[0]);
            } catch (Habitat.FakeExit ignored) {
            }
        }
    }

    public static void main(String[] args) {
        // With no arguments, the usage text is printed and the process exits with status 1.
        if (args.length == 0) {
            printUsage();
            Habitat.exit(1);
        }

        val command = args[0];
        val tool = Tool.tools.get(command);

        if (tool == null) {
            System.out.println("Unknown command: " + command);
            printUsage();
        } else {
            // `ArrayEx.shift(args, 1)` hands the tool its arguments without the command name.
            Application.start(tool, ArrayEx.shift(args, 1));
        }
    }

    private static void printUsage() {
        System.out.println("Usage: command args...");
        // Commands are listed in key order, so the usage text is stable.
        for (val item : MapEx.sortedByKey(Tool.tools)) {
            System.out.println("    " + item.getKey());
        }
    }
}
