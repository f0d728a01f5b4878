// Stand-in for a part of the native ad SDK (com.youdao.sdk), which no registry serves. It serves no ads.
package com.youdao.sdk.nativeads;

import java.util.HashSet;
import java.util.Set;

public class NativeResponse {
    /** The JSON keys of one native ad. */
    public enum Parameter {
        IMPRESSION_TRACKER("imptracker", true),
        CLICK_TRACKER("clktracker", true),
        CLICK_TRACKERS("clktrackers", false),
        TITLE("title", false),
        TEXT("text", false),
        MAIN_IMAGE("mainimage", false),
        ICON_IMAGE("iconimage", false),
        CLICK_DESTINATION("clk", false),
        CALL_TO_ACTION("ctatext", false),
        RENDER_NAME("rendername", false),
        STAR_RATING("starrating", false);

        public static final Set<String> requiredKeys = new HashSet<String>();

        static {
            for (Parameter parameter : values()) {
                if (parameter.required) {
                    requiredKeys.add(parameter.name);
                }
            }
        }

        public final String name;
        public final boolean required;

        Parameter(String name, boolean required) {
            this.name = name;
            this.required = required;
        }

        public static Parameter from(String name) {
            for (Parameter parameter : values()) {
                if (parameter.name.equals(name)) {
                    return parameter;
                }
            }
            return null;
        }
    }
}
