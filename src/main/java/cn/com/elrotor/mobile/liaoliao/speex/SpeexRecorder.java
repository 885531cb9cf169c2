/*
 * Records the microphone on a thread the caller supplies, reading 160-sample frames and encoding
 * each one into a single Speex packet in an Ogg file. The callback receives the volume and the
 * elapsed milliseconds once per frame. The recording flag and the started and finished flags form
 * a handshake on this object's monitor, which lets setRecording(false) wait until run's finally
 * block has closed the file.
 */
package cn.com.elrotor.mobile.liaoliao.speex;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

import org.xiph.speex.OggSpeexWriter;
import org.xiph.speex.SpeexEncoder;

/**
 * Records the microphone (8000 Hz mono 16-bit) into an Ogg Speex narrowband file. run() waits
 * until recording is set; setRecording(false) returns once the file is closed.
 */
public class SpeexRecorder implements Runnable {
	private static final int RATE = 8000;
	/**
	 * 160 samples at 8000 Hz is one 20 ms narrowband frame.
	 */
	private static final int FRAME = 160;
	private String path;
	private volatile boolean recording = false;
	private boolean started = false;
	private boolean finished = false;
	private volatile SpeexRecorderCallBack callBack;

	public interface SpeexRecorderCallBack {
		void recordStateChange(double volume, long time);
	}

	public SpeexRecorder(String path) {
		this.path = path;
	}

	public void setCallBack(SpeexRecorderCallBack callBack) {
		this.callBack = callBack;
	}

	public boolean isRecording() {
		return recording;
	}

	public synchronized void setRecording(boolean recording) {
		this.recording = recording;
		notifyAll();
		// The loop tests the parameter, so setRecording(true) never waits. A call with false waits
		// only once run has got past its start wait and has not yet finished; if run never
		// started, or the wait is interrupted, it returns at once.
		while (!recording && started && !finished) {
			try {
				wait();
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public void run() {
		synchronized (this) {
			while (!recording) {
				try {
					wait();
				} catch (InterruptedException e) {
					return;
				}
			}
			// started is set under the lock, so a concurrent setRecording(false) either sees it
			// and waits, or stops run before any recording begins.
			started = true;
		}
		AudioRecord record = null;
		OggSpeexWriter writer = null;
		try {
			// The buffer holds at least ten frames, 160 × 2 × 10 = 3200 bytes, or the device
			// minimum if that is larger.
			int bufferSize = Math.max(AudioRecord.getMinBufferSize(RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME * 2 * 10);
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			record.startRecording();
			SpeexEncoder encoder = new SpeexEncoder();
			encoder.init(0, 8, RATE, 1);
			File file = new File(path);
			file.getParentFile().mkdirs();
			// One frame per Ogg packet and no VBR, matching one writePacket call for each encoded
			// frame.
			writer = new OggSpeexWriter(0, RATE, 1, 1, false);
			writer.open(file);
			writer.writeHeader("Encoded with: " + SpeexEncoder.VERSION);
			short[] pcm = new short[FRAME];
			byte[] packet = new byte[FRAME * 2];
			long samples = 0;
			while (recording) {
				int n = record.read(pcm, 0, FRAME);
				// A negative count is an AudioRecord error code and ends the recording, while a
				// read of zero is simply tried again.
				if (n < 0) {
					break;
				}
				if (n == 0) {
					continue;
				}
				double sum = 0;
				for (int i = 0; i < n; i++) {
					sum += (double) pcm[i] * pcm[i];
				}
				// A short read is padded with silence because the encoder needs a full frame, but
				// samples counts only the real ones; for example, 16000 samples gives 2000 ms.
				for (int i = n; i < FRAME; i++) {
					pcm[i] = 0;
				}
				encoder.processData(pcm, 0, FRAME);
				writer.writePacket(packet, 0, encoder.getProcessedData(packet, 0));
				samples += n;
				SpeexRecorderCallBack cb = callBack;
				if (cb != null) {
					// The volume is 10·log10 of the mean square: samples all of 100 give 40. A
					// mean square of 1 or less reports 0, which also avoids taking the log of
					// zero.
					cb.recordStateChange(sum > n ? 10 * Math.log10(sum / n) : 0, samples * 1000 / RATE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (record != null) {
				record.release();
			}
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// This runs even after an exception, and it wakes a setRecording(false) caller that is
			// waiting for finished.
			synchronized (this) {
				recording = false;
				finished = true;
				notifyAll();
			}
		}
	}
}
