/*
 * Kinds of test, covering coverage, speed, web page, video, social posts, ping, traceroute, calls,
 * SMS, email and multi-stream transfers.
 */
package com.ixnebex.myspeed.common;

public enum TestType {
    COVERAGE,
    UPLOAD_SPEED,
    DOWNLOAD_SPEED,
    WEBPAGE_LOAD,
    YOUTUBE,
    FACEBOOK_STATUS,
    FACEBOOK_PHOTO,
    PING,
    TRACEROUTE,
    VOICE_CALL_MO,
    VOICE_CALL_MT,
    SMS_MO,
    SMS_MT,
    EMAIL_SEND_RECEIVE,
    EMAIL_RECEIVE,
    MULTI_DOWNLOAD,
    MULTI_UPLOAD
}
