package cn.lorriren.safe.autoconfigure.jdbc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Converts between nested JSON objects and dotted-path maps. Only string, number, boolean and
 * character leaves survive flattening.
 */
public class FlatJsonUtils {
	
	/** 
	* @param source
	* @return 按 key 排序的副本
	*/
	public static JSONObject copySorted(JSONObject source) {
        // Shallow copy: nested JSONObjects and arrays are shared with source, and only the
        // top-level keys are sorted.
        JSONObject copy = new JSONObject(new TreeMap());
        copy.putAll(source);
        return copy;
    }

    /**
     * Flatten a nested JSON map to direct key-value pairs where the key contains the full JSON path
     * of the value.
     *
     * <p>Example:
     *
     * <pre>
     *   <code>
     *   Original input:
     *   {
     *     "level1": {
     *       "level2": {
     *         "level3a": "I am 3a",
     *         "level3b": [
     *           "value1", "value2"
     *         ]
     *       }
     *     }
     *   }
     *   expected output:
     *   {
     *     "level1.level2.level3a": "I am 3a",
     *     "level1.level2.level3b[0]": "value1",
     *     "level1.level2.level3b[1]": "value2"
     *   }
     *   </code>
     * </pre>
     *
     * @param nested a nested JSON object with map and array
     * @return a flattened sorted Map instance
     */
    public static Map<String, Object> flatten(JSONObject nested) {

        return flattenObject(nested);
    }

    /**
     * Takes a flattened map and creates a nested JSON object by splitting each key on ".".
     * A level whose keys are bracketed, such as "[0]", becomes a list.
     *
     * @param map a map of key path to simple java types
     * @return a nested map instance
     */
    public static JSONObject unflatten(JSONObject map) {
        return JSONObject.parseObject(JSON.toJSONString(buildNestedMap(map)));
    }

    /**
     * A null value or any other leaf type falls through every branch of putFlattened and is
     * silently left out.
     */
    private static Map<String, Object> flattenObject(JSONObject jsonObject) {
        TreeMap<String, Object> sortedKeys = new TreeMap<>();
        for (String key : jsonObject.keySet()) {
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                value = flattenObject((JSONObject) value);
            } else if (value instanceof JSONArray) {
                value = flattenArray((JSONArray) value);
            }
            putFlattened(key, value, sortedKeys);
        }
        return sortedKeys;
    }

    private static Object flattenArray(JSONArray jsonArray) {
        List<Object> list = new ArrayList<>();
        for (Object value : jsonArray) {
            if (value instanceof JSONObject) {
                value = flattenObject((JSONObject) value);
            } else if (value instanceof JSONArray) {
                value = flattenArray((JSONArray) value);
            }
            list.add(value);
        }
        return list;
    }

    private static void putFlattened(String key, Object value, Map<String, Object> dest) {
        // Leaves are stored under the key as built so far.
        if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character) {
            dest.put(key, value);
        }
        if (value instanceof List) {
            // The cast holds because values reaching here come from flattenArray, which always
            // builds an ArrayList.
            ArrayList<Object> array = (ArrayList<Object>) value;
            for (int i = 0; i < array.size(); i++) {
                Object io = array.get(i);
                // Index appended to the key, e.g. "tags" element 1 becomes "tags[1]".
                putFlattened(String.format("%s[%s]", key, i), io, dest);
            }
        }
        // The map came from flattenObject and is already flat, so a single prefix is enough. E.g.
        // {"a":{"b":{"c":1}}} gives inner {"b.c":1}, then "a.b.c".
        if (value instanceof Map) {
            Map<String,Object> map = (TreeMap<String,Object>) value;
            map.forEach((k,v)->{
            	dest.put(String.format("%s.%s",key,k), v);
            });
        }
    }

    private static Object buildNestedMap(JSONObject coll) {
    	HashMap<String, Object> map = new HashMap<>();
        for (String keyPath : coll.keySet()) {
            Object value = coll.get(keyPath);
            // A dot always separates levels, so a name that itself contains a dot cannot be
            // expressed.
            String[] keyFragments = keyPath.split("\\.");
            for (int i = 0; i < keyFragments.length; i++) {
                // Each shorter prefix first receives the leaf as a placeholder, which the next
                // depth replaces with a map. If "a" is a leaf and "a.b" also exists, the map wins
                // in either order and the leaf is lost.
                putNested(0, i, keyFragments, value, map);
            }
        }
        return convertBracketLists(map);
    }

    private static void putNested(int level, int deepest, String[] keyFragments, Object value, Object dest) {
        HashMap<String, Object> map = new HashMap<>();
        if(dest instanceof HashMap) {
        	map = (HashMap<String, Object>)dest;
        }
        
        if (level == deepest) {
            // Never overwrites; an existing nested map at this name is kept.
            if (!map.containsKey(keyFragments[deepest])) {
                map.put(keyFragments[deepest], value);
            }
        } else {
            Object nested = map.get(keyFragments[level]);

            if (!(nested instanceof HashMap)) {
            	nested = new HashMap<String, Object>();
                map.put(keyFragments[level], nested);
            }
            level++;
            putNested(level, deepest, keyFragments, value, nested);
        }
    }

    private static Object convertBracketLists(HashMap<String, Object> map) {
        List<Object> arr = new ArrayList<>();
        // Shorter keys first, so "[2]" comes before "[10]" and list items keep their index order.
        List<String> keys = new ArrayList<>(map.keySet());
        keys.sort(Comparator.comparing(String::length).thenComparing(Comparator.naturalOrder()));
        for (String key : keys) {
            Object item = map.get(key);
            if (item instanceof HashMap) {
                item = convertBracketLists((HashMap<String,Object>) item);
                // A nested level that turned into a list replaces its map in the parent.
                map.put(key, item);
            }

            if (key.startsWith("[") && key.endsWith("]")) {
                arr.add(item);
            }
        }
        // If any key at a level is bracketed, only the bracketed entries are returned. E.g.
        // {"[0]":"x","name":"y"} gives ["x"].
        return arr.isEmpty() ? map : arr;
    }
}
