/*
 * Records speech from a simulated microphone in the chat screen, sends it to a second XMPP client
 * and plays it back. That client then uploads and sends the same recording back, so the received
 * message is downloaded and played too. Playback is measured by an AudioTrack listener that adds
 * each write's byte count to writes. The microphone counter, the packet collector and the
 * connection are set up before the chat opens. The @After method disconnects the second client and
 * clears the audio source.
 */
package cn.com.elrotor.mobile.liaoliao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.elrotor.mobile.liaoliao.asmack.model.Constants;
import cn.com.elrotor.mobile.liaoliao.asmack.model.MessageItem;
import cn.com.elrotor.mobile.liaoliao.speex.SpeexPlayer;
import cn.com.elrotor.mobile.liaoliao.util.FormFile;
import cn.com.elrotor.mobile.liaoliao.util.HtmlUtil;
import cn.com.elrotor.mobile.liaoliao.util.HttpUrlRequester;
import cn.com.elrotor.mobile.liaoliao.util.MD5Util;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
	private static final String ALICE = "alice@" + Constants.host, BOB = "bob@" + Constants.host;
	private final AppHost h = new AppHost();
	/**
	 * CopyOnWriteArrayList lets the audio listener add entries while the test clears and sums the
	 * list.
	 */
	private final List<Integer> writes = new CopyOnWriteArrayList<Integer>();
	private XMPPConnection bob;

	@After
	public void close() {
		h.close();
		if (bob != null) bob.disconnect();
		ShadowAudioRecord.clearSource();
	}

	private void tap(int row) {
		ListView l = (ListView) h.top().findViewById(R.id.listview);
		l.setSelection(row);
		h.screen(); // lays the list out
		// The visible child's index is the row minus the first visible position: for example, row
		// 12 with position 8 at the top is child 4.
		l.getChildAt(row - l.getFirstVisiblePosition()).findViewById(R.id.messagelayout).performClick();
	}

	/** Bytes of PCM one tap's playback wrote, less the silence the player pushes after the last frame. */
	private int play(int row) {
		writes.clear();
		tap(row);
		// Waits until the player reports that it is no longer playing.
		assertTrue(h.waitFor(() -> !SpeexPlayer.getInstance().isplayed(), 10));
		int sum = 0;
		// Stops one short of the end to drop that final write; with no writes the bound is -1 and
		// the sum is 0.
		for (int i = 0; i < writes.size() - 1; i++) sum += writes.get(i);
		return sum;
	}

	private MessageItem item(int row) {
		return (MessageItem) ((ListView) h.top().findViewById(R.id.listview)).getAdapter().getItem(row);
	}

	private int rows() {
		return ((ListView) h.top().findViewById(R.id.listview)).getCount();
	}

	@Test
	public void spokenVoiceIsRecordedSentReceivedAndPlayedAtItsLength() throws Exception {
		short[] speech = AppHost.speech("Hello Bob, this is a voice message.");
		AtomicInteger fed = AppHost.microphone(speech);
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> writes.add(data.length));
		assertTrue(h.login("alice", "123456"));
		ConnectionConfiguration c = new ConnectionConfiguration(Constants.host, Constants.port, Constants.host);
		c.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		bob = new XMPPConnection(c);
		bob.connect();
		bob.login("bob", MD5Util.getMD5String("123456"));
		PacketCollector got = bob.createPacketCollector(p -> p instanceof Message && ((Message) p).getType() == Message.Type.voice);
		h.launch(new Intent(h.app, ChatActivity.class).putExtra("roster.jid", BOB));
		int n = rows();
		h.click("audio_send");
		h.click("voiceStart");
		// Waits until the microphone has supplied all the speech plus 1600 more samples, a fifth
		// of a second at the 8000 per second that the length check below divides by.
		assertTrue(h.waitFor(() -> fed.get() > speech.length + 1600, 20));
		String timer = ((TextView) h.top().findViewById(R.id.voiceTimeLabel)).getText().toString();
		// The timer must show between 1 and 9 whole seconds.
		assertTrue(timer, timer.matches("00'0[1-9]''"));
		System.out.println(h.screen());
		h.click("voiceSend");
		int recorded = fed.get();
		// The new row's transfer flag must reach 6003 before the message is looked for.
		assertTrue(h.waitFor(() -> item(n).getTransferflag() == 6003, 10));
		Message m;
		// Skips earlier voice messages still queued for the second client until the body matches
		// the new row's.
		do m = (Message) got.nextResult(10000); while (!m.getBody().equals(item(n).getBody())); // past older runs' offline ones
		Message.ExtensionVoice voice = m.getExtensionvoice();
		// Samples fed divided by 8000 give seconds, e.g. 24000 samples is 3.0, and the time
		// attribute must be within 1 of that.
		assertEquals(recorded / 8000.0, Integer.parseInt(HtmlUtil.matchAttribute(m.getBody(), "voice", "time")), 1);
		// Each 16-bit sample is two bytes of PCM, so playback must write exactly twice the number
		// of samples recorded.
		assertEquals(recorded * 2, play(n));

		// bob sends the uploaded recording back
		String name = voice.getRealName(), key = MD5Util.getMD5String(name.substring(0, name.lastIndexOf('.'))) + ".spx";
		File copy = File.createTempFile("back", ".spx");
		try (InputStream in = new URL("http://" + Constants.host + "/" + MD5Util.getMD5String(BOB) + "/" + key).openStream()) {
			Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// Posts the downloaded copy again under the other party's folder with the same key, so the
		// returned message names a file that exists there.
		HttpUrlRequester.post("http://" + Constants.host + ":9090/im_api", new HashMap<String, String>(),
				new FormFile(name, copy, MD5Util.getMD5String(ALICE) + "/" + key, null));
		Message back = new Message(ALICE, Message.Type.voice);
		back.setExtensionvoice(back.new ExtensionVoice("/sdcard/vocoa/back.spx", name, HtmlUtil.matchAttribute(m.getBody(), "voice", "time")));
		bob.sendPacket(back);
		// The returned message adds one row after the sent one; it arrives with flag 6005, and
		// tapping it moves it to 6007 before it plays at the same length.
		assertTrue(h.waitFor(() -> rows() == n + 2, 10));
		assertEquals(6005, item(n + 1).getTransferflag());
		tap(n + 1);
		assertTrue(h.waitFor(() -> item(n + 1).getTransferflag() == 6007, 10));
		System.out.println(h.screen());
		assertEquals(recorded * 2, play(n + 1));
	}
}
