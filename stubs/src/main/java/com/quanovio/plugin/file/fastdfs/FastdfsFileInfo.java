// Stand-in for the vendor's FastDFS path holder (com.quanovio.plugin.file.fastdfs), written for this project.
package com.quanovio.plugin.file.fastdfs;

import lombok.Data;

@Data
public class FastdfsFileInfo {

    private String groupName;

    private String fileName;

    /**
     * Splits a stored path at the first '/': "group1/M00/a.xlsx" gives group "group1" and
     * file "M00/a.xlsx". A path without '/' gives an empty group.
     */
    public static FastdfsFileInfo toFastdfsFileInfo(String path) {
        FastdfsFileInfo info = new FastdfsFileInfo();
        if (path == null) {
            return info;
        }
        int slash = path.indexOf('/');
        if (slash < 0) {
            info.setGroupName("");
            info.setFileName(path);
        } else {
            info.setGroupName(path.substring(0, slash));
            info.setFileName(path.substring(slash + 1));
        }
        return info;
    }
}
