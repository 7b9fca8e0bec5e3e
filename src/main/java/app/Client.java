package app;

import app.cache.lru.NodeTable;
import java.awt.Container;

/**
 * The game component that MainFrame hosts.
 */
public class Client extends Container {

   public static NodeTable createTable(int size) {
      return new NodeTable(size);
   }
}
