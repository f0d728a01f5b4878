/*
 * Integer type codes for resources in three numbering schemes (server, in-app and local), plus a
 * map that turns server codes into in-app codes. The schemes reuse numbers with different
 * meanings. For example, 5 is a server handwrite, an in-app vcard and a local video. A code is
 * only meaningful together with its scheme.
 */
package com.youdao.note.data.resource;

import java.util.HashMap;
import java.util.Map;

public class ResourceConsts {
    public static final int SERVER_TYPE_UNDEFINE = 0;
    public static final int SERVER_TYPE_IMAGE = 1;
    public static final int SERVER_TYPE_ATTACHMENT = 2;
    public static final int SERVER_TYPE_ATTACHMENT_ICON = 3;
    public static final int SERVER_TYPE_DOODLE = 4;
    public static final int SERVER_TYPE_HANDWRITE = 5;
    public static final int SERVER_TYPE_TODO = 6;
    public static final int SERVER_TYPE_SCAN_IMAGE = 10;
    public static final int SERVER_TYPE_SHORTHAND = 11;

    public static final int SERVER_TYPE_THIRDPARTY = -1;
    
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_GENERAL = 1;
    public static final int TYPE_DOODLE = 2;
    public static final int TYPE_HANDWRITE = 3;
    public static final int TYPE_AUDIO = 4;
    public static final int TYPE_VCARD = 5;
    public static final int TYPE_TODO = 6;
    public static final int TYPE_SCAN_IMAGE = 10;
    public static final int TYPE_SHORTHAND = 11;

    /**
     * Keys are SERVER_TYPE_* values and values are TYPE_* values. A server code absent from the
     * map yields null from get, and the map is public and mutable.
     */
    public static Map<Integer, Integer> sTypeConverterMap = new HashMap<Integer, Integer>();
    
    static {
        // Undefined and third-party server types both fall back to the general in-app type.
        sTypeConverterMap.put(SERVER_TYPE_UNDEFINE, TYPE_GENERAL);
        sTypeConverterMap.put(SERVER_TYPE_THIRDPARTY, TYPE_GENERAL);
        
        sTypeConverterMap.put(SERVER_TYPE_IMAGE, TYPE_IMAGE);
        sTypeConverterMap.put(SERVER_TYPE_ATTACHMENT, TYPE_GENERAL);
        // Attachment icons are handled in the app as plain images.
        sTypeConverterMap.put(SERVER_TYPE_ATTACHMENT_ICON, TYPE_IMAGE);
        sTypeConverterMap.put(SERVER_TYPE_DOODLE, TYPE_DOODLE);
        sTypeConverterMap.put(SERVER_TYPE_HANDWRITE, TYPE_DOODLE);
        sTypeConverterMap.put(SERVER_TYPE_TODO, TYPE_TODO);
        sTypeConverterMap.put(SERVER_TYPE_SCAN_IMAGE, TYPE_SCAN_IMAGE);
        sTypeConverterMap.put(SERVER_TYPE_SHORTHAND, TYPE_SHORTHAND);
    }

    public static final int LOCAL_TYPE_IMAGE = 0;
    public static final int LOCAL_TYPE_GENERAL = 1;
    public static final int LOCAL_TYPE_DOODLE = 2;
    public static final int LOCAL_TYPE_HANDWRITE = 3;
    public static final int LOCAL_TYPE_AUDIO = 4;
    public static final int LOCAL_TYPE_VIDEO = 5;
    public static final int LOCAL_TYPE_VCARD = 6;
    public static final int LOCAL_TYPE_TODO = 7;
    public static final int LOCAL_TYPE_SCAN_IMAGE = 10;
    public static final int LOCAL_TYPE_SHORTHAND = 11;
    
  
}
