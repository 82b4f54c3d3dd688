package im.common.io;

import im.common.ProgramError;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Socket helpers.
 */
public class Sockets {
  /**
   * A port that nothing listens on right now.
   */
  public static int freePort() {
    try (ServerSocket socket = new ServerSocket(0)) {
      socket.setReuseAddress(true);
      return socket.getLocalPort();
    } catch (IOException e) {
      throw ProgramError.insteadOf(e);
    }
  }
}
