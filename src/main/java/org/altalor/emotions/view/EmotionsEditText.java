/*
 * An EditText that runs its text through EmotionsParse before showing it. It shows the parsed
 * spannable when the parser returns one, and the original text when the parser returns null. The
 * two-argument setText is overridden, so plain setText calls are parsed too, and afterwards the
 * cursor is moved to the end. setEmotionsThumbnailText instead shows the parser's plain-string
 * thumbnail form.
 */
package org.altalor.emotions.view;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

import org.altalor.emotions.EmotionsParse;

public class EmotionsEditText extends EditText
{
    private SpannableString spannableString;
    private EmotionsParse emotionsParse ;
    
    
    public EmotionsEditText(Context context){
    	super(context);
    	emotionsParse = new EmotionsParse(context);
    }
    
    public EmotionsEditText(Context context, AttributeSet attrs){
    	super(context, attrs);
    	emotionsParse = new EmotionsParse(context);
    }
    
    public EmotionsEditText(Context context, AttributeSet attrs, int defStyle){
    	super(context, attrs, defStyle);
    	emotionsParse = new EmotionsParse(context);
    }
	
    /**
     * super.setText(CharSequence) passes through the overridden two-argument setText below, so the
     * text is parsed again there and the cursor is moved to the end.
     */
    public void setEmotionsText(CharSequence text){
    	Log.e("EmotionsEditText ", "setEmotionsText" );
    	if(spannableString != null){
    		spannableString = null ;
    	}
    	spannableString = emotionsParse.Parse(text);
		if (spannableString == null) {
			super.setText(text);  
		} else  {
			super.setText(spannableString);
		}
	
    }
    
    /**
     * A null input or a null thumbnail result leaves the current text unchanged.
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
     * TextView routes setText(CharSequence) through this method, so every assignment is parsed
     * here. The raw text is used when there is no text, no parser, or no parse result.
     */
    public void setText(CharSequence text, BufferType type) {
    	Log.e("EmotionsEditText ", "setText type="+ type.toString());
    	Log.e("EmotionsEditText ", "setText text="+ text);
    	// emotionsParse is still null while the super constructor sets the initial text
    	if(null !=text && emotionsParse != null)
    	{
    		Log.e("EmotionsEditText ", "1");
			if(spannableString != null){
				spannableString = null ;
			}
    		spannableString = emotionsParse.Parse(text);  
    		if (spannableString == null) {
    			Log.e("EmotionsEditText ", "2");
    			super.setText(text, type);  
    		} else {
    			Log.e("EmotionsEditText ", "3");
    			super.setText(spannableString, type);
    		}
    	}
    	else
    	{
    		Log.e("EmotionsEditText ", "0");
    		super.setText(text, type);
    	}
    	Log.e("EmotionsEditText ", "6");
		// Places the caret after the last character so typing continues at the end; for example,
		// text of length 5 puts the caret at index 5.
		Editable etext = getText();
		Log.e("EmotionsEditText ", "setText etext="+ etext.toString());
		int position = etext.length();
		Selection.setSelection(etext, position);
	}
    
    /**
     * Only logs, then delegates unchanged; it adds no parsing of its own.
     */
    public void append(CharSequence text,int start,int end) {
    	Log.e("EmotionsEditText ", "append *********************");
    	super.append(text, start, end);
    }
}
