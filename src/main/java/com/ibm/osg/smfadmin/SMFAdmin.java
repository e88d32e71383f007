/*
 * Renders the HTML pages of a web console for an OSGi framework. The pages list bundles and act on
 * them, show services with their dependents, edit Configuration Admin settings for a log service,
 * an HTTP service and an HTTP service factory, show the log reader's entries, and change the
 * administrator login through UserAdmin. doGet and doPost run each request inside
 * AccessController.doPrivileged and pick a page from the path info. Every page writes header, then
 * body, then footer to the same response writer. The existingPorts vector is shared state used by
 * one factory-configuration pass, which is why httpFactoryConfigCM is synchronized.
 */
package com.ibm.osg.smfadmin;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogService;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;

/**
 * Servlet serving the SMF administration, log data and password pages.
 */
class SMFAdmin extends HttpServlet {
    /**
     * Activator that supplies the framework context, the HTTP service reference, the log reader,
     * the log and password URIs, and the error logger used by the request handlers.
     */
    SMFAdminBundle bundle;
    /**
     * Copied from the activator when the servlet is built; every bundle, service and property
     * lookup on the pages goes through it.
     */
    private BundleContext context = null;
    /**
     * Each page entry point sets this before calling getWriter, because a servlet container only
     * applies the charset if it is set before the writer is obtained.
     */
    public static final String contentType = "text/html; charset=iso-8859-1";
    /**
     * Service class names used as keys for getServiceReference when the config and password pages
     * look up these services.
     */
    private static final String CMADMIN_CLASS = ConfigurationAdmin.class.getName();
    private static final String USERADMIN_CLASS = UserAdmin.class.getName();
    /**
     * Dictionary keys in the log service's configuration; their values are read and written as
     * Integer.
     */
    protected static final String LogSize = "log.size";
    protected static final String LogThreshold = "log.threshold";
    /**
     * The thread keys belong to the single HTTP service configuration; the port, scheme and
     * timeout keys are stored in each HTTP factory configuration, one per listening port.
     */
    private static final String httpMinThreadsKey = "http.minThreads";
    private static final String httpMaxThreadsKey = "http.maxThreads";
    private static final String httpThreadPriorityKey = "http.threadPriority";
    private static final String httpPortKey = "http.port";
    private static final String httpSchemeKey = "http.scheme";
    private static final String httpTimeoutKey = "http.timeout";
    
    /**
     * Negative codes that validatePort and validateTimeout return in place of a value, so callers
     * test intValue() < 0 and displayError turns each code back into a message; valid ports and
     * timeouts are never negative, so the codes cannot clash with real values.
     */
    private static final int Failure_NAN = -1;
	private static final int Failure_Range_Error = -2;
	private static final int Failure_Port_Already_Exists = -3;
	/**
	 * Integer ports accepted so far in the current factory-configuration submission; it is cleared
	 * at the start of each pass, and validatePort reads it to reject a port that an earlier row in
	 * the same submission already claimed.
	 */
	Vector existingPorts = new Vector();
    /**
    * Constructor for the SMFAdmin
    */
    SMFAdmin(SMFAdminBundle bundleActivator) {
        // The context is read from the activator here, once, so the activator's context must
        // already be set when this servlet is constructed.
        this.bundle = bundleActivator;
        this.context = bundle.context;
    }
    /**
     * detailed administration pages
     */
    void adminDetail(HttpServletRequest req, HttpServletResponse res) throws IOException {
        // The request URI, without the query, serves as both form action and link base, so every
        // action and detail link comes back to this same admin URL.
        String servletPath = req.getRequestURI();
        PrintWriter out = res.getWriter();
        long sfid;
        long bid;
        Bundle thisbundle = context.getBundle();
        // Reads the HTTP service's bundle from the activator's reference so the loop below can
        // hide the action buttons for the bundle that serves this page.
        Bundle httpbundle = bundle.httpRef.getBundle();
        ServiceReference[] services;
        Bundle[] bundles;
        bundles = context.getBundles();
        out.print("<h3>Bundles</h3><p>");
        out.print("<table border=1>");
        out.print("<th>ID</th><th>State</th><th>Identity</th><th>Name/Version</th><th>Actions</th><tr>");
        // A row's opening tag is the trailing "<tr>" written after the header or after the
        // previous row, so each iteration starts directly with a cell.
        for (int i = 0; i < bundles.length; i++) {
            bid = bundles[i].getBundleId();
            out.print("<td>");
            out.print(bid);
            out.print("</td><td>");
            out.print(getStateName(bundles[i].getState()));
            out.print("</td><td><A href=\"");
            out.print(servletPath);
            out.print("?bundle&bundleid=");
            out.print(bid);
            out.print("\">");
            out.print(bundles[i].getLocation());
            out.print("</a></td><td>");
            // A bundle that lacks a name or version header has that cell printed as "null",
            // because print writes the text "null" for a null value.
            Dictionary headers = bundles[i].getHeaders();
            out.print(headers.get("Bundle-Name"));
            out.print(' ');
            out.print(headers.get("Bundle-Version"));
            out.print("</td><td>");
            // The system bundle, this console's bundle and the HTTP bundle get no Start, Stop,
            // Update or Uninstall form, so the page cannot be used to stop or remove the code that
            // serves it.
            if ((bid != 0) // not the system bundle
                 && (bundles[i] != thisbundle) // not the SMFAdmin bundle
                 && (bundles[i] != httpbundle)) { // not the HTTP bundle
                // Each form posts the hidden bundleid along with the name of the submit button
                // that was clicked; adminPost chooses the action by checking which button name is
                // present.
                out.print("<form method=POST action=\"");
                out.print(servletPath);
                out.print("\"><input type=\"submit\" name=\"start\" value=\"Start\">");
                out.print("<input type=\"submit\" name=\"stop\" value=\"Stop\">");
                out.print("<input type=\"submit\" name=\"update\" value=\"Update\">");
                out.print("<input type=\"submit\" name=\"uninstall\" value=\"Uninstall\">");
                out.print("<input type=\"hidden\" name=\"bundleid\" value=\"");
                out.print(bid);
                out.print("\"></form>");
            }
            out.print("</td><tr>");
        }
        out.print("</table>");
        // The install form sends the location typed into the identity field; adminPost treats
        // either the button name or the field as an install request.
        out.print("<form method=POST action=\"");
        out.print(servletPath);
        out.print("\"><input type=\"submit\" name=\"install\" value=\"Install\"> <input name=\"identity\" type=\"text\" size=\"50\"></form>");
        
        // With a null class and a null filter, getServiceReferences selects services of every
        // object class, so the table lists everything registered.
        try {
            // Get the set of registered services, of all object classes.  
            services = context.getServiceReferences(null, null);
        } catch (InvalidSyntaxException ex) {
            // A filter syntax error is printed as a trace and the method returns, so the services
            // table is left out of the page.
            printStackTrace(out, ex);
            return;
        }
        out.print("<h3>Registered Services</h3><p>");
        out.print("<table border=1>");
        out.print("<th>Service Names</th>");
        // Each row links to "?service&serviceid=<id>"; the bare "service" parameter has an empty
        // but non-null value, which is what adminGet tests to route the click to serviceDetail.
        for (int i = 0; i < services.length; i++) {
            ServiceReference sr = services[i];
            String[] objectClasses = (String[]) sr.getProperty(org.osgi.framework.Constants.OBJECTCLASS);
            // The framework stores service.id as a Long, which is unwrapped here so it can be
            // printed into the link.
            sfid = ((Long) sr.getProperty(org.osgi.framework.Constants.SERVICE_ID)).longValue();
            int l = objectClasses.length;
            out.print("<tr><td><A href=\"");
            out.print(servletPath);
            out.print("?service&serviceid=");
            out.print(sfid);
            out.print("\">");
            for (int j = 0; j < l; j++) {
                 
                // Separates the object class names with a comma from the second name on, e.g. two
                // classes A and B print as "A, B".
                if (j > 0) {
                    out.print(", ");
                }
                out.print(objectClasses[j]);
            }
            out.print("</a></td>");
       }
        out.print("</table>");
    }
    /**
     * process GET requests to the SMFAdmin Servlet
     */
    void adminGet(HttpServletRequest req, HttpServletResponse res) throws javax.servlet.ServletException, IOException {
        // The content type is set before getWriter is first called here and in the helpers, so the
        // iso-8859-1 charset takes effect.
        res.setContentType(contentType);
        PrintWriter out = res.getWriter();
        // print out the header of the page
        header(req, res);
        out.print("<h2>Administration</h2><p>");
        // The "service" parameter is tested before "bundle", and the bundle list is the fallback;
        // any Throwable from these methods is written into the page, so the footer is still
        // printed.
        try {
            if (req.getParameter("service") != null) {
                serviceDetail(req, res);
            } else if (req.getParameter("bundle") != null) {
                bundleDetail(req, res);
            } else {
                adminDetail(req, res);
            }
        } catch (Throwable e) {
            out.print("<p><b>Exception while processing request.</b>");
            printStackTrace(out, e);
        }
        // print out the footer of the page
        footer(req, res);
    }

    /**
     * process POST requests to the SMFAdmin Servlet
     */
    void adminPost(HttpServletRequest req, HttpServletResponse res) throws javax.servlet.ServletException, IOException {
        // Follows the same header, body and footer order as adminGet, but the body is chosen by
        // the submit name that a POST form sent.
        res.setContentType(contentType);
        PrintWriter out = res.getWriter();
        // Print out the header of the page
        header(req, res);
        out.print("<h2>Administration</h2><p>");
        try {
            // The install branch also fires when only the identity field arrives, for example when
            // the form is submitted without the button's name, so a typed location still gets
            // installed.
            if (req.getParameter("install")!= null || req.getParameter("identity")!= null) {
                bundleInstall(req, res);
                // Each bundle action prints its one-line status first and then redraws the bundle
                // list, so the page shows the states that result from the action.
                adminDetail(req, res);
            } else if (req.getParameter("start") != null) {
                bundleStart(req, res);
                adminDetail(req, res);
            } else if (req.getParameter("stop") != null) {
                bundleStop(req, res);
                adminDetail(req, res);
            } else if (req.getParameter("update") != null) {
                bundleUpdate(req, res);
                adminDetail(req, res);
            } else if (req.getParameter("uninstall") != null) {
                bundleUninstall(req, res);
                adminDetail(req, res);
            } else if (req.getParameter("configure") != null) {
                serviceDetail(req, res);
            } else {
                adminDetail(req, res);
            }
        } catch (Throwable e) {
             // Unlike adminGet, failures in a POST are also sent to the bundle's error logger
             // before the trace is shown.
             bundle.logError("Exception occurred in SMFAdmin", e);
            out.print("<p><b>Exception while processing request.</b>");
            printStackTrace(out, e);
        }
        // print out the footer of the page
        footer(req, res);
    }
    /**
     * Start the config page for a given service
     */
    void beginConfig(HttpServletRequest req, HttpServletResponse res) throws IOException {
        // Opens the form that endConfig later closes; serviceDetail calls beginConfig, then one
        // config method, then endConfig, so the config fields fall inside the form.
        String servletPath = req.getRequestURI();
        PrintWriter out = res.getWriter();
        // Start the config page for the service
        out.print("<h3>Service Configuration</h3><p><form method=POST action=\"");
        out.print(servletPath);
        out.print("\">");
    }
    /**
     * Write detailed info regarding the bundle selected by the request
     */
    void bundleDetail(HttpServletRequest req, HttpServletResponse res) throws IOException {
        // Long.parseLong also throws NumberFormatException when the parameter is missing, so a
        // request without a bundleid gets the same "Invalid Bundle ID" message as a non-numeric
        // one.
        String servletPath = req.getRequestURI();
        PrintWriter out = res.getWriter();
        String s = req.getParameter("bundleid");
        long id;
        try {
            id = Long.parseLong(s);
        } catch (NumberFormatException e) {
            out.print("Invalid Bundle ID");
            return;
        }
        // check for a valid bundle ID
        Bundle b = context.getBundle(id);
        // The framework returns null for an id that names no installed bundle.
        if (b == null) {
            out.print("Invalid Bundle ID");
            return;
        }
        // print out the bundle info
        out.print("<h3>Bundle Info</h3><p><table border=0><td>Identity: </td><td>");
        out.print(b.getLocation());
        out.print("</td><tr><td>ID: </td><td>");
        out.print(b.getBundleId());
        out.print("</td><tr><td>Status: </td><td>");
        out.print(getStateName(b.getState()));
        out.print("</td><tr></table><p>");
        // getRegisteredServices returns null when the bundle registered nothing, which selects the
        // "No Registered Services" heading instead of an empty table.
        ServiceReference[] sr =b.getRegisteredServices();
        long sfid;
        if (sr != null) {
            out.print("<h3>Registered Services</h3><p>");
            out.print("<table border=1>");
            out.print("<th>Service Names</th>");
            for (int i = 0; i < sr.length; i++) {
                ServiceReference rsr = sr[i];
                String[] objectClasses = (String[]) rsr.getProperty(org.osgi.framework.Constants.OBJECTCLASS);
                sfid = ((Long) rsr.getProperty(org.osgi.framework.Constants.SERVICE_ID)).longValue();
                int l = objectClasses.length;
                out.print("<tr><td><A href=\"");
                out.print(servletPath);
                out.print("?service&serviceid=");
                out.print(sfid);
                out.print("\">");
                for (int j = 0; j < l; j++) {
                    if (j > 0) {
                        out.print(", ");
                    }
                    out.print(objectClasses[j]);
                }
                out.print("</a></td>");
            }
            out.print("</table>");
        } else {
            out.print("<h3>No Registered Services</h3><p>");
        }

        // getServicesInUse also returns null when the bundle uses no services; the table lists
        // what this bundle depends on, and each row links to that service's page.
        sr = b.getServicesInUse();
        if (sr != null) {
            out.print("<h3>Service Dependencies</h3><p>");
            out.print("<table border=1>");
            out.print("<th>Service Names</th>");
            for (int i = 0; i < sr.length; i++) {
                ServiceReference rsr = sr[i];
                String[] objectClasses = (String[]) rsr.getProperty(org.osgi.framework.Constants.OBJECTCLASS);
                sfid = ((Long) rsr.getProperty(org.osgi.framework.Constants.SERVICE_ID)).longValue();
                int l = objectClasses.length;
                out.print("<tr><td><A href=\"");
                out.print(servletPath);
                out.print("?service&serviceid=");
                out.print(sfid);
                out.print("\">");
                for (int j = 0; j < l; j++) {
                    if (j > 0) {
                        out.print(", ");
                    }
                    out.print(objectClasses[j]);
                }
                out.print("</a></td>");
            }
            out.print("</table>");
        } else {
            out.print("<h3>No Service Dependencies</h3><p>");
        }
    }
    /**
     * Install the bundle selected by the request
     */
    void bundleInstall(HttpServletRequest req, HttpServletResponse res) throws BundleException, IOException {
        // The location is trimmed so stray spaces typed around it do not become part of the
        // install location; a BundleException from installBundle is passed up to adminPost, which
        // logs it and prints it.
        String identity = req.getParameter("identity");
        identity = identity.trim();
        PrintWriter out = res.getWriter();
        Bundle b = context.installBundle(identity);
        out.print("Bundle ");
        out.print(b.getLocation());
        out.print(" installed.");
    }
    /**
     * Start the bundle selected by the request
     */
    void bundleStart(HttpServletRequest req, HttpServletResponse res) throws BundleException, IOException {
        // Start, stop, update and uninstall all parse and look up the id the same way; a bad id
        // prints a message and returns without throwing, so adminPost still draws the bundle list
        // afterwards.
        String s = req.getParameter("bundleid");
        PrintWriter out = res.getWriter();
        long id;
        try {
            id = Long.parseLong(s);
        } catch (NumberFormatException e) {
            out.print("Invalid Bundle ID");
            return;
        }
        Bundle b = context.getBundle(id);
        if (b == null) {
            out.print("Invalid Bundle ID");
            return;
        }
        // A BundleException thrown here skips the success message and the bundle list that
        // adminPost would draw next; adminPost's catch prints the trace instead.
        b.start();
        out.print("Bundle ");
        out.print(b.getLocation());
        out.print(" started.");
    }
    /**
     * Stop the bundle selected by the request
     */
    void bundleStop(HttpServletRequest req, HttpServletResponse res) throws BundleException, IOException {
        PrintWriter out = res.getWriter();
        String s = req.getParameter("bundleid");
        long id;
        try {
            id = Long.parseLong(s);
        } catch (NumberFormatException e) {
            out.print("Invalid Bundle ID");
            return;
        }
        Bundle b = context.getBundle(id);
        if (b == null) {
            out.print("Invalid Bundle ID");
            return;
        }
        // Stop failures propagate the same way as start failures.
        b.stop();
        out.print("Bundle ");
        out.print(b.getLocation());
        out.print(" stopped.");
    }
    /**
     * Uninstall the bundle selected by the request
     */
    void bundleUninstall(HttpServletRequest req, HttpServletResponse res) throws BundleException, IOException {
        PrintWriter out = res.getWriter();
        String s = req.getParameter("bundleid");
        long id;
        try {
            id = Long.parseLong(s);
        } catch (NumberFormatException e) {
            out.print("Invalid Bundle ID");
            return;
        }
        Bundle b = context.getBundle(id);
        if (b == null) {
            out.print("Invalid Bundle ID");
            return;
        }
        // The location is captured before uninstall so the message does not need the bundle object
        // after the bundle has been removed.
        String identity = b.getLocation();
        b.uninstall();
        out.print("Bundle ");
        out.print(identity);
        out.print(" uninstalled.");
    }
    /**
     * Update the bundle selected by the request
     */
    void bundleUpdate(HttpServletRequest req, HttpServletResponse res) throws BundleException, IOException {
        PrintWriter out = res.getWriter();
        String s = req.getParameter("bundleid");
        long id;
        try {
            id = Long.parseLong(s);
        } catch (NumberFormatException e) {
            out.print("Invalid Bundle ID");
            return;
        }
        Bundle b = context.getBundle(id);
        if (b == null) {
            out.print("Invalid Bundle ID");
            return;
        }
        // update with no arguments makes the framework reload the bundle from its recorded
        // location.
        b.update();
        out.print("Bundle ");
        out.print(b.getLocation());
        out.print(" updated.");
    }
    /**
     * Process incoming HTTP GET requests
     *
     * @param req Object that encapsulates the request to the servlet
     * @param res Object that encapsulates the response from the servlet
     */
    public void doGet(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
        // doPrivileged stops the permission check at this frame, so the framework calls below are
        // checked against this bundle's permissions instead of every caller's on the stack.
        try {
            java.security.AccessController.doPrivileged(new java.security.PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    // Path info is null when the servlet root itself is requested; any other path
                    // must equal the activator's log or password URI, or a 404 is sent.
                    String path = req.getPathInfo();
                    if (path == null) {
                         adminGet(req, res);
                    } else
                        if (path.equals(bundle.logURI)) {
                            logGet(req, res);
                        } else
                            if (path.equals(bundle.passwordURI)) {
                                passwordGet(req, res);
                            } else {
                        res.sendError(res.SC_NOT_FOUND);
                    }
                    return (null);
                }
            });
        } catch (java.security.PrivilegedActionException e) {
            // Checked exceptions thrown by run arrive wrapped in PrivilegedActionException;
            // IOException and ServletException are unwrapped and rethrown for the container, and
            // any other exception is only printed to standard error.
            Exception inner = e.getException();
            if (inner instanceof IOException)
                throw (IOException) inner;
            else
                if (inner instanceof ServletException)
                
                throw (ServletException) inner;
            else {
                inner.printStackTrace();
            }
        } catch (RuntimeException e) {
            // Runtime exceptions are not wrapped by doPrivileged and reach this catch directly;
            // they are printed and the request ends normally.
            e.printStackTrace();
        }
    }
    /**
     * Process incoming HTTP POST requests
     *
     * @param req Object that encapsulates the request to the servlet
     * @param res Object that encapsulates the response from the servlet
     */
    public void doPost(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
        try {
            // POST has no log route, so posting to the log URI gets a 404.
            java.security.AccessController.doPrivileged(new java.security.PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    String path = req.getPathInfo();
                    if (path == null) {
                         adminPost(req, res);
                    } else
                        if (path.equals(bundle.passwordURI)) {
                            passwordPost(req, res);
                        } else {
                        res.sendError(res.SC_NOT_FOUND);
                    }
                    return (null);
                }
            });
        } catch (java.security.PrivilegedActionException e) {
            // Exceptions are unwrapped as in doGet, but here any other checked exception, and any
            // runtime exception, is dropped without output.
            Exception inner = e.getException();
            if (inner instanceof IOException) {
                throw (IOException) inner;
            } else if (inner instanceof ServletException) {
                throw (ServletException) inner;
            } else {
                // other exceptions are ignored
            }
        } catch (RuntimeException e) {
            // ignored
        }
    }

    /**
     * End of a config page
     */
    void endConfig(HttpServletRequest req, HttpServletResponse res) throws IOException {
        // Echoes the serviceid of the current request into a hidden field, escaped because it
        // comes from the request, so the next "Configure" POST goes back to serviceDetail for the
        // same service.
        PrintWriter out = res.getWriter();
        String sfid = req.getParameter("serviceid");
        out.print("<p><input type=\"submit\" name=\"configure\" value=\"Configure\">");
        out.print("<input type=\"hidden\" name=\"serviceid\" value=\"");
        out.print(escapeHtml(sfid));
        out.print("\"></form>");
    }
    /**
     * Prints the given message escaped; only when it is null does it fall back to a generic
     * "Failed to configure <defaultMsg>." line.
     */
    private void failedToConfigure(PrintWriter out, String failureMsg, String defaultMsg) {
       if (failureMsg != null) {
	       out.print(escapeHtml(failureMsg)+"<br>");
       } else {
	       out.print("Failed to configure "+defaultMsg+".<br>");
       }
    }
    /**
     * Put up the footer of the page
     */
    void footer(HttpServletRequest req, HttpServletResponse res) throws IOException {
        // Links are built from the servlet path, not the request URI, so from any page they lead
        // to the admin root and to "<servlet path>/log".
        PrintWriter out = res.getWriter();
        String servletPath = req.getServletPath();
        out.print("<P><A href=\"");
        out.print(servletPath);
        out.print("\">Administration</a> | <A href=\"");
        out.print(servletPath);
        out.print("/");
        out.print("log");
        out.print("\">Log Data</a><HR>(C) Copyright Example Corp. 1999, 2002</body></html>");
    }
    /**
     * Get the printed string representation of a bundle state.
     */
    static String getStateName(int st) {
        // Maps the framework's state flags to labels; any other value is printed in hex, e.g. 64
        // prints as "40".
        switch (st) {
        case Bundle.INSTALLED:
            return "Installed";
        case Bundle.RESOLVED:
            return "Resolved";
        case Bundle.STARTING:
            return "Starting";
        case Bundle.STOPPING:
            return "Stopping";
        case Bundle.ACTIVE:
            return "Running";
        case Bundle.UNINSTALLED:
            return "Uninstalled";
        }
        return Integer.toHexString(st);
    }
    /**
     * put up the header of the page
     */
    void header(HttpServletRequest req, HttpServletResponse res) throws IOException {
        PrintWriter out = res.getWriter();
        // Writes the opening of the page, including a banner image fetched from "<servlet
        // path>/images/banner.gif"; it sets no content type, so callers do that first.
        out.print("<html><head><title>Example Service Management Framework</title></head>");
        out.print("<body BGCOLOR=\"WHITE\" TEXT=\"BLACK\" LINK=\"GREEN\" VLINK=\"GREEN\">");
        out.print("<img src=\"");
        out.print(req.getServletPath());
        out.print("/");
        out.print("images");
        out.print("/banner.gif\" width=612 height=50>");
        out.print("<h1>Example Service Management Framework</h1><p>");
    }
    /**
     * create log data page
     */
    void logDetail(HttpServletRequest req, HttpServletResponse res) throws IOException {
        // Writes one table row per entry from the log reader, or a notice when the activator holds
        // no log reader.
        PrintWriter out = res.getWriter();
        if (bundle.logreaderSvc != null) {
            out.print("<table border=1>");
            out.print("<th>Level</th><th>Time</th><th>Message</th><th>Service/Bundle</th><tr>");
            Enumeration en = bundle.logreaderSvc.getLog();
            while (en.hasMoreElements()) {
                LogEntry entry = (LogEntry) en.nextElement();
                out.print("<td>");
                // The four LogService levels get names; any other level is printed as its number.
                int level = entry.getLevel();
                switch (level) {
                case LogService.LOG_ERROR:
                    out.print("Error");
                    break;
                case LogService.LOG_WARNING:
                    out.print("Warning");
                    break;
                case LogService.LOG_INFO:
                    out.print("Info");
                    break;
                case LogService.LOG_DEBUG:
                    out.print("Debug");
                    break;
                default:
                    out.print(level);
                }
                out.print("</td><td>");
                // The entry time in milliseconds is shown through Date.toString, in the server's
                // default time zone.
                out.print(new java.util.Date(entry.getTime()));
                out.print("</td><td>");
                out.print(entry.getMessage());
                // An entry's exception is shown in the message cell, through printStackTrace so
                // its text is escaped and nested exceptions are included.
                Throwable t = entry.getException();
                if (t != null) {
                    printStackTrace(out, t);
                }
                out.print("</td><td>");
                // The source column shows the service reference's classes and id when present,
                // otherwise the bundle's location and id, otherwise a placeholder written with
                // entities so the angle brackets show as text.
                ServiceReference sr = entry.getServiceReference();
                if (sr != null) {
                    String[] objectClasses = (String[]) sr.getProperty(org.osgi.framework.Constants.OBJECTCLASS);
                    int l = objectClasses.length;
                    for (int i = 0; i < l; i++) {
                        if (i > 0) {
                            out.print(", ");
                        }
                        out.print(objectClasses[i]);
                    }
                    out.print(" [");
                    out.print(sr.getProperty(org.osgi.framework.Constants.SERVICE_ID));
                    out.print(']');
                } else {
                    Bundle b = entry.getBundle();
                    if (b != null) {
                        out.print(b.getLocation());
                        out.print(" [");
                        out.print(b.getBundleId());
                        out.print(']');
                    } else {
                        out.print("&lt;Bundle unavailable&gt;");
                    }
                }
                out.print("</td><tr>");
            }
            out.print("</table>");
        } else {
            out.print("LogReaderService unavailable!");
        }
    }

    /**
     * process GET requests to log data
     */
    void logGet(HttpServletRequest req, HttpServletResponse res) throws javax.servlet.ServletException, IOException {
        // Writes header, the log table and footer; any Throwable from the table is printed in
        // place of the rest of the table.
        res.setContentType(contentType);
        PrintWriter out = res.getWriter();
        header(req, res);
        out.print("<h2>Log Data</h2><p>");
        try {
            logDetail(req, res);
        } catch (Throwable e) {
            out.print("<p><b>Exception while processing request.</b>");
            printStackTrace(out, e);
        }
        footer(req, res);
    }
    void printStackTrace(PrintWriter out, Throwable t) {
        // The trace is captured in a StringWriter and escaped before being written inside pre, so
        // characters such as "<" in exception messages show as text.
        out.print("<p><pre>");
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        out.print(escapeHtml(trace.toString()));
        out.print("</pre>");
        // nested exceptions are obtained via an application specific getter method
        // we use reflection to probe for these getter methods that return a Throwable object
        Method[] methods = t.getClass().getMethods();
        int l = methods.length;
        for (int i = 0; i < l; i++) {
            Method m = methods[i];
            if (Modifier.isPublic(m.getModifiers()) && m.getName().startsWith("get") // method starts with "get"
                && Throwable.class.isAssignableFrom(m.getReturnType()) // returns an object assignable to java.lang.Throwable
                && (m.getParameterTypes().length == 0)) { // has no paramaters
                // invoke the getter method
                try {
                    // The null argument array is passed because the method takes no parameters; an
                    // exception thrown inside the getter arrives as InvocationTargetException and
                    // is ignored below.
                    Throwable nt = (Throwable) m.invoke(t, null);
                    if (nt != null && nt != t) {
                        out.print("<p>Nested Exception:");
                        printStackTrace(out, nt);
                    }
                } catch (IllegalAccessException ee) {
                    // ignore all exceptions since this method is not critical
                } catch (java.lang.reflect.InvocationTargetException ee) {
                    // ignore all exceptions since this method is not critical
                }
            }
        }
    }

    /**
     * Create a detail page for the service
     *
     * @param req    The HTTP Request
     * @param res    The HTTP Response
     */
    void serviceDetail(HttpServletRequest req, HttpServletResponse res) throws IOException {
        // Takes the service id from the request and finds the service by putting that id into a
        // service.id filter.
        String servletPath = req.getRequestURI();
        PrintWriter out = res.getWriter();
        // Get the service id from the request
        String sfid = req.getParameter("serviceid");
        ServiceReference[] sr;
        ServiceReference rsr;
        try {
            // Find the service reference for the given service id
            sr = context.getServiceReferences(null, "(service.id="+sfid+")");
        } catch (InvalidSyntaxException e) {
            printStackTrace(out, e);
            return;
        }
       
       
        // A null array means no service has that id, for example when the service has been
        // unregistered since the link was drawn.
        if (sr == null) {
            // The service id is invalid
            out.print("Invalid Service.");
            return;
        }
        // service.id is unique within the framework, so only the first element is used.
        rsr = sr[0];
        if (rsr == null) {
            // The service id is invalid
            out.print("Invalid Service.");
            return;
        }
        // Get the services object classes
        String[] objectClasses = (String[])rsr.getProperty(org.osgi.framework.Constants.OBJECTCLASS);
        int l = objectClasses.length;
        // Display the service info
        out.print("<h3>Registered Service Info</h3><p>");
        out.print("<table border=1><th>Service Names</th><tr><td>");
        for (int i = 0; i < l; i++) {
            if (i > 0) {
                out.print(", ");
            }
            out.print(objectClasses[i]);
        }
        out.print("</td><tr></table><p>Registered by bundle: <A href=\"");
        // Display the bundle info that registered this service
        Bundle b = rsr.getBundle();
        out.print(servletPath);
        out.print("?bundle&bundleid=");
        out.print(b.getBundleId());
        out.print("\">");
        out.print(b.getLocation());
        out.print("</a><p>");
        // Stays true until the first dependent bundle is found, so the table heading is printed
        // only once and only if needed; otherwise "No Dependent Bundles" is shown.
        boolean first = true;
        // Get all the registered bundles
        Bundle[] bs = context.getBundles();
        if (bs != null) {
            // Loop through all the bundles to see if one is dependent on this service
            for (int i = 0; i < bs.length; i++) {
                // Get this bundles service dependencies
                ServiceReference[] dsrs = bs[i].getServicesInUse();
                if (dsrs != null) {
                    // Loop through this bundles dependencies to see if it is dependent on this service
                    for (int j = 0; j < dsrs.length; j++) {
                        // Check if this is one of the bundle's dependencies
                        if (dsrs[j].equals(rsr)) {
                            // If this is the first dependency bundle, setup the dependency table
                            if (first == true) {
                                // Setup the table
                                first = false;
                                out.print("<h3>Dependent Bundles</h3><p>");
                                out.print("<table border=1>");
                                out.print("<th>Bundle</th>");
                            }
                            // Add this dependency bundle to the table
                            out.print("<tr><td><A href=\"");
                            out.print(servletPath);
                            out.print("?bundle&bundleid=");
                            out.print(bs[i].getBundleId());
                            out.print("\">");
                            out.print(bs[i].getLocation());
                            out.print("</a></td>");
                        }
                    }
                }
            }
        }
        if (first == false) {
            // End the table since dependencies were found
            out.print("</table>");
        } else {
            out.print("<h3>No Dependent Bundles</h3><p>");
        }
        // See if this service is a ManagedService or ManagedServiceFactory
        Filter filter = null;
        try {
            // The filter matches services registered under the ManagedService or
            // ManagedServiceFactory class name; only those get a configuration form.
            filter = context.createFilter("(|(objectClass=" + ManagedService.class.getName() + ")(objectClass=" + ManagedServiceFactory.class.getName() + "))");
        } catch (InvalidSyntaxException e) {
            // we should not throw an exception
            printStackTrace(out, e);
        }
        
        if (filter.match(rsr)) {
            // This service is configurable through the configuration admin service
            // Get the configuration admin service
            ServiceReference cmsr = context.getServiceReference(CMADMIN_CLASS);
            if (cmsr != null) {
                ConfigurationAdmin ca= (ConfigurationAdmin) context.getService(cmsr);
                if (ca != null) {
                    try {
                        // Get the services PID
                        String servicePid = (String) rsr.getProperty(org.osgi.framework.Constants.SERVICE_PID);
                        // Get the location of the service's bundle
                        String bundleLocation = rsr.getBundle().getLocation();
                        // Configure the service if it is one we know about
                        if (servicePid.equals("com.ibm.osg.service.log.Log")) {
                            beginConfig(req, res);
                            // getConfiguration with the bundle location gets the configuration for
                            // this PID bound to the service's own bundle.
                            logConfigCM(req, res, ca.getConfiguration(servicePid, bundleLocation));
                            endConfig(req, res);
                        } else if (servicePid.equals("com.ibm.osg.service.http.Http")) {
                            beginConfig(req, res);
                            httpConfigCM(req, res, ca.getConfiguration(servicePid, bundleLocation));
                            endConfig(req, res);
                        } else if (servicePid.equals("com.ibm.osg.service.http.HttpFactory")) {
                            beginConfig(req, res);
                            // The factory case receives the ConfigurationAdmin itself, because it
                            // lists, creates and deletes several configurations rather than
                            // editing one.
                            httpFactoryConfigCM(req, res, ca, servicePid, bundleLocation);
                            endConfig(req, res);
                        }
                    } finally {
                        context.ungetService(cmsr);
                    }
                }
            }
       
        }
    }
    /**
     * Display the password change page
     *
     * @param req    The HTTP Request
     * @param res    The HTTP Response
     */
    void passwordDetail(HttpServletRequest req, HttpServletResponse res, String remoteUser, String errorMessage, boolean good) throws javax.servlet.ServletException, IOException {
        // The checks run in order: UserAdmin must be registered, obtainable, the request must
        // carry a remote user, and that user must exist; each failure prints a notice and no form.
        PrintWriter out = res.getWriter();
        String servletPath = req.getRequestURI();
        try {
            out.print("<br><h2>Change Administrator ID and Password</h2><br>");
            // Get the user admin service
            ServiceReference usr = context.getServiceReference(USERADMIN_CLASS);
            if (usr == null) {
                // User admin service is not registered
                out.print("<h3>UserAdmin service is not registered</h3>");
                out.print("<p>The userid and password cannot be changed");
            } else {
                UserAdmin ua = (UserAdmin) context.getService(usr);
                if (ua == null) {
                    // User admin service cannot be accessed
                    out.print("<h3>UserAdmin service cannot be accessed</h3>");
                    out.print("<p>The userid and password cannot be changed");
                } else {
                    try {
                        if (remoteUser == null) {
                            // Access to SMFAdmin was not authenticated
                            out.print("<h3>Access to SMFAdmin was not authenticated so the RemoteUser cannot be determined</h3>");
                            out.print("<p>The userid and password cannot be changed");
                        } else {
                            // Get the remote user's password
                            User ur = (User) ua.getRole(remoteUser);
                            if (ur == null) {
                                // Remote user cannot be found in the user admin service
                                out.print("<h3>RemoteUser cannot be found in UserAdmin service</h3>");
                                out.print("<p>The userid and password cannot be changed");
                                // Returning here still runs the finally block, so the UserAdmin
                                // service is released.
                                return;
                            }
                            // The stored "password" credential prefills both password fields, so
                            // submitting the form unchanged sends a matching confirmation.
                            String password = (String) ur.getCredentials().get("password");
                            // Display the page
                            out.print("<p><form method=POST action=\"");
                            out.print(servletPath);
                            out.print("\">");
                            out.print("<p><table border=0><tr><td width=50></td><td width=140><b>Administrator ID</b></td><td width=140>");
                            out.print("<input name=\"userid\" type=\"text\" size=\"16\" value=\"");
                            out.print(escapeHtml(remoteUser));
                            out.print("\">");
                            out.print("</td><td width=200></td></tr><tr><td></td><td>");
                            out.print("<b>Password</b></td><td> ");
                            out.print("<input name=\"password\" type=\"password\" size=\"16\" value=\"");
                            out.print(escapeHtml(password));
                            out.print("\"></td><td></td></tr><tr><td></td><td>");
                            out.print("<b>Password</b><br>confirmation</td><td>");
                            out.print("<input name=\"confpass\" type=\"password\" size=\"16\" value=\"");
                            out.print(escapeHtml(password));
                            out.print("\"></td><td align=center>");
                            // The three submit names change, reset and default are what
                            // passwordPost tests to pick its action.
                            out.print("<input type=\"submit\" name=\"change\" value=\"Change\"> ");
                            out.print("<input type=\"submit\" name=\"reset\" value=\"Reset\"> ");
                            out.print("<input type=\"submit\" name=\"default\" value=\"Default\">");
                            out.print("</td></tr>");
                            // A message is shown black when good is true, as passwordPost does for
                            // success, and red otherwise.
                            if (errorMessage != null) {
                                out.print("<tr><td></td><td colspan=2><br><font ");
                                if (!good) {
                                    out.print("color=red");
                                } else {
                                    out.print("color=black");
                                }
                                out.print(">"+escapeHtml(errorMessage)+"</font></td></tr>");
                            }
                            out.print("</table></form>");
                        }
                    } finally {
                        context.ungetService(usr);
                    }
                }
            }
        } catch (Throwable e) {
            out.print("<p><b>Exception while processing request.</b>");
            printStackTrace(out, e);
        }
    }
    /**
     * process GET requests for the change passowrd page
     */
    void passwordGet(HttpServletRequest req, HttpServletResponse res) throws javax.servlet.ServletException, IOException {
        // Shows the form for the authenticated user with no message; passwordDetail does its own
        // error handling, so no try block is needed here.
        res.setContentType(contentType);
        header(req, res);
        passwordDetail(req, res, req.getRemoteUser(), null, false);
        footer(req, res);
    }
    /**
     * process POST requests for the change password page
     */
    void passwordPost(HttpServletRequest req, HttpServletResponse res) throws javax.servlet.ServletException, IOException {
        res.setContentType(contentType);
        PrintWriter out = res.getWriter();
        header(req, res);
        // A null remote user, meaning the request was not authenticated, makes the equals calls
        // below throw; the inner catch turns that into an error message on the page.
        String remoteUser = req.getRemoteUser();
        try {
            // Get the local parameters
            String newUserID = req.getParameter("userid");
            String password = req.getParameter("password");
            String confirmPassword = req.getParameter("confpass");
            // Get the user admin service
            ServiceReference usr = context.getServiceReference(USERADMIN_CLASS);
            if (usr == null) {
                // User admin service is not registered
                out.print("<h3>UserAdmin service is not registered</h3>");
                out.print("<p>The userid and password cannot be changed");
            } else {
                UserAdmin ua = (UserAdmin) context.getService(usr);
                if (ua == null) {
                    // User admin service cannot be found
                    out.print("<h3>UserAdmin service cannot be accessed</h3>");
                    out.print("<p>The userid and password cannot be changed");
                } else {
                    // The label lets a failed lookup or creation leave with break update, which
                    // skips the success message and the reset check but still runs the finally
                    // block that releases the service.
                    update: try {
                        if (req.getParameter("change") != null) {
                            // Change the users userid and password
                            if (password == null || !password.equals(confirmPassword)) {
                                passwordDetail(req, res, remoteUser, "Confirmation failed", false);
                            } else {
                                try {
                                    // When the id is unchanged, only the existing user's password
                                    // credential is replaced.
                                    if (remoteUser.equals(newUserID)) {
                                        // Remote user is not changing
                                        User ur = (User) ua.getRole(newUserID);
                                        if (ur == null) {
                                            // Remote user cannot be found
                                            out.print("<h3>RemoteUser cannot be found in UserAdmin service</h3>");
                                            out.print("<p>The userid and password cannot be changed");
                                            break update;
                                        }
                                        // Set the users password
                                        ur.getCredentials().put("password", password);
                                    } else {
                                        // Remote user is changing
                                        User ur = (User) ua.createRole(newUserID, Role.USER);
                                        if (ur == null) {
                                            // User already exists in the user admin service
                                            out.print("<h3>The selected userid already exists in the UserAdmin service</h3>");
                                            out.print("<p>The userid and password cannot be changed");
                                            break update;
                                        }
                                        // Set the users password
                                        ur.getCredentials().put("password", password);
                                        // Delete the users old login
                                        ua.removeRole(remoteUser);
                                    }
                                    // Display the password page
                                    passwordDetail(req, res, newUserID, "ID and password are changed", true);
                                } catch (Exception e) {
                                    // Print the error message and exception
                                    passwordDetail(req, res, remoteUser, e.toString(), false);
                                    // Besides appearing on the page, the failure is printed to
                                    // standard error.
                                    e.printStackTrace();
                                }
                            }
                        } else if (req.getParameter("default") != null) {
                            // The Default button restores a fixed administrator id and password,
                            // whichever user is logged in.
                            try {
                                String defaultUserID = "smfadmin";
                                String defaultPassword = "password";
                                // If the current user already has the default id, that user is
                                // fetched, or created if missing, and its password is reset;
                                // otherwise the default user is created or fetched and the current
                                // login is removed.
                                if (remoteUser.equals(defaultUserID)) {
                                    // Get the user
                                    User ur = (User) ua.getRole(defaultUserID);
                                    if (ur == null) {
                                        // Create the user
                                        ur = (User) ua.createRole(defaultUserID, Role.USER);
                                    }
                                    // Set the users password
                                    ur.getCredentials().put("password", defaultPassword);
                                } else {
                                    // See if the default user already exists
                                    User ur = (User) ua.createRole(defaultUserID, Role.USER);
                                    if (ur == null) {
                                        // Get the already existing default user
                                        ur = (User) ua.getRole(defaultUserID);
                                    }
                                    // Set the default users password
                                    ur.getCredentials().put("password", defaultPassword);
                                    // Delete the remote user
                                    ua.removeRole(remoteUser);
                                }
                                // Display the password page
                                passwordDetail(req, res, defaultUserID, "ID and password are restored to default values", true);
                            } catch (Exception e) {
                                // Print the error message and exception
                                passwordDetail(req, res, remoteUser, e.toString(), false);
                                e.printStackTrace();
                            }
                        }
                        // A browser sends only the name of the button that was clicked, so at most
                        // one of change, default or reset is normally present; reset just redraws
                        // the form for the current user with no message.
                        if (req.getParameter("reset") != null) {
                            // Reset the page
                            passwordDetail(req, res, remoteUser, null, false);
                        }
                    } finally {
                        context.ungetService(usr);
                    }
                }
            }
        } catch (Throwable e) {
            // Any other failure is logged through the activator and the form is redrawn with the
            // exception text.
            bundle.logError("Exception occurred in SMFAdmin", e);
            // Display exception
            passwordDetail(req, res, remoteUser, e.toString(), false);
        }
        footer(req, res);
    }
  
    /**
     * Configure the log service using latest config admin interface
     */
    void logConfigCM(HttpServletRequest req, HttpServletResponse res, Configuration config) throws IOException {
        // Reads the log configuration, applies the submitted fields when "configure" is present,
        // and then draws the fields with the resulting values.
        PrintWriter out = res.getWriter();
        boolean changed = false;
        Integer otmp;
        // Get the configuration properties
        Dictionary dict = config.getProperties();
        // getProperties returns null for a configuration that has never been updated, so an empty
        // table stands in and the defaults below apply.
        if (dict == null){
             dict = new java.util.Hashtable();
        }
        // Get the current log size
        otmp = (Integer) dict.get(LogSize);
        // With nothing stored, the size defaults to 100 entries and the threshold to LOG_DEBUG,
        // the most verbose level.
        int logsize = (otmp == null) ? 100 : otmp.intValue();
        // Get the current log threshold
        otmp = (Integer) dict.get(LogThreshold);
        int logthreshold = (otmp == null) ? LogService.LOG_DEBUG : otmp.intValue();
        // See if the Configure button was pressed
        if (req.getParameter("configure") != null) {
            // Get and validate the log size
            String lsize = req.getParameter("logsize");
            // The label lets a parse failure skip the range check; logsize then keeps its stored
            // or default value.
            sizeCheck: if (lsize != null) {
                try {
                    logsize = Integer.parseInt(lsize.trim());
                } catch (NumberFormatException e) {
                    failedToConfigure(out, "Invalid Log Size: " + e.getMessage(), "Log Size");
                    break sizeCheck;
                }
                // Sizes from 10 to 2000 inclusive are accepted; e.g. "5" prints the range message
                // and leaves the dictionary alone, but logsize is still 5, so the field is redrawn
                // showing 5.
                if (logsize >= 10 && logsize <=2000) {
                // Set the log size to it
                    Integer newLogSize = new Integer(logsize);
                    // The value is written only when it differs from the stored one, so changed is
                    // true only for a real change.
                    if (!newLogSize.equals(dict.get(LogSize))) {
                        dict.put(LogSize, newLogSize);
                        changed = true;
                        out.print("Log Size has been changed.<br>");
                    }
                }  else {
                         failedToConfigure(out, "Invalid Log Size: must be in the range 10-2000", "Log Size");
                }
            }
            // Get and validate the log threshold
            String lthreshold = req.getParameter("logthreshold");
            thresholdCheck: if (lthreshold != null) {
                try {
                    logthreshold = Integer.parseInt(lthreshold.trim());
                } catch (NumberFormatException e) {
                    failedToConfigure(out, "Invalid Log Threshold: " + e.getMessage(), "Log Threshold");
                    break thresholdCheck;
		        } 
		        // Accepts levels from LOG_ERROR to LOG_DEBUG inclusive, the four levels offered as
		        // radio buttons below.
		        if (logthreshold >= LogService.LOG_ERROR && logthreshold <= LogService.LOG_DEBUG) {
                    // Set the log threshold
                    Integer newLogThreshold = new Integer(logthreshold);
                    if (!newLogThreshold.equals(dict.get(LogThreshold))) {
                        dict.put(LogThreshold, newLogThreshold);
                        changed = true;
                        out.print("Log Threshold has been changed.<br>");
                    }
		        } else {
                    failedToConfigure(out, "Invalid Log Threshold: must be one of the LogService defined Log levels", "Log Threshold");
		     }
            }
            // A single update stores both fields after both have been checked, and only when
            // something actually changed.
            if (changed) {
                // Finished setting the properties
                // Set the service's new configuration
               config.update(dict);
            }
        }
        // Display the Log Service configuration
        out.print("<p><b>Log Size:</b> <input name=\"logsize\" type=\"text\" size=\"6\" value=\"");
        out.print(logsize);
        out.print("\"> entries");
        // Each radio button carries the numeric level as its value, which is parsed as
        // logthreshold on the next submit; the current level is checked.
        out.print("<p><b>Log Threshold:</b> <input type=\"radio\" name=\"logthreshold\" value=\"");
        out.print(LogService.LOG_ERROR);
        out.print("\"");
        if (logthreshold == LogService.LOG_ERROR) {
            out.print(" CHECKED");
        }
        out.print(">Error");
        out.print(" <input type=\"radio\" name=\"logthreshold\" value=\"");
        out.print(LogService.LOG_WARNING);
        out.print("\"");
        if (logthreshold == LogService.LOG_WARNING) {
            out.print(" CHECKED");
        }
        out.print(">Warning");
        out.print(" <input type=\"radio\" name=\"logthreshold\" value=\"");
        out.print(LogService.LOG_INFO);
        out.print("\"");
        if (logthreshold == LogService.LOG_INFO) {
            out.print(" CHECKED");
        }
        out.print(">Informational");
        out.print(" <input type=\"radio\" name=\"logthreshold\" value=\"");
        out.print(LogService.LOG_DEBUG);
        out.print("\"");
        if (logthreshold == LogService.LOG_DEBUG) {
            out.print(" CHECKED");
        }
        out.print(">Debug");
    }

    /**
     * Configure the http service using latest config admin interface
     */
    void httpConfigCM(HttpServletRequest req, HttpServletResponse res, Configuration config) throws IOException {
        // Edits the minimum and maximum thread counts and the thread priority of the single HTTP
        // service configuration, in the same read, apply and draw order as logConfigCM.
        PrintWriter out = res.getWriter();
        boolean changed = false;
        Integer otmp;
        // Get the configuration properties
        Dictionary dict = config.getProperties(); 
        if (dict == null) {
             dict = new java.util.Hashtable();
        }
        // Get the current minimum threads
        otmp = (Integer) dict.get(httpMinThreadsKey);
        // Defaults when nothing is stored: 4 minimum threads, 20 maximum, and
        // Thread.NORM_PRIORITY.
        int minthreads = (otmp == null) ? 4 : otmp.intValue();
        // Get the current maximum threads
        otmp = (Integer) dict.get(httpMaxThreadsKey);
        int maxthreads = (otmp == null) ? 20 : otmp.intValue();
        // Get the current managed service thread priority
        otmp = (Integer) dict.get(httpThreadPriorityKey);
        int priority = (otmp == null) ? Thread.NORM_PRIORITY : otmp.intValue();
        // See if the Configure button was pressed
        if (req.getParameter("configure") != null) {
            // Get and validate the minimum threads
            boolean notANumber = false;
            String mnthds = req.getParameter("minthreads");
            if (mnthds != null) {
                try {
                    minthreads = Integer.parseInt(mnthds.trim());
                } catch (NumberFormatException e) {
                    failedToConfigure(out, "Invalid Min Threads: " + e.getMessage(), "Min Threads");
                    notANumber = true;
                } 
		        // A parse failure has already printed its message and leaves minthreads at its
		        // previous value, so the range message is shown only for a real number outside 0
		        // to 63.
		        if ((minthreads < 0 || minthreads > 63)  && !notANumber) {
                    failedToConfigure(out, "Invalid Min Threads: must be in the range 0-63", "Min Threads");
                }
            }
            // Get and validate the maximum threads
            notANumber = false;
            String mxthds = req.getParameter("maxthreads");
	        if (mxthds != null) {
		        try {
			        maxthreads = Integer.parseInt(mxthds.trim());
		        } catch (NumberFormatException e) {
                    failedToConfigure(out, "Invalid Max Threads: " + e.getMessage(), "Max Threads");
                    notANumber = true;
		        } 
                // Same check for the maximum; on a parse failure maxthreads keeps its previous
                // value.
                if ((maxthreads < 0 || maxthreads > 63) && !notANumber) {
                    failedToConfigure(out, "Invalid Max Threads: must be in the range 0-63", "Max Threads");
		        }
            }
	        // See if min is bigger than max
            if (minthreads > maxthreads) {
                failedToConfigure(out, "Min Threads cannot be greater than Max Threads", "Min and Max Threads");
            }else if (minthreads >= 0 && maxthreads <= 63) {
                // With min not above max, both are in the range 0-63
                Integer newmin = new Integer(minthreads);
                // Each bound is written only if it differs from the stored value.
                if (!newmin.equals(dict.get(httpMinThreadsKey))) {
                    // Change the minumum threads
                    dict.put(httpMinThreadsKey, newmin);
                    changed = true;
                    out.print("Min Threads has been changed.<br>");
                }
                Integer newmax = new Integer(maxthreads);
                if (!newmax.equals(dict.get(httpMaxThreadsKey))) {
                    // Change the maximum threads
                    dict.put(httpMaxThreadsKey, newmax);
                    changed = true;
                    out.print("Max Threads has been changed.<br>");
                }
            }
            // Get and validate the priority
            String prty = req.getParameter("threadpriority");
            // The label lets a parse failure skip the range check.
            priorityCheck: if (prty != null) {
                try {
                    priority = Integer.parseInt(prty.trim());
                } catch (NumberFormatException e) {
                    failedToConfigure(out, "Invalid Thread Priority: " + e.getMessage(), "Thread Priority");
                   break priorityCheck;
                } if (priority >= Thread.MIN_PRIORITY && priority <= Thread.MAX_PRIORITY) {
                    // Set the new max thread priority
                    Integer newPriority = new Integer(priority);
                    if (!newPriority.equals(dict.get(httpThreadPriorityKey))) {
                        dict.put(httpThreadPriorityKey, newPriority);
                        changed = true;
                        out.print("Thread Priority has been changed.<br>");
                    }
                } else {
                   failedToConfigure(out, "Invalid Thread Priority: must be in the range " + Thread.MIN_PRIORITY + "-" + Thread.MAX_PRIORITY, "Thread Priority");
                
                }
            }
            // One update after all three fields are checked, and only when a value changed.
            if (changed) {
                 config.update(dict);
            }
        }
        // Display the required configuration
        out.print("<p><b>Min Threads:</b> <input name=\"minthreads\" type=\"text\" size=\"6\" value=\"");
        out.print(minthreads);
        out.print("\">");
        out.print("<p><b>Max Threads:</b> <input name=\"maxthreads\" type=\"text\" size=\"6\" value=\"");
        out.print(maxthreads);
        out.print("\">");
        out.print("<p><b>Thread Priority:</b> <select name=\"threadpriority\" size=\"1\" >");
        // Options carry no value attribute, so the browser submits the option's text, the number
        // itself, which is what the priority parsing above expects.
        for (int i = Thread.MIN_PRIORITY; i <= Thread.MAX_PRIORITY; i++) {
            out.print("<option");
            if (priority == i) {
                out.print(" selected");
            }
            out.print(">" + i);
        }
        out.print("</select>");
    }

    /**
     * Configure the http ports of the http service factory using latest config admin interface
     */
    synchronized void httpFactoryConfigCM(HttpServletRequest req, HttpServletResponse res, ConfigurationAdmin ca, String servicePid, String bundleLocation) throws IOException {
	// Two modes. With "configure" present, it walks the submitted rows (pid0, port0, scheme0 and
	// so on) until the first missing pidN, updating or deleting each configuration, and may create
	// one new factory configuration from the add-port fields. Without it, it lists the factory's
	// configurations. Either way it then draws the add-port table.
	int row = 0;
	Integer port, timeout, ranking;
	String pid = null, scheme, value;
        PrintWriter out = res.getWriter();
        boolean changed = false;
	// Defaults that fill the add-port row when it is drawn blank or after an error.
	scheme = "http";
        String newport = "";
        Integer nwport = null;
        String newscheme = "http";
        String newtimeout = "30";
        Integer nwtimeout = null;
        String newranking = "0";
        Integer nwranking = null;
	// number of port rows displayed
	int count = 0;

        // See if the Configure button was pressed
        if (req.getParameter("configure") != null) {
	    boolean configurationFinished = false;
	    boolean errorInConfig;
	    // Cleared so duplicate detection covers only this submission: each accepted row adds its
	    // port, and a later row or the new port reusing it gets Failure_Port_Already_Exists.
	    existingPorts.removeAllElements();
            while (!configurationFinished) {
		// The table header is written before the first row is read, so the table is opened even if
		// no rows were submitted; it is closed after the loop.
		if (row==0) {
                  displayTableHeader(out);
		}
		errorInConfig = false;
		boolean modified = false;
		boolean deleted = false;
                
                value = null;
                port = null;
                scheme = null;
                timeout = null;
                ranking = null;
		// The hidden pidN field written by displayRow names the configuration this row edits.
		pid = req.getParameter("pid"+row);
		// Get configuration for the port
		if (pid != null) {
			Configuration cfg = ca.getConfiguration(pid);
			Dictionary dict = cfg.getProperties();
			if (dict==null) dict = new Hashtable();
			Integer otmp = (Integer) dict.get(httpPortKey);
			// Stored values, with defaults 80, http, 30 and 0, are kept so that a row with errors
			// can be redrawn with what is saved.
			int tmpport = (otmp == null) ? 80 : otmp.intValue();
			String otmp2 = (String) dict.get(httpSchemeKey);
			String tmpscheme = (otmp2 == null) ? "http" : otmp2;
			otmp = (Integer) dict.get(httpTimeoutKey);
			int tmptimeout = (otmp == null) ? 30 : otmp.intValue();
			otmp = (Integer) dict.get("service.ranking");
			int tmpranking = (otmp == null) ? 0 : otmp.intValue();
			// A checked box submits a value and an unchecked one submits nothing, so a non-null
			// value means delete.
			value =  req.getParameter("delete"+row);
			// If the delete box is checked, delete it
			if (value!=null) {
				// okToDelete refuses when every submitted row is marked; the refusal message is
				// kept in value and shown by displayError.
				if (okToDelete(req)) {
					existingPorts.removeElement(dict.get(httpPortKey));
				        cfg.delete();
					deleted = true;
				} else {
                                        errorInConfig = true;
                				         value = "You can not delete all ports!";
					
				}
			} else {
			     // validatePort returns a negative code for a bad port; a valid port is compared
			     // with the stored Integer and recorded in existingPorts.
			     port = validatePort(req.getParameter("port"+row));
			     if (port.intValue()<0) {
		       	        errorInConfig = true;
			     } else {
				if (!port.equals(dict.get(httpPortKey))) {
                   		         // Port is changed
                                         dict.put(httpPortKey, port);
                                         modified = true;
			     	}
				existingPorts.addElement(port);
			     }
                                 
			     // The scheme comes from a select box, so it is null only if the field is missing;
			     // the placeholder text then fails displayError's http or https test and is
			     // printed as the message.
			     scheme = req.getParameter("scheme"+row);
                                if (scheme != null) {
			          if (!scheme.equals(dict.get(httpSchemeKey))) {
                		         // Scheme is changed
                                	 dict.put(httpSchemeKey, scheme);
                                	 modified = true;
                          	 }
                                } else {
                                    	scheme = "Programming error - scheme is null";
		       	            errorInConfig = true;
				}
                        // A missing timeout field validates as 0, because validateTimeout returns
                        // 0 for null.
                        timeout = validateTimeout(req.getParameter("timeout"+row));
			     if (timeout.intValue()<0) {
		       	        errorInConfig = true;
			     } else if (!timeout.equals(dict.get(httpTimeoutKey))) {
                               // Timeout is changed
                                dict.put(httpTimeoutKey, timeout);
                                modified = true;
			     }
			     // validateRanking returns null only for non-numeric text; any integer, including
			     // a negative one, is accepted.
			     ranking = validateRanking(req.getParameter("ranking"+row));
			     if (ranking == null) {
		       	        errorInConfig = true;
			     } else {
				    otmp = (Integer) dict.get("service.ranking");
		             	if ((otmp == null) || (!ranking.equals(otmp))) {
                               	// Ranking is changed
                               	dict.put("service.ranking", ranking);
                               	modified = true;
                        	}
			      }
			}
                        // On any error the row's changes are not saved: displayError lists the
                        // problems, and the row is redrawn from the stored values so the form
                        // matches what is in force.
                        if (errorInConfig) {
			    // Show the error and the stored values of this port
			    displayError(out, port, scheme, timeout, ranking, value);
			    displayRow(out,row,new Integer(tmpport).toString(), tmpscheme, new Integer(tmptimeout).toString(), new Integer(tmpranking).toString(), pid);
			    count++;
			} else {
				// No errors - write out the current values
				if (!deleted) {
				    // Without errors, a kept row is redrawn with the submitted values and saved
				    // only if something changed; a deleted row is not drawn.
				    displayRow(out,row,port.toString(), scheme, timeout.toString(), ranking.toString(), pid);
				    count++;
				}
				if (modified) cfg.update(dict);
			}
		} else {
			// The first missing pidN ends the pass, and row then holds the index for a newly added
			// port, e.g. rows 0 to 2 leave row at 3.
			configurationFinished = true;
			break;
		}
	
		row++;
	    }
	    // Display the new port parameters
            changed = false;
	    // See if the Configure button was pressed
	    if (req.getParameter("configure") != null) {
		    // Holds the properties for a port to be added; it is only used if every field is
		    // valid.
		    Hashtable props = new Hashtable();
		    // Get and validate the port
                    newport = req.getParameter("newport");
                    // An empty port field means no port is being added, and the rest of the
                    // add-port fields are ignored.
                    if (!newport.equals("")) { 
		    nwport = validatePort(newport);
		    // Here changed means the new port has an error: it is reset before this block, set by
		    // any invalid field, and used below to redraw the add-port row with the error and the
		    // typed input.
		    if (nwport.intValue()<0) {
			changed = true;
		    } else {
		    	props.put(httpPortKey, nwport);
		    }
		    // Get and validate the scheme
		    newscheme = req.getParameter("newscheme");
                        if (newscheme!= null) {
		        	props.put(httpSchemeKey, newscheme);
                        } else {
			    newscheme = "Programming error - scheme is null";
		    	    changed = true;
                        }
		    // Get and validate the timeout
		    newtimeout = req.getParameter("newtimeout");
		    nwtimeout = validateTimeout(newtimeout);
		    if (nwtimeout.intValue()<0) {
			changed = true;
		    } else {
		    	props.put(httpTimeoutKey, nwtimeout);
		    }
		    // Get and validate the ranking
		    newranking = req.getParameter("newranking");
		    nwranking = validateRanking(newranking);
		    if (nwranking == null) {
			changed = true;
		    } else {
		    	props.put("service.ranking", nwranking);
		    }
	            Configuration cfg = null;
		    // A new factory configuration bound to the service's bundle is created and updated
		    // with the collected properties only when all fields were valid.
		    if (!changed) {
			// Create the configtuation
			cfg = ca.createFactoryConfiguration("com.ibm.osg.service.http.HttpFactory",
			bundleLocation);
			// Finished setting the properties
			// Set the service's new configuration
			cfg.update(props);
			// The new port is recorded and drawn as row number row with its new PID, so the next
			// submit sends it as pidN.
			existingPorts.addElement(nwport);
                        // Display this added port
               		out.print("<tr><td colspan=5><font color=\"blue\">Port " + newport + " is being created.</font></td></tr>");
                        displayRow(out,row,newport, newscheme, newtimeout, newranking, cfg.getPid());
			count++;
		    }
                }
	    }
	} else {
	    // Display the current HTTP port configuration
            Configuration[] configs = null;
            try {
	        // Lists every configuration created under the factory PID; the result is null when
	        // there are none.
	        configs =  ca.listConfigurations("(service.factoryPid="+servicePid+")");
	    } catch (org.osgi.framework.InvalidSyntaxException e) {
		// we should not throw an exception
		 printStackTrace(out, e);
	    }
	    if (configs != null) {
	    for (int i=0; i< configs.length; i++) {
	        Dictionary dict = configs[i].getProperties();
		if (dict==null) dict=new Hashtable();
		// Get the value for the port and set it
	        if (i==0) {
                 // The header is written only when at least one configuration exists.
                 displayTableHeader(out);
		}
		Integer otmp = (Integer) dict.get(httpPortKey);
        	int tmpport = (otmp == null) ? 80 : otmp.intValue();
		String otmp2 = (String) dict.get(httpSchemeKey);
        	String tmpscheme = (otmp2 == null) ? "http" : otmp2;
		otmp = (Integer) dict.get(httpTimeoutKey);
        	int tmptimeout = (otmp == null) ? 30 : otmp.intValue();
		otmp = (Integer) dict.get("service.ranking");
        	int tmpranking = (otmp == null) ? 0 : otmp.intValue();
		pid = (String) dict.get("service.pid");
		// The delete box is left off when exactly one port exists and the framework property
		// allowing default ports is absent, matching the rule okToDelete enforces on submit.
		if (configs.length !=1 || context.getProperty("com.ibm.osg.service.http.defaultports")!=null) {
		   displayRow(out,i,new Integer(tmpport).toString(),tmpscheme,new Integer(tmptimeout).toString(),new Integer(tmpranking).toString(),pid);
		   count++;
		} else {
		   // the only configured port cannot be deleted
		   displayRow(out,i,new Integer(tmpport).toString(),tmpscheme,new Integer(tmptimeout).toString(),new Integer(tmpranking).toString(),pid,false);
		   count++;
		}
	    }
	    }
	} 

	out.print("</table>");

        // Counts only rows actually drawn; with none, the page says the default ports are active.
        if (count==0) {
                    out.print("<b>No ports are configured.  Default ports are currently active.</b>");
        }
	    
        // The add-port table is drawn in both modes, filled with the rejected input after an
        // error, otherwise blank with timeout 30 and ranking 0.
        out.print("<h3>Add a Port:</h3><br>");
        out.print("<table border=1>");
        out.print("<th>Port<br><small>0 - 65535</small></th>");
        out.print("<th>Scheme</th>");
        out.print("<th>Timeout<br><small>0 - 600 seconds</small></th>");
        out.print("<th>Service<br>Ranking</th>");
	    // The rejected new-port values are escaped into the inputs so the user can correct them
	    // rather than retype them.
	    if (changed) {
                    // Display the new port parameters
		    displayError(out, nwport, newscheme, nwtimeout, nwranking, null);
			out.print("<tr>");
			// Display the port number
			out.print("<td><input name=\"newport\" type=\"text\" size=\"6\" value=\"" + escapeHtml(newport) + "\"></td>");
			// Display the scheme
	        out.print("<td><select name=\"newscheme\" size=\"1\" value=\""+escapeHtml(newscheme)+"\">");
                    out.print("<option selected>http");
                    out.print("<option>https");
	        out.print("</select></td>");
			// Display the timeout
			out.print("<td><input name=\"newtimeout\" type=\"text\" size=\"6\" value=\"" + escapeHtml(newtimeout) + "\"></td>");
			// Display the ranking
			out.print("<td><input name=\"newranking\" type=\"text\" size=\"6\" value=\"" + escapeHtml(newranking) + "\"></td>");
		    out.print("</tr>");
		} else {
		    out.print("<tr>");
                    out.print("<td><input name=\"newport\" type=\"text\" size=\"6\" value=\"\"></td>");
                    out.print("<td><select name=\"newscheme\" size=\"1\" value=\"http\">");
                    out.print("<option selected>http");
                    out.print("<option>https");
                    out.print("</select></td>");
                    out.print("<td><input name=\"newtimeout\" type=\"text\" size=\"6\" value=\"30\"></td>");
                    out.print("<td><input name=\"newranking\" type=\"text\" size=\"6\" value=\"0\"></td>");
                    out.print("</tr>");
		}
        out.print("</table>");
    }

    /**
     * Returns the port, or -1 for non-numeric text, -2 outside 0 to 65535, -3 if existingPorts
     * already holds it; e.g. " 8080 " gives 8080, "70000" gives -2, "abc" gives -1. A null value
     * returns 0, not a failure.
     */
    private Integer validatePort(String value) {
	    int returnValue = 0;
            if (value != null) {
                    try {
                        returnValue = Integer.parseInt(value.trim());
                    } catch (NumberFormatException e) {
                        returnValue = Failure_NAN;
			return new Integer(returnValue);
                    }
		    if (returnValue <0 || returnValue >65535) {
			returnValue = Failure_Range_Error;
		    } else {
	     		if (existingPorts.contains(new Integer(returnValue))) {
		    		returnValue = Failure_Port_Already_Exists;
	    		}
		    }
            } 
	    return new Integer(returnValue);
    }

    /**
     * Returns 0 to 600 seconds as given, -1 for non-numeric text, -2 out of range (e.g. "900"),
     * and 0 for a null value.
     */
    private Integer validateTimeout(String value) {
	    int returnValue = 0;
            if (value != null) {
                    try {
                        returnValue = Integer.parseInt(value.trim());
                    } catch (NumberFormatException e) {
                        returnValue = Failure_NAN;
                        return new Integer(returnValue);
                    }
		    if (returnValue <0 || returnValue >600) {
			returnValue = Failure_Range_Error;
		    }
            } 
	    return new Integer(returnValue);
    }

    /**
     * Returns null for non-numeric text and 0 for a null value; any other integer is accepted as
     * it is.
     */
    private Integer validateRanking(String value) {
	    int returnValue = 0;
            if (value != null) {
                    try {
                        returnValue = Integer.parseInt(value.trim());
                    } catch (NumberFormatException e) {
                        return null;
                    }
		    // Don't seem to be any range errors for Ranking
            } 
	    return new Integer(returnValue);

    }

    /**
     * Draws a row with its delete checkbox.
     */
    private void displayRow(PrintWriter out, int indx, String port, String scheme, String timeout, String ranking, String pid) {
        displayRow(out, indx, port, scheme, timeout, ranking, pid, true);
    }

    /**
     * Field names carry the row index (portN, schemeN, timeoutN, rankingN, deleteN, pidN), which
     * is the scheme httpFactoryConfigCM reads back. scheme must be non-null; a value other than
     * http or https marks no option, so the browser shows the first.
     */
    private void displayRow(PrintWriter out, int indx, String port, String scheme, String timeout, String ranking, String pid, boolean deleteButton) { 
	        out.print("<tr>");
                    out.print("<td>");
                        out.print("<input name=\"port" + indx + "\" type=\"text\" size=\"6\" value=\"");
                             out.print(escapeHtml(port));
                    out.print("\"></td>");
                    out.print("<td>");
                        out.print("<select name=\"scheme" + indx + "\"" + " size=\"1\">");
                            out.print("<option ");
                            if (scheme.equals("http")) out.print(" selected");
                            out.print(">http");
                            out.print("<option ");
                            if (scheme.equals("https")) out.print(" selected");
                            out.print(">https");
                        out.print("</select>");
                    out.print("</td>");
                    out.print("<td>");
                        out.print("<input name=\"timeout" + indx + "\"" + " type=\"text\" size=\"6\" value=\"");
                            out.print(escapeHtml(timeout));
                    out.print("\"></td>");
                    out.print("<td>");
                        out.print("<input name=\"ranking" + indx + "\"" + " type=\"text\" size=\"6\" value=\"");
                            out.print(escapeHtml(ranking));
                    out.print("\"></td>");
                    out.print("<td>");
                        if (deleteButton) out.print("<input name=\"delete" + indx + "\" type=\"checkbox\"> ");
                    out.print("</td>");
                    out.print("<td><input name=\"pid" + indx + "\" type=\"hidden\" value=\"");
                        out.print(escapeHtml(pid));
            		out.print("\"></td>");
                out.print("</tr>");
    }

    /**
     * A delete message, when given, is the only thing reported; otherwise every invalid field is
     * listed. The callers pass non-null port, scheme and timeout here, since the validators never
     * return null for these and a missing scheme is replaced by a message.
     */
    public void displayError(PrintWriter out, Integer port, String scheme, Integer timeout, Integer ranking, String deleteError) {
                out.print("<tr><td colspan=\"5\"><font color=\"red\">");
                if (deleteError != null) {
                    this.failedToConfigure(out, deleteError, "Delete");
                } else {
                    if (port.intValue()<0) {
                        switch (port.intValue()) {
                            case Failure_NAN :
                                this.failedToConfigure(out, "Invalid Port: Not a number", "Port");
                            break;

                            case Failure_Range_Error :
                                this.failedToConfigure(out, "Invalid Port: Out of range","Port");
                            break;
                            case Failure_Port_Already_Exists: 
                                this.failedToConfigure(out, "Invalid Port: Port already exists", "Port");
                            break;
                        }
                    }
                    // Any scheme other than http or https is printed as the message itself.
                    if (!scheme.equals("http") && !scheme.equals("https")) {
                        this.failedToConfigure(out, scheme, "Scheme");
                    }
                    if (timeout.intValue()<0) {
                        switch (timeout.intValue()) {
                            case Failure_NAN :
                                this.failedToConfigure(out, "Invalid Timeout: Not a number","Timeout");
                            break;
                            case Failure_Range_Error :
                                this.failedToConfigure(out, "Invalid Timeout: Out of range","Timeout");
                            break;
                        }
                    }
                    if (ranking == null) {
                        this.failedToConfigure(out, "Invalid Ranking: Not a number","Ranking");
                    }
        	}
                out.print("</font></td></tr>");
    }
	
    /**
     * Opens the port table without closing it; httpFactoryConfigCM writes the rows and the closing
     * tag.
     */
    private void displayTableHeader(PrintWriter out) {
        out.print("<table border=1>");
        out.print("<th>Port<br><small>0 - 65535</small></th>");
        out.print("<th>Scheme</th>");
        out.print("<th>Timeout<br><small>0 - 600 seconds</small></th>");
        out.print("<th>Service<br>Ranking</th>");
        out.print("<th>Delete</th>");
    }

    /**
     * With the default-ports framework property set, any port may be deleted, since the HTTP
     * service then has ports of its own to fall back on.
     */
    private boolean okToDelete(HttpServletRequest req) {
	    // With default ports configured, every port may be deleted
	    if (context.getProperty("com.ibm.osg.service.http.defaultports")!=null) return true;
	    boolean done = false;
	    int numDeleted = 0;
	    int tmpCntr = 0;
	    // Counts the submitted rows up to the first missing pidN and how many of them are checked
	    // for delete; e.g. 2 rows with both checked gives 2 of 2, so deletion is refused, while 1
	    // of 2 is allowed.
	    while (!done) {
		if (req.getParameter("pid"+tmpCntr)!=null) {
			if (req.getParameter("delete"+tmpCntr)!=null) {
			     numDeleted++;
			}
			tmpCntr++;
		} else {
			done = true;
		}
  	 
	    }
	    if (numDeleted==tmpCntr) return false;
	    return true;
    }
    private static String escapeHtml(String s) {
        // String.valueOf turns null into the text "null", so a null argument prints as that word
        // instead of throwing.
        String v = String.valueOf(s);
        StringBuffer buf = new StringBuffer(v.length());
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            // Replaces the five characters that carry meaning in HTML text and quoted attributes,
            // e.g. a"b<c becomes a&quot;b&lt;c, so values cannot end an attribute or open a tag.
            switch (c) {
            case '&': buf.append("&amp;"); break;
            case '<': buf.append("&lt;"); break;
            case '>': buf.append("&gt;"); break;
            case '"': buf.append("&quot;"); break;
            case '\'': buf.append("&#39;"); break;
            default: buf.append(c);
            }
        }
        return buf.toString();
    }
}
