/*
 * Animates an ImageView by cycling a list of drawables while speech audio plays, through one
 * shared instance from getInstance. startPlay and stopPlay only post a message to mHandler. On
 * play, mHandler shows frame 1 and schedules runnable on handler, which advances one frame every
 * 500 ms and reschedules itself. On stop, it cancels that loop and puts frame 0 back. Both
 * handlers bind to the looper of the thread that first calls getInstance, so that thread needs a
 * looper.
 */
package cn.com.elrotor.mobile.liaoliao;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import cn.com.elrotor.mobile.liaoliao.speex.SpeexMovieAdapter;

import java.util.ArrayList;

public class ChatMsgViewSpeexMovieAdapter implements SpeexMovieAdapter {

	private Handler handler = new Handler();
	/**
	 * Index of the frame now shown; it wraps back to 0, so three frames show 1, 2, 0, 1 and so on.
	 */
	private int index = 0;
	private ImageView imageView;
	private ArrayList<Drawable> imageDrawableArray;
	
	public ChatMsgViewSpeexMovieAdapter() {
		super();
	}
	

	@Override
	public void startPlay() {
		// Sending a message instead of acting directly makes the view changes run on mHandler's
		// looper thread, whatever thread calls this.
		Message message = new Message();
		message.what = SPEEX_PLAY;
		mHandler.sendMessage(message);
	}

	@Override
	public void stopPlay() {
		Message message = new Message();
		message.what = SPEEX_STOP;
		mHandler.sendMessage(message);
		
	}

	private final int SPEEX_PLAY = 20001; 
	private final int SPEEX_STOP = 20002; 
	
	// 每 500 毫秒切换到下一帧，循环播放
	private Runnable runnable = new Runnable() {
		public void run() {
			index++;
			if (index > imageDrawableArray.size() -1) {
				index = 0;
			}
		

			imageView.setImageDrawable(imageDrawableArray.get(index));
			// Rescheduling itself keeps the loop running until removeCallbacks is called on
			// handler.
			handler.postDelayed(this, 500);
		}
	};

	
	private void resetImageView(){
		if (imageView != null) {
			if (imageDrawableArray != null && imageDrawableArray.size() > 0) {
				imageView.setImageDrawable(imageDrawableArray.get(0));
			}
		}
	}
	
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			if (msg.what == SPEEX_PLAY) {
				// Needs at least two frames; with one frame nothing animates. It starts at frame 1
				// because frame 0 is the resting image that resetImageView restores.
				if (imageView != null && imageDrawableArray != null &&  imageDrawableArray.size() > 1) {
					index = 1;
					imageView.setImageDrawable(imageDrawableArray.get(1));
					// Removing first keeps a single pending loop when play is sent twice in a row.
					handler.removeCallbacks(runnable);
					handler.postDelayed(runnable, 500);
				}

			} else if (msg.what == SPEEX_STOP) {
				handler.removeCallbacks(runnable);
				resetImageView();
			}
		}
	};

	public ImageView getImageView() {
		return imageView;
	}

	public void setImageView(ImageView imageView) {
		// Resetting before the field is replaced leaves the previous view showing frame 0.
		resetImageView();
		this.imageView = imageView;
		
	}

	public ArrayList<Drawable> getImageDrawableArray() {
		return imageDrawableArray;
	}

	public void setImageDrawableArray(ArrayList<Drawable> imageDrawableArray) {
		this.imageDrawableArray = imageDrawableArray;
	}

	
	/**
	 * The holder class is loaded on the first call, so the instance is created lazily and only
	 * once.
	 */
	public static final ChatMsgViewSpeexMovieAdapter getInstance() {
		return ChatMsgViewSpeexMovieAdapterHolder.INSTANCE;
	}

	private static class ChatMsgViewSpeexMovieAdapterHolder {
		private static final ChatMsgViewSpeexMovieAdapter INSTANCE = new ChatMsgViewSpeexMovieAdapter();
	}

}
