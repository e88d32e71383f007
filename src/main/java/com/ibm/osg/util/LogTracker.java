package com.ibm.osg.util;

import java.io.PrintStream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * <p>
 * This class follows the <i>proxy pattern</i> to allow you to interact with the
 * framework. It is designed to be used in place of an OSGi LogService object.
 * This class keeps track of all Log Services that are registered with the
 * framework. This class is useful for applications that write information to
 * the log service where you do not know whether a log service is available
 * from the framework.
 * </p>
 * 
 * <p>
 * Where information is to be written to the Log Service, this class will report
 * the logged information to all registered instances of the Log Service.
 * </p>
 * 
 * <p>
 * <b>Example</b>:
 * 
 * <pre>
 *      public start(BundleContext context){
 *      LogTracker trackerSvc = new LogTracker(context, System.out);
 *      trackerSvc.log(LogService.LOG_INFO, &quot;Is a Log Service available? &quot;);
 *      ....
 *      }
 *     
 * </pre>
 * 
 * </p>
 * 
 * @see org.osgi.service.log.LogService
 * @see org.osgi.service.log.LogEntry
 * @see org.osgi.service.log.LogReaderService
 */
public class LogTracker extends ServiceTracker implements LogService {
	protected static final String clazz = "org.osgi.service.log.LogService";

	protected PrintStream out;

	/**
	 * Create a LogTracker object. This object will be used to log all messages
	 * to all available Log Services know by the framework.
	 * 
	 * @param context
	 *            is the BundleContext for accessing Log Services
	 * @param out
	 *            is a PrintStream to use where no log service is available
	 */
	public LogTracker(BundleContext context, PrintStream out) {
		// A null customizer tracks the LogService objects themselves.
		super(context, clazz, null);

		this.out = out;
		// Tracking starts only after out is set, because noLogService depends on it.
		open();
	}

	/**
	 * 
	 * @see org.osgi.service.log.LogService#log(int,java.lang.String)
	 */
	public void log(int level, String message) {
		log(null, level, message, null);
	}

	/**
	 * 
	 * @see org.osgi.service.log.LogService#log(int,java.lang.String,java.lang.Throwable)
	 */
	public void log(int level, String message, Throwable exception) {
		log(null, level, message, exception);
	}

	/**
	 * 
	 * @see org.osgi.service.log.LogService#log(org.osgi.framework.ServiceReference,int,java.lang.String)
	 */
	public void log(ServiceReference sr, int level, String message) {
		log(sr, level, message, null);
	}

	/**
	 * 
	 * @see org.osgi.service.log.LogService#log(org.osgi.framework.ServiceReference,int,java.lang.String,java.lang.Throwable)
	 */
	synchronized public void log(ServiceReference sr, int level,
			String message, Throwable exception) {
		// This is null while no log service is tracked, and in that case the message goes to the
		// fallback stream instead.
		ServiceReference[] refs = getServiceReferences();
		if (refs != null) {
			for (int i = 0; i < refs.length; i++) {
				// This can be null if the service went away after the references were read, so
				// that entry is skipped.
				LogService log = (LogService) getService(refs[i]);
				if (log != null) {
					// A failure in one log service is ignored so that the remaining services still
					// receive the message.
					try {
						log.log(sr, level, message, exception);
					} catch (Exception ignore) {
					}
				}
			}
		} else {
			noLogService(level, message, exception, sr);
		}
	}

	/**
	 * Method that will be called when no Log Services are available. This
	 * method will log the message to the out parameter passed to the
	 * constructor.
	 */
	protected void noLogService(int level, String message,
			Throwable exception, ServiceReference sr) {
		// With no fallback stream, the message is dropped.
		if (out != null) {
			// Locking the stream keeps the prefix, message, reference and stack trace of one entry
			// together when several threads print.
			synchronized (out) {
				switch (level) {
				case LogService.LOG_ERROR:
					out.print("Error: ");
					break;
				case LogService.LOG_WARNING:
					out.print("Warning: ");
					break;
				case LogService.LOG_INFO:
					out.print("Info: ");
					break;
				case LogService.LOG_DEBUG:
					out.print("Debug: ");
					break;
				default:
					// An unrecognised level is shown by its number, for example "Unknown Log
					// level[7]: ".
					out.print("Unknown Log level[");
					out.print(level);
					out.print("]: ");
					break;
				}
				out.println(message);
				if (sr != null) {
					out.println(sr);
				}
				if (exception != null) {
					exception.printStackTrace(out);
				}
			}
		}
	}
}
