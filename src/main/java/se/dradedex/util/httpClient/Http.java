/*
 * Reads an HTTP response from a raw input stream. readLine splits the bytes into lines, and
 * readHeaders parses the status line and headers up to the blank line, then hands the stream to
 * HttpResponse to read the body. readResponse repeats this while the status is 100 Continue.
 * makeSocket opens the plain connection that the request is written to.
 */
package se.dradedex.util.httpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class Http {

	/**
	 * Only the http scheme gets a socket; any other scheme, https included, raises
	 * ProtocolNotSuppException.
	 */
	public static Socket makeSocket(String proto, String host, int port) throws ProtocolNotSuppException, IOException {
		if (proto.equalsIgnoreCase("http")) {
			return new Socket(host, port);
		} else {
			throw new ProtocolNotSuppException(proto);
		}
	}

	private static HttpResponse readHeaders(InputStream input) throws IOException, ModuleException {
		HttpResponse result = null;
		Hashtable headers = new Hashtable();
		int responseCode = -1;
		String received = "";
		String reason = null;
		String line = null;
		while ((line = readLine(input)) != null) {
			Log.DEBUG("received => " + line + "\n");
			received += line + "\n";
			if (responseCode == -1) { // first line is special
				// The first token (the protocol version) is skipped, the second is parsed as the
				// status code, and the rest of the line is kept as the reason.
				StringTokenizer st = new StringTokenizer(line);
				st.nextToken();
				try {
					responseCode = Integer.parseInt(st.nextToken());
					reason = st.nextToken("\n");
				} catch (NumberFormatException e) {
					throw new ModuleException("status line => " + line);
				}
			} else {
				if (line.equals("")) {
					result = new HttpResponse(responseCode, reason, headers, input);
					break;
				} else {
					int colonIndex = line.indexOf(':');
					// Header names are upper-cased so HttpResponse.getHeader can look them up
					// regardless of case. Trimming the value also drops the trailing carriage
					// return that readLine leaves in place.
					headers.put(line.substring(0, colonIndex).toUpperCase(), line.substring(colonIndex + 1, line.length()).trim());
				}
			}
		}
		// Reaching the end of the stream before the blank line that ends the headers is an error.
		if (result == null) {
			System.err.println("INSUFFICIENT DATA RECEIVED");
			System.err.print("|" + received + "|");
			throw new ModuleException("insufficient data received");
		}
		Log.DEBUG("read entire answer\n");
		return result;
	}
	// if null: EOF, if "": empty line
	private static String readLine(InputStream input) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A carriage return is skipped only when it is the first byte. A bare CRLF line therefore
		// yields "", while other lines keep their trailing CR.
		int i = input.read();
		if (i == '\r') i = input.read();
		if (i == -1) return null;
		if (i == '\n') return "";
		do {
		    out.write(i);
		} while((i=input.read())>-1 && i!='\n');
		return out.toString();
	}

	private static final int HTTP_CONTINUE = 100;
	public static HttpResponse readResponse(InputStream input) throws IOException, ModuleException {
		HttpResponse result;
		do { // skip 100's
			result = readHeaders(input);
		} while (result.getStatusCode() == HTTP_CONTINUE);
		return result;
	}

}
