/*
 * Null-tolerant helpers over org.json: each getter returns the child object or array at a key or
 * index, or a new empty one when the container is null or the value is missing or of another type,
 * so lookups can be chained without null checks. copy builds a new JSONObject with the same
 * top-level entries.
 */
package ro.garnerio.android.commonlibrary;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public  class JsonEX
{

    public static JSONObject getObject( JSONObject jo, String key)
    {
        JSONObject j = null;
        if ( jo != null)
            j =    jo.optJSONObject(key);

        // The empty result is not stored in jo, so writes to it are lost.
        if ( j== null)
            return new JSONObject();

        return j;
    }

    public static JSONArray getArray( JSONObject jo, String key)
    {
        JSONArray j = null;
        if ( jo != null)
            j = jo.optJSONArray(key);

        if ( j== null)
            return new JSONArray();

        return j;
    }


    public static JSONObject getObject( JSONArray ja, int index)
    {
        JSONObject j = null;
        if ( ja != null)
            j =    ja.optJSONObject(index);

        if ( j== null)
            return new JSONObject();

        return j;
    }

    public static JSONArray getArray( JSONArray ja, int index)
    {
        JSONArray j = null;
        if ( ja != null)
            j = ja.optJSONArray(index);

        if ( j== null)
            return new JSONArray();

        return j;
    }

    public static JSONObject copy(JSONObject jo2Copy) throws JSONException {

        JSONObject ret = new JSONObject();
        // Shallow copy: nested objects and arrays are shared with the source.
        Iterator<String> keysItr = jo2Copy.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = jo2Copy.get(key);
            ret.put(key, value);
        }
        return ret;
    }
}
