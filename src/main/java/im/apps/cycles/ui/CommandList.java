package im.apps.cycles.ui;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The commands offered to the web client for a job or the server. Each plus returns a new list.
 */
public class CommandList extends ArrayList<CommandList.Command> {
	/**
	 * A command the web client shows: it either calls the server at the url or views the page at the url.
	 */
	public static class Command {
		public enum Kind {
			@SerializedName("server") Server,
			@SerializedName("view") View
		}

		public final Kind kind;
		public final String label;
		public final String url;

		public Command (Kind kind, String label, String url) {
			this.kind = kind;
			this.label = label;
			this.url = url;
		}
	}

	public static CommandList empty () {
		return new CommandList();
	}

	private CommandList () {
	}

	private CommandList plus (Command command) {
		CommandList result = new CommandList();
		result.addAll(this);
		result.add(command);
		return result;
	}

	/** Adds a command that calls the server at the url. */
	public CommandList plusServer (String label, String url) {
		return plus(new Command(Command.Kind.Server, label, url));
	}

	/** Adds a command that views the page at the url. */
	public CommandList plusView (String label, String url) {
		return plus(new Command(Command.Kind.View, label, url));
	}
}
