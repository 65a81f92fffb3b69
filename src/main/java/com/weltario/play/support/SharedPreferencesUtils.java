/*
 * Wraps one private SharedPreferences file, named by FILE_NAME, for storing and reading single
 * values under string keys. setParam and getParam choose the typed put or get call from the
 * runtime class of the value or default passed in, so a key should be written and read with the
 * same boxed type. Writes use apply(), which updates memory at once and saves to disk in the
 * background.
 */
package com.weltario.play.support;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {
    /**
     * 保存在手机里面的文件名
     */
    private final static String FILE_NAME = "share_date";
    /**
     * Public key name that callers can pass to setParam and getParam.
     */
    public final static String Last_Login = "lastLogin";
    /**
     * 保存数据的方法
     *
     * @param context 上下文环境
     * @param key     存储节点名称
     * @param object  存储节点的数据
     */
    public static void setParam(Context context, String key, Object object) {
        // Type is taken from the runtime class, so setParam(ctx, "count", 5) autoboxes to Integer
        // and uses putInt. A null object throws NullPointerException here. Any other type, such as
        // Double, matches no branch, so apply() commits an empty edit and nothing is stored.
        String type = object.getClass().getSimpleName(); // 获取保存的数据类型
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        if ("String".equals(type)) {
            editor.putString(key, (String) object);
        } else if ("Integer".equals(type)) {
            editor.putInt(key, (Integer) object);
        } else if ("Boolean".equals(type)) {
            editor.putBoolean(key, (Boolean) object);
        } else if ("Float".equals(type)) {
            editor.putFloat(key, (Float) object);
        } else if ("Long".equals(type)) {
            editor.putLong(key, (Long) object);
        }
        editor.apply();
    }

    /**
     * 获取保存的数据的方法
     *
     * @param context        上下文环境
     * @param key            存储节点名称
     * @param defaultObject  默认值
     * @return 存储值
     */
    public static Object getParam(Context context, String key, Object defaultObject) {

        // A null default throws here. An unsupported default type reaches the final return null.
        // Reading a key stored under another type, such as getInt on a String value, makes
        // SharedPreferences throw ClassCastException.
        String type = defaultObject.getClass().getSimpleName();
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        if ("String".equals(type)) {
            return sp.getString(key, (String) defaultObject);
        } else if ("Integer".equals(type)) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if ("Boolean".equals(type)) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if ("Float".equals(type)) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if ("Long".equals(type)) {
            return sp.getLong(key, (Long) defaultObject);
        }

        return null;
    }

    /**
     * 清除保存的数据
     */
    public static void clear(Context context) {
        // Removes every key in this file, not only those written through setParam.
        SharedPreferences.Editor sps = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        sps.clear().apply();
    }

    /**
     * 移除固定键名的值
     */
    public static void clearAll(Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Removes only this one literal key; all other keys in the file remain.
        editor.remove("定义的键名");
        editor.apply();
    }
}
