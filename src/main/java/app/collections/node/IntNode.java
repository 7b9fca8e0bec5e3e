package app.collections.node;

/**
 * Adds no fields or methods to Linkable.
 */
public final class IntNode extends Linkable {

   public IntNode(int val) {}
}
