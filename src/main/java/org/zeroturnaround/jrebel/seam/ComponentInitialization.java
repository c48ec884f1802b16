/*
 * Added by ComponentCBP to Seam's Component; InitializationCBP's generated code marks a component
 * redefined in XML so that it reconfigures on its next use.
 */
package org.zeroturnaround.jrebel.seam;

public interface ComponentInitialization {

  void markDirty();
}
