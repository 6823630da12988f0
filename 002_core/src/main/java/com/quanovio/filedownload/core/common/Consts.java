/*
 * Holds shared constants: request field names filled by reflection, deletion flags, storage folder
 * names, page and merge sizes, and export size limits.
 */
package com.quanovio.filedownload.core.common;

/**
 * 常量
 */
public class Consts {

    public static final String UTF_8 = "UTF-8";

    /** 请求对象中登录用户、权限标识的字段名（LoginCheckAspect 反射赋值） */
    public static final String LOGINED_USER_ID = "userId";
    public static final String AUTH_IDENTITY_ENUM = "authIdentityEnum";

    /** 逻辑删除标识 */
    public static final Integer DELETED_FLAG = 1;
    public static final Integer UNDELETED_FLAG = 0;

    /** 通知中心发送平台：文件下载平台 */
    public static final Integer FDS_SEND_PLATFORM = 1;

    /** 文件访问地址需要拼接前缀 */
    public static final Integer NEED_PREFIX = 1;

    /** 文件服务器存放目录 */
    public static final String FILE_SERVICE_PATH = "fileDownload";
    public static final String FILE_TEMPLATE_PATH = "fileTemplate";

    /** 一般模板每页条数、复杂模板每页条数 */
    public static final int PAGE_SIZE_NUM = 1000;
    public static final int PAGE_SIZE_NUM_COMPLEX = 500;
    /** 每个合并文件包含的分页文件数 */
    public static final int MERGE_FILE_NUM = 10;
    /** 每个sheet最大行数 */
    public static final int EACH_SHEET_MAX_SIZE = 1000000;

    /** 导出数据量上限 */
    public static int generalMaxDataSize = 5000000;
    /**
     * These limits are non-final statics, so unlike the constants above they can be reassigned at
     * runtime.
     */
    public static int complexMaxDataSize = 50000;
    public static int complexPageMaxDataSize = 500000;

    /**
     * Read only through maxDataSizeIsOn; nothing in this class changes it, so it stays true.
     */
    private static boolean maxDataSizeOn = true;

    public static boolean maxDataSizeIsOn() {
        return maxDataSizeOn;
    }
}
