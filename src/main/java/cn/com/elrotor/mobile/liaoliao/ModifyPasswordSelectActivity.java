package cn.com.elrotor.mobile.liaoliao;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import cn.com.elrotor.android.oa.webview.OAWebView;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Constants;
import cn.com.elrotor.mobile.liaoliao.database.DBservice;

public class ModifyPasswordSelectActivity extends BaseActivity{
	private LinearLayout modify1;
	private LinearLayout modify2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.modifypasswordselectview);
		initView();
	}
	
	private void initView(){
		setTitle("电子签名");
		modify1 = (LinearLayout)findViewById(R.id.modify1);
		modify2 = (LinearLayout)findViewById(R.id.modify2);
		modify1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ModifyPasswordSelectActivity.this,PassWordModifyActivity.class);
				Bundle bundle = new Bundle();
		    	bundle.putInt("action", 1);
		    	i.putExtras(bundle);
		    	startActivity(i);
			}
		});
		
		modify2.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
	            String url = Constants.OASERVERURL+"/index.php?s=/flowwork/add_secret_pw"+"/cache_manifest/"+System.currentTimeMillis();
	            OAWebView.init(DBservice.getUser().getAccount(),DBservice.getUser().getPassWord(), url);
	            Intent i = new Intent(ModifyPasswordSelectActivity.this,cn.com.elrotor.android.oasdk.MainActivity.class);
	            i.putExtra("bottomshow",false);
	            i.putExtra("titleshow",false);
	            i.putExtra("username", DBservice.getUser().getAccount());
	            i.putExtra("password",DBservice.getUser().getPassWord());
	            i.putExtra("title", "编辑签名");
	            startActivity(i);
			}
		});
	}
}
