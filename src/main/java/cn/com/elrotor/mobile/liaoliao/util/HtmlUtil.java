/*
 * Regex helpers for chat-message HTML: stripping tags while keeping image markup, collecting image
 * file URLs and reading one attribute value. They also rewrite relative image sources to an
 * absolute prefix. Each method is static and stands alone, with no shared state.
 */
package cn.com.elrotor.mobile.liaoliao.util;

import cn.com.elrotor.mobile.liaoliao.asmack.model.Constants;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlUtil {

	public static String stripHtmlTags(String text) {

		String outString = "";

		// Matches any opening or closing tag except ones starting with IMG or exactly I>, so
		// splitting on it drops those tags and leaves <IMG ...>, <I> and </I> in the text; the
		// lookahead is case-sensitive, so a lowercase img tag is removed.
		Pattern pattern = Pattern.compile("</?(?!IMG|I>)[^/?][^><]*>");

		String[] spilts = pattern.split(text);

		for (String part : spilts)

			outString = outString + part;

		// Italic tags survive the split and are removed here, so IMG is the only tag kept.
		outString = outString.replaceAll("<I>", "");
		outString = outString.replaceAll("</I>", "");

		HtmlUtil.matchAttribute(outString, "IMG","SRC");


		return outString.replace("app-storage:/", "");
	}
	public static ArrayList<String> matchImageFile(String text){
		ArrayList<String> fileList = new ArrayList<String>();
		String RegUrl = "<IMG[^<>]*?\\sSRC=\"http://im.chat.example['\"]?(.*?)['\"].*?>";
		Pattern r = Pattern.compile(RegUrl);
	    Matcher m = r.matcher(text);
	    StringBuffer sb = new StringBuffer();
	    while (m.find()){
	    	// Group 1 is the path after the fixed host in SRC; it is rebuilt onto Constants.host.
	    	String fileid = m.group(1);
	    	fileList.add("http://"+Constants.host+fileid);
	    }
	    m.appendTail(sb);
		
		return fileList;
	}
	public static String matchAttribute(String text, String element,String attribute){
		String regUrl = "<"+element+"[^<>]*?\\s"+attribute+"=['\"]?(.*?)['\"].*?>";
		Pattern r = Pattern.compile(regUrl);
	    Matcher m = r.matcher(text);
	    StringBuffer sb = new StringBuffer();
	    String fileid = "";
	    // Only the first match is read; if the element or attribute is absent the empty string is
	    // returned.
	    if(m.find()){
	    	fileid = m.group(1);
	    }else{
		     m.appendTail(sb);
	    }
		return fileid;
	}
	public static String matchImgFile(String text) {
		// The whole match, from <IMG through SRC="files, is replaced, so any attributes before SRC
		// are dropped: <IMG ALT="a" SRC="files/x.png"> becomes <IMG SRC="<prefix>/x.png">.
		String regUrl = "<IMG[^<>]*?\\sSRC=\"files";
		Pattern r = Pattern.compile(regUrl);
		Matcher m = r.matcher(text);
		String sb = m.replaceAll("<IMG SRC=\"http://im.chat.example");
		return sb;
	}
}
