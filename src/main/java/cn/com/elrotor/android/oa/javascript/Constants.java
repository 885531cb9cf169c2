/*
 * Holds the shared preferences file name and a key name used for stored data.
 */
package cn.com.elrotor.android.oa.javascript;

public class Constants {
    public final static String SHARED_PREFERENCE_NAME = "yq_client_preferences";//保存的数据文件名
    public final static String DEVICE_MAC_ADDRESS = "DEVICE_MAC_ADDRESS_QY";
}
