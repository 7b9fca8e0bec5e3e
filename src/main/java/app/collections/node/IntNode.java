package app.collections.node;

/**
 * Holds one int value, such as an integer param read by Packet.readNodeTable.
 */
public final class IntNode extends Linkable {

   public int value;

   public IntNode(int val) {
      this.value = val;
   }
}
