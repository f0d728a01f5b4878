/*
 * Base for the data models, giving them toString and equals driven by reflection. Both walk the
 * public methods of the runtime class, inherited ones included, and call those named get... or
 * is... with no arguments. toBool reads a JSON flag that may arrive either as a boolean or as a
 * number.
 */
package com.youdao.note.data;

import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.L;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseData implements Consts.DATA_NAME, Serializable {

    private static final long serialVersionUID = 2313708104817847543L;

    /**
     * Each public get/is method that can be called without arguments adds "Name=value", with no
     * separator between pairs; getClass, for example, adds "Class=class ...". Methods that need
     * arguments throw on invoke and are skipped silently.
     */
    public String toString() {
        StringBuilder buf = new StringBuilder();
        Method[] methods = this.getClass().getMethods();
        for (Method m : methods) {
            String methodName = m.getName();
            String flag = null;
            if (methodName.startsWith("get")) {
                flag = "get";
            }
            if (methodName.startsWith("is")) {
                flag = "is";
            }
            if (flag == null) continue;

            try {
                buf.append(methodName.substring(flag.length()) + "=" + m.invoke(this));
            } catch (Exception e) {
            }
        }

        // super.toString is Object's class-name@hash form, appended after a tab.
        buf.append("\taddress=" + super.toString());
        return buf.toString();
    }

    /**
     * A missing key gives false and a Boolean is used as is. Any other value is cast to Number, so
     * 2 gives true and 0 gives false, while a string value throws ClassCastException rather than
     * JSONException.
     */
    public static boolean toBool(JSONObject jsonObject, String key) throws JSONException {
        boolean res = false;
        Object obj = jsonObject.opt(key);
        if (obj != null) {
            if (obj instanceof Boolean) {
                res = (Boolean) obj;
            } else {
                res = (((Number) obj).intValue()) != 0;
            }
        }

        return res;
    }

    /**
     * Two objects are equal when every public get/is method without type parameters returns equal
     * values on both. Any exception while comparing makes the result false.
     */
    @Override
    public boolean equals(Object obj) {
        L.d(this, "Enter equals.");
        if (this == obj) {
            return true;
        }
        if (this == null || obj == null) {
            return false;
        }

        Method[] methods = this.getClass().getMethods();
        L.d(this, "total method number is " + methods.length);
        for (Method m : methods) {
            if (m.getTypeParameters().length > 0) {
                continue;
            }

            String methodName = m.getName();
            if (methodName.startsWith("get") || methodName.startsWith("is")) {
                try {
                    Object result = m.invoke(this);
                    // Invoking this class's method on obj throws IllegalArgumentException when obj
                    // is not an instance of the method's declaring class; the catch below turns
                    // that into false.
                    Object otherResult = m.invoke(obj);
                    L.d(this, methodName + " invoke resule " + result + " : " + otherResult);

                    if (!innerEquals(m.getName(), result, otherResult)) {
                        return false;
                    }
                } catch (Exception e) {
                    L.e(this, methodName, e);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Arrays are compared element by element through objectEqual, so two separate byte arrays {1,
     * 2} count as equal, which Object.equals on arrays would not give. A length mismatch returns
     * false, and a null second array makes Array.getLength throw, which equals catches and reports
     * as unequal.
     */
    private boolean innerEquals(String fieldName, Object object1, Object object2) {
        if (object1 != null && object1.getClass().isArray()) {
            if (Array.getLength(object1) != Array.getLength(object2)) {
                return false;
            }

            for (int i = 0; i < Array.getLength(object1); ++i) {
                if (!objectEqual(Array.get(object1, i), Array.get(object2, i))) {
                    return false;
                }

            }
        } else {
            if (!objectEqual(object1, object2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Two nulls count as equal and null against non-null as unequal; otherwise the first value's
     * equals decides.
     */
    private boolean objectEqual(Object object1, Object object2) {

        boolean res = true;
        if (object1 == null) {
            if (object2 != null) {
                L.d(this, object1 + " " + object2);
                res = false;
            }
        } else {
            res = object1.equals(object2);
        }
        return res;
    }
}
