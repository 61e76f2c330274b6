/*
 * Holds one download row for a list screen with a check box. Every value is set once by the
 * constructor. Only the check flag can change afterwards, through setIscheck, so ticking a row
 * changes the bean in place while its path, url, name and time stay as they were loaded.
 */
package com.bradavan.recordingpen.beans;

/**
 * A finished download as listed in DownListActivity, copied from db.Down, with its check flag.
 */
public class DownBean {
    private String path;
    private String url;
    private String name;
    private String time;
    private long length;
    private long current;
    private long total;
    private boolean isfinish;
    private boolean ispause;
    /**
     * The only field with a setter; it starts as whatever the constructor is given, so a list
     * rebuilt from new beans loses earlier ticks unless they are passed in again.
     */
    private boolean ischeck;

    public DownBean(String path, String url, String name, String time, long length, long current, long total, boolean isfinish, boolean ispause, boolean ischeck) {
        this.path = path;
        this.url = url;
        this.name = name;
        this.time = time;
        this.length = length;
        this.current = current;
        this.total = total;
        this.isfinish = isfinish;
        this.ispause = ispause;
        this.ischeck = ischeck;
    }

    public String getPath() {
        return path;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getTime() {
        return time;
    }

    /**
     * Returns the flag last written by setIscheck, or the constructor value if the setter was
     * never called.
     */
    public boolean ischeck() {
        return ischeck;
    }

    public void setIscheck(boolean ischeck) {
        this.ischeck = ischeck;
    }
}
