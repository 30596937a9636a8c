/*
 * Sends a single HTTP/1.1 POST over a fresh socket and returns the parsed response. The URL is
 * split once in the constructor. Each Post builds the request text with the mandatory headers,
 * writes it in the body's charset, and reads the reply through Http.readResponse before closing
 * the socket. The encoding field links these steps: it is set from a charset in the content type,
 * then used both to count Content-Length bytes and to encode the written request.
 */
package se.dradedex.util.httpClient;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HttpConnection {
	private String proto;
	private String host;
	private int port;
	private String encoding;
	private String uri;
	
	/**
	 * Shared by all connections and applied to each socket as its read timeout in milliseconds; 0
	 * means wait without limit.
	 */
	private static int timeout = 0;
	
	public HttpConnection(URL url) {
		this.proto = url.getProtocol();
		this.host = url.getHost();
		this.port = url.getPort();
		if (this.port == -1) {
			// Without an explicit port in the URL, 443 is chosen for https and 80 for anything
			// else.
			this.port = (proto.equalsIgnoreCase("https") ? 443 : 80);
		}
		this.uri = url.getFile();
	}

	public HttpResponse Post(Map data) throws IOException, ModuleException {
		return Post(data, new HashMap());
	}

	public HttpResponse Post(Map data, Map headers) throws IOException, ModuleException {
		// The map entries are sent as a URL-encoded form body.
		return Post("application/x-www-form-urlencoded", encodeFormData(data), headers);
	}
	
	public HttpResponse Post(String contentType, String data, Map headers) throws IOException, ModuleException {
		// Everything after the '=' that follows "charset" becomes the encoding, so "text/plain;
		// charset=UTF-8" gives "UTF-8". Without a charset, the value set by an earlier call stays
		// in effect.
		if (contentType.indexOf("charset") != -1) {
			encoding = contentType.substring(contentType.indexOf('=', contentType.indexOf("charset")) + 1);
		}
		String request = buildPost(uri, headers, contentType, data);
		Log.DEBUG("request is:\n" + request);
		Socket sock = Http.makeSocket(proto, host , port);
		try {
			sock.setSoTimeout(timeout);
			Log.DEBUG("made socket\n");
			sendRequest(sock, request, encoding);
			Log.DEBUG("request sent\n");
			return Http.readResponse(sock.getInputStream());
		} finally {
			sock.close();
		}
	}
	
	private String buildPost(String uri, Map headers, String contentType, String content) throws IOException {
		String result = "POST " + uri + " HTTP/1.1\r\n";
		// These are name/value pairs. Each is added only if the caller's map lacks that exact key,
		// so the caller's headers override them, and the caller's map is modified in place.
		// Content-Length counts the bytes in the chosen encoding, or in the platform default when
		// none is set.
		String[] mandatory = new String[] {
			"Accept", "*/*",
			"Content-Type", contentType,
			"Accept-Encoding", "deflate, gzip, x-gzip, compress, x-compress",
			"User-Agent", "Mozilla/4.0 (compatible; JAlbum)",
			"Host", host,
			"Content-Length", String.valueOf((encoding == null ? content.getBytes() : content.getBytes(encoding)).length),
			"Connection", "Close",
			"Cache-Control", "no-cache",
		};
		for (int i = 0; i < mandatory.length; i += 2) {
			headers = mandatoryHeader(headers, mandatory[i], mandatory[i + 1]);
		}
		// Headers are written in the map's own iteration order.
		Iterator it = headers.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry)it.next();
			result += e.getKey() + ": " + e.getValue() + "\r\n";
		}
		result += "\r\n" + content;
		return result;
	}
	
	static String encodeFormData(Map data) {
		String result = "";
		Iterator it = data.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry)it.next();
			if (!result.equals("")) {
				result += "&";
			}
			// Pairs are joined with '&' and each key and value is URL-encoded. For example,
			// {foo=bar} gives foo=bar, and spaces become '+'.
			result += URLEncoder.encode(e.getKey().toString()) + "=" + URLEncoder.encode(e.getValue().toString());
		}
		return result;
	}
                
	/**
	 * Just a test, of course...
	 */
	public static void main(String[] args) throws Exception {
		URL url = new URL("http://localhost/www.vendor.example/jalbum/signuptest.jsp");
		HttpConnection conn = new HttpConnection(url);
		Map data = new HashMap();
		data.put("foo", "bar");
		data.put("firstName", "Anna Berg åäö");
		HttpResponse resp = conn.Post(data);
		System.out.println(resp.getContentAsString());
	}

	static Map mandatoryHeader(Map headers, String name, String value) {
		if (headers.containsKey(name)) {
			return headers;
		}
		headers.put(name, value);
		return headers;
	}

	private void sendRequest(Socket sock, String request, String encoding) throws IOException {
		BufferedWriter out;
		if (encoding == null) {
			out = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream()));
		} else {
			out = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream(), encoding));
		}
		out.write(request);
		out.flush();
	}

	/**
	 * The argument is ignored.
	 */
	public static void setDefaultAllowUserInteraction(boolean dummy) {
	}
	
	public static void setDefaultTimeout(int timeout) {
		HttpConnection.timeout = timeout;
	}
	
}
