/*
 * Describes the single file part of an HttpUrlRequester.post upload: its field name, the file name
 * sent in the header, the file that supplies the body, and its content type.
 */
package cn.com.elrotor.mobile.liaoliao.util;

import java.io.File;

public class FormFile {
	private String filename;
	private File file;
	private String parameterName;
	/**
	 * A null content type leaves this default in place.
	 */
	private String contentType = "application/octet-stream";

	public FormFile(String filename, File file, String parameterName, String contentType) {
		this.filename = filename;
		this.file = file;
		this.parameterName = parameterName;
		if (contentType != null) {
			this.contentType = contentType;
		}
	}

	public String getFilename() {
		return filename;
	}

	public File getFile() {
		return file;
	}

	public String getParameterName() {
		return parameterName;
	}

	public String getContentType() {
		return contentType;
	}
}
