package com.alvivo.android.dynamicsm.utils;

import android.text.Html;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilidades para respuestas JSON del servidor.
 */
public class JSONParser {

    /**
     * Returns a copy whose string values, also inside nested objects, have their HTML entities
     * decoded with Html.fromHtml, e.g. "Cont&aacute;ctenos" becomes "Contáctenos". Other values
     * are copied as they are.
     */
    public static JSONObject escapedJSON(JSONObject json) throws JSONException {
        JSONObject escaped = new JSONObject();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof String) {
                // toString drops the Spanned styling, so tags such as <b> are removed as well as
                // entities decoded.
                value = Html.fromHtml((String) value, Html.FROM_HTML_MODE_LEGACY).toString();
            } else if (value instanceof JSONObject) {
                value = escapedJSON((JSONObject) value);
            }
            escaped.put(key, value);
        }
        return escaped;
    }
}
