/*
 * Holds a name, a play flag, an accout string and an integer rate. The sole constructor sets all
 * four, so there is no empty instance, and setters change them afterwards.
 */
package com.bradavan.recordingpen.beans;

public class TestPlayData {
    private String name;
    private boolean isplay;
    private String accout;
    /**
     * rate is a plain int; nothing here limits its range.
     */
    private int rate;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The flag's getter is named isplay to match the field, not isIsplay.
     */
    public boolean isplay() {
        return isplay;
    }

    public void setIsplay(boolean isplay) {
        this.isplay = isplay;
    }

    public String getAccout() {
        return accout;
    }

    public void setAccout(String accout) {
        this.accout = accout;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public TestPlayData(String name, boolean isplay, String accout, int rate) {
        this.name = name;
        this.isplay = isplay;
        this.accout = accout;
        this.rate = rate;
    }
}
