/*
 * Callback that receives a URL string through OnToDetail.
 */
package cn.com.elrotor.android.yuqingmobile.javascript;

/**
 * 跳转详情页监听接口
 * 
 */
public interface GoToDetailViewListener {
	void OnToDetail(String url);
}
