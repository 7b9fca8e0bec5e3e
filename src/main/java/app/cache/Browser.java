package app.cache;

public final class Browser {

   /**
    * Returns the entry whose value is the one given, or null when none is.
    */
   public static Valued find(Valued[] values, int value) {
      for(Valued entry : values) {
         if(entry.value() == value) {
            return entry;
         }
      }

      return null;
   }
}
