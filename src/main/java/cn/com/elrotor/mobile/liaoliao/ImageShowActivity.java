/*
 * Displays the image at the path given in the "path" extra in a zoomable PhotoView and, at the
 * same time, uploads that file on a background thread. The upload posts a FormFile to the im_api
 * endpoint on Constants.host, keyed by MD5 hashes of the user's JID and of the file's base name.
 * The response is only logged. The decoded bitmap is kept in a field so onDestroy can recycle it.
 */
package cn.com.elrotor.mobile.liaoliao;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.com.elrotor.mobile.liaoliao.asmack.model.Constants;
import cn.com.elrotor.mobile.liaoliao.database.DBservice;
import cn.com.elrotor.mobile.liaoliao.util.FormFile;
import cn.com.elrotor.mobile.liaoliao.util.HttpUrlRequester;
import cn.com.elrotor.mobile.liaoliao.util.MD5Util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import uk.co.senab.photoview.PhotoView;

public class ImageShowActivity extends Activity {
	PhotoView imageView;
	String imagePath = null;
	BitmapDrawable drawable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageshow);
		imagePath = getIntent().getStringExtra("path");
		initView();
	}

	private void initView() {
		imageView = (PhotoView) findViewById(R.id.image);
		// With no path, nothing is uploaded or shown.
		if (TextUtils.isEmpty(imagePath)) {
		} else {
			postfile();
			drawable = Constants.FromFileGetBitmap(imagePath);
			if (drawable != null) {

			}
			imageView.setImageDrawable(drawable);
		}
	}
	
	
	private void postfile(){
		
		Thread t=new Thread(new Runnable() {
			
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();  
		        // For "/sdcard/pics/photo.jpg" this yields filename "photo.jpg", filepre "photo"
		        // and fileend ".jpg"; a name without a dot keeps the whole name as filepre and
		        // gets an empty fileend.
		        String filename = imagePath.substring(imagePath.lastIndexOf("/")+1);
		        String filepre = filename.contains(".") ? filename.substring(0, filename.lastIndexOf(".")) : filename;
				String fileend = filename.contains(".") ? filename.substring(filename.lastIndexOf(".")) : "";
				String jid = DBservice.getUser().getAccount()+"@im.chatapp.example";
				// upload key: md5(jid)/md5(file name without extension) + extension
				String parameterName = MD5Util.getMD5String(jid)+"/"+MD5Util.getMD5String(filepre) + fileend;
				
				Log.e("debug", "ImageShowActivity filename="+filename);
				Log.e("debug", "ImageShowActivity filepre="+filepre);
				Log.e("debug", "ImageShowActivity fileend="+fileend);
				Log.e("debug", "ImageShowActivity jid="+jid);
				Log.e("debug", "ImageShowActivity parameterName="+parameterName);
				File f = new File(imagePath);
		        FormFile file = new FormFile(filename, f, parameterName, null);
		        try {
		        	// Runs on its own thread because it does network I/O; any exception is printed
		        	// and the upload is not retried.
		        	String r = HttpUrlRequester.post("http://"+Constants.host+":9090/im_api", params, file);
		        	Log.e("debug", "ImageShowActivity r="+r);
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
			}
		});
		t.start();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the bitmap's pixels at once; drawable is null when no path was given or
		// FromFileGetBitmap returned null.
		if (drawable != null) {
			drawable.getBitmap().recycle();
		}
	}

}
