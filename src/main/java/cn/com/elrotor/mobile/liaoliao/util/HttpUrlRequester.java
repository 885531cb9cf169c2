/*
 * Builds a multipart/form-data body by hand, text fields first and then one file, and streams it
 * in chunks so the file is never held in memory. It blocks the calling thread and returns the
 * response body decoded as UTF-8.
 */
package cn.com.elrotor.mobile.liaoliao.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpUrlRequester {

	/**
	 * Sends params and the file as a multipart/form-data POST and returns the response body.
	 */
	public static String post(String url, Map<String, String> params, FormFile file) throws Exception {
		String boundary = "----liaoliao" + System.currentTimeMillis();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		// Chunked streaming sends the body as it is written, without needing a Content-Length in
		// advance.
		conn.setChunkedStreamingMode(8192);
		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		// Each field becomes its own part: the boundary line, a Content-Disposition header, a
		// blank line, then the value.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
					+ entry.getKey() + "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
		}
		out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
				+ file.getParameterName() + "\"; filename=\"" + file.getFilename()
				+ "\"\r\nContent-Type: " + file.getContentType() + "\r\n\r\n").getBytes("UTF-8"));
		InputStream in = new FileInputStream(file.getFile());
		byte[] buf = new byte[8192];
		int n;
		try {
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		// The closing delimiter has a trailing "--", which ends the body.
		out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		out.close();
		// For an error status, getInputStream throws, so the exception reaches the caller rather
		// than an error body.
		InputStream is = conn.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		while ((n = is.read(buf)) != -1) {
			body.write(buf, 0, n);
		}
		is.close();
		conn.disconnect();
		return body.toString("UTF-8");
	}
}
