/*
 * A chat bot that logs in with four command-line arguments, then lists every room's users once a
 * second on its own thread. For each user it records the room and the time they were last listed.
 * Messages starting with "!seen", public or private, are answered from that table in the same
 * channel they came in on. closeDown clears the thread field, which ends the polling loop and then
 * the process.
 */
import com.lanvitec.digichat.client.bot.Bot;
import com.lanvitec.digichat.client.bot.BotAPI;

import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

public class SeenBot implements Bot, Runnable {

  final static String UsageString = "SeenBot paramaters are:\n\t<account name> <password> <host> <site id>\n";
  final static String Instructions = "I can tell you who has been online.\nUsage: !seen <username>\n";
  final static String[] hiddenUsers = { "Admin", "ChatMaster" };

  private class UserInfo {
    public String properName;
    public String room;
    public long lastSeen;

    public UserInfo(String properName, String room, long lastSeen) {
      this.properName = properName;
      this.room = room;
      this.lastSeen = lastSeen;
    }
  }
  static public void main(String[] args) {
    if (args.length != 4) {
      System.out.println(UsageString);
      System.exit(0);
    }
    new SeenBot(args);
  }
  private BotAPI botAPI;
  /**
   * Keys are lowercased user names, so lookups ignore case, while UserInfo keeps the original
   * spelling. The table stays null until run creates it.
   */
  private volatile Hashtable<String, UserInfo> userDB;
  private String myName;
  /**
   * The polling loop keeps going only while this field holds its own thread, so setting it to null
   * stops it after the current pass.
   */
  private volatile Thread enumThread;

  public SeenBot(String argv[]) {
    botAPI = new BotAPI(this);
    try {
      myName = argv[0].toLowerCase();
      botAPI.connect(argv[0], argv[1], argv[2], Integer.parseInt(argv[3]), null);
      enumThread = new Thread(this);
      enumThread.start();
    } catch (Exception e) {
      System.out.println("An error has occurred while logging in.");
      e.printStackTrace();
      System.exit(0);
    }
  }

  @Override
  public void receiveProfile(String sName, Properties properties) {
  }

  @Override
  public void loginComplete(boolean success) {
  }

  @Override
  public void receiveMessage(String person, String message) {
    // indexOf returning 0 means the message starts with "!seen" in any case; "!seenfoo" also
    // passes this test.
    if (message.toLowerCase().indexOf("!seen") != 0) {
      return;
    }
    seen(person, message, true);
  }

  @Override
  public void receivePrivateMessage(String sender, String message) {
    if (message.toLowerCase().indexOf("!seen") != 0) {
      return;
    }
    seen(sender, message, false);
  }

  @Override
  public void rejectLogin(String reason) {
    System.out.println("The server rejected the login: " + reason);
    System.exit(0);
  }

  @Override
  public void closeDown() {
    enumThread = null;
  }

  private void seen(String person, String message, boolean _public) {
    try {
      // "!seen " is six characters, so a message of six or fewer carries no name and gets the
      // usage text instead.
      if (message.length() <= 6) {
        if (_public) {
          botAPI.sendMessage(Instructions);
        } else {
          botAPI.sendPrivateMessage(person, Instructions);
        }
        return;
      }
      // skip the "!seen " prefix
      String userName = message.substring(6);
      // This is checked before the table, so the bot answers for itself even though it also
      // appears in room listings.
      if (userName.toLowerCase().compareTo(myName) == 0) {
        if (_public) {
          botAPI.sendMessage("I am here!");
        } else {
          botAPI.sendPrivateMessage(person, "I am here!");
        }
        return;
      }
      // Hidden names get a refusal even when the table holds an entry for them.
      for (int i = 0; i < hiddenUsers.length; i++) {
        if (userName.toLowerCase().compareTo(hiddenUsers[i].toLowerCase()) == 0) {
          if (_public) {
            botAPI.sendMessage("Wouldn't you like to know!");
          } else {
            botAPI.sendPrivateMessage(person, "Wouldn't you like to know!");
          }
          return;
        }
      }
      // The table is null if run has not started yet, and the reply then falls through to "haven't
      // seen".
      if (userDB != null) {
        UserInfo user = userDB.get(userName.toLowerCase());
        if (user != null) {
          // lastSeen holds epoch milliseconds; Date's toString renders them in the JVM's default
          // time zone.
          Date date = new Date(user.lastSeen);
          if (_public) {
            botAPI.sendMessage("I last saw " + user.properName + " in [" + user.room + "] at " + date);
          } else {
            botAPI.sendPrivateMessage(person, "I last saw " + user.properName + " in [" + user.room + "] at " + date);
          }
          return;
        }
      }
      if (_public) {
        botAPI.sendMessage("Sorry, I haven't seen " + userName);
      } else {
        botAPI.sendPrivateMessage(person, "Sorry, I haven't seen " + userName);
      }
    } catch (Exception e) {
      System.out.println("An error has occurred while logging in.");
      e.printStackTrace();
      System.exit(0);
    }
  }

  @Override
  public void run() {
    try {
      System.out.println("SeenBot started ...");
      userDB = new Hashtable<>();
      Thread thisThread = Thread.currentThread();
      while (enumThread == thisThread) {
        String[] roomNames = botAPI.getRoomNames();
        for (int i = 0; i < roomNames.length; i++) {
          String[] users = botAPI.getUsersForRoom(roomNames[i]);
          for (int j = 0; j < users.length; j++) {
            // Each pass overwrites the entry, so a user listed in two rooms ends up with the later
            // room. A user who has left keeps their last entry.
            userDB.put(users[j].toLowerCase(), new UserInfo(users[j], roomNames[i], System.currentTimeMillis()));
          }
        }
        try {
          Thread.sleep(1000);
        } catch (Exception ex) {
        }
      }
    } catch (Exception e) {
      System.out.println("An error has occurred whilst updating the database.");
      e.printStackTrace();
      System.exit(0);
    }
    // Reached once closeDown clears enumThread, and then the whole process exits.
    System.out.println("Quitting!");
    System.exit(0);
  }

}
