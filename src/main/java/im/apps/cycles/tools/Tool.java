package im.apps.cycles.tools;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import im.common.applications.Application;

import java.util.Map;

/**
 * A command line tool, started by its command name.
 */
public abstract class Tool extends Application {

  /**
   * Every tool, by command name.
   */
  public static final Map<String, Tool> tools = Maps.uniqueIndex(ImmutableList.of(new CatchUp()), Tool::command);

  public abstract String command();
}
