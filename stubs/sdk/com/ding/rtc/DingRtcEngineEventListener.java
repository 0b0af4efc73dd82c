// STAND-IN for the DingRTC SDK, which can't be had here (see DingRtcEngine): the callbacks that
// the call screens override. Each does nothing unless overridden.
package com.ding.rtc;

public abstract class DingRtcEngineEventListener {
    /** result 0 means the channel was joined. */
    public void onJoinChannelResult(int result, String channel, String userId, int elapsed) {}

    public void onLeaveChannelResult(int result, DingRtcEngine.DingRtcStats stats) {}

    public void onRemoteUserOnLineNotify(String userId, int elapsed) {}

    public void onRemoteUserOffLineNotify(String userId, DingRtcEngine.DingRtcUserOfflineReason reason) {}

    public void onBye(int code) {}
}
