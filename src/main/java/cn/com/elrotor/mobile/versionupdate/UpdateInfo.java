/*
 * Value object handed out by AutoUpdateApk after a download. filePath is the saved package's
 * absolute path; the other two fields are the server's version name and description lines as read.
 */
package cn.com.elrotor.mobile.versionupdate;

/**
 * A newer version found on the update server, with its downloaded package.
 */
public class UpdateInfo {
	private String filePath;
	private String versionName;
	private String description;

	public UpdateInfo(String filePath, String versionName, String description) {
		this.filePath = filePath;
		this.versionName = versionName;
		this.description = description;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getDescription() {
		return description;
	}
}
