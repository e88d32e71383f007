/*
 * Tests BASIC login and the password page by changing the Console rule's user and password fields,
 * which are sent with each request. Those fields and the stored login are shared by the class's
 * tests, so each test ends by putting the default login back.
 */
package com.ibm.osg.smfadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The login of stubs/ against UserAdmin, and the password page that works on it.
 */
public class LoginIT {
    @ClassRule
    public static final Console console = new Console("login");

    /**
     * Sets the credentials for this request and all later ones, then returns the main page's
     * status.
     */
    static int status(String user, String password) throws Exception {
        console.user = user;
        console.password = password;
        return console.get("/smfadmin").code;
    }

    @Test
    public void consoleNeedsALogin() throws Exception {
        try {
            assertEquals(200, status("smfadmin", "password"));
            // A null user sends no Authorization header at all.
            console.user = null;
            Console.Page page = console.get("/smfadmin");
            assertEquals(401, page.code);
            // The 401 must carry a BASIC challenge so that a browser prompts for a login.
            assertTrue(page.authenticate.startsWith("Basic "));
            assertEquals(401, status("smfadmin", "wrong"));
            assertEquals(401, status("nobody", "password"));
        } finally {
            // Restores the default credentials even when an assertion fails, because passwordPage
            // relies on them.
            console.user = "smfadmin";
            console.password = "password";
        }
    }

    @Test
    public void passwordPage() throws Exception {
        String page = console.get("/smfadmin/password").body;
        assertTrue(page.contains("name=\"userid\" type=\"text\" size=\"16\" value=\"smfadmin\""));

        page = console.post("/smfadmin/password", "userid", "admin2", "password", "secret2", "confpass", "other", "change", "Change").body;
        // A mismatched confirmation changes nothing, so the new login is refused.
        assertTrue(page.contains("Confirmation failed"));
        assertEquals(401, status("admin2", "secret2"));

        // status switched the credentials to admin2, so the test switches back to the default
        // login before posting again.
        assertEquals(200, status("smfadmin", "password"));
        page = console.post("/smfadmin/password", "userid", "admin2", "password", "secret2", "confpass", "secret2", "change", "Change").body;
        assertTrue(page.contains("ID and password are changed"));
        assertTrue(page.contains("value=\"admin2\""));
        // After the change, the old user is refused and the new one accepted.
        assertEquals(401, status("smfadmin", "password"));
        assertEquals(200, status("admin2", "secret2"));

        page = console.post("/smfadmin/password", "userid", "admin2", "password", "secret2", "confpass", "secret2", "reset", "Reset").body;
        // Reset only shows the form again with the current user ID.
        assertTrue(page.contains("name=\"userid\" type=\"text\" size=\"16\" value=\"admin2\""));

        page = console.post("/smfadmin/password", "userid", "admin2", "password", "secret2", "confpass", "secret2", "default", "Default").body;
        // Default restores the initial login, so the shared framework ends in its starting state.
        assertTrue(page.contains("ID and password are restored to default values"));
        assertEquals(401, status("admin2", "secret2"));
        assertEquals(200, status("smfadmin", "password"));
    }
}
