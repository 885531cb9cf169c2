/*
 * Turns chat message text into a SpannableString for display. Topic, mention and link matches get
 * blue text, emotion tags become fixed-size icons, and image tags of three source kinds become
 * scaled images, two kinds of which are clickable. Each pass runs a regex over the same unchanged
 * source string through getStartAndEnd, then sets spans at the returned offsets, so the offsets
 * line up with the SpannableString built from that text. ParseThumbnail instead swaps those tags
 * for short placeholder text for previews. The constructor needs an Activity, because it reads the
 * screen size from its window manager, and it builds the emotion lookup map.
 */
package org.altalor.emotions;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Display;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.altalor.emotions.view.EmotionsClickImageSpan;

public class EmotionsParse {

	/**
	 * 表情
	 */
	private static final String EMOTION = "<IMG[^<>]*?\\sSRC=['\"]?(.*?)['\"]?\\s.*?>";
	/**
	 * 话题
	 */
	private static final String TOPIC = "#.+?#";
	/**
	 * A bare "@" also matches, because the character class uses a star. hightLight colours the
	 * whole match, including the "@".
	 */
	private static final String NAME = "@([\u4e00-\u9fa5A-Za-z0-9_]*)";
	private static final String URL = "http://.*";
	/**
	 * 文件传送
	 */
	private static final String TRANSFERFILE = "< file xmlns=\".*\" originName=\".*\" realName=\".*\" fileSize=\".*\"/>";
	/**
	 * 图片
	 */
	private static final String IMAGEFILE = "<IMG[^<>]*?\\sSRC=\"http://im.chat.example['\"]?(.*?)['\"]?\\s.*?>";
	/**
	 * Matches uppercase IMG tags whose SRC value starts with "files". These tags also match
	 * EMOTION.
	 */
	private static final String IMAGELOCFILE = "<IMG[^<>]*?\\sSRC=\"files['\"]?(.*?)['\"]?\\s.*?>";
	/**
	 * Evaluated once, at class load. DOWNLOADIMAGEFILE inserts the path into its regex unescaped,
	 * so any regex metacharacters in the path keep their regex meaning.
	 */
	private static final String downloadFileDir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/vocim/";
	private static final String DOWNLOADIMAGEFILE = "<IMG[^<>]*?\\sSRC=\""+downloadFileDir+"['\"]?(.*?)['\"]?\\s.*?>";
	/**
	 * Keys of each match map from getStartAndEnd. Offsets are stored as decimal strings and parsed
	 * back with Integer.parseInt.
	 */
	private static final String PHRASE = "phrase";
	private static final String START = "start";
	private static final String END = "end";

	/**
	 * Must be an Activity, because of the cast in the constructor. It supplies resources and
	 * display density.
	 */
	private Context context = null;
	/**
	 * Screen width in pixels, read once. It caps the width of scaled images.
	 */
	private int mScreenW;
	private int mScreenH;
	private HashMap<String, Integer> emotionsMap;
	/**
	 * Each Parse call replaces this with a new instance, so results returned earlier are not
	 * changed by later calls.
	 */
	private SpannableString spannableString;
	/**
	 * Margin in dp. At density 2 it is 300 px, so on a 1080 px wide screen images are capped at
	 * 780 px.
	 */
	private final int spaceW = 150;

	public EmotionsParse(Context context) {
		
		this.context = context;
		// The two arrays are parallel: the name at index i maps to the resource id at index i, so
		// unequal lengths would misalign the pairs.
		if (IDs.defualt_emotions.length != IDs.ids.length)
			throw new IllegalStateException("长度不等");
		// Throws ClassCastException for a context that is not an Activity, such as the application
		// context.
		Display mDisplay = ((Activity) context).getWindowManager()
				.getDefaultDisplay();
		/** 获取屏幕宽度 和高度 单位：px(像素) */
		mScreenW = mDisplay.getWidth();
		mScreenH = mDisplay.getHeight();
		int length = IDs.defualt_emotions.length;
		emotionsMap = new HashMap<String, Integer>(length);
		// If a name appears twice, the later index wins.
		for (int i = 0; i < length; i++) {
			emotionsMap.put(IDs.defualt_emotions[i], IDs.ids[i]);
		}

	}
	
	/**
	 * 根据名称获取表情图标
	 * 
	 * @param name
	 * @return 表情图标，未找到时为 null
	 */
	public Drawable getEmotionByName(String name) {
		Integer id = emotionsMap.get(name);
		// Returns null for unknown names, and callers then leave that match without a span.
		return (id != null ? context.getResources().getDrawable(id) : null);
	}
	

	/**
	 * For each match, reads the LOCPATH attribute (empty string if absent) as a bitmap file path.
	 * It scales the bitmap and sets an image span plus a click span over the tag's range.
	 */
	public void phraseImageLocFile(Pattern patten, String source,
			SpannableString spb) {
		List<HashMap<String, String>> lst = getStartAndEnd(source, patten);
		for (HashMap<String, String> obj : lst) {
			String phrase = obj.get(PHRASE);
			String filepath =matchAttribute(phrase, "IMG", "LOCPATH");
			Log.e("debug", "phraseDownloadImageFile filepath="+filepath);
			final BitmapDrawable emotion = new BitmapDrawable(filepath);
			
			if (emotion != null) {
				int imagew = emotion.getIntrinsicWidth();
				int imageh = emotion.getIntrinsicHeight();
				
				// Intrinsic pixels are treated as dp. Example: a 600x300 bitmap at density 2
				// becomes 1200x600; 1200 exceeds 780 on a 1080 px screen, so height becomes 780 /
				// 2.0 = 390 and width 780. Only width is capped.
				imagew = dip2px(context, imagew);
				imageh = dip2px(context, imageh);
				if (imagew > mScreenW - dip2px(context, spaceW)) {
					float f = ((float) imagew) / imageh;
					imageh = (int) ((mScreenW - dip2px(context, spaceW)) / f);
					imagew = mScreenW - dip2px(context, spaceW);
				}
				emotion.setBounds(0, 0, imagew, imageh);

				ImageSpan span = new ImageSpan(emotion);

				// The offsets come from the same source text the SpannableString wraps. With
				// EXCLUSIVE_EXCLUSIVE, text inserted at either edge stays outside the span.
				spb.setSpan(span, Integer.parseInt(obj.get(START)),
						Integer.parseInt(obj.get(END)),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// imageClick is read at click time, so a listener set after Parse still takes
				// effect. ClickableSpan only fires when the TextView has a movement method such as
				// LinkMovementMethod.
				ClickableSpan click_span = new ClickableSpan()
				{
					@Override
					public void onClick(View widget)
					{
						if (imageClick != null)
							imageClick.onClick(filepath);
					}
				};
				Log.e("debug", "setImageSpanClicked image_src="+filepath);
				spb.setSpan(click_span, Integer.parseInt(obj.get(START)),
						Integer.parseInt(obj.get(END)),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			}
		}
	}
	/**
	 * Every match is drawn as the fixed R.drawable.ic_launcher resource, scaled the same way, and
	 * gets no click span.
	 */
	public void phraseImageFile(Pattern patten, String source,
			SpannableString spb) {
		List<HashMap<String, String>> lst = getStartAndEnd(source, patten);
		for (HashMap<String, String> obj : lst) {
			Drawable emotion= context.getResources().getDrawable(R.drawable.ic_launcher);
			if (emotion != null) {
				int imagew = emotion.getIntrinsicWidth();
				int imageh = emotion.getIntrinsicHeight();
				
				imagew = dip2px(context, imagew);
				imageh = dip2px(context, imageh);
				if (imagew > mScreenW - dip2px(context, spaceW)) {
					float f = ((float) imagew) / imageh;
					imageh = (int) ((mScreenW - dip2px(context, spaceW)) / f);
					imagew = mScreenW - dip2px(context, spaceW);
				}
				emotion.setBounds(0, 0, imagew, imageh);

				ImageSpan span = new ImageSpan(emotion);

				spb.setSpan(span, Integer.parseInt(obj.get(START)),
						Integer.parseInt(obj.get(END)),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			}
		}
	}
	/**
	 * 取出 source 中第一个 tag 元素的 att 属性值，没有则返回空串
	 */
	private String matchAttribute(String source ,String tag,String att){
		// Returns group 1 of the first match, or "" when none matches. Tag and attribute names
		// match case-sensitively, and the value must be followed by whitespace: `<IMG SRC="a.png"
		// />` yields a.png.
		String regTag = "<"+tag+"[^<>]*?\\s"+att+"=['\"]?(.*?)['\"]?\\s.*?>";
		Pattern pattern = Pattern.compile(regTag);
		Matcher m = pattern.matcher(source);
		
		StringBuffer sb = new StringBuffer();  
		String filepath="";
		if (m.find()) {
			filepath = m.group(1);
		} else {  
			m.appendTail(sb);  
		}
		return filepath ;
	}
	/**
	 * The SRC value here begins with the download directory, so the whole value is used as an
	 * absolute file path.
	 */
	public void phraseDownloadImageFile(Pattern patten, String source,
			SpannableString spb) {
		List<HashMap<String, String>> lst = getStartAndEnd(source, patten);
		for (HashMap<String, String> obj : lst) {
			String phrase = obj.get(PHRASE);
			String filepath =matchAttribute(phrase, "IMG", "SRC");
			Log.e("debug", "phraseDownloadImageFile filepath="+filepath);
			BitmapDrawable emotion= new BitmapDrawable(filepath);;
			if (emotion != null) {
				int imagew = emotion.getIntrinsicWidth();
				int imageh = emotion.getIntrinsicHeight();
				
				imagew = dip2px(context, imagew);
				imageh = dip2px(context, imageh);
				if (imagew > mScreenW - dip2px(context, spaceW)) {
					float f = ((float) imagew) / imageh;
					imageh = (int) ((mScreenW - dip2px(context, spaceW)) / f);
					imagew = mScreenW - dip2px(context, spaceW);
				}
				emotion.setBounds(0, 0, imagew, imageh);

				ImageSpan span = new ImageSpan(emotion);

				spb.setSpan(span, Integer.parseInt(obj.get(START)),
						Integer.parseInt(obj.get(END)),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ClickableSpan click_span = new ClickableSpan()
				{
					@Override
					public void onClick(View widget)
					{
						if (imageClick != null)
							imageClick.onClick(filepath);
					}
				};
				Log.e("debug", "setImageSpanClicked image_src="+filepath);
				spb.setSpan(click_span, Integer.parseInt(obj.get(START)),
						Integer.parseInt(obj.get(END)),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			}
		}
	}
	/**
	 * Rounds to the nearest pixel: 25 dp at density 1.5 gives 37.5 + 0.5 = 38.
	 */
	private int dip2px(Context context, float dpValue) { 
		final float scale = context.getResources().getDisplayMetrics().density; 
		return (int) (dpValue * scale + 0.5f); 
	} 

	/**
	 * The whole matched tag text is the lookup key, so map keys must be complete tag strings. Any
	 * IMG tag without a matching key, including image tags, gets no icon. Icons are a fixed 28 dp
	 * square.
	 */
	public void phrase(Pattern patten, String source, SpannableString spb) {
		List<HashMap<String, String>> lst = getStartAndEnd(source, patten);
		for (HashMap<String, String> obj : lst) {
			Drawable emotion = getEmotionByName(obj.get(PHRASE));
			if (emotion != null) {
				emotion.setBounds(0, 0, dip2px(context, 28), dip2px(context, 28));

				ImageSpan span = new ImageSpan(emotion);
				
				spb.setSpan(span, Integer.parseInt(obj.get(START)),
						Integer.parseInt(obj.get(END)),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			}
		}
	}

	public void hightLight(Pattern patten, String source, SpannableString spb) {
		List<HashMap<String, String>> lst = getStartAndEnd(source, patten);
		for (HashMap<String, String> obj : lst) {
			ForegroundColorSpan span = new ForegroundColorSpan(Color.BLUE);
			spb.setSpan(span, Integer.parseInt(obj.get(START)),
					Integer.parseInt(obj.get(END)),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
	
	
	

	/**
	 * replaceAll gives "$" and "\" special meaning in the replacement; the placeholders passed in
	 * contain neither.
	 */
	public String replaceTextThumbnail(String source, Pattern patten,
			String replacement) {
		Matcher matcher = patten.matcher(source);
		String text = matcher.replaceAll(replacement);
		return text;
	}
	
	

	/**
	 * Returns every non-overlapping match in order, with start inclusive and end exclusive, as
	 * char indices into s. The list is empty when nothing matches.
	 */
	public List<HashMap<String, String>> getStartAndEnd(String s,
			Pattern patternStr) {
		List<HashMap<String, String>> lstLoc = new ArrayList<HashMap<String, String>>();

		Pattern pattern = patternStr;
		Matcher matcher = pattern.matcher(s);
		while (matcher.find()) {
			HashMap<String, String> obj = new HashMap<String, String>();
			obj.put(PHRASE, matcher.group());
			obj.put(START, "" + matcher.start());
			obj.put(END, "" + matcher.end());
			lstLoc.add(obj);
		}
		return lstLoc;
	}
	/**
	 * Returns null for null input. Spans may overlap: a remote image tag matches both EMOTION and
	 * IMAGEFILE, so its range can receive spans from both passes.
	 */
	public SpannableString Parse(CharSequence s) {
		SpannableString span ;
		if (s==null)
		{
			span=null;
		}
		else
		{
			if (spannableString!=null)
			{
				spannableString = null;
			}
			spannableString = new SpannableString(s);
			span = spannableString;
		    if (span!=null)
		    {
		    	
		    	hightLight(Pattern.compile(TOPIC), s.toString(), spannableString);
				hightLight(Pattern.compile(NAME), s.toString(), spannableString);
				hightLight(Pattern.compile(URL), s.toString(), spannableString);
				phrase(Pattern.compile(EMOTION), s.toString(), spannableString);
				phraseImageFile(Pattern.compile(IMAGEFILE), s.toString(), spannableString);
				phraseImageLocFile(Pattern.compile(IMAGELOCFILE), s.toString(), spannableString);
				phraseDownloadImageFile(Pattern.compile(DOWNLOADIMAGEFILE), s.toString(), spannableString);
				
		    }
		}
		return span;
	}
	public String ParseThumbnail(CharSequence s)
	{
		String text;
		if (s==null)
		{
			text=null;
		}
		else
		{
			// The specific image patterns must run before EMOTION, which matches any IMG tag with
			// SRC. If EMOTION ran first, image tags would get the emotion placeholder instead.
			String txt = replaceTextThumbnail(s.toString(), Pattern.compile(IMAGELOCFILE), "[图片]");
			txt = replaceTextThumbnail(txt, Pattern.compile(IMAGEFILE), "[图片]");
			txt = replaceTextThumbnail(txt, Pattern.compile(DOWNLOADIMAGEFILE), "[图片]");
			// File transfer tags become a fixed notice text.
			txt = replaceTextThumbnail(txt, Pattern.compile(TRANSFERFILE), "给您发了一个文件");	
			text = replaceTextThumbnail(txt, Pattern.compile(EMOTION), "[表情]");
		}
		return text ;
	}
	/**
	 * May be null; the click spans check for null before calling it.
	 */
	private EmotionsClickImageSpan imageClick;
	public void setOnClickImageSpan(EmotionsClickImageSpan click)
	{
		imageClick = click;
	}


}
