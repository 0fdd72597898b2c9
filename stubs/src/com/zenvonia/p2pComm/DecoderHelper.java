/*
 * Stand-in for the vendor's hardware H.264 decoder helper (a MediaCodec session the live screen
 * opens for its stream and releases when it closes). The stand-in library sends pictures that the
 * view decodes itself, so this replacement only holds the session's open/released state.
 */
package com.zenvonia.p2pComm;

public class DecoderHelper {

	private boolean released = false;

	public DecoderHelper() {
	}

	/** Frees the decoder; a second call does nothing. */
	public synchronized void release() {
		released = true;
	}
}
