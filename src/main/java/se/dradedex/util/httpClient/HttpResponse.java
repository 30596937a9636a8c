/*
 * Holds a parsed HTTP response and reads its whole body from the stream in the constructor, so the
 * stream is not needed afterwards. Chunked bodies are decoded chunk by chunk. Otherwise the body
 * is read only for status 200, up to Content-Length bytes or until the end of the stream.
 */
package se.dradedex.util.httpClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class HttpResponse {
	private int statusCode;
	private String reason;
	private Hashtable headers;
	private ByteArrayOutputStream rawContent = new ByteArrayOutputStream();
	
	public HttpResponse(int statusCode, String reason, Hashtable headers, InputStream input) throws IOException {
		this.statusCode = statusCode;
		this.reason = reason;
		this.headers = headers;
		String contentLength = getHeader("Content-Length");
		String transferEncoding = getHeader("Transfer-Encoding");
		if (transferEncoding != null && transferEncoding.equalsIgnoreCase("chunked")) {
			DataInputStream data = new DataInputStream(input);
			int bytesLeft = getChunkSize(data);
			while (bytesLeft > 0) {
				int read;
				while ((read = data.read()) > -1) {
					// The byte read when the count reaches zero is the CR after the chunk data,
					// and it is discarded. For example, "3\r\nabc\r\n0\r\n" stores abc and drops
					// the CR; getChunkSize then skips the lone LF line and reads size 0, which
					// ends the loop.
					if (bytesLeft-- == 0) break;
					rawContent.write(read);
				}
				bytesLeft = getChunkSize(data);
			}
		} else {
			// Without Content-Length the count starts at -1 and never reaches 0 by decrementing,
			// so reading continues to the end of the stream.
			int bytesLeft = contentLength != null ? Integer.parseInt(contentLength) : -1;
			if (statusCode == HttpURLConnection.HTTP_OK) { // on 304, 302, 404 etc, don't read anything
				int d;
				while (bytesLeft-- != 0 && (d = input.read()) > -1) {
					rawContent.write(d);
				}
			}
		}
		rawContent.close();
	}
	
	private int getChunkSize(DataInputStream input) throws IOException {
		String chunkSizeLine = input.readLine();
		// A blank line left over from the previous chunk's terminator is skipped before the size
		// is read.
		if (chunkSizeLine.equals("")) {
			chunkSizeLine = input.readLine();
		}
		// The first whitespace-separated token is parsed as hexadecimal, so "1a" gives 26.
		StringTokenizer tokens = new StringTokenizer(chunkSizeLine);
		String chunkSize = tokens.nextToken();
		chunkSize = chunkSize.trim();
		return Integer.parseInt(chunkSize, 16);
	}
	
	public String getContentAsString() {
		return rawContent.toString();
	}

	public String getHeader(String key) {
		// Keys are stored upper-cased by Http.readHeaders, so this lookup ignores case.
		return (String)headers.get(key.toUpperCase());
	}

	public Hashtable getHeaders() {
		return headers;
	}

	public InputStream getInputStream() throws IOException {
		return new ByteArrayInputStream(rawContent.toByteArray());
	}

	public String getReasonLine() {
		return reason;
	}

	public int getStatusCode() {
		return statusCode;
	}

}
