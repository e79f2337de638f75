// Stand-in for the Xposed framework's API (the framework itself can't be had here): what the
// framework hands to IXposedHookLoadPackage about the package being loaded.
package de.robv.android.xposed.callbacks;

public final class XC_LoadPackage {
    private XC_LoadPackage() {}

    public static final class LoadPackageParam {
        public String packageName;
        public String processName;
        public ClassLoader classLoader;
    }
}
