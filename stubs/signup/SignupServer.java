/*
 * A plain stand-in for the web hosts' sign-up service: it lists one host (itself) and takes the
 * sign-up form of the program's sign-up wizard. Users are kept in memory only.
 * Run: java -cp <classes> signup.SignupServer [port]   (default port 8090, bound to 127.0.0.1)
 */
package signup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves GET /web-hosts.xml and POST /signup.
 */
public class SignupServer {
	static final String[] FIELDS = { "firstName", "lastName", "email", "userName", "password" };

	static final Set users = new HashSet();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		final String base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/web-hosts.xml", ex -> {
			reply(ex, 200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<web-hosts>\n"
					+ "\t<host name=\"Local sign-up stand-in\" signupUrl=\"" + base + "/signup\" ftpServer=\"127.0.0.1\""
					+ " ftpPort=\"21\" webRoot=\"http://127.0.0.1/\"/>\n</web-hosts>\n");
		});
		server.createContext("/signup", ex -> {
			if (!ex.getRequestMethod().equals("POST")) {
				reply(ex, 405, "text/plain; charset=UTF-8", "POST the sign-up form here\n");
				return;
			}
			Map form = parseForm(ex.getRequestBody());
			for (int i = 0; i < FIELDS.length; i++) {
				String value = (String) form.get(FIELDS[i]);
				if (value == null || value.trim().length() == 0) {
					reply(ex, 400, "text/plain; charset=UTF-8", "Missing field: " + FIELDS[i] + "\n");
					return;
				}
			}
			String user = (String) form.get("userName");
			boolean added;
			synchronized (users) {
				added = users.add(user);
			}
			if (!added) {
				reply(ex, 409, "text/plain; charset=UTF-8", "User name " + user + " is already taken\n");
				return;
			}
			System.out.println("Signed up " + user + " <" + form.get("email") + ">");
			reply(ex, 200, "text/plain; charset=UTF-8", "Welcome, " + form.get("firstName") + "!\n");
		});
		server.start();
		System.out.println("Sign-up stand-in: host list at " + base + "/web-hosts.xml");
	}

	/** Decodes an application/x-www-form-urlencoded body. */
	static Map parseForm(InputStream in) throws IOException {
		Map form = new HashMap();
		String body = new String(in.readAllBytes(), "ISO-8859-1");
		String[] pairs = body.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"),
						URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	/** Sends the body chunked (length 0), the way the client's HttpResponse also reads error bodies. */
	static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, 0);
		OutputStream out = ex.getResponseBody();
		out.write(body.getBytes("UTF-8"));
		out.close();
	}
}
