/*
 * Returns the directory that holds a .zip path, or null when the path is not a zip or its parent
 * folder name ends in "target".
 */
package com.quanovio.filedownload.core.util;

import java.io.File;

public class FilePathUtil {
    public static String getZipFileParentDirectory(String filePath) {
        File file = new File(filePath);
        if (isZipFile(file)) {
            // For example, ".../general/target/14282.zip" returns null, while
            // ".../general/14282.zip" returns ".../general".
            return file.getParent().endsWith("target") ? null : file.getParent();
        }
        return null;
    }

    private static boolean isZipFile(File file) {
        String fileName = file.getName();
        return fileName.toLowerCase().endsWith(".zip");
    }

    public static void main(String[] args) {

        String path = "/home/admin/app/download/FileDownloadPlatform/tmp_files/UCC/general/target/14282/14282.zip";
        System.out.println(getZipFileParentDirectory(path));
    }
}
