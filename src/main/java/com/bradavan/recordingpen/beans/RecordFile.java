/*
 * Holds one file's name, a hexname string, and its size split into a float amount and a separate
 * unit string. The single constructor sets all four, and setters allow later changes.
 */
package com.bradavan.recordingpen.beans;

/**
 * 存储每个文件信息的Bean 使用原生态的类
 */
public class RecordFile {
    String name;//文件名字
    float capital;//文件大小
    String hexname;
    /**
     * capital carries no unit of its own, so it is meaningful only together with this string.
     */
    String unit;

    public String getHexname() {
        return hexname;
    }

    public void setHexname(String hexname) {
        this.hexname = hexname;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getCapital() {
        return capital;
    }

    public void setCapital(float capital) {
        this.capital = capital;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public RecordFile(String name, float capital, String hexname, String unit) {
        this.name = name;
        this.capital = capital;
        this.hexname = hexname;
        this.unit = unit;
    }

}
