package com.youdao.note;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the app's native library (ynote_lib), which the tree doesn't hold and a desktop JVM
 * can't load: LogRecorder's getKey, which push registration, QQ login and QQ and Yixin sharing
 * call. The keys stay hidden in the library: each answer is a placeholder, as the code's own
 * third-party keys are. robolectric.properties registers it for every test and the start command.
 */
@Implements(LogRecorder.class)
public class ShadowLogRecorder {

    /**
     * Runs the class's own static initializer. Robolectric turns its System.loadLibrary into a
     * no-op, so the library is marked as not loaded, as it is here.
     */
    @Implementation
    protected static void __staticInitializer__() {
        Shadow.directInitialize(LogRecorder.class);
        ReflectionHelpers.setStaticField(LogRecorder.class, "loadLibSuccess", false);
    }

    @Implementation
    protected String getKey(int keyIndex) {
        return "YOUR_YNOTE_LIB_KEY_" + keyIndex;
    }
}
