// STAND-IN for the DingRTC SDK, which can't be had here (see DingRtcEngine): the join values that
// the call screens copy from the backend's rtc-auth answer.
package com.ding.rtc;

public class DingRtcAuthInfo {
    public String appId;
    public String channelId;
    public String userId;
    public String token;
    public String gslbServer;
}
