/*
 * Starts the chat server on a free port in a background thread and a SeenBot for site 1, then logs
 * Ann in to Garden, closes her connection and logs Bob in. Because each login replaces the static
 * reader and writer, both tests speak and listen as Bob.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.BeforeClass;
import org.junit.Test;

public class SeenBotTest {

  static BufferedReader in;
  static PrintWriter out;

  static Socket login(String name) throws Exception {
    // The port comes from the property that start() sets, so calling login before start() fails on
    // a null port.
    Socket socket = new Socket("localhost", Integer.getInteger("chat.port"));
    // A 5-second read timeout makes a missing answer fail the test instead of hanging it.
    socket.setSoTimeout(5000);
    in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    out = new PrintWriter(socket.getOutputStream(), true);
    out.println("LOGIN " + name + " pw 1");
    assertEquals("OK", in.readLine());
    return socket;
  }

  static String reply(String prefix) throws Exception {
    String line;
    while (!(line = in.readLine()).startsWith(prefix)) {
    }
    return line.substring(prefix.length());
  }

  @BeforeClass
  public static void start() throws Exception {
    // Port 0 lets the system pick a free port.
    ServerSocket server = new ServerSocket(0);
    System.setProperty("chat.port", "" + server.getLocalPort());
    new Thread(() -> {
      try {
        // Site id 1 matches the id that login sends and the id given to SeenBot.
        ChatServer.serve(server, 1);
      } catch (Exception e) {
      }
    }).start();
    new SeenBot(new String[] { "Seen", "secret", "localhost", "1" });
    Socket ann = login("Ann");
    out.println("JOIN Garden");
    Thread.sleep(2500);
    ann.close();
    login("Bob");
  }

  @Test
  public void answersInTheRoom() throws Exception {
    out.println("SAY !seen ann");
    assertTrue(reply("MSG Seen ").startsWith("I last saw Ann in [Garden] at "));
    out.println("SAY !seen Nobody");
    assertEquals("Sorry, I haven't seen Nobody", reply("MSG Seen "));
    out.println("SAY !SEEN seen");
    assertEquals("I am here!", reply("MSG Seen "));
    out.println("SAY !seen admin");
    assertEquals("Wouldn't you like to know!", reply("MSG Seen "));
    out.println("SAY !seen");
    // A bare "!seen" gets two separate answers, which are read in order.
    assertEquals("I can tell you who has been online.", reply("MSG Seen "));
    assertEquals("Usage: !seen <username>", reply("MSG Seen "));
  }

  @Test
  public void answersInPrivate() throws Exception {
    out.println("TELL Seen !seen Nobody");
    assertEquals("Sorry, I haven't seen Nobody", reply("PRIV Seen "));
  }
}
