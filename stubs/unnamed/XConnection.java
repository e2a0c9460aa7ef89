package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

/**
 * Stand-in for the messaging gateway's connection that "sms" addresses use. No gateway can be had
 * here, so nothing stands behind it: it gives no content (an empty stream of length 0), takes what
 * is written and drops it, and its callers end as on any failed download.
 */
public class XConnection implements HttpConnection {
	private String requestMethod = GET;

	public InputStream openInputStream() { return new ByteArrayInputStream(new byte[0]); }
	public DataInputStream openDataInputStream() { return new DataInputStream(openInputStream()); }
	public OutputStream openOutputStream() { return new ByteArrayOutputStream(); }
	public DataOutputStream openDataOutputStream() { return new DataOutputStream(openOutputStream()); }
	public void close() { }

	public String getType() { return null; }
	public String getEncoding() { return null; }
	public long getLength() { return 0; }

	public String getURL() { return "sms:"; }
	public String getProtocol() { return "sms"; }
	public String getHost() { return null; }
	public String getFile() { return null; }
	public String getRef() { return null; }
	public String getQuery() { return null; }
	public int getPort() { return 0; }
	public String getRequestMethod() { return requestMethod; }
	public void setRequestMethod(String method) { requestMethod = method; }
	public String getRequestProperty(String key) { return null; }
	public void setRequestProperty(String key, String value) { }
	public int getResponseCode() { return HTTP_NO_CONTENT; }
	public String getResponseMessage() { return "No Content"; }
	public long getExpiration() { return 0; }
	public long getDate() { return 0; }
	public long getLastModified() { return 0; }
	public String getHeaderField(String name) { return null; }
	public int getHeaderFieldInt(String name, int def) { return def; }
	public long getHeaderFieldDate(String name, long def) { return def; }
	public String getHeaderField(int n) { return null; }
	public String getHeaderFieldKey(int n) { return null; }
}
