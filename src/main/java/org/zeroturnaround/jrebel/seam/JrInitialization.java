/*
 * Added by InitializationCBP to Seam's Initialization; SeamReloader calls it to rescan components
 * and to reload the navigation files of a running application.
 */
package org.zeroturnaround.jrebel.seam;

public interface JrInitialization {

  void __jrReloadComponents();

  void __jrReloadPagesXml();

  JrInitializationExtension __getInitializationExtension();
}
