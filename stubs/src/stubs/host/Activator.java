/*
 * Stand-in for the original host of the SMFAdmin bundle, not a part of the bundle: on Apache Felix
 * it registers the host's configurable log and HTTP services (ConfigTarget) and its login against
 * UserAdmin (LoginFilter), both plain stand-ins that only let the console's pages run.
 */
package stubs.host;

import java.util.Hashtable;

import javax.servlet.Filter;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.cm.ManagedServiceFactory;

import com.ibm.osg.util.LogTracker;

public class Activator implements BundleActivator {

	LogTracker log;

	LoginFilter login;

	public void start(BundleContext context) {
		log = new LogTracker(context, System.out);
		register(context, ManagedService.class, "com.ibm.osg.service.log.Log");
		register(context, ManagedService.class, "com.ibm.osg.service.http.Http");
		register(context, ManagedServiceFactory.class, "com.ibm.osg.service.http.HttpFactory");
		login = new LoginFilter(context);
		login.open();
		Hashtable props = new Hashtable();
		props.put("osgi.http.whiteboard.filter.pattern", "/*");
		props.put("osgi.http.whiteboard.context.select", "(osgi.http.whiteboard.context.httpservice=*)");
		context.registerService(Filter.class.getName(), login, props);
	}

	public void stop(BundleContext context) {
		login.close();
		log.close();
	}

	void register(BundleContext context, Class type, String pid) {
		Hashtable props = new Hashtable();
		props.put(Constants.SERVICE_PID, pid);
		context.registerService(type.getName(), new ConfigTarget(pid, log), props);
	}
}
