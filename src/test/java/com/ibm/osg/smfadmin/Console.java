/*
 * Embeds an Apache Felix framework as a JUnit class rule. before loads conf/config.properties,
 * points storage at a per-class directory, picks a free loopback port for HTTP, installs and
 * starts the bundles, and waits for the console's main page; after stops the framework. Tests
 * reach the console over HttpURLConnection through get and post, which send BASIC credentials from
 * the mutable user and password fields on each request. waitFor polls a page until it shows some
 * text. form and attribute scrape the submittable fields from a returned page, so a test can
 * resubmit it with changes.
 */
package com.ibm.osg.smfadmin;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.rules.ExternalResource;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/**
 * Starts the bundles of the start (conf/config.properties) in an embedded Felix framework, with
 * HTTP on a free port of 127.0.0.1, for the tests of a class, and drives the console over HTTP.
 */
class Console extends ExternalResource {
    /**
     * Names the storage directory, target/it-<name>, so each test class gets its own bundle cache.
     */
    final String name;
    Framework framework;
    BundleContext context;
    int port;
    /**
     * Sent on each request; tests may change them, and a null user sends no Authorization header.
     */
    String user = "smfadmin";
    String password = "password";

    /**
     * The reply to one request: the status code, the body read as ISO-8859-1 text, the content
     * type and the WWW-Authenticate header, if any.
     */
    static class Page {
        int code;
        String body;
        String type;
        String authenticate;
    }

    Console(String name) {
        this.name = name;
    }

    protected void before() throws Exception {
        Properties conf = new Properties();
        try (InputStream in = new FileInputStream("conf/config.properties")) {
            conf.load(in);
        }
        // Copies the properties into a String map, the type newFramework takes.
        Map<String, String> props = new HashMap<>();
        for (String key : conf.stringPropertyNames()) {
            props.put(key, conf.getProperty(key));
        }
        props.put("org.osgi.framework.storage", "target/it-" + name);
        // Binding port 0 yields a free port, and the socket is closed before the HTTP bundle binds
        // the same number.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        props.put("org.osgi.service.http.port", String.valueOf(port));
        props.put("org.apache.felix.http.host", "127.0.0.1");
        framework = new FrameworkFactory().newFramework(props);
        // init provides a bundle context for installing bundles before the framework starts.
        framework.init();
        context = framework.getBundleContext();
        List<Bundle> bundles = new ArrayList<>();
        File[] jars = new File(conf.getProperty("felix.auto.deploy.dir")).listFiles();
        // listFiles gives no fixed order; sorting fixes the install order, and so the bundle IDs,
        // across runs.
        Arrays.sort(jars);
        for (File jar : jars) {
            bundles.add(context.installBundle(jar.toURI().toString()));
        }
        // Then installs the locations listed in felix.auto.start.1, split on whitespace.
        for (String location : conf.getProperty("felix.auto.start.1").trim().split("\\s+")) {
            bundles.add(context.installBundle(location));
        }
        framework.start();
        // Starts the bundles in install order, after the framework itself is running.
        for (Bundle b : bundles) {
            b.start();
        }
        // Blocks until the console serves its main page, since HTTP and the console register
        // asynchronously.
        waitFor("/smfadmin", "Registered Services");
    }

    protected void after() {
        try {
            framework.stop();
            // Waits up to 20 seconds for the stop; exceptions become AssertionError because after
            // declares no checked exceptions.
            framework.waitForStop(20000);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the first installed bundle with this symbolic name, or fails the test.
     */
    Bundle bundle(String symbolicName) {
        for (Bundle b : context.getBundles()) {
            if (symbolicName.equals(b.getSymbolicName())) {
                return b;
            }
        }
        throw new AssertionError("no bundle " + symbolicName);
    }

    /**
     * Searches services of every class space; with no match the reference array is null, and this
     * line fails.
     */
    long serviceId(String filter) throws Exception {
        ServiceReference<?>[] refs = context.getAllServiceReferences(null, filter);
        return (Long) refs[0].getProperty("service.id");
    }

    Page get(String path) throws IOException {
        return request(path, null);
    }

    /**
     * Builds the form in argument order; e.g. post(path, "x", "y") sends x=y.
     */
    Page post(String path, String... nameValues) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            form.put(nameValues[i], nameValues[i + 1]);
        }
        return post(path, form);
    }

    Page post(String path, Map<String, String> form) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            // Joins URL-encoded pairs with &, so the pair ("a b", "c&d") becomes a+b=c%26d.
            body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return request(path, body.toString());
    }

    Page request(String path, String form) throws IOException {
        // A null form leaves the request a GET; setDoOutput below turns it into a POST.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        if (user != null) {
            String pair = user + ":" + password;
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(pair.getBytes("UTF-8")));
        }
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        Page page = new Page();
        page.code = c.getResponseCode();
        page.type = c.getContentType();
        page.authenticate = c.getHeaderField("WWW-Authenticate");
        // For status 400 and above, HttpURLConnection throws from getInputStream, so the body
        // comes from the error stream, which may be null.
        InputStream in = page.code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                bytes.write(buf, 0, n);
            }
            in.close();
        }
        // ISO-8859-1 maps each byte to one char, so binary bodies such as the GIF keep every byte
        // and can still be matched as text.
        page.body = bytes.toString("ISO-8859-1");
        return page;
    }

    /** Polls a page until it answers 200 with the text, for what the framework does asynchronously. */
    String waitFor(String path, String text) throws Exception {
        String last = null;
        // Retries every 100 ms for up to 20 seconds; connection errors count as not ready, and the
        // last reply goes into the failure message.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            try {
                Page page = get(path);
                last = page.code + " " + page.body;
                if (page.code == 200 && page.body.contains(text)) {
                    return page.body;
                }
            } catch (IOException e) {
                last = e.toString();
            }
        }
        fail(path + " never showed " + text + "; last: " + last);
        // Unreached, since fail throws, but the method still needs a return.
        return null;
    }

    /** The fields that a browser would submit with the page's form: text, hidden, checked and selected ones. */
    static Map<String, String> form(String html) {
        Map<String, String> form = new LinkedHashMap<>();
        // An input with no type attribute is kept, because attribute returns an empty string;
        // checkboxes are always left out, so tests must add them by name.
        Matcher input = Pattern.compile("<input([^>]*)>").matcher(html);
        while (input.find()) {
            String tag = input.group(1);
            String type = attribute(tag, "type");
            if (!type.equals("submit") && !type.equals("checkbox") && (!type.equals("radio") || tag.contains("CHECKED"))) {
                // A later field with the same name overwrites an earlier one and keeps the earlier
                // one's position in the map.
                form.put(attribute(tag, "name"), attribute(tag, "value"));
            }
        }
        // Without DOTALL, a select tag and its selected option must sit on one line; only the word
        // characters of the option's text are taken.
        Matcher select = Pattern.compile("<select name=\"([^\"]+)\"[^>]*>.*?<option\\s+selected>(\\w+)").matcher(html);
        while (select.find()) {
            form.put(select.group(1), select.group(2));
        }
        return form;
    }

    static String attribute(String tag, String name) {
        Matcher m = Pattern.compile(" " + name + "=\"([^\"]*)\"").matcher(tag);
        // Matches the attribute after a space, case-sensitively, and undoes &quot; and &amp;, so
        // value="a&amp;b" gives a&b; a missing attribute gives "".
        return m.find() ? m.group(1).replace("&quot;", "\"").replace("&amp;", "&") : "";
    }
}
