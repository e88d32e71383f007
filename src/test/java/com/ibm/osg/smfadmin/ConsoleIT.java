/*
 * Checks the console's HTML pages against the live framework: the bundle and service listings, the
 * detail pages, lifecycle actions posted as forms, the log page, and the console's return after
 * the HTTP bundle restarts. Expected text is built from bundle IDs and locations read through the
 * Console rule, so assertions do not depend on fixed IDs. All tests share one framework. Tests
 * that stop a bundle start it again, and bundleLifecycle uninstalls the bundle it installed, so
 * later tests see the starting set.
 */
package com.ibm.osg.smfadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.ClassRule;
import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * The console's pages: bundles, bundle and service detail, the bundle lifecycle, the log, and the
 * HttpService coming and going.
 */
public class ConsoleIT {
    @ClassRule
    public static final Console console = new Console("console");

    /** The table row of the bundle with this ID. */
    static String row(String page, long id) {
        // A row runs from the cell holding the ID to the next "</td><tr>" after it.
        int start = page.indexOf("<td>" + id + "</td>");
        assertTrue("no row for bundle " + id, start >= 0);
        return page.substring(start, page.indexOf("</td><tr>", start));
    }

    @Test
    public void adminPageListsBundlesAndServices() throws Exception {
        Console.Page page = console.get("/smfadmin");
        assertEquals(200, page.code);
        Bundle log = console.bundle("org.apache.felix.log");
        // The row shows the state, a link to the detail page with the location as its text, and
        // the bundle's name and version.
        assertTrue(row(page.body, log.getBundleId()).contains("Running</td><td><A href=\"/smfadmin?bundle&bundleid="
                + log.getBundleId() + "\">" + log.getLocation() + "</a></td><td>Apache Felix Log Service 1.0.1"));
        assertTrue(row(page.body, log.getBundleId()).contains("name=\"stop\""));
        // no buttons for the system bundle, the SMFAdmin bundle and the HTTP bundle
        assertFalse(row(page.body, 0).contains("<form"));
        assertFalse(row(page.body, console.bundle("com.ibm.osg.smfadmin").getBundleId()).contains("<form"));
        assertFalse(row(page.body, console.bundle("org.apache.felix.http.jetty").getBundleId()).contains("<form"));
        assertTrue(page.body.contains("name=\"install\""));
        assertTrue(page.body.contains("<h3>Registered Services</h3>"));
        assertTrue(page.body.contains(">org.osgi.service.http.HttpService</a>"));

        // The console also serves static images; the body is read as ISO-8859-1, so the GIF header
        // compares as text.
        Console.Page banner = console.get("/smfadmin/images/banner.gif");
        assertEquals(200, banner.code);
        assertEquals("image/gif", banner.type);
        assertTrue(banner.body.startsWith("GIF89a"));
    }

    @Test
    public void bundleDetail() throws Exception {
        Bundle log = console.bundle("org.apache.felix.log");
        String page = console.get("/smfadmin?bundle&bundleid=" + log.getBundleId()).body;
        assertTrue(page.contains("Identity: </td><td>" + log.getLocation()));
        assertTrue(page.contains("ID: </td><td>" + log.getBundleId()));
        assertTrue(page.contains("Status: </td><td>Running"));
        assertTrue(page.contains("<h3>Registered Services</h3>"));
        assertTrue(page.contains(">org.osgi.service.log.LogReaderService</a>"));

        page = console.get("/smfadmin?bundle&bundleid=" + console.bundle("com.ibm.osg.smfadmin").getBundleId()).body;
        // The console bundle registers no services but uses the HttpService, which is listed as a
        // dependency.
        assertTrue(page.contains("<h3>No Registered Services</h3>"));
        assertTrue(page.contains("<h3>Service Dependencies</h3>"));
        assertTrue(page.contains(">org.osgi.service.http.HttpService</a>"));

        // An unknown ID and an ID that is not a number give the same message.
        assertTrue(console.get("/smfadmin?bundle&bundleid=9999").body.contains("Invalid Bundle ID"));
        assertTrue(console.get("/smfadmin?bundle&bundleid=x").body.contains("Invalid Bundle ID"));
    }

    @Test
    public void serviceDetail() throws Exception {
        // Detail pages are keyed by service.id, which is read from the framework.
        long id = console.serviceId("(objectClass=org.osgi.service.log.LogReaderService)");
        String page = console.get("/smfadmin?service&serviceid=" + id).body;
        assertTrue(page.contains("<tr><td>org.osgi.service.log.LogReaderService</td>"));
        Bundle log = console.bundle("org.apache.felix.log");
        assertTrue(page.contains("Registered by bundle: <A href=\"/smfadmin?bundle&bundleid=" + log.getBundleId() + "\">"
                + log.getLocation()));
        assertTrue(page.contains("<h3>Dependent Bundles</h3>"));
        // The console bundle appears among the bundles using the log reader.
        assertTrue(page.contains(">" + console.bundle("com.ibm.osg.smfadmin").getLocation() + "</a>"));

        assertTrue(console.get("/smfadmin?service&serviceid=99999").body.contains("Invalid Service."));
    }

    @Test
    public void bundleLifecycle() throws Exception {
        // Builds a bundle jar that holds only a manifest, so installing it needs no build output.
        File jar = new File("target/it-lifecycle.jar");
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        main.putValue("Bundle-ManifestVersion", "2");
        main.putValue("Bundle-SymbolicName", "it.lifecycle");
        // Closing the stream writes the jar with its manifest and no entries.
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
        String location = jar.toURI().toString();

        // The spaces around the location show that the console trims the identity field before
        // installing.
        String page = console.post("/smfadmin", "install", "Install", "identity", " " + location + " ").body;
        assertTrue(page.contains("Bundle " + location + " installed."));
        // The ID is looked up by symbolic name because the framework assigns it.
        long id = console.bundle("it.lifecycle").getBundleId();
        assertTrue(row(page, id).contains("Installed"));

        page = console.post("/smfadmin", "start", "Start", "bundleid", "" + id).body;
        assertTrue(page.contains("Bundle " + location + " started."));
        assertTrue(row(page, id).contains("Running"));

        page = console.post("/smfadmin", "stop", "Stop", "bundleid", "" + id).body;
        assertTrue(page.contains("Bundle " + location + " stopped."));
        // A stopped bundle returns to Resolved, having been resolved when it started.
        assertTrue(row(page, id).contains("Resolved"));

        // The update reloads the bundle from its own location.
        page = console.post("/smfadmin", "update", "Update", "bundleid", "" + id).body;
        assertTrue(page.contains("Bundle " + location + " updated."));

        page = console.post("/smfadmin", "uninstall", "Uninstall", "bundleid", "" + id).body;
        assertTrue(page.contains("Bundle " + location + " uninstalled."));
        // After the uninstall, the bundle's ID cell is gone from the listing.
        assertFalse(page.contains("<td>" + id + "</td>"));
    }

    @Test
    public void lifecycleErrors() throws Exception {
        // The location names no file, and the exception page must show it escaped, with no bundle
        // list.
        String page = console.post("/smfadmin", "install", "Install", "identity", "file:/no/such/<b>bundle</b>.jar").body;
        assertTrue(page.contains("<b>Exception while processing request.</b>"));
        assertTrue(page.contains("org.osgi.framework.BundleException: Unable to cache bundle: file:/no/such/&lt;b&gt;bundle&lt;/b&gt;.jar"));
        assertFalse(page.contains("<h3>Bundles</h3>"));

        assertTrue(console.post("/smfadmin", "start", "Start", "bundleid", "9999").body.contains("Invalid Bundle ID"));
        assertTrue(console.post("/smfadmin", "stop", "Stop", "bundleid", "x").body.contains("Invalid Bundle ID"));
    }

    @Test
    public void logPageFollowsTheLogReaderService() throws Exception {
        Bundle log = console.bundle("org.apache.felix.log");
        String page = console.get("/smfadmin/log").body;
        assertTrue(page.contains("<th>Level</th><th>Time</th><th>Message</th><th>Service/Bundle</th>"));
        assertTrue(page.contains("<td>Info</td>"));

        // Stops the log bundle through the console's own form rather than through the framework
        // API.
        console.post("/smfadmin", "stop", "Stop", "bundleid", "" + log.getBundleId());
        assertTrue(console.get("/smfadmin/log").body.contains("LogReaderService unavailable!"));

        // Starting it again restores the log reader for the later tests.
        console.post("/smfadmin", "start", "Start", "bundleid", "" + log.getBundleId());
        page = console.get("/smfadmin/log").body;
        assertFalse(page.contains("LogReaderService unavailable!"));
        assertTrue(page.contains("<td>Info</td>"));
    }

    @Test
    public void consoleReturnsWithTheHttpService() throws Exception {
        Bundle http = console.bundle("org.apache.felix.http.jetty");
        // Stopping and starting the HTTP bundle removes the HttpService and brings it back, and
        // the console is expected to serve again afterwards.
        http.stop();
        http.start();
        // Polls, because the console comes back asynchronously.
        console.waitFor("/smfadmin", "Registered Services");
        assertEquals(200, console.get("/smfadmin/images/banner.gif").code);
    }

    @Test
    public void otherPathsAreNotFound() throws Exception {
        assertEquals(404, console.get("/smfadmin/nothing").code);
        // A POST to the log page gets a 404, like an unknown path.
        assertEquals(404, console.post("/smfadmin/log", "x", "y").code);
    }
}
