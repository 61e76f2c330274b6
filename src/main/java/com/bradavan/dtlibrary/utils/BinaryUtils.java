/*
 * Converts between bytes and uppercase hex text, and computes a 16-bit CRC over byte values held
 * in a char array.
 */
package com.bradavan.dtlibrary.utils;

/**
 * 十六进制与字节的转换, 以及帧的校验值
 */
public class BinaryUtils {

    //大写十六进制, 如 "560C"
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes == null) {
            return "";
        }
        for (byte b : bytes) {
            // Masking with 0xFF avoids sign extension: byte 0xF4 (-12) gives "F4" rather than
            // "FFFFFFF4". 0x0C gives "C", which is padded to "0C" below.
            String hex = Integer.toHexString(b & 0xFF).toUpperCase();
            if (hex.length() < 2) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    public static byte[] hexStringToBytes(String hex) {
        if (hex == null || hex.length() == 0) {
            return new byte[0];
        }
        hex = hex.replace(" ", "");
        // Spaces are removed first. An odd digit count drops the last digit, so "56 0C" gives
        // {0x56, 0x0C} and "ABC" gives {0xAB}; a non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    //CRC-16 (多项式 0xA001, 初值 0xFFFF)
    public static int crcCalValue(char[] data) {
        // Empty input returns 0xFFFF, and {0x01} gives 0x807E. Only the low byte of each char
        // counts, and the result always stays within 0 to 0xFFFF.
        int crc = 0xFFFF;
        for (char c : data) {
            crc ^= c & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }
}
