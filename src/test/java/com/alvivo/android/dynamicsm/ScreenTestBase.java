package com.alvivo.android.dynamicsm;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.alvivo.android.dynamicsm.utils.ImageCache;
import com.alvivo.android.dynamicsm.utils.UserPreferences;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONObject;

/**
 * What the tests of jobs 2 to 9 share: activations recorded on the server, and one whose photo upload failed, kept offline the way the prepaid screens keep it.
 */
public abstract class ScreenTestBase extends AppTestBase {

    /** Has the server register a prepaid activation of vendedor1 for the line and SIM; returns its answer. */
    protected JSONObject activate(String telefono, String icc) throws Exception {
        // Only telefono and icc change between calls; the seller (usuario 101), sale code PRE01,
        // ID and customer name are the same every time.
        return post("sendActivacion", "usuario", "101", "miTelefono", "", "texto", "", "device", "test",
                "codeVent", "PRE01", "tipoCedula", "1", "cedula", "109870654", "fotoCedula", "PENDIENTE",
                "telefono", telefono, "icc", icc, "nombre", "MARIA FERNANDA", "apellido1", "SOLIS", "apellido2", "MORA");
    }

    /**
     * An activation of vendedor1 whose photo upload failed: the photo kept in ImageCache and
     * {IMG, REG_ID, ACT_ID} queued offline as PrePagoPaso4VerificaDatosLinea queues it. Returns the ACT_ID.
     */
    protected String pendingActivation() throws Exception {
        JSONObject act = activate("88776655", "8950601234567890123");
        Bitmap photo = Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // The photo is saved first, so IMG holds what saveImage returned for it; REG_ID and ACT_ID
        // come from the server's answer to the activation just made.
        new UserPreferences(context).addOfflineActivation(new JSONObject()
                .put("IMG", new ImageCache(context).saveImage(photo))
                .put("REG_ID", act.getString("REG_ID"))
                .put("ACT_ID", act.getString("ACT_ID")));
        return act.getString("ACT_ID");
    }

    /** The server's record of the activation with that ACT_ID. */
    protected JsonObject activation(String actId) {
        // Records without ACT_ID are skipped rather than read.
        for (JsonElement r : db().getAsJsonArray("REGISTROS")) {
            JsonObject record = r.getAsJsonObject();
            if (record.has("ACT_ID") && record.get("ACT_ID").getAsString().equals(actId)) return record;
        }
        // No record has that ACT_ID.
        return null;
    }

    /** How many activations are still kept offline. */
    protected int pendingCount() {
        // Counts every queued entry, whatever it holds.
        return new UserPreferences(context).getOfflineActivations().length();
    }
}
