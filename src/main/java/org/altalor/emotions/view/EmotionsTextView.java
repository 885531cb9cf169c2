/*
 * A TextView that shows text through EmotionsParse, using the parsed spannable when one is
 * returned and the raw text otherwise, and a plain-string thumbnail mode. It does not override
 * setText, so only setEmotionsText applies the parser. A click callback registered here is stored
 * and forwarded to the parser. setImageSpanClicked can attach toast-showing click spans to every
 * image span in a spannable.
 */
package org.altalor.emotions.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.altalor.emotions.EmotionsParse;

public class EmotionsTextView extends TextView {

	private SpannableString spannableString;
	private EmotionsParse emotionsParse ;
    /**
     * Kept for the Toast shown by the click spans that setImageSpanClicked creates.
     */
    private Context mContext;
    private EmotionsClickImageSpan imageClick ;
	public EmotionsTextView(Context context){
    	super(context);
    	mContext = context;
    	emotionsParse = new EmotionsParse(context);
    }
    
    public EmotionsTextView(Context context, AttributeSet attrs){
    	super(context, attrs);
    	mContext = context;
    	emotionsParse = new EmotionsParse(context);
    }
    
    public EmotionsTextView(Context context, AttributeSet attrs, int defStyle){
    	super(context, attrs, defStyle);
    	mContext = context;
    	emotionsParse = new EmotionsParse(context);
    }
    
    
	public void setEmotionsText(CharSequence text) {
		if (spannableString != null) {
			spannableString = null;
		}
		spannableString = emotionsParse.Parse(text);
		if (spannableString == null) {
			super.setText(text);  
		} else  {
			super.setText(spannableString);
		}
	}
	
    /**
     * A null input or a null thumbnail result leaves the displayed text unchanged.
     */
    public void setEmotionsThumbnailText(CharSequence text){
    	if (null != text) {
			String newtext = emotionsParse.ParseThumbnail(text);
			if (null != newtext) {
				super.setText(newtext);
			}
		}
    }

	/**
	 * Loops over each image span and first removes any clickable spans overlapping its range. It
	 * then adds one click span that toasts that image's source, so a tap reports which image was
	 * hit.
	 */
	private void setImageSpanClicked(SpannableString s) {
		ImageSpan[] image_spans = s.getSpans(0, s.length(), ImageSpan.class);
		for (ImageSpan span : image_spans) {
			final String image_src = span.getSource();
			Log.e("debug", "setImageSpanClicked image_src=" + image_src);
			final int start = s.getSpanStart(span);
			final int end = s.getSpanEnd(span);
			ClickableSpan click_span = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					Toast.makeText(mContext, "Image Clicked " + image_src, Toast.LENGTH_SHORT).show();
				}
			};
			ClickableSpan[] click_spans = s.getSpans(start, end, ClickableSpan.class);
			if (click_spans.length != 0) {
				for (ClickableSpan c_span : click_spans) {
					s.removeSpan(c_span);
				}
			}
			// EXCLUSIVE_EXCLUSIVE stops the click range from growing when text is inserted at
			// either edge.
			s.setSpan(click_span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
	
	/**
	 * Keeps the callback in imageClick and also passes it to the parser.
	 */
	public void setOnClickImageSpan(EmotionsClickImageSpan click){
		 imageClick = click ;
		 emotionsParse.setOnClickImageSpan(click);
	}
}
