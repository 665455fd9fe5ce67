package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;

/** Stand-in for ActiveAndroid (not served by a registry): a row of the table its @Table class names. */
public abstract class Model {
    private Long mId;

    public final Long getId() {
        return mId;
    }

    public final Long save() {
        ContentValues values = new ContentValues();
        try {
            for (Field f : Cache.columns(getClass())) {
                String name = f.getAnnotation(com.activeandroid.annotation.Column.class).name();
                Object v = f.get(this);
                if (v == null) {
                    values.putNull(name);
                } else if (v instanceof Boolean) {
                    values.put(name, (Boolean) v ? 1 : 0);
                } else if (v instanceof Enum) {
                    values.put(name, ((Enum<?>) v).name());
                } else if (v instanceof byte[]) {
                    values.put(name, (byte[]) v);
                } else if (v instanceof Character) {
                    values.put(name, v.toString());
                } else if (v instanceof Float || v instanceof Double) {
                    values.put(name, ((Number) v).doubleValue());
                } else if (v instanceof Number) {
                    values.put(name, ((Number) v).longValue());
                } else {
                    // Any other value, such as a Date or another Model, is stored as its toString
                    // text; ActiveAndroid stores a Model field as that row's id and converts Date
                    // through its type serializers.
                    values.put(name, v.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        String table = Cache.tableName(getClass());
        if (mId == null) {
            mId = Cache.openDatabase().insert(table, null, values);
        } else {
            Cache.openDatabase().update(table, values, "Id=?", new String[]{String.valueOf(mId)});
        }
        return mId;
    }

    public final void delete() {
        if (mId != null) {
            Cache.openDatabase().delete(Cache.tableName(getClass()), "Id=?", new String[]{String.valueOf(mId)});
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public final void loadFromCursor(Cursor cursor) {
        try {
            mId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
            for (Field f : Cache.columns(getClass())) {
                int i = cursor.getColumnIndex(f.getAnnotation(com.activeandroid.annotation.Column.class).name());
                if (i < 0 || (cursor.isNull(i) && !f.getType().isPrimitive())) {
                    continue;
                }
                Class<?> t = f.getType();
                if (t == long.class || t == Long.class) {
                    f.set(this, cursor.getLong(i));
                } else if (t == int.class || t == Integer.class) {
                    f.set(this, cursor.getInt(i));
                } else if (t == short.class || t == Short.class) {
                    f.set(this, cursor.getShort(i));
                } else if (t == byte.class || t == Byte.class) {
                    f.set(this, (byte) cursor.getInt(i));
                } else if (t == boolean.class || t == Boolean.class) {
                    f.set(this, cursor.getInt(i) != 0);
                } else if (t == double.class || t == Double.class) {
                    f.set(this, cursor.getDouble(i));
                } else if (t == float.class || t == Float.class) {
                    f.set(this, cursor.getFloat(i));
                } else if (t == char.class || t == Character.class) {
                    String s = cursor.getString(i);
                    f.set(this, s == null || s.isEmpty() ? '\0' : s.charAt(0));
                } else if (t == byte[].class) {
                    f.set(this, cursor.getBlob(i));
                } else if (t.isEnum()) {
                    f.set(this, Enum.valueOf((Class<Enum>) t, cursor.getString(i)));
                } else {
                    f.set(this, cursor.getString(i));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
