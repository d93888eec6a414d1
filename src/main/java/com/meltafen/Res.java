/*
 * Resolves resource IDs by name and type within the app's own package, so SDK code can reach
 * layouts, views, drawables and strings without compiled R references; each lookup goes through
 * getId, and getString chains string() with Context.getString.
 */
package com.meltafen;

import android.content.Context;

/**
 * 按名称获取资源ID
 */
public class Res {
    /**
     * Looks the name up in the app's own package; 0 when there is no such resource.
     */
    private static int getId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int layout(Context context, String name) {
        return getId(context, name, "layout");
    }

    public static int Id(Context context, String name) {
        return getId(context, name, "id");
    }

    public static int drawable(Context context, String name) {
        return getId(context, name, "drawable");
    }

    public static int string(Context context, String name) {
        return getId(context, name, "string");
    }

    public static String getString(Context context, String name) {
        // An unknown name yields ID 0, and Context.getString then throws
        // Resources.NotFoundException rather than returning an empty string.
        return context.getString(string(context, name));
    }
}
