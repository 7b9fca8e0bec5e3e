package app.collections.node;

/**
 * Holds one string value, such as a string param read by Packet.readNodeTable.
 */
public final class StringNode extends Linkable {

   /**
    * May be null; nothing here checks it.
    */
   public String value;

   public StringNode(String val) {
      this.value = val;
   }
}
