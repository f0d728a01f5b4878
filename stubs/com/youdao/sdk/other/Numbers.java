// Stand-in for a part of the native ad SDK (com.youdao.sdk), which no registry serves. It serves no ads.
package com.youdao.sdk.other;

public class Numbers {
    /** A number or a numeric string as a Double; anything else throws ClassCastException. */
    public static Double parseDouble(Object value) throws ClassCastException {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else if (value instanceof String) {
            try {
                return Double.valueOf((String) value);
            } catch (NumberFormatException e) {
                throw new ClassCastException("Unable to parse " + value + " as double.");
            }
        }
        throw new ClassCastException("Unable to parse " + value + " as double.");
    }
}
