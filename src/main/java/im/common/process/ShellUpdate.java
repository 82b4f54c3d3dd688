package im.common.process;

/**
 * One event of a running process, as published by ShellOutput.updates().
 */
public class ShellUpdate {
}
