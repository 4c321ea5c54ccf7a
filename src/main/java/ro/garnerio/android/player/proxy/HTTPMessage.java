package ro.garnerio.android.player.proxy;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

/**
 * One HTTP/1.x message read from a stream: the start line, the headers and the body. Nothing past
 * the end of the message is read, so the next message on a kept-alive socket stays in the stream.
 */
public class HTTPMessage {

	/** the request line or the status line */
	public String startLine;
	/** the body (empty when there is none or when only the headers were read) */
	public byte[] data;

	/** header values by lower-case name */
	private HashMap<String, String> m_headers = new HashMap<String, String>();

	/**
	 * Reads one message, blocking.
	 *
	 * @param in          the stream; it is read byte by byte, so it is never read beyond the message
	 * @param isRequest   a request without Content-Length or chunked coding has no body; a response
	 *                    without either runs to the end of the stream
	 * @param headersOnly stop after the headers and leave the body in the stream
	 */
	public HTTPMessage(InputStream in, boolean isRequest, boolean headersOnly) throws IOException {
		startLine = readLine(in);
		// Blank lines before the start line are tolerated (RFC 7230, 3.5).
		while (startLine.length() == 0) {
			startLine = readLine(in);
		}
		readHeaders(in);

		data = new byte[0];
		if (headersOnly) {
			return;
		}

		String transferEncoding = getHeader("Transfer-Encoding");
		String contentLength = getHeader("Content-Length");
		if (transferEncoding != null && transferEncoding.toLowerCase(Locale.US).contains("chunked")) {
			data = readChunked(in);
		} else if (contentLength != null) {
			data = readFully(in, Integer.parseInt(contentLength.trim()));
		} else if (!isRequest && !hasNoBodyStatus()) {
			data = readToEnd(in);
		}
	}

	/**
	 * @return the value of the header (any case of its name), or null
	 */
	public String getHeader(String name) {
		return m_headers.get(name.toLowerCase(Locale.US));
	}

	private void readHeaders(InputStream in) throws IOException {
		String line;
		while ((line = readLine(in)).length() > 0) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				m_headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
			}
		}
	}

	/** 1xx, 204 and 304 answers never have a body */
	private boolean hasNoBodyStatus() {
		String[] parts = startLine.split(" ");
		if (parts.length < 2) {
			return false;
		}
		String code = parts[1];
		return code.startsWith("1") || code.equals("204") || code.equals("304");
	}

	private static byte[] readChunked(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		while (true) {
			String sizeLine = readLine(in);
			int semicolon = sizeLine.indexOf(';');
			if (semicolon >= 0) {
				sizeLine = sizeLine.substring(0, semicolon);
			}
			int size = Integer.parseInt(sizeLine.trim(), 16);
			if (size == 0) {
				break;
			}
			body.write(readFully(in, size));
			readLine(in); // the CRLF after the chunk
		}
		// trailer headers up to the empty line
		while (readLine(in).length() > 0) {
		}
		return body.toByteArray();
	}

	private static byte[] readFully(InputStream in, int length) throws IOException {
		byte[] result = new byte[length];
		int offset = 0;
		while (offset < length) {
			int read = in.read(result, offset, length - offset);
			if (read < 0) {
				throw new EOFException("message ended after " + offset + " of " + length + " bytes");
			}
			offset += read;
		}
		return result;
	}

	private static byte[] readToEnd(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) >= 0) {
			body.write(buffer, 0, read);
		}
		return body.toByteArray();
	}

	/**
	 * Reads one line ended by LF (a CR before it is dropped), one byte at a time.
	 */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0) {
				if (line.length() == 0) {
					throw new EOFException("stream ended before the line");
				}
				break;
			}
			line.append((char) c);
		}
		int length = line.length();
		if (length > 0 && line.charAt(length - 1) == '\r') {
			line.setLength(length - 1);
		}
		return line.toString();
	}
}
