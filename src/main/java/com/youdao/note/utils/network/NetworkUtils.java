/*
 * Network helpers: two availability checks that show a network-error toast when offline, a filter
 * for connectivity broadcasts, the device's first IPv4 address, and URL builders that join the
 * application's current host with a path and query parameters. The getYNote* and getYCorpApi
 * wrappers only add a fixed path prefix and call the three-argument constructRequestUrl. The
 * getCookie overloads read a named value from Set-Cookie headers, one for Apache HttpResponse and
 * one for OkHttp Response. No state is kept between calls.
 */
package com.youdao.note.utils.network;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.List;

import okhttp3.Response;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * 获取网络链接的工具类
 * 
 * 
 */
public class NetworkUtils {

    /**
     * Returns true only when the mobile network's extra info contains the substring "cmwap"; a
     * missing mobile NetworkInfo or null extra info gives false.
     */
    public static boolean isCmwap(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (info == null) {
            return false;
        }
        String netMode = info.getExtraInfo();
        return netMode != null && netMode.contains("cmwap");
    }



    /**
     * When the application reports no network, the network_error toast is shown before false is
     * returned, so callers only need to stop.
     */
    public static boolean checkNetwork() {
        YNoteApplication app = YNoteApplication.getInstance();
        boolean netAvailable;
        if (app.isNetworkAvailable()) {
            netAvailable = true;
        } else {
            netAvailable = false;
            UIUtilities.showToast(app, R.string.network_error);
        }
        return netAvailable;
    }

    /**
     * Same check as checkNetwork, but the toast goes through showToastInService for use from a
     * service.
     */
    public static boolean checkNetworkInService() {
        YNoteApplication app = YNoteApplication.getInstance();
        boolean netAvailable;
        if (app.isNetworkAvailable()) {
            netAvailable = true;
        } else {
            netAvailable = false;
            UIUtilities.showToastInService(app, R.string.network_error);
        }
        return netAvailable;
    }

    /**
     * Covers both the general connectivity broadcast and the Wi-Fi network state broadcast, so a
     * receiver registered with it hears changes from either.
     */
    public static IntentFilter getNetworkChangeFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        return filter;
    }

    static private final int INITIAL_CAPACITY = 64;

    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String ipaddress = inetAddress.getHostAddress().toString();
                        if (inetAddress.getAddress().length == 4) {
                            return ipaddress;
                        } 
                    }
                }
            }
        } catch (SocketException ex) {

        }
        return "127.0.0.1";
    }

    /**
     * A "?" is added when there is a method or a non-empty otherArgs. The method is URL-encoded
     * through appendParams. otherArgs holds alternating keys and values, and each pair with a
     * non-null value is written as "&key=value". For example, "/p", "get", {"a", 1, "b", null}
     * gives host + "/p?method=get&a=1". An odd-length otherArgs makes the i + 1 read go out of
     * bounds.
     */
    public static String constructRequestUrl(String basepath, String method, Object[] otherArgs) {
        StringBuilder sb = new StringBuilder(INITIAL_CAPACITY);
        sb.append("http://").append(YNoteApplication.getInstance().getHost());
        sb.append(basepath);
        if (method != null || otherArgs != null && otherArgs.length > 0) {
            sb.append("?");
        }
        if (method != null) {
            appendParams(sb, "method", method);
        }
        if (otherArgs != null) {
            for (int i = 0; i < otherArgs.length; i += 2) {
                if (otherArgs[i + 1] != null) {
                sb.append("&").append(otherArgs[i].toString()).append("=")
                        .append(otherArgs[i + 1].toString());
                }
            }
        }
        return sb.toString();
    }

    public static String constructRequestUrl(final String basepath, boolean isSSL) {
        return constructRequestUrl(basepath, null, isSSL);
    }

    /**
     * The scheme is chosen by isSSL, and each non-null pair is appended as "&key=value"; this
     * overload writes no "?" itself.
     */
    public static String constructRequestUrl(final String basepath, Object[] otherArgs,
            boolean isSSL) {
        StringBuilder sb = new StringBuilder(INITIAL_CAPACITY);
        sb.append(isSSL ? "https://" : "http://");
        sb.append(YNoteApplication.getInstance().getHost());
        sb.append(basepath);

        if (otherArgs != null) {
            for (int i = 0; i < otherArgs.length; i += 2) {
                if (otherArgs[i + 1] != null) {
                    sb.append("&").append(otherArgs[i].toString()).append("=")
                            .append(otherArgs[i + 1].toString());
                }
            }
        }
        return sb.toString();
    }

    /**
     * Numbers use toString and other objects use concatenation, so null becomes "null"; only the
     * value is URL-encoded.
     */
    public static void appendParams(StringBuilder sb, String key, Object value) {
        String str;
        if (value instanceof String) {
            str = (String) value;
        } else if (value instanceof Number) {
            str = ((Number)value).toString();
        } else {
            str = value + "";
        }
        sb.append(key).append("=").append(URLEncoder.encode(str));
    }

    /**
     * Each Set-Cookie value is split on ";" and the first segment starting with cookName decides
     * the result; an empty string means no match. The cut uses the first "=" of the whole header
     * value: for "sid=abc; Path=/", that "=" is at index 3, so the result is "abc".
     */
    public static String getCookie(HttpResponse response, String cookName) {
        Header[] headers = response.getHeaders("Set-Cookie");
        for (Header header : headers) {
            L.d(NetworkUtils.class, header.getName() + ":" + header.getValue());
            String[] sessionInfo = header.getValue().split(";");
            for (String si : sessionInfo) {
                if (si.startsWith(cookName)) {
                    int idxEq = header.getValue().indexOf("=");
                    return si.substring(idxEq + 1);
                }
            }
        }

        return "";
    }

    /**
     * Same lookup over OkHttp's Set-Cookie values, without logging.
     */
    public static String getCookie(Response response, String cookName){
        List<String> heads = response.headers("Set-Cookie");
        for (String header : heads) {
            String[] sessionInfo = header.split(";");
            for (String si : sessionInfo) {
                if (si.startsWith(cookName)) {
                    int idxEq = header.indexOf("=");
                    return si.substring(idxEq + 1);
                }
            }
        }
        return "";
    }

    public static boolean isVaildLink(String link) {
        String reg = "^(http://|https://)?((?:[A-Za-z0-9]+-[A-Za-z0-9]+|[A-Za-z0-9]+)\\.)+([A-Za-z]+)[/\\?\\:]?.*$";
        return link.matches(reg);
    }
    
    /**
     * The sibling methods below differ only in the path prefix they add.
     */
    public static String getYNoteAPI(String basePath, String method, Object... otherArgs) {
        return constructRequestUrl("yws/api/" + basePath, method, otherArgs);
    }
    
    public static String getYNoteMAPI(String basePath, String method, Object... otherArgs) {
        return constructRequestUrl("yws/mapi/" + basePath, method, otherArgs);
    }

    public static String getYNoteOpenAPI(String basePath, String method,
            Object... otherArgs) {
        return constructRequestUrl("yws/open/" + basePath, method, otherArgs);
    }

    public static String getYNoteYWSAPI(String basePath, String method, Object... otherArgs) {
        return constructRequestUrl("yws/" + basePath, method, otherArgs);
    }

    public static String getYCorpApi(String basePath, String method, Object... otherArgs) {
        return constructRequestUrl("yws/api/g/" + basePath, method, otherArgs);
    }

}
