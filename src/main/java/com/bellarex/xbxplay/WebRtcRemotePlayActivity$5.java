/*
 * Subclassing TypeToken keeps List<XBoxIceCandidate>'s element type, which erasure drops,
 * available to Gson.
 */
package com.bellarex.xbxplay;

import com.google.gson.reflect.TypeToken;
import com.bellarex.xboxremoteplay.gamestreaming.webrtc.XBoxIceCandidate;

import java.util.List;

class WebRtcRemotePlayActivity$5 extends TypeToken<List<XBoxIceCandidate>> {
	public WebRtcRemotePlayActivity$5() {
	}
}
