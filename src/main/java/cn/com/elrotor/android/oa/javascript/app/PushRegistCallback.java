/*
 * Receives the string that JavaScript passes to Window.SetUserMD5.
 */
package cn.com.elrotor.android.oa.javascript.app;

public interface PushRegistCallback { 
    public void PushRegist(String user_md5);
}
