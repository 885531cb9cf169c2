/*
 * Plays Ogg Speex files by decoding each packet with a SpeexDecoder and streaming the PCM to an
 * AudioTrack on a new thread for each playback. The static current field, guarded by the
 * SpeexPlayer.class lock, points to the only active Playback across all instances, so starting any
 * playback finishes the one before it. A Playback stops when its volatile ended flag is set, and
 * its finish method tells the adapter once.
 */
package cn.com.elrotor.mobile.liaoliao.speex;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.FileInputStream;
import java.io.InputStream;

import org.gagravarr.ogg.OggFile;
import org.gagravarr.ogg.OggPacket;
import org.gagravarr.ogg.OggPacketReader;
import org.xiph.speex.SpeexDecoder;

/**
 * Plays an Ogg Speex narrowband file (as SpeexRecorder writes it) on a worker thread. One file
 * plays at a time: a new playback or stopPlay() ends the current one.
 */
public class SpeexPlayer {
	private static final int RATE = 8000;
	private static SpeexPlayer instance;
	/**
	 * current is shared by all instances, while playback belongs to one instance and is kept after
	 * it ends so that isplayed can still answer.
	 */
	private static Playback current;
	private String path;
	private Playback playback;

	public static synchronized SpeexPlayer getInstance() {
		if (instance == null) {
			instance = new SpeexPlayer(null);
		}
		return instance;
	}

	public SpeexPlayer(String path) {
		this.path = path;
	}

	public void startPlay() {
		startPlay(path, null);
	}

	public void startPlay(String path, SpeexMovieAdapter adapter) {
		// The previous playback is finished first; its thread notices ended at the next packet and
		// exits.
		stopPlay();
		synchronized (SpeexPlayer.class) {
			playback = current = new Playback(path, adapter);
		}
		if (adapter != null) {
			adapter.startPlay();
		}
		new Thread(playback).start();
	}

	public void stopPlay() {
		Playback p;
		synchronized (SpeexPlayer.class) {
			p = current;
			current = null;
		}
		if (p != null) {
			p.finish();
		}
	}

	public boolean isplayed() {
		return playback != null && !playback.ended;
	}

	private static class Playback implements Runnable {
		private String path;
		private SpeexMovieAdapter adapter;
		private volatile boolean ended = false;

		Playback(String path, SpeexMovieAdapter adapter) {
			this.path = path;
			this.adapter = adapter;
		}

		/**
		 * Because it is synchronized and checks ended, the adapter's stopPlay fires only once when
		 * an explicit stop and the end of the file happen at the same time.
		 */
		synchronized void finish() {
			if (!ended) {
				ended = true;
				if (adapter != null) {
					adapter.stopPlay();
				}
			}
		}

		public void run() {
			AudioTrack track = null;
			try {
				InputStream in = new FileInputStream(path);
				OggPacketReader reader = new OggFile(in).getPacketReader();
				SpeexDecoder decoder = new SpeexDecoder();
				// Mode 0 is narrowband, at 8000 Hz, one channel, with the enhancer on, matching
				// what SpeexRecorder writes.
				decoder.init(0, RATE, 1, true);
				int bufferSize = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				track = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
				track.play();
				// A decoded narrowband frame is 160 samples, or 320 bytes, so this 8000-byte
				// buffer holds up to 25 frames from one packet.
				byte[] pcm = new byte[RATE];
				OggPacket packet;
				int count = 0;
				// the first two packets are the Speex header and the comment
				while (!ended && (packet = reader.getNextPacket()) != null) {
					if (count++ < 2) {
						continue;
					}
					byte[] data = packet.getData();
					decoder.processData(data, 0, data.length);
					track.write(pcm, 0, decoder.getProcessedData(pcm, 0));
				}
				in.close();
				// A stopped playback skips the padding so that it ends at once.
				if (!ended) {
					// silence pushes the last samples out of the buffer before the track is released
					track.write(new byte[bufferSize], 0, bufferSize);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (track != null) {
					track.release();
				}
				// current is cleared only if it still points to this playback, so a newer playback
				// started in the meantime stays current.
				synchronized (SpeexPlayer.class) {
					if (current == this) {
						current = null;
					}
				}
				// Runs in finally, so the adapter also hears about an end caused by an error; if
				// stopPlay already finished this playback, it does nothing.
				finish();
			}
		}
	}
}
