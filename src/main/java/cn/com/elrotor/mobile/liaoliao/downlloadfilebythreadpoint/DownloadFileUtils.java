/*
 * Downloads one URL over a single HttpURLConnection into dir/fileName, blocking the thread that
 * calls downloadFile, then reports either the absolute path or the error to the callback. Size and
 * progress are kept in volatile fields, so another thread can poll getFileSize and
 * getTotalReadSize while the copy runs.
 */
package cn.com.elrotor.mobile.liaoliao.downlloadfilebythreadpoint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 描述：下载一个文件到 dir+fileName，完成或出错时回调
 */
public class DownloadFileUtils {
    private String url;
    private String dir;
    private String fileName;
    private DownloadFileCallback callback;
    /**
     * fileSize comes from Content-Length and is -1 when the server sends none; progress can then
     * be worked out as totalReadSize * 100 / fileSize.
     */
    private volatile long fileSize;
    private volatile long totalReadSize;

    public DownloadFileUtils(String url, String dir, String fileName, int threads, DownloadFileCallback callback) {
        this.url = url;
        this.dir = dir;
        this.fileName = fileName;
        this.callback = callback;
    }

    /**
     * 在调用线程中下载(阻塞)
     */
    public void downloadFile() {
        File file = new File(dir, fileName);
        try {
            // The result of mkdirs is not checked; if the folder is still missing, opening the
            // output file throws and the error branch runs.
            new File(dir).mkdirs();
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Only status 200 is accepted; any other code throws with the status and the URL in
            // its message.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
            }
            fileSize = conn.getContentLength();
            InputStream in = conn.getInputStream();
            FileOutputStream out = new FileOutputStream(file);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    totalReadSize += n;
                }
            } finally {
                out.close();
                in.close();
                conn.disconnect();
            }
            callback.downloadSuccess(file.getAbsolutePath());
        } catch (Exception e) {
            // Any failure deletes the partial file, and the error callback still receives its
            // path; both callbacks run on the downloading thread.
            file.delete();
            callback.downloadError(e, file.getAbsolutePath());
        }
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getTotalReadSize() {
        return totalReadSize;
    }
}
