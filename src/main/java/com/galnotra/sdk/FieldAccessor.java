package com.galnotra.sdk;

import java.lang.reflect.Field;

/**
 * Reads and writes a field declared directly on ownerClass, including private ones. Inherited
 * fields are not found, and getDeclaredField throws NoSuchFieldException for them.
 */
public class FieldAccessor {

    public static Object getFieldValue(
            Object target, Class<?> ownerClass, String fieldName
    ) throws IllegalAccessException, NoSuchFieldException {
        // 取得引用并反射
        Field field = ownerClass.getDeclaredField(fieldName);
        field.setAccessible(true);
        // For a static field the target is ignored, so null may be passed.
        return field.get(target);
    }

    public static void setFieldValue(
            Object target, Class<?> ownerClass, String fieldName,
            Object fieldValue
    ) throws IllegalAccessException, NoSuchFieldException {
        // 取得引用并反射
        Field field = ownerClass.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(target, fieldValue);
    }
}
