// Stand-in for the Xposed framework's API (the framework itself can't be had here): the module's
// entry interface, called once for each package the framework loads the module into.
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
