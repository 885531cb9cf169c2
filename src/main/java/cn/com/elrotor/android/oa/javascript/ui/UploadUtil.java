/*
 * Uploads one file to a URL as a multipart/form-data POST and returns the server's reply body as
 * UTF-8 text. The request carries a username field, a password field and then the file part.
 * uploadFile writes the text parts through writeField and the file part inline, all separated by
 * one random boundary. It closes the request stream before it reads the reply. Any failure is
 * logged and gives an empty string, the same value returned for a null url.
 */
package cn.com.elrotor.android.oa.javascript.ui;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class UploadUtil {
	private static final String LINE_END = "\r\n";

	public static String uploadFile(String url, String user, String password, File file) {
		if (url == null) {
			return "";
		}
		// A fresh random UUID gives each upload a separator unrelated to the file's content.
		String boundary = UUID.randomUUID().toString();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(60000);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			writeField(out, boundary, "username", user);
			writeField(out, boundary, "password", password);
			out.write(("--" + boundary + LINE_END
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + LINE_END
					+ "Content-Type: application/octet-stream" + LINE_END + LINE_END).getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			// The closing delimiter is the boundary followed by two dashes, and the CRLF before it
			// ends the file bytes.
			out.write((LINE_END + "--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
			// Closing the stream finishes the request body. getInputStream then throws for 4xx and
			// 5xx replies, which lands in the catch and gives an empty result.
			out.close();
			in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			while ((len = in.read(buf)) != -1) {
				body.write(buf, 0, len);
			}
			in.close();
			conn.disconnect();
			return body.toString("UTF-8");
		} catch (Exception e) {
			Log.e("UploadUtil", "upload failed", e);
			return "";
		}
	}

	/**
	 * Writes one text part, and a null value goes out as an empty field rather than the text null.
	 */
	private static void writeField(DataOutputStream out, String boundary, String name, String value) throws Exception {
		out.write(("--" + boundary + LINE_END
				+ "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END + LINE_END
				+ (value == null ? "" : value) + LINE_END).getBytes("UTF-8"));
	}
}
