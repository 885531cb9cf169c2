/*
 * Shows a toast describing a failed network request, chosen by its status code, after logging the
 * code under the "oa" tag.
 */
package cn.com.elrotor.mobile.liaoliao.util;

import android.content.Context;
import android.util.Log;

import cn.com.elrotor.mobile.liaoliao.widget.MyToast;

public class AjaxUtil {

	public static void handleError(Context context,int statusCode){
		Log.e("oa", "oaLogin json=null  status.getCode()="+statusCode);
		switch(statusCode){
			case -103:{
				MyToast.show(context, "网络不稳定，请稍后重试");
				break;
			}
			case -101:{
				MyToast.show(context, "网络连接不可用，请检查手机网络信号");
				break;
			}
			// -102 has no body of its own and falls into default, so it and every unlisted code
			// get the cannot-reach-server message.
			case -102:
			default:{
				MyToast.show(context, "无法连接到服务器，请稍后重试");
				break;
			}
		}
	}
}
