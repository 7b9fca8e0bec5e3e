package app.cache;

/**
 * A constant that stands for one int value, so it can be found by that value.
 */
public interface Valued {

   /**
    * Browser.find matches on this value and returns the first entry whose value equals it.
    */
   int value();
}
