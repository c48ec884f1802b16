package org.zeroturnaround.jrebel.seam.test;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * For remembering the count calls of some methods that can be checked from integration tests (these) afterwards.
 */
public class TestHelper {
  public static Map countsData = null;
  
  public static void addComponent(String txt) {
    if (countsData == null) {
      // Keys are weak, so an entry vanishes once nothing else holds that string, and its count
      // restarts.
      countsData = Collections.synchronizedMap(new WeakHashMap());
    }
    
    Integer count = (Integer) countsData.get(txt);
    
    // The first call for a key stores 1.
    if (count == null) {
      count = new Integer(1);
    } else {
      count = count.intValue() + 1;
    }
    
    countsData.put(txt, count);
  }
}
