/*
 * Demo screen that fills an EmotionsTextView with a fixed sample string, then builds text in an
 * EmotionsEditText by setting a prefix and inserting a second fragment at the cursor, and logs the
 * combined result.
 */
package org.altalor.emotions;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.Menu;

import org.altalor.emotions.view.EmotionsEditText;
import org.altalor.emotions.view.EmotionsTextView;

public class EmotionsActivity extends Activity {
	private String emotionsText = "#《爱够了没》第二季开播了# 麻辣的话题看够没？[爱你][花心][抓狂]强大的美女观察团看够了没？@陈汉典 回归，@HOLD住姊LINLIN 爆笑加盟，《#爱够了没#》第二季播出了！五位帅哥一一登台亮相，Hold住姐现场征婚，不知道Hold住姐青睐哪一个呢？ http://t.cn/ShSRRN ";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_emotions);
		EmotionsTextView emotionv = (EmotionsTextView) findViewById(R.id.testemotionsv);
		emotionv.setEmotionsText(emotionsText);
		EmotionsEditText emotionet = (EmotionsEditText) findViewById(R.id.testemotionset);
		emotionet.setText("#《爱够了没》第二季开播了# 麻辣的话题看够没？");
		int index = emotionet.getSelectionStart();
		String str = "[爱你][花心][抓狂]强大的美女观察团看够了没？";
		Editable edit = emotionet.getEditableText();
		// Only an index strictly inside the text is used for insert; a negative index (no
		// selection) or one at or past the end appends, so with a length of 20 both -1 and 20
		// append.
		if (index < 0 || index >= edit.length()) {
			edit.append(str);
		} else {
			edit.insert(index, str);
		}
		String teststr=emotionet.getText().toString();
		Log.d("EmotionsActivity","teststr = "+teststr);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.emotions, menu);
		return true;
	}

}
