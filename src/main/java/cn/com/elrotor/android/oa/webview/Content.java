/*
 * Holds fixed settings: the portal base address and a debug flag.
 */
package cn.com.elrotor.android.oa.webview;

/**
 * 配置
 *
 */
public class Content {

    public static final String OaUrl = "https://oa.portal.example/";

    public static final boolean DEBUG = true;


}
