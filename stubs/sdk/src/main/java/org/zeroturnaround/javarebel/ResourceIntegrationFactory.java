/* Stand-in for the agent SDK (the plug-in host, not rebuilt here): plain working body, called members only. */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResourceIntegrationFactory {
  private static final ResourceIntegrationFactory INSTANCE = new ResourceIntegrationFactory();

  private static class Watch {
    final File dir;
    final FileEventListener listener;
    Map<File, Long> files;

    Watch(File dir, FileEventListener listener) {
      this.dir = dir;
      this.listener = listener;
      this.files = list(dir, listener.isRecursive(), new HashMap<File, Long>());
    }
  }

  private final List<Watch> watches = new ArrayList<Watch>();

  public static ResourceIntegrationFactory getInstance() {
    return INSTANCE;
  }

  public boolean isEnabled() {
    return true;
  }

  public synchronized boolean addFileListener(File dir, FileEventListener listener) {
    if (!dir.isDirectory()) {
      return false;
    }
    watches.add(new Watch(dir, listener));
    return true;
  }

  /** Host side: tells each listener of the files added, changed and removed since the last poll. */
  public synchronized void poll() {
    for (Watch w : watches) {
      Map<File, Long> now = list(w.dir, w.listener.isRecursive(), new HashMap<File, Long>());
      for (Map.Entry<File, Long> e : now.entrySet()) {
        Long before = w.files.get(e.getKey());
        if (before == null) {
          w.listener.onFileAdd(e.getKey());
        } else if (!before.equals(e.getValue())) {
          w.listener.onFileChange(e.getKey());
        }
      }
      for (File f : w.files.keySet()) {
        if (!now.containsKey(f)) {
          w.listener.onFileRemove(f);
        }
      }
      w.files = now;
    }
  }

  /** Files under dir with their last-modified times and lengths folded into one value. */
  static Map<File, Long> list(File dir, boolean recursive, Map<File, Long> into) {
    File[] children = dir.listFiles();
    for (int i = 0; children != null && i < children.length; i++) {
      if (children[i].isDirectory()) {
        if (recursive) {
          list(children[i], true, into);
        }
      } else {
        into.put(children[i], children[i].lastModified() * 31 + children[i].length());
      }
    }
    return into;
  }
}
