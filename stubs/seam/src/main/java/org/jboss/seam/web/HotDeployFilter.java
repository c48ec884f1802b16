/* Stand-in for Seam 2 (not served by any registry here): plain body, only what the processors and the runner need. */
package org.jboss.seam.web;

/** Seam's development-mode filter; isDisabled comes from AbstractFilter. */
public class HotDeployFilter extends AbstractFilter {
}
