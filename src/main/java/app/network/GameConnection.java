package app.network;

import app.io.Packet;
import app.random.IsaacCipher;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The logged-in player's session with the game server. The login request is opcode 16 and an RSA
 * block (Packet.encodeRsa) of a check byte 10, four ISAAC seeds, the name and the password; the
 * server answers one byte. Then each action is a packet: its opcode ciphered with an IsaacCipher
 * on those seeds, a size byte and the values. The server's packets come the same way, ciphered
 * with a second cipher on the same seeds, with a two-byte size.
 */
public final class GameConnection {

   /** The server's answers: logged in, and an unknown name or a wrong password. */
   public static final int LOGGED_IN = 2;
   public static final int INVALID_LOGIN = 3;

   private final Socket socket;
   /**
    * Set only when login answers LOGGED_IN.
    */
   private IsaacCipher cipher;
   private IsaacCipher inCipher;
   /** The server's packets as they came, the opcode first; the game loop takes them. */
   public final Queue<Packet> incoming = new ConcurrentLinkedQueue<>();

   /** Connects to the game server; waits at most 10 seconds. */
   public GameConnection(String host, int port) throws IOException {
      socket = new Socket();
      // The 10-second limit applies to connecting only, not to later reads.
      socket.connect(new InetSocketAddress(host, port), 10000);
   }

   /**
    * Sends the login request and returns the server's answer, -1 when it closed the connection.
    */
   public int login(String name, String password) throws IOException {
      int[] seeds = new int[4];
      SecureRandom random = new SecureRandom();
      // The name and password must fit in the 300 bytes left after the 17 bytes of check byte and
      // seeds.
      Packet block = new Packet(new byte[300]);
      block.writeByte(10);
      for (int i = 0; i < 4; i++) {
         seeds[i] = random.nextInt();
         block.writeInt(seeds[i]);
      }
      block.writeCString(name);
      block.writeCString(password);
      block.encodeRsa();
      OutputStream out = socket.getOutputStream();
      out.write(16);
      // encodeRsa leaves the bytes to send in data, up to position.
      out.write(block.data, 0, block.position);
      out.flush();
      // read gives -1 at end of stream, and that is returned as the answer.
      int response = socket.getInputStream().read();
      if (response == LOGGED_IN) {
         cipher = new IsaacCipher(seeds);
         // Each direction has its own cipher state; clone keeps the two from sharing one seed
         // array.
         inCipher = new IsaacCipher(seeds.clone());
      }
      return response;
   }

   /**
    * Reads the server's packets into incoming until the server ends the session or the
    * connection fails.
    */
   public void awaitEnd() {
      try {
         DataInputStream in = new DataInputStream(socket.getInputStream());
         while (true) {
            // Subtracting the next key value undoes the server's cipher; & 0xff keeps the opcode 0
            // to 255.
            int opcode = in.readUnsignedByte() - inCipher.nextValue() & 0xff;
            // The opcode byte is followed by the number of bytes the two-byte size gives, 0 to
            // 65535.
            Packet packet = new Packet(new byte[1 + in.readUnsignedShort()]);
            packet.data[0] = (byte) opcode;
            // A stream ending mid-packet throws EOFException, which ends the loop.
            in.readFully(packet.data, 1, packet.data.length - 1);
            incoming.add(packet);
         }
      } catch (IOException e) {
         // the connection ended: the session is over
      }
      close();
   }

   /**
    * Closing also makes a read blocked in awaitEnd fail, which ends it. Closing an already closed
    * socket has no effect.
    */
   public void close() {
      try {
         socket.close();
      } catch (IOException e) {
      }
   }

   /**
    * Synchronized so each packet takes its cipher value and is written in the same order.
    * Otherwise the server's keystream would fall out of step.
    */
   public synchronized void sendWidgetClick(int widgetId) {
      Packet packet = start(1);
      packet.writeInt(widgetId);
      send(packet);
   }

   /** A typed command such as "home". */
   public synchronized void execute(String command) {
      Packet packet = start(2);
      packet.writeCString(command);
      send(packet);
   }

   /** A dialogue option chosen by key. */
   public synchronized void select(int widgetId) {
      Packet packet = start(3);
      packet.writeInt(widgetId);
      send(packet);
   }

   /** A dialog's choice of an item and an amount to make. */
   public synchronized void make(int item, int amount) {
      Packet packet = start(4);
      packet.writeInt(item);
      packet.writeInt(amount);
      send(packet);
   }

   /**
    * A menu option chosen on a target: its kind (0 player, 1 NPC, 3 object, 4 ground item, 5
    * container item), id and tile; for a container item the item id, the component id and the slot.
    */
   public synchronized void option(String option, int kind, int id, int tileX, int tileY) {
      Packet packet = start(7);
      packet.writeByte(kind);
      packet.writeShort(id);
      packet.writeShort(tileX);
      packet.writeShort(tileY);
      packet.writeCString(option);
      send(packet);
   }

   /** A line of chat. */
   public synchronized void chat(String text) {
      Packet packet = start(6);
      packet.writeCString(text);
      send(packet);
   }

   /** A walk to a scene tile. */
   public synchronized void walk(int tileX, int tileY) {
      Packet packet = start(5);
      packet.writeShort(tileX);
      packet.writeShort(tileY);
      send(packet);
   }

   /** The ciphered opcode and a size byte that send fills in; one packet at a time. */
   private Packet start(int opcode) {
      // Each packet uses one cipher value, so this must only run after a successful login.
      Packet packet = Packet.create(opcode, cipher);
      // A placeholder that send overwrites with the size.
      packet.writeByte(0);
      return packet;
   }

   /**
    * Writes the packet; a failed write closes the connection, which ends the session.
    */
   private void send(Packet packet) {
      // The size counts the bytes after the opcode and the size byte. A walk packet ends at
      // position 6, so its size is 4.
      packet.patchByte(packet.position - 2);
      try {
         socket.getOutputStream().write(packet.data, 0, packet.position);
      } catch (IOException e) {
         // A failed write closes the socket, which also ends awaitEnd.
         close();
      }
   }
}
