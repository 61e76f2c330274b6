package com.bradavan.recordingpen.beans;

/**
 * EventBus message, e.g. "update", "downFinish", "fail", "updateProgress".
 */
public class EventMsg {
    /**
     * This string is the only payload; an event carries no data beyond its name.
     */
    private String msg;

    public EventMsg(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
