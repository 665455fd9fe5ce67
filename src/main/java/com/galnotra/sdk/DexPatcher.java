/*
 * Loads a dex or archive with a new DexClassLoader whose parent is the app's loader, then puts
 * that loader's dexElements array in front of the app loader's own dexElements. Classes in the new
 * file are then found before the app's own copies. getPathList reads the pathList field declared
 * on BaseDexClassLoader, getDexElements reads dexElements from that object, and concatArrays
 * builds the joined array. The class must have been loaded by a PathClassLoader, or the cast in
 * getAppClassLoader throws ClassCastException.
 */
package com.galnotra.sdk;

import dalvik.system.DexClassLoader;
import dalvik.system.PathClassLoader;

import java.lang.reflect.Array;

public class DexPatcher {

    public static void installDex(String extractPath, String optimizedDir) throws
            ClassNotFoundException, IllegalAccessException, NoSuchFieldException {

        // extractPath is passed both as the dex path and as the native library search path, and
        // optimizedDir receives the optimized output.
        DexClassLoader dexClassLoader = new DexClassLoader(
                extractPath,
                optimizedDir,
                extractPath,
                getAppClassLoader());

        Object dexElements = getDexElements(getPathList(dexClassLoader));
        Object pathListOfAppCL = getPathList(getAppClassLoader());
        Object mDexElementsOfAppCL = getDexElements(pathListOfAppCL);
        // The order matters: the new elements come first, so a lookup that walks the array in
        // order finds them before the existing ones.
        Object finalDexElements = concatArrays(dexElements, mDexElementsOfAppCL);

        FieldAccessor.setFieldValue(pathListOfAppCL,
                pathListOfAppCL.getClass(),
                "dexElements",
                finalDexElements);
    }

    private static PathClassLoader getAppClassLoader() {
        return (PathClassLoader) DexPatcher.class.getClassLoader();
    }

    private static Object getDexElements(Object pathList)
            throws IllegalAccessException, NoSuchFieldException {
        Class clazz = pathList.getClass();
        return FieldAccessor.getFieldValue(pathList, clazz, "dexElements");
    }

    private static Object getPathList(Object baseDexClassLoader)
            throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        // The field is looked up on BaseDexClassLoader because pathList is declared there and not
        // on the DexClassLoader or PathClassLoader subclasses.
        return FieldAccessor.getFieldValue(baseDexClassLoader,
                Class.forName("dalvik.system.BaseDexClassLoader"),
                "pathList");
    }

    private static Object concatArrays(Object arr1, Object arr2) {
        // The component type is taken from arr1 only, so the elements of arr2 must be assignable
        // to it. For example, with i=2 and j=3, k is 5: slots 0 to 1 copy arr1, and slots 2 to 4
        // copy arr2[0..2].
        Class<?> componentType = arr1.getClass().getComponentType();
        int i = Array.getLength(arr1);
        int j = Array.getLength(arr2);
        int k = i + j;
        Object result = Array.newInstance(componentType, k);
        for (int m = 0; m < k; ++m) {
            if (m < i) {
                Array.set(result, m, Array.get(arr1, m));
            } else {
                Array.set(result, m, Array.get(arr2, m - i));
            }
        }
        return result;
    }

}
