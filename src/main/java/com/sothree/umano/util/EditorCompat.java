/*
 * Saves SharedPreferences edits with Editor.apply when the runtime provides it and with commit
 * otherwise. The apply method is looked up once by reflection when the class loads.
 */
package com.sothree.umano.util;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class EditorCompat {

    private static final Method applyMethod = findApplyMethod();

    /**
     * Returns null when Editor has no apply method; every applyPreferences call then uses commit.
     */
    private static Method findApplyMethod() {
        try {
            Class<SharedPreferences.Editor> c = SharedPreferences.Editor.class;
            return c.getMethod("apply");
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    public static void applyPreferences(SharedPreferences.Editor editor) {
        if (applyMethod != null) {
            try {
                applyMethod.invoke(editor);
                return;
            } catch (InvocationTargetException
                     | IllegalAccessException ignored)
             {
                // fall through
            }
        }
        // Reached when apply is missing or its reflective call threw; commit writes the edits
        // synchronously instead.
        editor.commit();
    }
}
