// Stand-in for the bot client library: the interface that a bot implements.
package com.lanvitec.digichat.client.bot;

import java.util.Properties;

public interface Bot {
  void receiveProfile(String sName, Properties properties);

  void loginComplete(boolean success);

  void receiveMessage(String person, String message);

  void receivePrivateMessage(String sender, String message);

  void rejectLogin(String reason);

  void closeDown();
}
