/*
 * Parses a multipart/form-data POST: each form field by name as a String, each uploaded file
 * as a Blob kept in memory up to the cache size and beyond it in a file under the save
 * directory. A post longer than the limit is refused with an IOException, and a request
 * without a boundary with an IllegalArgumentException.
 */
package com.meltatra.xtl.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.servlet.http.HttpServletRequest;

public class MultipartRequest {

    protected Hashtable parameters = new Hashtable();

    public MultipartRequest(HttpServletRequest req, String saveDirectory,
			    int maxPostSize, int cacheSize) throws IOException {
	String type = req.getContentType();
	int b = type == null ? -1 : type.indexOf("boundary=");
	if (b < 0)
	    throw new IllegalArgumentException("No boundary in content type: " + type);
	String boundary = type.substring(b + 9).trim();
	if (boundary.startsWith("\""))
	    boundary = boundary.substring(1, boundary.length() - 1);
	if (req.getContentLength() > maxPostSize)
	    throw new IOException("Posted content length of " + req.getContentLength() +
				  " exceeds limit of " + maxPostSize);
	ByteArrayOutputStream buf = new ByteArrayOutputStream();
	InputStream in = req.getInputStream();
	byte[] chunk = new byte[8192];
	int n;
	while ((n = in.read(chunk)) > 0) {
	    buf.write(chunk, 0, n);
	    if (buf.size() > maxPostSize)
		throw new IOException("Posted content exceeds limit of " + maxPostSize);
	}
	File dir = new File(saveDirectory);
	dir.mkdirs();
	// bytes as chars one to one, so that offsets match
	String body = new String(buf.toByteArray(), "ISO-8859-1");
	String delim = "--" + boundary;
	int pos = body.indexOf(delim);
	while (pos >= 0) {
	    int start = pos + delim.length();
	    if (body.startsWith("--", start))
		break;
	    int end = body.indexOf("\r\n" + delim, start);
	    if (end < 0)
		break;
	    int head = body.indexOf("\r\n\r\n", start);
	    if (head >= 0 && head < end)
		addPart(body.substring(start, head), body.substring(head + 4, end), dir, cacheSize);
	    pos = end + 2;
	}
    }

    protected void addPart(String headers, String content, File dir, int cacheSize)
	throws IOException {
	String name = headerParam(headers, "name");
	if (name == null)
	    return;
	String fileName = headerParam(headers, "filename");
	if (fileName == null) {
	    parameters.put(name, content);
	    return;
	}
	if (fileName.length() == 0)
	    return;
	// browsers may send the whole path
	fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
	String contentType = "application/octet-stream";
	int ct = headers.toLowerCase().indexOf("content-type:");
	if (ct >= 0) {
	    int eol = headers.indexOf("\r\n", ct);
	    contentType = headers.substring(ct + 13, eol < 0 ? headers.length() : eol).trim();
	}
	Blob blob = new Blob(dir, fileName, cacheSize, contentType);
	byte[] bytes = content.getBytes("ISO-8859-1");
	blob.append(bytes, bytes.length);
	blob.close();
	parameters.put(name, blob);
    }

    // the quoted value of name="..." in the part's headers
    protected static String headerParam(String headers, String param) {
	String lower = headers.toLowerCase();
	int i = lower.indexOf("; " + param + "=\"");
	if (i < 0)
	    return null;
	int from = i + param.length() + 4;
	return headers.substring(from, headers.indexOf('"', from));
    }

    public Enumeration getParameterNames() {
	return parameters.keys();
    }

    public Object getParameter(String name) {
	return parameters.get(name);
    }
}
