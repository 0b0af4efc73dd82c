// STAND-IN for the DingRTC SDK (com.ding.rtc), which no reachable registry serves. It keeps only
// the members the call screens call and carries no audio or video: engines of this process that
// join the same channel see each other. Joining reports back to the joining engine's listener
// with the channel and user it was given, and each engine already in the channel is told of the
// newcomer as a remote user online (and the newcomer of them); leaving tells the others that the
// user went offline. Callbacks arrive on one SDK thread, as a real engine's do on its own thread.
package com.ding.rtc;

import android.content.Context;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DingRtcEngine {
    public enum DingRtcMuteLocalAudioMode { DingRtcMuteAllAudioMode }

    public enum DingRtcUserOfflineReason { DingRtcUserOfflineQuit }

    /** Statistics of a left channel; the screens read none, and the stand-in gathers none. */
    public static class DingRtcStats {}

    /** Join or leave failed because the auth values are incomplete or the engine is in no channel. */
    public static final int ERR_INVALID_STATE = -1;

    private static final Map<String, List<DingRtcEngine>> CHANNELS = new HashMap<>();
    private static final ExecutorService CALLBACKS = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "dingrtc-callbacks");
        thread.setDaemon(true);
        return thread;
    });

    private DingRtcEngineEventListener listener;
    private String channelId;
    private String userId;
    private boolean micMuted;
    private boolean speakerphone;
    private boolean localVideoEnabled = true;
    private boolean publishingVideo = true;
    private boolean frontCamera = true;

    private DingRtcEngine() {}

    public static DingRtcEngine create(Context context, String extras) {
        return new DingRtcEngine();
    }

    public void setRtcEngineEventListener(DingRtcEngineEventListener listener) {
        this.listener = listener;
    }

    public int joinChannel(DingRtcAuthInfo auth, String userName) {
        if (auth == null || isBlank(auth.appId) || isBlank(auth.channelId) || isBlank(auth.userId)
                || isBlank(auth.token) || channelId != null) {
            return ERR_INVALID_STATE;
        }
        List<DingRtcEngine> others;
        synchronized (CHANNELS) {
            List<DingRtcEngine> members = CHANNELS.computeIfAbsent(auth.channelId, k -> new ArrayList<>());
            others = new ArrayList<>(members);
            members.add(this);
            channelId = auth.channelId;
            userId = auth.userId;
        }
        String channel = auth.channelId;
        String self = auth.userId;
        post(this, l -> l.onJoinChannelResult(0, channel, self, 0));
        for (DingRtcEngine other : others) {
            String otherUser = other.userId;
            post(other, l -> l.onRemoteUserOnLineNotify(self, 0));
            post(this, l -> l.onRemoteUserOnLineNotify(otherUser, 0));
        }
        return 0;
    }

    public int leaveChannel() {
        List<DingRtcEngine> others;
        String self = userId;
        synchronized (CHANNELS) {
            if (channelId == null) return ERR_INVALID_STATE;
            List<DingRtcEngine> members = CHANNELS.get(channelId);
            members.remove(this);
            if (members.isEmpty()) CHANNELS.remove(channelId);
            others = new ArrayList<>(members);
            channelId = null;
            userId = null;
        }
        DingRtcStats stats = new DingRtcStats();
        post(this, l -> l.onLeaveChannelResult(0, stats));
        for (DingRtcEngine other : others) {
            post(other, l -> l.onRemoteUserOffLineNotify(self, DingRtcUserOfflineReason.DingRtcUserOfflineQuit));
        }
        return 0;
    }

    /** Leaves any channel; the engine then reports nothing more. */
    public void destroy() {
        leaveChannel();
        listener = null;
    }

    public int muteLocalMic(boolean mute, DingRtcMuteLocalAudioMode mode) {
        micMuted = mute;
        return 0;
    }

    public int enableSpeakerphone(boolean enable) {
        speakerphone = enable;
        return 0;
    }

    public int enableLocalVideo(boolean enable) {
        localVideoEnabled = enable;
        return 0;
    }

    public int publishLocalVideoStream(boolean enable) {
        publishingVideo = enable;
        return 0;
    }

    /** Flips between the front and back camera while local video is on. */
    public int switchCamera() {
        if (!localVideoEnabled) return ERR_INVALID_STATE;
        frontCamera = !frontCamera;
        return 0;
    }

    private interface Callback {
        void call(DingRtcEngineEventListener listener);
    }

    private static void post(DingRtcEngine target, Callback callback) {
        CALLBACKS.execute(() -> {
            DingRtcEngineEventListener l = target.listener;
            if (l != null) callback.call(l);
        });
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
