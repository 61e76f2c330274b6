/*
 * Holds one local recording for a list screen with a check box. Path, name, time and length are
 * set once by the constructor. The check flag alone can change, through setIscheck, so selection
 * is kept on the same bean the list displays.
 */
package com.bradavan.recordingpen.beans;

/**
 * A local recording as listed in MyVoiceActivity, copied from db.Voice, with its check flag.
 */
public class VoiceBean {
    private String path;
    private String name;
    private String time;
    private long length;
    /**
     * Mutable selection state; everything else in the bean is read-only after construction.
     */
    private boolean ischeck;

    public VoiceBean(String path, String name, String time, long length, boolean ischeck) {
        this.path = path;
        this.name = name;
        this.time = time;
        this.length = length;
        this.ischeck = ischeck;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getTime() {
        return time;
    }

    public long getLength() {
        return length;
    }

    public boolean ischeck() {
        return ischeck;
    }

    public void setIscheck(boolean ischeck) {
        this.ischeck = ischeck;
    }
}
