package io.github.velrinex.dlsitesoundfloat.util;

import android.content.Context;

/**
 * 全局 Application Context 持有者。调 {@link #install} 安装后，
 * 其余代码可调 {@link #app()} 取 context。
 */
public final class AppEnv {

    private static volatile Context sAppContext;

    private AppEnv() {}

    /**
     * 安装 application context。传入 null 时静默忽略，不覆盖已有的值。
     */
    public static void install(Context ctx) {
        // Null never clears or replaces an installed context, but a later non-null call does
        // overwrite it.
        if (ctx != null) sAppContext = ctx;
    }

    /** 尚未安装时返回 null。 */
    public static Context app() {
        return sAppContext;
    }
}
