/*
 * Describes one device read from a JSON record, with the string keys in Field and the numeric
 * status codes in State.
 */
package com.youdao.note.data;

import org.json.JSONObject;

public class DeviceStateData extends BaseData {

    private static final long serialVersionUID = -3013593414479465192L;

    public interface Field {
        String deviceId = "deviceId";
        String name = "name";
        String model = "model";
        String os = "os";
        String osVer = "osVer";
        String clientVer = "clientVer";
        String type = "type";
        String status = "status";
    }

    /**
     * The codes are not in declaration order: RequestOffline is 3, which falls between IsNormal
     * (2) and IsOffline (4).
     */
    public interface State {
        public static final int IsDelete = 1;
        public static final int IsNormal = 2;
        public static final int IsOffline = 4;
        public static final int RequestDelete = 5;
        public static final int RequestOffline = 3;
    }

    public String deviceId;
    public String name;
    public String model;
    public String os;
    public String osVer;
    public String clientVer;
    public String type;
    public int status;

    /**
     * Never throws for a missing key: optString yields an empty string and optInt yields 0. A
     * status of 0 matches none of the State codes, so an absent status reads as no known state.
     */
    public static DeviceStateData fromJsonObject(JSONObject jsonObject) {
        DeviceStateData deviceStateData = new DeviceStateData();
        deviceStateData.deviceId = jsonObject.optString(Field.deviceId);
        deviceStateData.type = jsonObject.optString(Field.type);
        deviceStateData.clientVer = jsonObject.optString(Field.clientVer);
        deviceStateData.name = jsonObject.optString(Field.name);
        deviceStateData.model = jsonObject.optString(Field.model);
        deviceStateData.os = jsonObject.optString(Field.os);
        deviceStateData.osVer = jsonObject.optString(Field.osVer);
        deviceStateData.status = jsonObject.optInt(Field.status);
        return deviceStateData;
    }

}
