/*
 * Stand-in for the original host's HTTP authentication against UserAdmin: an HTTP Whiteboard filter
 * for the HttpService's context that takes BASIC credentials, checks the user's "password"
 * credential in UserAdmin and hands the user's name on as the request's remote user.
 */
package stubs.host;

import java.io.IOException;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;
import org.osgi.util.tracker.ServiceTracker;

class LoginFilter extends ServiceTracker implements Filter {

	/* The login that the password page's Default button restores */
	static final String defaultUser = "smfadmin";

	static final String defaultPassword = "password";

	boolean seen = false;

	LoginFilter(BundleContext context) {
		super(context, UserAdmin.class.getName(), null);
	}

	/**
	 * The first UserAdmin seen gets the default user if it has no such user.
	 */
	public synchronized Object addingService(ServiceReference reference) {
		UserAdmin ua = (UserAdmin) super.addingService(reference);
		if (!seen && ua.getRole(defaultUser) == null) {
			User user = (User) ua.createRole(defaultUser, Role.USER);
			user.getCredentials().put("password", defaultPassword);
		}
		seen = true;
		return ua;
	}

	public void init(FilterConfig config) {
	}

	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		final String name = login(req.getHeader("Authorization"));
		if (name == null) {
			HttpServletResponse res = (HttpServletResponse) response;
			res.setHeader("WWW-Authenticate", "Basic realm=\"SMFAdmin\"");
			res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		chain.doFilter(new HttpServletRequestWrapper(req) {
			public String getRemoteUser() {
				return name;
			}
		}, response);
	}

	/**
	 * Returns the name of the user whose BASIC credentials the header holds, or null when they are
	 * missing or wrong.
	 */
	String login(String header) throws IOException {
		UserAdmin ua = (UserAdmin) getService();
		if (ua == null || header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
			return null;
		}
		try {
			String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), "UTF-8");
			int colon = pair.indexOf(':');
			if (colon <= 0) {
				return null;
			}
			String name = pair.substring(0, colon);
			Role role = ua.getRole(name);
			if (role instanceof User && ((User) role).hasCredential("password", pair.substring(colon + 1))) {
				return name;
			}
		} catch (IllegalArgumentException e) {
			// not Base64
		}
		return null;
	}
}
