/*
 * Pure rules for the two capsule buttons: each is off while noSub holds, and the status-bar button
 * also needs the feature enabled and SystemUI authorized to be visible.
 */
package io.github.velrinex.dlsitesoundfloat.hook;

final class CapsuleButtonPolicy {
    private CapsuleButtonPolicy() {
    }

    static boolean statusBarButtonOn(boolean noSub, boolean appEnabled) {
        return !noSub && appEnabled;
    }

    static boolean statusBarButtonVisible(boolean noSub, boolean featureEnabled,
                                          boolean systemUiAuthorized) {
        return !noSub && featureEnabled && systemUiAuthorized;
    }

    static boolean floatingButtonOn(boolean noSub, boolean floatingOpen) {
        return !noSub && floatingOpen;
    }

    // 以 '\0' 分隔拼出视觉状态签名
    static String visualSig(String floatText, boolean floatOn,
                            String statusText, boolean statusOn, boolean statusVisible,
                            float alpha, boolean liquidGlass, int accent) {
        // The '\0' separators keep adjacent fields apart, so float text "a" with status text "b"
        // differs from "ab" with "".
        return floatText + '\0' + floatOn + '\0'
                + statusText + '\0' + statusOn + '\0' + statusVisible + '\0' + alpha
                + '\0' + liquidGlass + '\0' + accent;
    }
}
