/*
 * Holds one cloud sound file for a list screen with a check box. The name, id, creation time, url
 * and size are fixed by the constructor, and only the check flag changes afterwards through
 * setIscheck. This lets a selection be toggled on the same instance the adapter shows.
 */
package com.bradavan.recordingpen.beans;

/**
 * A cloud sound file as listed in MySongActivity, with its check flag.
 */
public class FileBean {
    private String name;
    private boolean ischeck;
    private String id;
    private String ctime;
    private String url;
    /**
     * Kept as the string it was constructed with; any formatting or conversion to a number happens
     * in the caller.
     */
    private String size;

    public FileBean(String name, boolean ischeck, String id, String ctime, String url, String size) {
        this.name = name;
        this.ischeck = ischeck;
        this.id = id;
        this.ctime = ctime;
        this.url = url;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getCtime() {
        return ctime;
    }

    public String getUrl() {
        return url;
    }

    public String getSize() {
        return size;
    }

    public boolean ischeck() {
        return ischeck;
    }

    public void setIscheck(boolean ischeck) {
        this.ischeck = ischeck;
    }
}
