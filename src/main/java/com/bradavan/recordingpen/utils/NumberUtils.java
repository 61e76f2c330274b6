/*
 * Rounds decimal numbers half-up to a fixed number of places and returns plain text without
 * exponent notation.
 */
package com.bradavan.recordingpen.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数字格式
 */
public class NumberUtils {

    //保留 precision 位小数(四舍五入),如 ("1.5", 2) 得 "1.50"
    public static String keepPrecision(String number, int precision) {
        // Throws NumberFormatException for text that is not a number.
        return new BigDecimal(number).setScale(precision, RoundingMode.HALF_UP).toPlainString();
    }

    public static String keepPrecision(double number, int precision) {
        // Going through String.valueOf keeps 2.675 as "2.675", which rounds to 2.68, unlike the
        // binary value.
        return keepPrecision(String.valueOf(number), precision);
    }
}
