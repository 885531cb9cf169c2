/*
 * startPlay is called on the caller's thread before the audio thread starts; stopPlay is called
 * exactly once per playback, on whichever thread ends it first.
 */
package cn.com.elrotor.mobile.liaoliao.speex;

/**
 * Told by SpeexPlayer when a playback starts and when it ends or is stopped.
 */
public interface SpeexMovieAdapter {
	void startPlay();

	void stopPlay();
}
