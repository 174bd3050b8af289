/*
 * Null-tolerant equals, hashCode and toString: two nulls are equal, null hashes to 0 and null
 * prints as "(null)".
 */
package cn.lorriren.safe.util;

/**
 * 对象助手
 */
public class ObjectHelper {

    public static boolean equalsNullSafe(Object o1, Object o2) {
        if (o1 == o2) {
            return true;
        } else if (o1 == null) {
            return o2 == null;
        } else if (o2 == null) {
            return false;
        } else {
            return o1.equals(o2);
        }
    }

    public static int hashCodeNullSafe(Object obj) {
        return obj == null ? 0 : obj.hashCode();
    }

    public static String toStringNullSafe(Object obj) {
        return obj == null ? "(null)" : obj.toString();
    }
}
