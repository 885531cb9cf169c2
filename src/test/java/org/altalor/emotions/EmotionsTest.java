/*
 * Checks how the emotions demo renders text under Robolectric. One test reads the colour spans on
 * the sample text view. The other parses an image tag directly with EmotionsParse.
 */
package org.altalor.emotions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.elrotor.mobile.liaoliao.AppHost;

@RunWith(RobolectricTestRunner.class)
public class EmotionsTest {

	@Test
	public void sampleTextHighlightsTopicsNamesAndUrl() {
		Activity a = new AppHost().launch(EmotionsActivity.class);
		Spanned text = (Spanned) ((TextView) a.findViewById(R.id.testemotionsv)).getText();
		List<String> lit = new ArrayList<String>();
		// The list assertion below needs every span to be blue and the spans to come back in this
		// exact order. The expected substrings show that topics keep both hash marks and that the
		// URL span includes its trailing space.
		for (ForegroundColorSpan s : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
			assertEquals(Color.BLUE, s.getForegroundColor());
			lit.add(text.subSequence(text.getSpanStart(s), text.getSpanEnd(s)).toString());
		}
		assertEquals(Arrays.asList("#《爱够了没》第二季开播了#", "#爱够了没#", "@陈汉典", "@HOLD住姊LINLIN", "http://t.cn/ShSRRN "), lit);
	}

	@Test
	public void imageTagBecomesItsPinnedEmotion() {
		Activity a = new AppHost().launch(EmotionsActivity.class);
		Spanned s = new EmotionsParse(a).Parse("你好<IMG SRC=\"resource/expression/wx.swf\" WIDTH=\"24\" HEIGHT=\"24\"/>");
		ImageSpan[] spans = s.getSpans(0, s.length(), ImageSpan.class);
		assertEquals(1, spans.length);
		// The two characters of 你好 come first, so the image span starts at index 2.
		assertEquals(2, s.getSpanStart(spans[0]));
		int id = shadowOf(spans[0].getDrawable()).getCreatedFromResId();
		// The wx tag must resolve to the first entry of IDs.ids, and that drawable's entry name
		// must be wx.
		assertEquals(IDs.ids[0], id);
		assertEquals("wx", a.getResources().getResourceEntryName(id));
	}
}
