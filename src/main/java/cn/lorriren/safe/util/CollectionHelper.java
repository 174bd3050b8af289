/*
 * Static helpers that tidy collections before other code uses them: they drop nulls, remove
 * duplicates and blank strings, upper-case strings, and turn chars or a string into a set of
 * Character. The three list methods hand back the same reference when the input is null or empty,
 * rather than a new empty list. The class extends the Commons Collections utility class, so the
 * inherited isEmpty and isNotEmpty are called unqualified here and as CollectionHelper.isEmpty
 * from other classes.
 */
package cn.lorriren.safe.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class CollectionHelper extends CollectionUtils {

    /**
     * Copies the non-null elements in iteration order into a new ArrayList. A Set argument
     * therefore comes back as a List, and duplicates are kept.
     */
    public static <T> Collection<T> removeNulls(Collection<T> c) {
        if (isEmpty(c)) {
            return c;
        }
        List<T> newArrayList = new ArrayList<T>();
        for (T t : c) {
            if (t != null) {
                newArrayList.add(t);
            }
        }
        return newArrayList;
    }

    /**
     * 列表去重并过滤掉空白
     *
     * @param values
     * @param <T>
     * @return
     */
    public static <T> List<T> distinctNonBlank(List<T> values) {
        if (values == null || isEmpty(values)) {
            return values;
        }
        // The HashSet removes duplicates by equals but does not keep list order, so [b, a, b] can
        // come back as [a, b].
        Set<T> set = new HashSet<T>();
        for (T t : values) {
            if (t != null) {
                // Only String elements are checked for blankness; "" and " " are both dropped.
                if (t instanceof String) {
                    if (StringUtils.isNotBlank((String) t)) {
                        set.add(t);
                    }
                } else {
                    set.add(t);
                }
            }
        }
        return new ArrayList<T>(set);
    }

    /**
     * 转换成大写
     *
     * @param values
     * @return
     */
    public static List<String> upperCaseAll(List<String> values) {
        if (values == null || values.isEmpty()) {
            return values;
        }
        List<String> ucs = new ArrayList<String>();
        for (String s : values) {
            // Null and "" are dropped, but "  " is kept and upper-cased, because isNotEmpty does
            // not test for blankness; toUpperCase uses the default locale.
            if (StringUtils.isNotEmpty(s)) {
                ucs.add(s.toUpperCase());
            }
        }
        return ucs;
    }

    /**
     * 转换成char集合
     *
     * @param cs
     * @return
     */
    public static Set<Character> toCharSet(char... cs) {
        if (cs == null) {
            return Collections.emptySet();
        }
        // One char gives an immutable singleton; any other length, including zero, gives an
        // unmodifiable view of a fresh HashSet, so no result of toCharSet can be changed by the
        // caller.
        if (cs.length == 1) {
            return Collections.singleton(cs[0]);
        }
        return Collections.unmodifiableSet(newCharSet(cs));
    }

    /**
     * string转换成char集合
     *
     * @param s
     * @return
     */
    public static Set<Character> toCharSet(String s) {
        if (s == null) {
            return Collections.emptySet();
        }
        // Same split as the char overload: "a" gives a singleton, and "aab" gives the read-only
        // set {a, b}.
        if (s.length() == 1) {
            return Collections.singleton(s.charAt(0));
        }
        return Collections.unmodifiableSet(newCharSet(s));
    }

    /**
     * Unlike toCharSet, this returns a mutable HashSet, and a new empty one for null input;
     * duplicate chars collapse, so ('x', 'x') gives {x}.
     */
    public static Set<Character> newCharSet(char... cs) {
        if (cs == null) {
            return new HashSet<Character>();
        }
        Set<Character> set = new HashSet<Character>(cs.length);
        for (char c : cs) {
            set.add(c);
        }
        return set;
    }

    public static Set<Character> newCharSet(String s) {
        if (s == null) {
            return new HashSet<Character>();
        }
        Set<Character> set = new HashSet<Character>(s.length());
        for (int i = 0; i < s.length(); i++) {
            set.add(s.charAt(i));
        }
        return set;
    }
}
