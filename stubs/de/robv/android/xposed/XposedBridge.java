// Stand-in for the Xposed framework (the framework itself can't be had here). It records hooks;
// invokeHooked runs a call through them as the framework's patched method would: each hook's
// before, then the method unless a hook set a result, then each hook's after, last hook first.
package de.robv.android.xposed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class XposedBridge {
    private static final Map<Member, List<XC_MethodHook>> HOOKS = new HashMap<>();

    private XposedBridge() {}

    public static void log(String text) {
        System.out.println("Xposed: " + text);
    }

    public static synchronized void hookMethod(Member method, XC_MethodHook callback) {
        HOOKS.computeIfAbsent(method, k -> new ArrayList<>()).add(callback);
    }

    /** Calls {@code method} on {@code thisObject} through the hooks recorded for it. */
    public static Object invokeHooked(Method method, Object thisObject, Object... args) throws Throwable {
        List<XC_MethodHook> hooks;
        synchronized (XposedBridge.class) {
            hooks = new ArrayList<>(HOOKS.getOrDefault(method, new ArrayList<>()));
        }
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = method;
        param.thisObject = thisObject;
        param.args = args;
        int ran = 0;
        for (; ran < hooks.size() && !param.returnEarly; ran++) {
            hooks.get(ran).beforeHookedMethod(param);
        }
        if (!param.returnEarly) {
            try {
                method.setAccessible(true);
                param.setResult(method.invoke(thisObject, param.args));
            } catch (InvocationTargetException e) {
                param.setThrowable(e.getCause());
            }
        }
        for (int i = ran - 1; i >= 0; i--) {
            hooks.get(i).afterHookedMethod(param);
        }
        if (param.getThrowable() != null) throw param.getThrowable();
        return param.getResult();
    }
}
