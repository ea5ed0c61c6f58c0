// Stand-in for the bot client library: the client that a bot talks to the chat server through,
// in the line protocol of stubs/ChatServer.java.
package com.lanvitec.digichat.client.bot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

public class BotAPI {

  private Bot bot;
  private BufferedReader in;
  private PrintWriter out;
  private volatile boolean closed;
  private LinkedBlockingQueue<String[]> answers = new LinkedBlockingQueue<String[]>();

  public BotAPI(Bot bot) {
    this.bot = bot;
  }

  public void connect(String name, String password, String host, int siteId, String room) throws IOException {
    Socket socket = new Socket(host, Integer.getInteger("chat.port", 7000));
    in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    out = new PrintWriter(socket.getOutputStream(), true);
    out.println("LOGIN " + name + " " + password + " " + siteId);
    String answer = in.readLine();
    if (answer.startsWith("REJECT")) {
      bot.rejectLogin(answer.substring(7));
      return;
    }
    if (room != null) {
      out.println("JOIN " + room);
    }
    bot.loginComplete(true);
    new Thread(this::read).start();
  }

  private void read() {
    try {
      String line;
      while ((line = in.readLine()) != null) {
        String[] words = line.split(" ", 3);
        if (words[0].equals("MSG")) {
          bot.receiveMessage(words[1], words[2]);
        } else if (words[0].equals("PRIV")) {
          bot.receivePrivateMessage(words[1], words[2]);
        } else {
          String[] all = line.split(" ");
          answers.put(Arrays.copyOfRange(all, 1, all.length));
        }
      }
    } catch (Exception e) {
    }
    closed = true;
    answers.add(new String[0]);
    bot.closeDown();
  }

  public void sendMessage(String text) {
    for (String line : text.split("\n")) {
      out.println("SAY " + line);
    }
  }

  public void sendPrivateMessage(String name, String text) {
    for (String line : text.split("\n")) {
      out.println("TELL " + name + " " + line);
    }
  }

  public String[] getRoomNames() throws InterruptedException {
    return ask("ROOMS");
  }

  public String[] getUsersForRoom(String room) throws InterruptedException {
    return ask("USERS " + room);
  }

  private synchronized String[] ask(String command) throws InterruptedException {
    if (closed) {
      return new String[0];
    }
    out.println(command);
    return answers.take();
  }
}
