/*
 * Background thread that empties two parallel queues of texts and type bytes, which
 * NotificationQueue.run fills, and writes each entry to the socket as one frame. A frame is a type
 * byte, a short equal to the payload length plus 2, a short payload length, then one byte per
 * character. The thread sleeps 500 ms while the queues are empty and 100 ms after each send
 * attempt. After repeated write failures it disconnects its owner and ends.
 */
import java.io.DataOutputStream;
import java.util.Vector;

public final class PacketSender extends Thread {
   private NotificationQueue owner;
   /**
    * Index k of pendingTexts pairs with index k of pendingTypes; both are appended together and
    * removed together.
    */
   Vector pendingTexts;
   Vector pendingTypes;
   DataOutputStream output;
   volatile boolean running;
   /**
    * Counts failures over the whole life of the thread; a successful send does not reset it.
    */
   private int errorCount;

   public PacketSender(NotificationQueue connection) {
      this.owner = connection;
      this.pendingTexts = new Vector();
      this.pendingTypes = new Vector();
      this.errorCount = 0;
   }

   public final void run() {
      this.running = true;

      while(this.running) {
         if (this.pendingTexts.isEmpty()) {
            NotificationQueue.pause(500L);
         } else {
            if (!this.running) {
               return;
            }

            try {
               Object text = this.pendingTexts.firstElement();
               Object type = this.pendingTypes.firstElement();
               byte frameType;
               // An empty text is always framed with type 0, whatever type was queued with it.
               if (((String)text).length() == 0) {
                  frameType = 0;
               } else {
                  frameType = ((Byte)type).byteValue();
               }

               this.output.writeByte(frameType);
               // For "hi" the frame is type, 4, 2, 'h', 'i', seven bytes in all; the first short
               // counts the inner length field plus the payload.
               this.output.writeShort((short)(2 + ((String)text).length()));
               this.output.writeShort((short)((String)text).length());
               this.output.write(NotificationQueue.toBytes((String)text));
               this.output.flush();
               // The entries leave the queues only after flush succeeds, so a failed write keeps
               // them at the head and they are retried on the next pass.
               this.pendingTexts.removeElement(text);
               this.pendingTypes.removeElement(type);
            } catch (Exception e) {
               // The fourth failure, counted as errorCount exceeding 3, disconnects the owner and
               // stops this thread.
               if (++this.errorCount > 3) {
                  NotificationQueue.logMessage(new StringBuffer().append("Sender: too many errors, disconnecting, ").append(e).toString());
                  this.owner.disconnect();
                  return;
               }
            }

            NotificationQueue.pause(100L);
         }
      }

   }
}
