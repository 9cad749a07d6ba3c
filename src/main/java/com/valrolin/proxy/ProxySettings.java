/*
 * Sets or clears an HTTP proxy by writing a private field of the WebKit network request queue
 * through reflection. getRequestQueue finds android.webkit.Network, calls its static getInstance
 * and reads its mRequestQueue field. setProxy and clearProxy then write mProxyHost on that object.
 * setProxyFromAddress parses "host:port" and also passes it to Downloader, clearing both when
 * parsing fails.
 */
package com.valrolin.proxy;

import android.content.Context;

import com.valrolin.util.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.http.HttpHost;

public class ProxySettings {
    /** Sets the HTTP proxy host and port. */
    public static boolean setProxy(Context context, String host, int port)  {
        try {
            // Without a request queue nothing is set and false is returned.
            Object requestQueueObject = getRequestQueue(context);
            if (requestQueueObject != null) {
                //Create Proxy config object and set it into request Q
                HttpHost httpHost = new HttpHost(host, port, "http");
                // The proxy is stored by writing the field directly, since no setter is used.
                setFieldValue(requestQueueObject, "mProxyHost", httpHost);
                return true;
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return false;
    }

    /**
     * Sets the HTTP proxy from a string containing "host:port". If an invalid
     * string is passed in, the proxy will be cleared.
     */
    public static boolean setProxyFromAddress(Context context, String hostAndPort)  {
        try {
            // Example: " host:8080 " gives "host" and 8080; extra parts are ignored, so "h:1:2"
            // uses port 1. A missing port throws, which leads to the clearing branch.
            String[] splitValues = hostAndPort.trim().split(":");
            String theHost = splitValues[0].trim();
            int thePort = Integer.parseInt(splitValues[1].trim());
            // Downloader is set first, so it keeps the proxy even if the WebKit step then fails
            // and false is returned.
            Downloader.setProxy(theHost, thePort);
            return setProxy(context, theHost, thePort);
        } catch (Exception e) {
            try {
                Downloader.setProxyAddress(null);
                clearProxy(context);
            } catch (Exception ee) {}
        }
        return false;
    }

    /** Clears the current proxy. */
    public static void clearProxy(Context context)
            throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException,
            NoSuchMethodException, InvocationTargetException {
        Object requestQueueObject = getRequestQueue(context);
        if (requestQueueObject != null) {
            setFieldValue(requestQueueObject, "mProxyHost", null);
        }
    }

    /** Gets the WebKit's Network request queue. */
    public static Object getRequestQueue(Context context)
            throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException,
            NoSuchMethodException, InvocationTargetException {
        Object ret = null;
        // Class.forName throws ClassNotFoundException when the class is absent, and that exception
        // propagates to the caller.
        Class networkClass = Class.forName("android.webkit.Network");
        if (networkClass != null) {
            // getInstance is static, so the Class itself is passed as the target and invokeMethod
            // uses it both as the class to search and as the receiver.
            Object networkObj = invokeMethod(networkClass, "getInstance", new Object[] {context},
                    Context.class);
            if (networkObj != null) {
                ret = getFieldValue(networkObj, "mRequestQueue");
            }
        }
        return ret;
    }

    private static Object getFieldValue(Object obj, String fieldName) throws IllegalAccessException,
            NoSuchFieldException {
        // getDeclaredField looks only at the object's exact class, not its superclasses.
        Field f = obj.getClass().getDeclaredField(fieldName);
        f.setAccessible(true);
        return f.get(obj);
    }

    private static void setFieldValue(Object obj, String fieldName, Object value)
            throws IllegalAccessException, NoSuchFieldException {
        Field f = obj.getClass().getDeclaredField(fieldName);
        f.setAccessible(true);
        f.set(obj, value);
    }

    private static Object invokeMethod(Object object, String methodName, Object[] params,
                                       Class<?>... types) throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        Object out = null;
        // getMethod finds only public methods, including inherited ones.
        Class c = object instanceof Class ?  (Class) object : object.getClass();
        // A varargs call with no types passes an empty array, not null, so the no-argument branch
        // runs only when null is passed explicitly.
        if (types != null) {
            Method method = c.getMethod(methodName, types);
            out = method.invoke(object, params);
        } else {
            Method method = c.getMethod(methodName);
            out = method.invoke(object);
        }
        return out;
    }
}
