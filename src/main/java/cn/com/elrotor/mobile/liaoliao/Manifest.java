/*
 * Holds permission names as string constants so code can refer to them by field.
 */
package cn.com.elrotor.mobile.liaoliao;

public final class Manifest {
	public static final class permission {
		public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
		public static final String MAPS_RECEIVE="com.example.mapdemo.permission.MAPS_RECEIVE";
	}
}
