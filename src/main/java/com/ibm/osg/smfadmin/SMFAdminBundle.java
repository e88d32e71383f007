package com.ibm.osg.smfadmin;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;
import org.osgi.service.log.LogReaderService;
import org.osgi.service.log.LogService;

/**
 * The OSGi SMF Admin Bundle will act as the activator for the SMFAdmin bundle.
 * This class implements the {@link BundleActivator} interface, therefore in the
 * {@link #start} method, a service listener is registered. This
 * listener will listen for HttpService changes. If the HttpService becomes
 * available, an {@link SMFAdmin} servlet will be registered with the Http
 * service. This will allow the SMFAdmin console to be accessed via a web
 * browser. If the HttpService goes away, the servlet will be unregistered.
 * 
 * 
 * @see BundleActivator
 * @see ServiceListener
 */
public class SMFAdminBundle implements BundleActivator, ServiceListener {

	/* Bundle Context */
	BundleContext context = null;

	/* HttpService */
	HttpService httpSvc = null;

	ServiceReference httpRef = null;

	/* LogService */
	LogService logSvc = null;

	ServiceReference logRef = null;

	/* LogReaderService */
	LogReaderService logreaderSvc = null;

	ServiceReference logreaderRef = null;

	/* objectClass of HttpService */
	static String httpsvcClass = "org.osgi.service.http.HttpService";

	/* objectClass of LogService */
	static String logsvcClass = "org.osgi.service.log.LogService";

	/* objectClass of LogReaderService */
	static String logreadersvcClass = "org.osgi.service.log.LogReaderService";

	/**
	 * The SMFAdmin servlet URI
	 */
	final String servletURI = "/smfadmin";

	final String imagesURI = "/images"; //$NON-NLS-1$

	final String logURI = "/log";

	final String passwordURI = "/password";

	/**
	 * Default start method. It sets up the bundle context for further
	 * resource calls and registers a service listener.
	 * 
	 * @see org.osgi.framework.BundleActivator#start(BundleContext)
	 */
	public void start(BundleContext c) {
		// The listener is added before the initial lookups, so a service registered meanwhile is
		// picked up by its event. The log service is obtained first so that a failure while
		// registering the servlet can already be logged.
		context = c;
		c.addServiceListener(this);
		getLogService(null);
		getLogReaderService(null);
		registerServlet(null);
	}

	/**
	 * Default stop method
	 * 
	 * @param c
	 *            BundleContext
	 */
	public void stop(BundleContext c) {
		// The listener is removed first so that no event can register the servlet again while it
		// is being torn down.
		c.removeServiceListener(this);
		unregisterServlet();
		ungetLogReaderService();
		ungetLogService();
		// Cleared last because every unget call above still needs the context.
		context = null;
	}

	public void serviceChanged(ServiceEvent ev) {
		/*
		 * A set of strings in the event indicating the interfaces the service
		 * was registered under.
		 */
		String objectClass[] = (String[]) ev.getServiceReference().getProperty(
				"objectClass");
		// A service may be registered under several interfaces, so each one is checked. Event
		// types other than REGISTERED and UNREGISTERING fall through to the next interface.
		for (int i = 0; i < objectClass.length; i++) {
			if (objectClass[i].equals(logsvcClass)) {
				switch (ev.getType()) {
				case ServiceEvent.REGISTERED: {
					getLogService(null);
					return;
				}
				case ServiceEvent.UNREGISTERING: {
					// The held service is released, then another registered instance is looked up,
					// if there is one.
					ungetLogService();
					getLogService(ev.getServiceReference());
					return;
				}
				}
				continue;
			}
			if (objectClass[i].equals(httpsvcClass)) {
				switch (ev.getType()) {
				case ServiceEvent.REGISTERED: {
					registerServlet(null);
					return;
				}
				case ServiceEvent.UNREGISTERING: {
					unregisterServlet();
					registerServlet(ev.getServiceReference());
					return;
				}
				}
				continue;
			}
			if (objectClass[i].equals(logreadersvcClass)) {
				switch (ev.getType()) {
				case ServiceEvent.REGISTERED: {
					getLogReaderService(null);
					return;
				}
				case ServiceEvent.UNREGISTERING: {
					ungetLogReaderService();
					getLogReaderService(ev.getServiceReference());
					return;
				}
				}
				continue;
			}
		}
	}

	/**
	 * Registers the SMFAdmin servlet with the http service. If the HttpService
	 * is available, it simply registers SMFAdmin with it.
	 * 
	 * @param gone
	 *            a service being unregistered, which is passed over, or null
	 */
	synchronized void registerServlet(ServiceReference gone) {
		// Does nothing while a service is already held, so repeated REGISTERED events cannot
		// register the alias twice.
		if (httpSvc == null) {
			/* Obtain a reference to the service */
			httpRef = getServiceReference(httpsvcClass, gone);
			if (httpRef != null) {
				httpSvc = (HttpService) context.getService(httpRef);
			}
			/*
			 * If we have a valid HttpService, register the servlet at the
			 * servletURI and the image resources below it.
			 */
			if (httpSvc != null) {
				try {
					httpSvc.registerServlet(servletURI, new SMFAdmin(this),
							null, null);
					// The images alias sits below the servlet alias, for example
					// "/smfadmin/images", and serves the bundle resources under "/images".
					httpSvc.registerResources(servletURI + imagesURI,
							imagesURI, null);
				} catch (Exception e) {
					// The service stays held even if registration fails, so unregisterServlet
					// still runs against it later.
					logError("registerServlet error", e);
				}
			}
		}
	}

	/**
	 * Unregisters the SMFAdmin servlet with the http service.
	 */
	synchronized void unregisterServlet() {
		if (httpSvc != null) {
			/* Unregister the servlet at servletURI */
			try {
				// If the first unregister throws, the images alias is not unregistered.
				httpSvc.unregister(servletURI);
				httpSvc.unregister(servletURI + imagesURI);
			} catch (Exception e) {
				logError("unregisterServlet error", e);
			}
			/* Give the service back. */
			if (httpRef != null) {
				context.ungetService(httpRef);
				httpRef = null;
			}
			httpSvc = null;
		}
	}

	synchronized void getLogService(ServiceReference gone) {
		if (logSvc == null) {
			/* Obtain a reference to the service */
			logRef = getServiceReference(logsvcClass, gone);
			if (logRef != null) {
				logSvc = (LogService) context.getService(logRef);
			}
		}
	}

	synchronized void ungetLogService() {
		if (logSvc != null) {
			/* Give the service back. */
			if (logRef != null) {
				context.ungetService(logRef);
				logRef = null;
			}
			logSvc = null;
		}
	}

	synchronized void getLogReaderService(ServiceReference gone) {
		if (logreaderSvc == null) {
			/* Obtain a reference to the service */
			logreaderRef = getServiceReference(logreadersvcClass, gone);
			if (logreaderRef != null) {
				logreaderSvc = (LogReaderService) context
						.getService(logreaderRef);
			}
		}
	}

	synchronized void ungetLogReaderService() {
		if (logreaderSvc != null) {

			/* Give the service back. */
			if (logreaderRef != null) {
				context.ungetService(logreaderRef);
				logreaderRef = null;
			}

			logreaderSvc = null;
		}
	}

	/**
	 * Returns the reference with the highest ranking registered under clazz, other than gone: a
	 * service stays registered while its UNREGISTERING event is delivered.
	 */
	ServiceReference getServiceReference(String clazz, ServiceReference gone) {
		ServiceReference[] refs = null;
		try {
			refs = context.getServiceReferences(clazz, null);
		} catch (InvalidSyntaxException e) {
			// a null filter is always valid
		}
		ServiceReference best = null;
		for (int i = 0; refs != null && i < refs.length; i++) {
			if (!refs[i].equals(gone) && (best == null || refs[i].compareTo(best) > 0)) {
				best = refs[i];
			}
		}
		return best;
	}

	void logError(String msg, Throwable t) {

		// Errors are silently dropped while no log service is held.
		if (logSvc != null) {
			logSvc.log(LogService.LOG_ERROR, msg, t);
		}
	}
}
