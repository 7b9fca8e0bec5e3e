/*
 * Opens sockets through AsyncTaskRunner to a listening port and to a port just freed, polling
 * until the failing task leaves state 0. It expects state 1 with a connected Socket as the result,
 * and state 2 for the failed connection.
 */
package app.async;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.net.Socket;
import org.junit.jupiter.api.Test;

class AsyncTaskRunnerTest {

   @Test
   void socketOpensOnTheGivenPortAndFailuresAreMarked() throws Exception {
      AsyncTaskRunner runner = new AsyncTaskRunner();
      int closedPort;
      // Binding to port 0 and closing again yields a port on which nothing listens.
      try (ServerSocket closed = new ServerSocket(0)) {
         closedPort = closed.getLocalPort();
      }
      try (ServerSocket server = new ServerSocket(0)) {
         TaskNode open = runner.openSocket("127.0.0.1", server.getLocalPort());
         TaskNode bad = runner.openSocket("127.0.0.1", closedPort);
         while (bad.state == 0) {
            Thread.sleep(5);
         }
         assertEquals(1, open.state);
         assertEquals(server.getLocalPort(), ((Socket) open.result).getPort());
         assertEquals(2, bad.state);
      }
      runner.stop();
   }
}
