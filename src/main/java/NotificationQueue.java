/*
 * Runs a background thread that connects to a game server on demand and passes outgoing text
 * messages to a sender thread, while a receiver thread collects incoming packets. queueMessage
 * fills a one-message slot in fields, and run polls that slot every 100 ms. When run finds a
 * message it connects if needed and appends the message to the PacketSender queues. openSocket
 * starts a fresh PacketReceiver and PacketSender over the socket's streams, and disconnect stops
 * both by clearing their running flags before closing the streams. pollReceived removes packets
 * from the receiver's vector oldest first.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class NotificationQueue extends Thread {
   /**
    * Read only by logMessage and logError, and no shown code sets it.
    */
   private static boolean loggingEnabled = false;
   private boolean connected = false;
   private SocketConnection socket;
   private DataInputStream input;
   private DataOutputStream output;
   private PacketReceiver receiver;
   private PacketSender sender;
   private boolean running;
   /**
    * Together with pendingText and pendingType this forms a single mailbox slot that queueMessage
    * fills and run empties.
    */
   private boolean hasPendingMessage;
   private String pendingText;
   private byte pendingType;
   /**
    * Used only to spread connection attempts over five adjacent ports.
    */
   private Random random = new Random();

   public NotificationQueue() {
      this.start();
   }

   /**
    * Makes at most ten attempts, picking a port of 47584 plus 0 to 4 each time; masking nextInt to
    * 24 bits makes it non-negative, so a masked value of 12 gives 12 % 5 = 2 and port 47586. After
    * a successful open it waits 200 ms and checks connected again, because the sender's error
    * handling can call disconnect within that window, and the attempt then counts as failed.
    */
   public final boolean connectToServer() {
      boolean success = false;

      int attempts;
      for(attempts = 0; !success && attempts < 10; attempts++) {
         success = this.openSocket(GameState.serverHost, 47584 + (this.random.nextInt() & 16777215) % 5);
         if (success) {
            pause(200L);
         }

         if (!this.connected) {
            success = false;
         }
      }

      return success;
   }

   /**
    * Drops any current connection first, so reconnecting never leaves two sender or receiver
    * threads on different sockets; any exception yields false with connected cleared.
    */
   private boolean openSocket(String host, int port) {
      try {
         if (this.connected) {
            this.disconnect();
         }

         if (port == 0) {
            // The branch with the timeout flag, asking for timeout
            // exceptions, is the one taken for every port connectToServer uses.
            this.socket = (SocketConnection)Connector.open(new StringBuffer().append("socket://").append(host).append(":").append(port).toString(), Connector.READ_WRITE);
         } else {
            this.socket = (SocketConnection)Connector.open(new StringBuffer().append("socket://").append(host).append(":").append(port).toString(), Connector.READ_WRITE, true);
         }

         // Keepalive helps the idle socket survive between the occasional messages this queue
         // sends.
         this.socket.setSocketOption(SocketConnection.KEEPALIVE, 1);
         this.input = this.socket.openDataInputStream();
         this.output = this.socket.openDataOutputStream();
         this.receiver = new PacketReceiver(this);
         this.receiver.input = this.input;
         this.receiver.start();
         this.sender = new PacketSender(this);
         this.sender.output = this.output;
         this.sender.start();
         // Set only after both threads are running, so run and pollReceived never see a connection
         // without its sender and receiver.
         this.connected = true;
         return true;
      } catch (ConnectionNotFoundException e) {
         this.connected = false;
         return false;
      } catch (Exception e) {
         this.connected = false;
         return false;
      }
   }

   /**
    * Clears connected first, so a second call returns at once. The 100 ms pause gives the sender
    * and receiver loops a chance to see their cleared flags before the streams close under them.
    * Each close has its own try, so one failing close does not skip the rest.
    */
   public final void disconnect() {
      if (!this.connected) {
         return;
      }

      String message;
      try {
         this.connected = false;
         this.sender.running = false;
         this.receiver.running = false;
         pause(100L);
         try {
            if (this.input != null) {
               this.input.close();
            }
         } catch (Exception ignored) {
         }

         try {
            if (this.output != null) {
               this.output.close();
            }
         } catch (Exception ignored) {
         }

         try {
            if (this.socket != null) {
               this.socket.close();
            }

            message = "Socket closed";
         } catch (Exception e) {
            message = "Network.disconnect: socket.close: ";
         }
      } catch (Exception e) {
         message = new StringBuffer().append("Network.disconnect exception ").append(e).toString();
         return;
      }

      message = "Disconnected";
   }

   /**
    * If connectToServer fails, the message is dropped, because hasPendingMessage is cleared
    * whether or not it was queued.
    */
   public final void run() {
      this.running = true;

      while(this.running) {
         pause(100L);

         try {
            if (this.hasPendingMessage) {
               if (!this.connected) {
                  this.connectToServer();
               }

               // Reads the text and type as a pair so that both vectors below get entries from the
               // same message.
               String text = this.pendingText;
               byte type = this.pendingType;
               if (this.connected) {
                  this.sender.pendingTexts.addElement(text);
                  this.sender.pendingTypes.addElement(new Byte(type));
               }

               this.hasPendingMessage = false;
            }
         } catch (Exception e) {
            this.hasPendingMessage = false;
         }
      }

   }

   public static void logMessage(String message) {
      if (loggingEnabled) {
         ;
      }
   }

   public static void logError(Exception error) {
      if (loggingEnabled) {
         ;
      }
   }

   /**
    * An interrupt is printed and swallowed, so callers always continue after the wait.
    */
   public static void pause(long millis) {
      try {
         Thread.sleep(millis);
         Thread.yield();
      } catch (InterruptedException e) {
         e.printStackTrace();
      }

   }

   /**
    * Keeps only the low 8 bits of each char, so 'A' (65) becomes 65 and any char above 255 loses
    * its high bits; null gives an empty array.
    */
   public static byte[] toBytes(String text) {
      int length = text == null ? 0 : text.length();
      byte[] data = new byte[length];

      for(int i = 0; i < length; ++i) {
         data[i] = (byte)text.charAt(i);
      }

      return data;
   }

   /**
    * The slot holds one message, so a second call before run picks up the first replaces it. The
    * flag is written after text and type, so run reads both already set.
    */
   public final void queueMessage(String text, byte type) {
      this.pendingText = text;
      this.pendingType = type;
      this.hasPendingMessage = true;
   }

   /**
    * Returns null both when disconnected and when no packet has arrived, so callers cannot tell
    * the two apart.
    */
   public final byte[] pollReceived() {
      if (!this.connected) {
         return null;
      } else {
         PacketReceiver receiver = this.receiver;
         byte[] result;
         if (receiver.packets != null && !receiver.packets.isEmpty()) {
            Object packet = receiver.packets.firstElement();
            receiver.packets.removeElement(packet);
            result = (byte[])packet;
         } else {
            result = null;
         }

         return result;
      }
   }
}
