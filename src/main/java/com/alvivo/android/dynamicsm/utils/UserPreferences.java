/*
 * Keeps one private SharedPreferences store holding the signed-in user's profile, server settings,
 * role choices, a daily record, a hot spot and two JSON-array queues saved as JSON text. Each
 * writer opens an editor and ends with apply(), which updates memory at once and writes to disk in
 * the background. Some readers consume what they read: getSelectedUser and getBarcodeResult delete
 * their key, so a second call gets null or "". Date checks store only the day of the year, which
 * requiresLogin and checkMiDiaDate compare against today.
 */
package com.alvivo.android.dynamicsm.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPreferences {

    /**
     * Store name passed to getSharedPreferences; every instance built with any Context opens this
     * same store, so they all see the same values.
     */
    private static final String PREFERENCE_KEY =
            "com.alvivo.android.dynamicsm.PREFERENCES_KEY";

    public static final String KEY_ROL = "SELECTED_ROL";
    public static final String KEY_ROL_RECARGA = "SELECTED_ROL_RECARGA";
    public static final String KEY_USERNAME = "USERNAME";
    public static final String KEY_BARCODE = "BARCODE";
    public static final String KEY_LAST_LOGIN = "LAST_LOGIN";
    public static final String KEY_MI_DIA = "MI_DIA";
    public static final String KEY_MI_DIA_ID = "MI_DIA_ID";
    public static final String KEY_MI_DIA_DATE = "MI_DIA_DATE";
    public static final String KEY_SELECTED_USER = "KEY_SELECTED_USER";
    public static final String KEY_RESEND_QUEUE = "RESEND_QUEUE";
    public static final String KEY_PUNTO_CALIENTE = "PUNTO_CALIENTE";
    public static final String KEY_PUNTO_CALIENTE_ID = "PUNTO_CALIENTE_ID";

    public static final String KEY_USER_ID = "USER_CODE";
    public static final String KEY_NOMBRE = "NOMBRE";
    public static final String KEY_APELLIDO1 = "APELLIDO1";
    public static final String KEY_APELLIDO2 = "APELLIDO2";
    public static final String KEY_TIPO_USUARIO = "TIPO_USUARIO";
    public static final String KEY_TELEFONO = "TELEFONO";
    public static final String KEY_COMPANIA = "COMPANIA";
    public static final String KEY_BANCO = "BANCO";
    public static final String KEY_CUENTA = "CUENTA";
    public static final String KEY_COD_VENTA = "COD_VENTA";
    public static final String KEY_COD_RECARGA = "COD_RECARGA";
    public static final String KEY_PAQUETES = "PAQUETES";
    public static final String KEY_INCENTIVOS = "INCENTIVOS";
    public static final String KEY_GESTION = "GESTION";

    /**
     * Holds the offline activations as JSON array text; only the offline-activation methods below
     * read or write it.
     */
    private static final String KEY_OFFLINE_ACTIVATION = "OFFLINE";

    private SharedPreferences prefs;

    public UserPreferences(Context context) {
        prefs = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Removes every key, including the queues and the configuration keys that saveData writes
     * under server-given names.
     */
    public void clear() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Reads the stored array, appends the object and writes it back. If the stored text does not
     * parse, the error is only printed and the array stays empty, so the old content is replaced
     * by a one-element array.
     */
    public void addOfflineActivation(JSONObject activation) {
        String offline = prefs.getString(KEY_OFFLINE_ACTIVATION, null);
        JSONArray activations = new JSONArray();
        if(offline != null) {
            try {
                activations = new JSONArray(offline);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        activations.put(activation);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_OFFLINE_ACTIVATION, activations.toString());
        editor.apply();
    }

    /**
     * Returns null both when nothing is stored and when the text does not parse, so callers must
     * check for null.
     */
    public JSONArray getOfflineActivations() {
        String offline = prefs.getString(KEY_OFFLINE_ACTIVATION, null);
        if(offline != null) {
            try {
                return new JSONArray(offline);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Rebuilds the array without the entries whose "ACT_ID" string equals id. For example,
     * [{"ACT_ID":"7"},{"ACT_ID":"9"}] with id "7" becomes [{"ACT_ID":"9"}]. If an entry is not an
     * object or has no ACT_ID, the loop stops there and only the entries kept so far are written.
     * When nothing was stored, "[]" is written.
     */
    public void removeOfflineActivation(String id) {
        String offline = prefs.getString(KEY_OFFLINE_ACTIVATION, null);
        JSONArray activations = new JSONArray();
        if(offline != null) {
            try {
                JSONArray old = new JSONArray(offline);
                for (int i = 0; i < old.length(); i++) {
                    JSONObject json = old.getJSONObject(i);
                    if(!json.getString("ACT_ID").equals(id)) {
                        activations.put(json);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_OFFLINE_ACTIVATION, activations.toString());
        editor.apply();
    }

    /**
     * putString with null acts as remove, so getOfflineActivations returns null after this call.
     */
    public void clearOfflineActivation() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_OFFLINE_ACTIVATION, null);
        editor.apply();
    }

    /**
     * Tests only the user ID key, which saveUser writes first.
     */
    public boolean isEmpty() {
        return !prefs.contains(KEY_USER_ID);
    }

    /**
     * getString throws when a field is missing. Because apply() sits outside the try, the fields
     * put before the failure are still saved. For example, a missing APELLIDO2 still stores ID,
     * TIPO, NOMBRE and APELLIDO1.
     */
    public void saveUser(JSONObject user) {
        SharedPreferences.Editor editor = prefs.edit();
        try {
            editor.putString(KEY_USER_ID, user.getString("ID"));
            editor.putString(KEY_TIPO_USUARIO, user.getString("TIPO"));
            editor.putString(KEY_NOMBRE, user.getString("NOMBRE"));
            editor.putString(KEY_APELLIDO1, user.getString("APELLIDO1"));
            editor.putString(KEY_APELLIDO2, user.getString("APELLIDO2"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editor.apply();
    }

    /**
     * The puts replace the removes queued for the same keys in this editor. A null argument
     * removes that key, so its getter returns "".
     */
    public void updateUser(String telefono, String banco, String cuenta) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_TELEFONO);
        editor.remove(KEY_BANCO);
        editor.remove(KEY_CUENTA);
        editor.putString(KEY_TELEFONO, telefono);
        editor.putString(KEY_BANCO, banco);
        editor.putString(KEY_CUENTA, cuenta);
        editor.apply();
    }

    /**
     * Stores the profile, the flags, and the three code lists as JSON array text for
     * getCodigosVenta, getCodigosRecarga and getPaquetes. A missing field stops the sequence, but
     * the earlier puts are still applied.
     */
    public void saveData(JSONObject data) {
        SharedPreferences.Editor editor = prefs.edit();
        try {
            editor.putString(KEY_TIPO_USUARIO, data.getString("TIPO"));
            editor.putString(KEY_INCENTIVOS, data.getString("INCENTIVOS"));
            editor.putString(KEY_GESTION, data.getString("GESTION"));
            editor.putString(KEY_NOMBRE, data.getString("NOMBRE"));
            editor.putString(KEY_APELLIDO1, data.getString("APELLIDO1"));
            editor.putString(KEY_APELLIDO2, data.getString("APELLIDO2"));
            editor.putString(KEY_TELEFONO, data.getString("TELEFONO"));
            editor.putString(KEY_COMPANIA, data.getString("COMPANIA"));
            editor.putString(KEY_BANCO, data.getString("BANCO"));
            editor.putString(KEY_CUENTA, data.getString("CUENTA"));
            editor.putString(KEY_COD_VENTA, data.getJSONArray("COD_VENTA").toString());
            editor.putString(KEY_COD_RECARGA, data.getJSONArray("COD_RECARGA").toString());
            editor.putString(KEY_PAQUETES, data.getJSONArray("PAQUETES").toString());
            // Each configuration entry becomes its own key, read back through getPref. For
            // example, {"NOMBRE":"X","VALOR":"5"} makes getPref("X") return "5". A NOMBRE equal to
            // one of the constant keys above overwrites that key.
            JSONArray config = data.getJSONArray("CONFIGURACION");
            for(int i = 0; i < config.length(); i++) {
                JSONObject current = config.getJSONObject(i);
                editor.putString(current.getString("NOMBRE"), current.getString("VALOR"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editor.apply();
    }

    /**
     * A null role removes the key, so getSelectedRol then returns "".
     */
    public void saveSelectedRol(String rol) {
        SharedPreferences.Editor editor = prefs.edit();
        if(rol == null) {
            editor.remove(KEY_ROL);
        } else {
            editor.putString(KEY_ROL, rol);
        }
        editor.apply();
    }

    /**
     * Same rule as saveSelectedRol for the recharge role: null removes the key.
     */
    public void saveSelectedRolRecarga(String rol) {
        SharedPreferences.Editor editor = prefs.edit();
        if(rol == null) {
            editor.remove(KEY_ROL_RECARGA);
        } else {
            editor.putString(KEY_ROL_RECARGA, rol);
        }
        editor.apply();
    }

    public void saveLastLogin() {
        // Only DAY_OF_YEAR (1 to 366) is kept, with no year. A login on day 45 is stored as 45.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_LAST_LOGIN, day);
        editor.apply();
    }

    public void saveUsername(String username) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_USERNAME, username);
        editor.apply();
    }

    public void saveBarcodeResult(String result) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_BARCODE, result);
        editor.apply();
    }

    public boolean requiresLogin() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // The default 0 never matches a real day of the year, so login is required when nothing
        // was saved. The same day number in a later year counts as already logged in.
        int last = prefs.getInt(KEY_LAST_LOGIN, 0);
        return last != day;
    }

    public void saveMiDia(JSONObject miDia, String id) {
        // The day is stored as a String, unlike the int that saveLastLogin stores, because
        // checkMiDiaDate compares strings.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_MI_DIA_ID, id);
        editor.putString(KEY_MI_DIA_DATE, String.valueOf(day));
        editor.putString(KEY_MI_DIA, miDia.toString());
        editor.apply();
    }

    /**
     * After this call getMiDia returns null, getDiaId returns "" and checkMiDiaDate returns false.
     */
    public void removeMiDia() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_MI_DIA);
        editor.remove(KEY_MI_DIA_ID);
        editor.remove(KEY_MI_DIA_DATE);
        editor.apply();
    }

    /**
     * Keeps the started hot spot (its JSON text) and the ID the server gave to that start.
     */
    public void setPuntosCalientes(String punto, String id) {
        // A null punto or id removes that key instead of storing it.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_PUNTO_CALIENTE, punto);
        editor.putString(KEY_PUNTO_CALIENTE_ID, id);
        editor.apply();
    }

    public void saveSelectedUser(JSONObject user) {
        SharedPreferences.Editor editor = prefs.edit();
        // Stored as text for getSelectedUser, which returns it once and then deletes it.
        editor.putString(KEY_SELECTED_USER, user.toString());
        editor.apply();
    }

    public void saveFailedQueue(JSONObject data) {
        JSONArray queue = null;
        try {
            // When nothing is stored, the default "" fails to parse, so the first call starts a
            // new array. Unparsable stored text is also discarded this way.
            queue = new JSONArray(prefs.getString(KEY_RESEND_QUEUE, ""));
        } catch (JSONException e) {
            e.printStackTrace();
            queue = new JSONArray();
        }
        // Appends to the end, so the queue keeps the order in which the items failed.
        queue.put(data);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_RESEND_QUEUE, queue.toString());
        editor.apply();
    }

    public JSONArray getFailedQueue() {
        try {
            // Never returns null: a missing or corrupt queue gives an empty array.
            return new JSONArray(prefs.getString(KEY_RESEND_QUEUE, ""));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public void clearFailedQueue() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_RESEND_QUEUE);
        editor.apply();
    }

    public JSONObject getSelectedUser() throws JSONException {
        if(prefs.contains(KEY_SELECTED_USER)) {
            // If the stored text is not a JSON object, the exception is thrown before the remove,
            // so the key stays in place.
            JSONObject user = new JSONObject(prefs.getString(KEY_SELECTED_USER, ""));
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(KEY_SELECTED_USER);
            editor.apply();
            return user;
        } else {
            return null;
        }
    }

    public String getDiaId() {
        // Returns "" when no daily record was saved or it was removed.
        return prefs.getString(KEY_MI_DIA_ID, "");
    }

    public boolean tieneIncentivos() {
        // Only the exact string "1" counts. "true", "01" or a missing key give false.
        return "1".equals(prefs.getString(KEY_INCENTIVOS, ""));
    }

    /**
     * Same rule as tieneIncentivos, applied to the GESTION flag.
     */
    public boolean tieneGestion() {
        return "1".equals(prefs.getString(KEY_GESTION, ""));
    }

    public boolean checkMiDiaDate() {
        // Today's day of the year as text. A saved "45" on day 45 gives true; a missing key gives
        // "" and so false.
        String date = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
        String saved = prefs.getString(KEY_MI_DIA_DATE, "");
        return date.equals(saved);
    }

    public JSONObject getMiDia() throws JSONException {
        // Throws JSONException if the stored text is not a valid object.
        if(prefs.contains(KEY_MI_DIA)) {
            return new JSONObject(prefs.getString(KEY_MI_DIA, ""));
        } else {
            return null;
        }
    }

    public String getBarcodeResult() {
        // One-shot read: the value is removed after reading, so a second call returns "".
        String barcode = prefs.getString(KEY_BARCODE, "");

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_BARCODE);
        editor.apply();

        return barcode;
    }

    public String getUsername() {
        return prefs.getString(KEY_USERNAME, "");
    }

    public String getSelectedRol() {
        return prefs.getString(KEY_ROL, "");
    }

    public String getSelectedRolRecarga() {
        return prefs.getString(KEY_ROL_RECARGA, "");
    }

    public String getUserCode() {
        return prefs.getString(KEY_USER_ID, "");
    }

    public String getNombre() {
        return prefs.getString(KEY_NOMBRE, "");
    }

    public String getApellido1() {
        return prefs.getString(KEY_APELLIDO1, "");
    }

    public String getApellido2() {
        return prefs.getString(KEY_APELLIDO2, "");
    }

    public String getTipo() {
        return prefs.getString(KEY_TIPO_USUARIO, "");
    }

    public String getTelefono() {
        return prefs.getString(KEY_TELEFONO, "");
    }

    public String getCompania() {
        return prefs.getString(KEY_COMPANIA, "");
    }

    public String getBanco() {
        return prefs.getString(KEY_BANCO, "");
    }

    public String getCuenta() {
        return prefs.getString(KEY_CUENTA, "");
    }

    public JSONObject[] getCodigosVenta() throws JSONException {
        // The true flag puts an empty object at index 0, ahead of the stored codes.
        return arrayFix(new JSONArray(prefs.getString(KEY_COD_VENTA, "[]")), true);
    }

    public JSONObject[] getCodigosRecarga() throws JSONException {
        return arrayFix(new JSONArray(prefs.getString(KEY_COD_RECARGA, "[]")), true);
    }

    public JSONObject[] getPaquetes() throws JSONException {
        // The false flag returns the packages with no leading empty entry.
        return arrayFix(new JSONArray(prefs.getString(KEY_PAQUETES, "[]")), false);
    }

    public static JSONObject[] arrayFix(JSONArray array, boolean def) {
        // The length is n, plus one when def is set. For example, two objects with def true give
        // [{}, a0, a1].
        JSONObject[] list = new JSONObject[array.length() + (def ? 1 : 0)];
        if(def) {
            list[0] = new JSONObject();
        }
        for(int i = 0; i < array.length(); i++) {
            try {
                // The offset moves stored items past the empty first slot. An element that is not
                // an object is skipped, so its slot stays null.
                list[i + (def ? 1 : 0)] = array.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    public String getPref(String key) {
        // Reads any string key, including the configuration names that saveData stores, and
        // returns "" when the key is absent.
        return prefs.getString(key, "");
    }

    /** Returns the consumer friendly device name */
    public static String getDeviceName() {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        // The check is case-sensitive and avoids repeating the maker. For manufacturer "abc" and
        // model "abc 5" the result is "Abc+5", since URLEncoder turns spaces into "+". For model
        // "Z9" the result is "Abc+Z9".
        if (model.startsWith(manufacturer)) {
            return urlEncode(capitalize(model));
        } else {
            return urlEncode(capitalize(manufacturer) + " " + model);
        }
    }

    private static String urlEncode(String text) {
        try {
            // Any exception from encoding yields "" instead of propagating.
            return URLEncoder.encode(text, "utf-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static String capitalize(String str) {
        // Null or empty input gives "" rather than throwing.
        if (str == null || str.length() == 0) {
            return "";
        }
        final char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            // Only the first character changes; the rest is kept as given, so "abc def" becomes
            // "Abc def".
            return Character.toUpperCase(first) + str.substring(1);
        }
    }
}
