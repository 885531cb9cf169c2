/*
 * Exposes the device's android.os.Build fields to page script, with one getter per field that
 * returns the platform value as a string. The values are static build constants, so every call
 * returns the same text on a given device. Only methods marked @JavascriptInterface can be called
 * from script on API 17 and later.
 */
package cn.com.elrotor.android.oa.javascript;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;

public class BuildInfo {
    private Context mContext;

    public BuildInfo(Context context){
        mContext = context;
    }
    @JavascriptInterface
    public String getBoard(){
        return Build.BOARD;
    }

    @JavascriptInterface
    public String getBootLoader(){
        return Build.BOOTLOADER;
    }

    @JavascriptInterface
    public String getBrand(){
        return Build.BRAND;
    }

    @JavascriptInterface
    public String getCPUABI(){
       // CPU_ABI holds the single primary ABI; the secondary one is returned separately by
       // getCPUABI2.
       return Build.CPU_ABI;
    }

    @JavascriptInterface
    public String getCPUABI2(){
       return Build.CPU_ABI2;
    }

    @JavascriptInterface
    public String getDevice(){
        return Build.DEVICE;
    }

    @JavascriptInterface
    public String getDisplay(){
        return Build.DISPLAY;
    }

    @JavascriptInterface
    public String getFingerPrint(){
        return Build.FINGERPRINT;
    }

    @JavascriptInterface
    public String getHardWare(){
        return Build.HARDWARE;
    }

    @JavascriptInterface
    public String getHost(){
        return Build.HOST;
    }

    @JavascriptInterface
    public String getID(){
        return Build.ID;
    }

    @JavascriptInterface
    public String getManufacturer(){
        return Build.MANUFACTURER;
    }

    @JavascriptInterface
    public String getModel(){
        return Build.MODEL;
    }

    @JavascriptInterface
    public String getProduct(){
        return Build.PRODUCT;
    }

    @JavascriptInterface
    public String getRadio(){
        return Build.RADIO;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @JavascriptInterface
    public String getSerial(){
        // Build.SERIAL exists only from Gingerbread onward, which the TargetApi annotation
        // declares for lint.
        return Build.SERIAL;
    }

    @JavascriptInterface
    public String getTags(){
        return Build.TAGS;
    }

    @JavascriptInterface
    public String getTime(){
        // Build.TIME is a long count of milliseconds since the epoch, turned into decimal text for
        // the script side.
        return String.valueOf(Build.TIME);
    }

    @JavascriptInterface
    public String getType(){
        return Build.TYPE;
    }

    @JavascriptInterface
    public String getUser(){
        return Build.USER;
    }

}
