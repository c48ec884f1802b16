/*
 * Patches the class that declares installPageflowDefinitions and getPageflowProcessDefinition so
 * that its pageflow definition files are watched and parsed again when they change. Nothing is
 * patched unless jBPM's ProcessDefinition resolves in the pool. During installPageflowDefinitions,
 * each definition that is loaded is also registered as a MonitoredResource in an added
 * synchronized list. Each later lookup polls that list at most once per check interval. If any
 * entry changed, every name in pageflowDefinitions is parsed again and put into
 * pageflowProcessDefinitions. The list fills only when installPageflowDefinitions runs, so lookups
 * before it find nothing to poll.
 */
package org.zeroturnaround.jrebel.seam.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JbpmCBP extends CacheAwareJavassistClassBytecodeProcessor {
	/**
	 * This is read once, when the class loads, and pasted into the injected source as a literal,
	 * so a patched class keeps the value it was built with. The injected code compares it against
	 * System.currentTimeMillis. For example, with 3000 and a last check at 10000, a lookup at
	 * 12000 skips the poll and one at 13001 polls.
	 */
	public static final long CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

	public void process(ClassPool cp, final ClassLoader cl, final CtClass ctClass) throws Exception {
		CtClass processDefinitionClass = cp.getOrNull("org.jbpm.graph.def.ProcessDefinition");
		
		// The injected code names ProcessDefinition and would not compile without it, so in that
		// case the class is left untouched.
		if (processDefinitionClass == null) {
			return;
		}

		// These imports let the injected source use short names such as List, URL,
		// MonitoredResource, ResourceUtil and LoggerFactory.
		cp.importPackage("java.util");
		cp.importPackage("java.net");
		cp.importPackage("org.zeroturnaround.javarebel.integration.monitor");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");
		cp.importPackage("org.zeroturnaround.javarebel");

		// Appends happen during installation and iteration happens during lookups. The lookup code
		// also locks on this list while it iterates.
		ctClass.addField(CtField.make("private List _monitoredPageflowDefinitions = Collections.synchronizedList(new ArrayList());", ctClass));
		// Starting from the creation time means the first poll happens only after one full
		// interval has passed.
		ctClass.addField(CtField.make("private long _lastCheck = System.currentTimeMillis();", ctClass));

		// Only calls inside installPageflowDefinitions are rewritten. $1 is resolved through
		// Seam's ResourceLoader, and the original call still runs through $proceed, so its result
		// is unchanged.
		ctClass.getDeclaredMethod("installPageflowDefinitions").instrument(new ExprEditor() {

			public void edit(MethodCall m) throws CannotCompileException {
				if ("getPageflowDefinitionFromResource".equals(m.getMethodName())) {
					m.replace("{" + 
						"  URL url = org.jboss.seam.core.ResourceLoader.instance().getResource($1);" +
						"  MonitoredResource monitoredResource = new MonitoredResource(ResourceUtil.asResource(url));" +
						"  LoggerFactory.getLogger(\"Seam\").info(\"Monitoring pageflow definition {}\", url);" +
						"  _monitoredPageflowDefinitions.add(monitoredResource);" + 
						"  $_ = $proceed($$);" + 
					"}");
				}
			}
		});

		// The reload below also calls getPageflowDefinitionFromResource, but from this method,
		// which is not instrumented, so reparsing adds no extra monitored entries. _lastCheck is
		// updated before polling. The loop calls modified() on every entry, so each changed file
		// is logged. Each reparsed definition replaces the map entry under its own name.
		ctClass.getDeclaredMethod("getPageflowProcessDefinition").insertBefore(
		"{" +
			"  synchronized (_monitoredPageflowDefinitions) {" +
			"    long checkTimeInMillis = System.currentTimeMillis();" +
			"    if (checkTimeInMillis > " + CHECK_INTERVAL + " + this._lastCheck) {" + 
			"      this._lastCheck = System.currentTimeMillis();" + 
			"      boolean modified = false;" + 
			"      for (Iterator iterator = _monitoredPageflowDefinitions.iterator(); iterator.hasNext();) {" + 
			"        MonitoredResource mr = (MonitoredResource) iterator.next();" + 
			"        if (mr.modified()) {" + 
			"          modified = true;" + 
			"          LoggerFactory.getLogger(\"Seam\").info(\"Resource {} is modified, reloading pageflow definitions.\", mr);" + 
			"        }" + 
			"      }" + 
			"      if (modified) {" + 
			"        for (int i = 0; i < pageflowDefinitions.length; ++i) {" + 
			"          org.jbpm.graph.def.ProcessDefinition pd = getPageflowDefinitionFromResource(pageflowDefinitions[i]);" + 
			"          pageflowProcessDefinitions.put( pd.getName(), pd );" + 
			"        } " + 
			"       }" + 
			"    }" + 
			"  }" + 
		"}");
	}
	
	@Override
	protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
		// The patch is only applied when ProcessDefinition resolves, so cached output is keyed on
		// that class.
		return CachingPolicy.keyOnClasses(cp, new String[] { "org.jbpm.graph.def.ProcessDefinition" });
	}
}
