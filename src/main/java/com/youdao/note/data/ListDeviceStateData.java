/*
 * Holds device states parsed from a JSON array of objects, plus a fixed five-item sample list.
 */
package com.youdao.note.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListDeviceStateData extends BaseData {
	private static final long serialVersionUID = 6953833221739676877L;
	public List<DeviceStateData> list = new ArrayList<DeviceStateData>();

	public static ListDeviceStateData fromJsonString(String jsonString) {
		ListDeviceStateData result = new ListDeviceStateData();
		try {
			JSONArray array = new JSONArray(jsonString);
			// Any element that isn't a JSON object throws JSONException, and the method then
			// returns null instead of a partial list.
			for (int i = 0; array != null && i < array.length(); ++i) {
				JSONObject object = array.getJSONObject(i);
				result.list.add(DeviceStateData.fromJsonObject(object));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	/**
	 * Builds five identical entries whose status is i % 5 + 1, giving 1 through 5.
	 */
	public static ListDeviceStateData getTestData() {
	    ListDeviceStateData result = new ListDeviceStateData();
	    for (int i = 0; i < 5; ++i) {
	        DeviceStateData data = new DeviceStateData();
            data.model = "iPhone5";
            data.type = "iPhone";
            data.status = i % 5 + 1;
	        result.list.add(data);
	    }
	    return result;
	}
}
