/*
 * Describes one row of a sectioned upload list, where type decides how the row is drawn. Head rows
 * are built with the one-argument constructor and carry only their type. Upload rows are built
 * with the full constructor and expose path, name, byte counts, pause state and album id through
 * getters. All fields are fixed after construction.
 */
package com.bradavan.recordingpen.beans;

/**
 * A row of UploadAdapter: type 0 and 2 are the section heads, 1 an upload in progress, 3 a
 * finished upload (copied from db.Upload).
 */
public class UploadBean {
    private String path;
    private String name;
    private String time;
    private long length;
    private long current;
    private long total;
    private boolean isfinish;
    private boolean ispause;
    private int alumbid;
    /**
     * Row kind read by getType; section heads and upload rows share this one class, told apart
     * only by this value.
     */
    private int type;

    /**
     * Used for section heads: path and name stay null, the counters stay 0, ispause stays false
     * and alumbid stays 0, so callers must check the type before reading them.
     */
    public UploadBean(int type) {
        this.type = type;
    }

    public UploadBean(String path, String name, String time, long length, long current, long total, boolean isfinish, boolean ispause, int alumbid, int type) {
        this.path = path;
        this.name = name;
        this.time = time;
        this.length = length;
        this.current = current;
        this.total = total;
        this.isfinish = isfinish;
        this.ispause = ispause;
        this.alumbid = alumbid;
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public long getLength() {
        return length;
    }

    public long getCurrent() {
        return current;
    }

    /**
     * With getCurrent this gives progress, for example current 512 of total 2048 is one quarter; a
     * total of 0 (as on head rows) must not be used as a divisor.
     */
    public long getTotal() {
        return total;
    }

    public boolean ispause() {
        return ispause;
    }

    public int getAlumbid() {
        return alumbid;
    }

    public int getType() {
        return type;
    }
}
