/*
 * Pulls text assets out of an Adfit native binder by reflection, so the native listener can check
 * whether an ad has content. extract first finds the ad object inside the binder, then calls
 * getter-style methods on it for five keys. When the ad object is found, all five keys are present
 * in the map, with null for any asset that is missing, empty or not a String. Failures are logged
 * rather than thrown, and the caller gets an empty map when no ad object is found.
 */
package com.mitetix.adfit;

import androidx.annotation.Keep;

import com.mitetix.admixerssp.common.AdMixerLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads native ad assets from an Adfit native ad binder via reflection.
 */
@Keep
public class AdfitAssetExtractor {

    private static final String TAG = "AdfitAssetExtractor";

    public static Map<String, String> extract(Object binder) {
        Map<String, String> assets = new HashMap<>();
        try {
            Object nativeAd = findNativeAdObject(binder);
            if (nativeAd == null) {
                AdMixerLog.w(TAG, "Failed to find nativeAd object in binder via reflection");
                return assets;
            }
            Class<?> clazz = nativeAd.getClass();
            assets.put("title", getString(nativeAd, clazz, "title"));
            assets.put("body", getString(nativeAd, clazz, "body"));
            assets.put("callToAction", getString(nativeAd, clazz, "callToAction"));
            assets.put("iconUrl", getString(nativeAd, clazz, "iconUrl"));
            assets.put("imageUrl", getString(nativeAd, clazz, "imageUrl"));
        } catch (Exception e) {
            AdMixerLog.w(TAG, "Error during Adfit asset extraction: " + e.getMessage());
        }
        return assets;
    }

    // Walks the class hierarchy for a "nativeAd" field, falling back to any
    // field whose value class name contains "NativeAd".
    private static Object findNativeAdObject(Object binder) {
        try {
            Class<?> clazz = binder.getClass();
            while (clazz != null && clazz != Object.class) {
                try {
                    // A field named "nativeAd" takes precedence and is returned even when its
                    // value is null, which ends the search with null without trying the fallback.
                    Field f = clazz.getDeclaredField("nativeAd");
                    f.setAccessible(true);
                    return f.get(binder);
                } catch (NoSuchFieldException e) {
                    // The fallback runs only for a class without "nativeAd". It takes the first
                    // non-null field value whose class name contains "NativeAd", in reflection
                    // order; if none matches, the loop moves on to the superclass.
                    for (Field field : clazz.getDeclaredFields()) {
                        try {
                            field.setAccessible(true);
                            Object val = field.get(binder);
                            if (val != null && val.getClass().getName().contains("NativeAd")) {
                                return val;
                            }
                        } catch (SecurityException | IllegalAccessException ignored) {
                        }
                    }
                    clazz = clazz.getSuperclass();
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private static String getString(Object obj, Class<?> clazz, String fieldName) {
        try {
            // Builds the getter name from the key; for example, "callToAction" becomes
            // "getCallToAction".
            String methodName = "get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
            Method method = null;
            try {
                // Declared methods are tried first so non-public getters on the ad class are
                // found. Public inherited getters come next; if that lookup fails too, the outer
                // catch logs a miss.
                method = clazz.getDeclaredMethod(methodName);
            } catch (NoSuchMethodException e) {
                method = clazz.getMethod(methodName);
            }
            if (method != null) {
                method.setAccessible(true);
                Object result = method.invoke(obj);
                if (result instanceof String) {
                    String s = (String) result;
                    // Empty strings become null, so callers treat blank and missing assets the
                    // same way.
                    return s.isEmpty() ? null : s;
                }
            }
        } catch (Exception e) {
            AdMixerLog.d(TAG, "Reflection miss for '" + fieldName + "': " + e.getClass().getSimpleName());
        }
        return null;
    }
}
