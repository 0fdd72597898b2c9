/*
 * Stand-in for the vendor's hardware H.264 decoder helper (a MediaCodec session the live screen
 * opens for its stream and releases when it closes). The stand-in library sends pictures that the
 * view decodes itself, so this replacement has no session to open or free.
 */
package com.zenvonia.p2pComm;

public class DecoderHelper {

	/** Frees the decoder: the stand-in holds none. */
	public void release() {
	}
}
