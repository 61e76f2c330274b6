/*
 * Deletes one regular file by path and drops the delete result.
 */
package com.bradavan.recordingpen.utils;

import java.io.File;

/**
 * 文件操作
 */
public class FileUtils {

    //删除文件,不存在时什么也不做
    public static void deleteFile(String path) {
        if (path == null) {
            return;
        }
        File file = new File(path);
        // isFile is false for directories and for paths that do not exist, so both are skipped.
        if (file.isFile()) {
            file.delete();
        }
    }
}
