/*
 * Stand-in for the original host's configurable services (its log service, its HTTP service and
 * its HTTP port factory): it only logs, through LogTracker, what ConfigurationAdmin delivers to it.
 */
package stubs.host;

import java.util.Dictionary;
import java.util.Enumeration;

import org.osgi.service.cm.ManagedService;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.service.log.LogService;

class ConfigTarget implements ManagedService, ManagedServiceFactory {

	final String pid;

	final LogService log;

	ConfigTarget(String pid, LogService log) {
		this.pid = pid;
		this.log = log;
	}

	public String getName() {
		return pid;
	}

	public void updated(Dictionary properties) {
		log.log(LogService.LOG_INFO, pid + " updated: " + text(properties));
	}

	public void updated(String configPid, Dictionary properties) {
		log.log(LogService.LOG_INFO, pid + " " + configPid + " updated: " + text(properties));
	}

	public void deleted(String configPid) {
		log.log(LogService.LOG_INFO, pid + " " + configPid + " deleted");
	}

	static String text(Dictionary properties) {
		if (properties == null) {
			return "no configuration";
		}
		StringBuffer buf = new StringBuffer();
		for (Enumeration keys = properties.keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			buf.append(key).append('=').append(properties.get(key)).append(keys.hasMoreElements() ? ", " : "");
		}
		return buf.toString();
	}
}
