/*
 * A button that keeps an on/off estado, draws it with the selector_on or selector_off background,
 * and mirrors each toggle into its JSONObject.
 */
package com.alvivo.android.dynamicsm.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.alvivo.android.dynamicsm.R;

import org.json.JSONException;
import org.json.JSONObject;

public class EstadoButton extends Button {

    public boolean estado;
    public int posicion;
    public JSONObject data;

    public EstadoButton(Context context) {
        super(context);
    }

    public EstadoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EstadoButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void loadEstado() {
        this.setBackgroundResource(estado ? R.drawable.selector_on : R.drawable.selector_off);
    }

    /**
     * Flips the flag, repaints, then writes "1" or "0" under "ESTADO"; data must be assigned
     * first, since only JSONException is caught.
     */
    public void changeEstado() {
        estado = !estado;

        loadEstado();

        try {
            data.put("ESTADO", estado ? "1" : "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
