/*
 * Holds a server's name and a command list built once with a single server command, Stop Server
 * plus that name, bound to /stopServer.
 */
package im.apps.cycles.ui;

public class ServerInfo {
	public static class Testing {
		public static ServerInfo withName (String name) {
			return ServerInfo.create(name);
		}
	}
	public static ServerInfo create (String name) {
		return new ServerInfo(name);
	}

	private final CommandList commands;
	private final String name;

	public ServerInfo(String name) {
		this.name = name;
		this.commands = CommandList.empty().plusServer("Stop Server " + this.name, "/stopServer");
	}
}
