// Stand-in for the chat server: rooms, users and messages in a line protocol, for trying the bot.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class ChatServer extends Thread {

  static final Map<String, ChatServer> users = new LinkedHashMap<String, ChatServer>();
  private Socket socket;
  private int siteId;
  private PrintWriter out;
  private String name;
  private String room = "Lobby";

  ChatServer(Socket socket, int siteId) {
    this.socket = socket;
    this.siteId = siteId;
  }

  static public void main(String[] args) throws IOException {
    serve(new ServerSocket(Integer.getInteger("chat.port", 7000)), Integer.parseInt(args[0]));
  }

  static void serve(ServerSocket server, int siteId) throws IOException {
    while (true) {
      new ChatServer(server.accept(), siteId).start();
    }
  }

  @Override
  public void run() {
    try (Socket s = socket) {
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
      out = new PrintWriter(s.getOutputStream(), true);
      String[] login = in.readLine().split(" ");
      synchronized (users) {
        if (Integer.parseInt(login[3]) != siteId) {
          out.println("REJECT Unknown site id " + login[3]);
          return;
        }
        if (users.containsKey(login[1])) {
          out.println("REJECT " + login[1] + " is online already");
          return;
        }
        name = login[1];
        users.put(name, this);
        out.println("OK");
      }
      String line;
      while ((line = in.readLine()) != null) {
        String[] words = line.split(" ", 2);
        String arg = words.length > 1 ? words[1] : "";
        synchronized (users) {
          if (words[0].equals("JOIN")) {
            room = arg;
          } else if (words[0].equals("ROOMS")) {
            out.println("ROOMS" + users.values().stream().map(u -> " " + u.room).distinct().collect(Collectors.joining()));
          } else if (words[0].equals("USERS")) {
            out.println("USERS" + users.values().stream().filter(u -> u.room.equals(arg)).map(u -> " " + u.name).collect(Collectors.joining()));
          } else if (words[0].equals("SAY")) {
            for (ChatServer user : users.values()) {
              if (user.room.equals(room)) {
                user.out.println("MSG " + name + " " + arg);
              }
            }
          } else if (words[0].equals("TELL")) {
            String[] to = arg.split(" ", 2);
            if (users.containsKey(to[0])) {
              users.get(to[0]).out.println("PRIV " + name + " " + (to.length > 1 ? to[1] : ""));
            }
          }
        }
      }
    } catch (Exception e) {
    } finally {
      synchronized (users) {
        users.remove(name, this);
      }
    }
  }
}
