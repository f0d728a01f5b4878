// Stand-in for the Xiaomi push SDK's logger hook (com.xiaomi.channel.commonutils.logger), which no
// registry serves.
package com.xiaomi.channel.commonutils.logger;

public interface LoggerInterface {
    void setTag(String tag);

    void log(String content, Throwable t);

    void log(String content);
}
