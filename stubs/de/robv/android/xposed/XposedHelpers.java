// Stand-in for the Xposed framework's API (the framework itself can't be had here): finds a
// method by name and parameter types and records the hook with XposedBridge.
package de.robv.android.xposed;

import java.lang.reflect.Method;

public final class XposedHelpers {
    private XposedHelpers() {}

    public static void findAndHookMethod(String className, ClassLoader classLoader, String methodName,
            Object... parameterTypesAndCallback) {
        try {
            findAndHookMethod(Class.forName(className, false, classLoader), methodName, parameterTypesAndCallback);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("class not found: " + className, e);
        }
    }

    public static void findAndHookMethod(Class<?> clazz, String methodName, Object... parameterTypesAndCallback) {
        int n = parameterTypesAndCallback.length - 1;
        if (n < 0 || !(parameterTypesAndCallback[n] instanceof XC_MethodHook)) {
            throw new IllegalArgumentException("no callback defined");
        }
        Class<?>[] types = new Class<?>[n];
        try {
            for (int i = 0; i < n; i++) {
                Object t = parameterTypesAndCallback[i];
                types[i] = t instanceof Class ? (Class<?>) t
                        : Class.forName((String) t, false, clazz.getClassLoader());
            }
            Method m = clazz.getDeclaredMethod(methodName, types);
            XposedBridge.hookMethod(m, (XC_MethodHook) parameterTypesAndCallback[n]);
        } catch (ReflectiveOperationException e) {
            // This stub throws IllegalStateException for a missing method or class and returns
            // nothing. Xposed instead throws NoSuchMethodError or ClassNotFoundError and returns
            // an Unhook.
            throw new IllegalStateException("method not found: " + clazz.getName() + "#" + methodName, e);
        }
    }
}
