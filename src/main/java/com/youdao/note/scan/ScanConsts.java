/*
 * Constants shared by the scan feature: the enhancement type codes, plus the key names and version
 * string of the JSON scan file format described in SCAN_FILE_VERSION.
 */
package com.youdao.note.scan;

public class ScanConsts {

    public static final int ENHANCE_TYPE_AUTO = 0;// 自动增强
    public static final int ENHANCE_TYPE_DEFAULT = ENHANCE_TYPE_AUTO;// 默认，同自动增强
    /**
     * Equals 65536, a high bit set apart from the low bits used by RENDER (1) and GRAY (2).
     */
    public static final int ENHANCE_TYPE_ORIGIN = 1 << 16;// 原色增强
    public static final int ENHANCE_TYPE_RENDER = 1;// 彩色增强
    public static final int ENHANCE_TYPE_GRAY = 1 << 1;// 灰度增强
    
    public static final class SCAN_FILE_VERSION{
        /**
         * 1.0:旧版本定义的json文件格式：
         * JSON_KEY_IMAGELIST: {
         *      JSON_KEY_ORIGIN_IMAGE: 原始图文件名
         *      JSON_KEY_RENDER_IMAGE: 扫描增强图文件名
         * }
         * 
         * 2.0:新版本文件格式
         *  JSON_KEY_VERSION = "2.0"; 版本号
         *  JSON_KEY_ENHANCE_TYPE:   扫描增强的类型
         *  JSON_KEY_USER_QUAD：用户选择的四边形
         * 
         */
        public static final String SCAN_FILE_VERSION = "2.0";
        private static final String SCAN_FILE_VERSION_1_0 = "1.0";
        private static final String SCAN_FILE_VERSION_2_0 = "2.0";
        
    }

    /**
     * Keys of the 1.0 layout, naming the image list and each entry's origin and render file names.
     */
    public static final String JSON_KEY_IMAGELIST = "imageList";
    public static final String JSON_KEY_ORIGIN_IMAGE = "OriginImageName";
    public static final String JSON_KEY_RENDER_IMAGE = "RenderImageName";
    
    /**
     * Keys for the version string, enhancement type and user-chosen quadrilateral.
     */
    public static final String JSON_KEY_VERSION = "version";
    public static final String JSON_KEY_ENHANCE_TYPE = "enhanceType";
    public static final String JSON_KEY_USER_QUAD = "userQuad";
}
