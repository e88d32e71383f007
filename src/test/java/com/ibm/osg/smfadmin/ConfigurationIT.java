/*
 * Drives the configuration pages of three configurable services through the shared Console rule,
 * which starts one framework for the whole class. Each test submits real forms and then reads back
 * what the receiving services logged. A page is found by turning a service PID into its service
 * ID. configure reloads the page's form, changes the chosen fields and posts it with the Configure
 * button. ConfigurationAdmin delivers updates asynchronously, so delivered values are checked by
 * polling the log page with waitFor. All tests share one framework, so values written by one test
 * stay visible to later ones.
 */
package com.ibm.osg.smfadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * The configuration pages of the host's log and HTTP services and HTTP ports, on the stand-ins of
 * stubs/, which log what ConfigurationAdmin hands them.
 */
public class ConfigurationIT {
    @ClassRule
    public static final Console console = new Console("configuration");

    /**
     * Builds the service detail URL from the ID of the first registered service whose service.pid
     * matches; if no service matches, serviceId fails.
     */
    static String page(String pid) throws Exception {
        return "/smfadmin?service&serviceid=" + console.serviceId("(service.pid=" + pid + ")");
    }

    /** Submits the configuration form of the page with these fields changed. */
    static String configure(String page, String... nameValues) throws Exception {
        // Reads the fields from the page as a browser would submit them, so fields that are not
        // named here keep their current values.
        return configure(Console.form(console.get(page).body), nameValues);
    }

    /**
     * nameValues holds pairs, a name at each even index and its value after it; a null value
     * removes that field from the form, so it is not sent at all.
     */
    static String configure(Map<String, String> form, String... nameValues) throws Exception {
        for (int i = 0; i < nameValues.length; i += 2) {
            if (nameValues[i + 1] == null) {
                form.remove(nameValues[i]);
            } else {
                form.put(nameValues[i], nameValues[i + 1]);
            }
        }
        // Adds the submit button's field, which form leaves out; e.g. configure(page, "logsize",
        // "5") posts the page's fields with logsize=5 and configure=Configure.
        form.put("configure", "Configure");
        return console.post("/smfadmin", form).body;
    }

    @Test
    public void logService() throws Exception {
        String page = page("com.ibm.osg.service.log.Log");
        String shown = console.get(page).body;
        assertTrue(shown.contains("<h3>Service Configuration</h3>"));

        // Keeps the current log size, to prove afterwards that the rejected inputs left it
        // unchanged.
        String stored = Console.form(shown).get("logsize");
        String result = configure(page, "logsize", "5");
        assertTrue(result.contains("Invalid Log Size: must be in the range 10-2000"));
        result = configure(page, "logsize", "<b>abc</b>");
        // The reply echoes the bad input HTML-escaped, so the markup appears as entities rather
        // than as tags.
        assertTrue(result.contains("Invalid Log Size: For input string: &quot;&lt;b&gt;abc&lt;/b&gt;&quot;"));
        assertEquals(stored, Console.form(console.get(page).body).get("logsize"));

        result = configure(page, "logsize", "200", "logthreshold", "2");
        assertTrue(result.contains("Log Size has been changed."));
        assertTrue(result.contains("Log Threshold has been changed."));
        // Waits for the entry written when the Log PID receives its update; the returned page then
        // carries the delivered keys.
        String log = console.waitFor("/smfadmin/log", "com.ibm.osg.service.log.Log updated: ");
        assertTrue(log.contains("log.size=200"));
        assertTrue(log.contains("log.threshold=2"));
        page = console.get(page).body;
        assertTrue(page.contains("value=\"200\""));
        // The threshold is a radio group, and the chosen button carries CHECKED.
        assertTrue(page.contains("name=\"logthreshold\" value=\"2\" CHECKED"));
    }

    @Test
    public void httpService() throws Exception {
        String page = page("com.ibm.osg.service.http.Http");
        // Min 12 above max 10 is rejected as a pair, and neither field may be reported as changed.
        String result = configure(page, "minthreads", "12", "maxthreads", "10");
        assertTrue(result.contains("Min Threads cannot be greater than Max Threads"));
        assertFalse(result.contains("Min Threads has been changed."));
        assertFalse(result.contains("Max Threads has been changed."));
        result = configure(page, "minthreads", "-1");
        assertTrue(result.contains("Invalid Min Threads: must be in the range 0-63"));
        assertFalse(result.contains("Min Threads has been changed."));
        assertTrue(configure(page, "maxthreads", "abc").contains("Invalid Max Threads: For input string"));
        assertTrue(configure(page, "threadpriority", "11").contains("Invalid Thread Priority: must be in the range 1-10"));

        result = configure(page, "minthreads", "2", "maxthreads", "10", "threadpriority", "7");
        assertTrue(result.contains("Min Threads has been changed."));
        assertTrue(result.contains("Max Threads has been changed."));
        assertTrue(result.contains("Thread Priority has been changed."));
        // Waits for the last of the three keys, then checks the other two on the same log page.
        String log = console.waitFor("/smfadmin/log", "http.threadPriority=7");
        assertTrue(log.contains("http.minThreads=2"));
        assertTrue(log.contains("http.maxThreads=10"));
        // The priority is a select, and its chosen option carries the selected mark.
        assertTrue(console.get(page).body.contains("<option selected>7"));
    }

    @Test
    public void httpPorts() throws Exception {
        String page = page("com.ibm.osg.service.http.HttpFactory");
        // The factory page lists one row per configured port, and the test starts with none.
        assertTrue(console.get(page).body.contains("No ports are configured."));

        String result = configure(page, "newport", "8081", "newscheme", "http", "newtimeout", "30", "newranking", "0");
        assertTrue(result.contains("Port 8081 is being created."));
        console.waitFor("/smfadmin/log", "http.port=8081");
        // With a single port, the page offers no delete box for its row.
        assertFalse(console.get(page).body.contains("name=\"delete0\""));

        // Each of these posts keeps the other new-port fields as the current page shows them, so
        // the reply should name only the invalid field.
        assertTrue(configure(page, "newport", "x").contains("Invalid Port: Not a number"));
        assertTrue(configure(page, "newport", "70000").contains("Invalid Port: Out of range"));
        assertTrue(configure(page, "newport", "8081").contains("Invalid Port: Port already exists"));
        assertTrue(configure(page, "newport", "8082", "newtimeout", "601").contains("Invalid Timeout: Out of range"));
        assertTrue(configure(page, "newport", "8082", "newranking", "y").contains("Invalid Ranking: Not a number"));

        assertTrue(configure(page, "newport", "8082").contains("Port 8082 is being created."));
        console.waitFor("/smfadmin/log", "http.port=8082");
        // The rows' fields carry a row index, such as pid0 and pid1, so the pid prefix counts the
        // rows.
        Map<String, String> rows = Console.form(console.get(page).body);
        assertEquals(2, rows.keySet().stream().filter(k -> k.startsWith("pid")).count());

        // Posts the scraped row fields directly and changes only the first row's timeout.
        result = configure(rows, "timeout0", "60");
        assertFalse(result.contains("Failed"));
        console.waitFor("/smfadmin/log", "http.timeout=60");

        // Checking both delete boxes at once must be refused.
        result = configure(page, "delete0", "on", "delete1", "on");
        assertTrue(result.contains("You can not delete all ports!"));

        rows = Console.form(console.get(page).body);
        // Deleting row 1 leaves only row 0's PID on the reply page, and the log then records the
        // deletion of that factory configuration.
        result = configure(rows, "delete1", "on");
        assertFalse(result.contains(rows.get("pid1")));
        assertTrue(result.contains(rows.get("pid0")));
        console.waitFor("/smfadmin/log", rows.get("pid1") + " deleted");
        assertFalse(console.get(page).body.contains(rows.get("pid1")));
    }

    @Test
    public void standInPrintsWhileNoLogServiceRuns() throws Exception {
        // With the log bundle stopped, the update is expected on the captured standard output
        // instead of the log page.
        Bundle log = console.bundle("org.apache.felix.log");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Bundle stubs = console.bundle("com.ibm.osg.smfadmin.stubs");
        log.stop();
        // the stand-ins' LogTracker takes the standard output of the time it is made
        System.setOut(new PrintStream(printed, true));
        try {
            // The restart is what makes the stubs bundle build a new tracker after the redirect,
            // so its printing lands in printed.
            stubs.stop();
            stubs.start();
            // A null threshold leaves that radio field out of the post.
            configure(page("com.ibm.osg.service.log.Log"), "logsize", "300", "logthreshold", null);
            // Polls up to 100 times at 100 ms, about 10 seconds, because delivery is asynchronous.
            for (int i = 0; i < 100 && !printed.toString().contains("log.size=300"); i++) {
                Thread.sleep(100);
            }
        } finally {
            // Restores standard output and the log bundle even when the wait fails, because the
            // class's other tests share the framework.
            System.setOut(out);
            log.start();
        }
        // The captured text doubles as the failure message, to show what was printed instead.
        assertTrue(printed.toString(), printed.toString().contains("Info: com.ibm.osg.service.log.Log updated: "));
        assertTrue(printed.toString().contains("log.size=300"));
    }
}
