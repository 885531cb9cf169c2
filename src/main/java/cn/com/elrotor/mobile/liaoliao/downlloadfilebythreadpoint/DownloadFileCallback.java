/*
 * Contract a download uses to report success with a result, or failure with an exception and a
 * path.
 */
package cn.com.elrotor.mobile.liaoliao.downlloadfilebythreadpoint;

public interface DownloadFileCallback {
    /**
     * 成功
     */
    void downloadSuccess(Object result);
    /**
     * 失败
     */
    void downloadError(Exception e, String filePath);
}
