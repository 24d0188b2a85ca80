/*
 * Sends a single POST with a form-encoded UTF-8 body and returns the reply text; setUrl and
 * setBody must be called before execute.
 */
package http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import io.StreamReader;
import util.UrlUtils;

/**
 * One form POST.
 */
public class HttpRequest {
	private String url;
	private String body;
	private int responseCode = -1;

	public void setUrl(String url) {
		this.url = url;
	}

	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * The HTTP status of the last execute, -1 when no reply came.
	 */
	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * Sends the body form-encoded. The reply text, or null when no reply came or the status is an
	 * error.
	 */
	public String execute() {
		// Reset first, so that a failed call never shows the status of an earlier one.
		responseCode = -1;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// In milliseconds: up to 15 seconds to connect and 30 seconds of waiting between
			// reads.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream os = connection.getOutputStream();
			os.write(body.getBytes("UTF-8"));
			os.close();
			// Read before getInputStream, which throws on an error status; the catch then returns
			// null while the status stays set for the caller.
			responseCode = connection.getResponseCode();
			InputStream is = connection.getInputStream();
			try {
				return UrlUtils.bytesToString(StreamReader.readAllBytes(is));
			} finally {
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
