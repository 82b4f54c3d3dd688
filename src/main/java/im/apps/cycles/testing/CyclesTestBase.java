package im.apps.cycles.testing;

import im.common.testing.TestBase;

/**
 * Base of the tests that run a whole cycles system.
 */
public abstract class CyclesTestBase extends TestBase
{
}
