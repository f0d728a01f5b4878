// Stand-in for the resource ids of the Crosswalk web view library (org.xwalk.core.R), which no
// registry serves. As with any library's R in an app build, its ids are the app's own ids.
package org.xwalk.core;

public final class R {
    public static final class id {
        public static final int title = com.youdao.corp.R.id.title;
    }
}
