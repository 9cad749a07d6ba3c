/*
 * Thin static helpers: one returns the app's folders on external storage, and the other two call a
 * public method by name through reflection instead of linking to it directly.
 */
package com.valrolin.util;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Storage folders and reflective calls to methods that older API levels lack.
 */
public class StorageHelper {

    /** The app's folder on each external volume, primary first. */
    public static File[] getExternalFilesDirs(Context context, String type) {
        return context.getExternalFilesDirs(type);
    }

    /** Calls a one-argument method by name, its parameter type taken from the argument. */
    public static Object invoke(Object target, String methodName, Object arg) throws Exception {
        // The parameter type is the argument's exact runtime class, so a method declared with an
        // int, interface or superclass parameter isn't found, and a null arg throws
        // NullPointerException.
        return invoke(target, methodName, new Class<?>[]{arg.getClass()}, new Object[]{arg});
    }

    public static Object invoke(Object target, String methodName, Class<?>[] types, Object[] args) throws Exception {
        // getMethod sees only public methods, inherited ones included; an exception thrown by the
        // method arrives wrapped in InvocationTargetException.
        Method method = target.getClass().getMethod(methodName, types);
        return method.invoke(target, args);
    }
}
