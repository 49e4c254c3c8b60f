/*
 * Collects a phone number and ICC for a prepaid line activation, checks them, asks for
 * confirmation and sends the activation to the server together with customer data already held in
 * the host activity's shared datosPrepago object. Control runs from onClick to enviar, validate, a
 * confirmation dialog, sendSMS and ServerClient.sendActivacion, and the reply arrives in
 * responseHandler. On success the handler may queue an offline activation record, copies MENSAJE
 * into datosPrepago and replaces the container with the step 5 fragment. The ICC can also come
 * from a barcode scanner whose result is read back from preferences on resume, and the sale code
 * is picked through a spinner filled from stored codes.
 */
package com.alvivo.android.dynamicsm.Fragments.PrePago;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alvivo.android.dynamicsm.ActivacionesPrepagoHostActivity;
import com.alvivo.android.dynamicsm.BarcodeScannerActivity;
import com.alvivo.android.dynamicsm.R;
import com.alvivo.android.dynamicsm.ui.AttributedImageButton;
import com.alvivo.android.dynamicsm.ui.RoleChangeListenerActivity;
import com.alvivo.android.dynamicsm.ui.RolesAdapter;
import com.alvivo.android.dynamicsm.utils.ImageCache;
import com.alvivo.android.dynamicsm.utils.ServerClient;
import com.alvivo.android.dynamicsm.utils.UiUtils;
import com.alvivo.android.dynamicsm.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides handling its own button clicks, the fragment is handed to RolesAdapter through
 * setActivity, so role selections reach roleChanged.
 */
public class PrePagoPaso4VerificaDatosLinea extends Fragment implements
        View.OnClickListener, RoleChangeListenerActivity {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    RolesAdapter adapter;
    Button btnScanner;
    ImageButton btnSiguiente;
    AlertDialog confirmDialog;
    EditText edtIcc;
    EditText edtTelefono;
    AttributedImageButton rolBtn;
    Spinner rolSpinner;
    View rootView;
    /**
     * Sale codes loaded from preferences in reloadRol and shared by the spinner adapter and
     * UiUtils.selectRol.
     */
    JSONObject[] codigos;
    FragmentTransaction transaction;
    UserPreferences prefs;
    /**
     * Set from preferences in reloadRol and from roleChanged, while validate and sendSMS read the
     * selected role from preferences instead.
     */
    String selectedRol;
    Fragment prePagoPaso5;
    HashMap<String, String> roles;

    public PrePagoPaso4VerificaDatosLinea() {
        // Required empty public constructor
    }

    /**
     * Single handler instance that sendSMS passes to every activation request this fragment makes.
     */
    AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
            // Clears the loading indicator that sendSMS added, before any early return, so it
            // never stays up after a rejected or unparsable reply.
            ActivacionesPrepagoHostActivity.removeLoading();

            if (!ServerClient.validateResponse(rootView.getContext(), responseBody))
                return;

            final String response = new String(responseBody, StandardCharsets.UTF_8);
            // HTML entities in the body are turned into plain characters before JSON parsing, so a
            // reply such as {&quot;REG_ID&quot;:...} still parses.
            String fixedResult = Html.fromHtml(response, Html.FROM_HTML_MODE_LEGACY).toString();
            JSONObject jsonObject;

            try {
                jsonObject = new JSONObject(fixedResult);
                String REG_ID = jsonObject.getString("REG_ID");
                String ACT_ID = jsonObject.getString("ACT_ID");
                // Reads the image value stored by an earlier step, and a missing key throws
                // JSONException into the catch below.
                String imagen = ActivacionesPrepagoHostActivity.datosPrepago.getString("imagen");
                if (imagen.equals("PENDIENTE")) {
                    // This local prefs shadows the field of the same name.
                    UserPreferences prefs = new UserPreferences(getActivity());
                    JSONObject offlineAct = new JSONObject();
                    ImageCache imageCache = new ImageCache(getActivity());
                    if (ActivacionesPrepagoHostActivity.datosPrepago.has("attachment")) {
                        String attachment = ActivacionesPrepagoHostActivity.datosPrepago.getString("attachment");
                        // The Base64 attachment is decoded and saved through ImageCache, and the
                        // value saveImage returns replaces imagen as the record's IMG, which
                        // otherwise stays PENDIENTE.
                        imagen = imageCache.saveImage(StringToBitMap(attachment));
                    }

                    offlineAct.put("IMG", imagen);
                    offlineAct.put("REG_ID", REG_ID);
                    offlineAct.put("ACT_ID", ACT_ID);
                    Log.e("DEBUG - REG-ID", REG_ID);
                    Log.e("DEBUG - ACT-ID", ACT_ID);
                    // The record pairs the image with both server ids and is queued whether or not
                    // REG_ID turns out empty below.
                    prefs.addOfflineActivation(offlineAct);
                }

                // The app only moves to step 5 when REG_ID is non-empty. A missing REG_ID, ACT_ID
                // or MENSAJE key throws JSONException, which is caught and shown, so the user stays
                // on this screen.
                if(REG_ID != null && !REG_ID.isEmpty()) {
                    // MENSAJE is put into the shared datosPrepago object rather than passed to the
                    // next fragment as an argument.
                    String mensaje = jsonObject.getString("MENSAJE");
                    ActivacionesPrepagoHostActivity.datosPrepago.put("MENSAJE", mensaje);

                    transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    // addToBackStack(null) lets the back button return from step 5 to this screen.
                    transaction.replace(R.id.contenedor_fragment, prePagoPaso5).addToBackStack(null).commit();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // The alert includes the raw response text, which helps when the server replies
                // with something that is not JSON.
                UiUtils.showErrorAlert(getContext(), "Error..", "Error al recibir los datos del servidor: Resp - " + response);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            ActivacionesPrepagoHostActivity.removeLoading();
            // Any transport or HTTP failure gets the same generic message, whatever the status
            // code.
            UiUtils.showErrorAlert(getContext(), R.string.error_label, R.string.server_error_msg);
        }
    };

    /**
     * The two strings travel in the arguments bundle so they survive fragment re-creation and are
     * read back in onCreate.
     */
    public static PrePagoPaso4VerificaDatosLinea newInstance(String param1, String param2) {
        PrePagoPaso4VerificaDatosLinea fragment = new PrePagoPaso4VerificaDatosLinea();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the public constructor rather than
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_prepago_paso4_datos_linea, container, false);
        // The step 5 fragment is created up front for the response handler's transaction.
        prePagoPaso5 = new PrePagoPaso5ResultadoExitoso();
        prefs = new UserPreferences(getContext());

        edtTelefono = (EditText) rootView.findViewById(R.id.fieldTelefono);
        edtIcc = (EditText) rootView.findViewById(R.id.fieldIcc);
        btnScanner = rootView.findViewById(R.id.scanerButton);
        btnScanner.setOnClickListener(this);
        btnSiguiente = rootView.findViewById(R.id.btnSiguiente);
        btnSiguiente.setOnClickListener(this);

        // MANEJO DE LOS PUNTOS DE VENTA
        rolBtn = rootView.findViewById(R.id.rolButton);
        rolBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the selection as user-initiated before the spinner opens; adapter can
                // still be null if reloadRol failed.
                if(adapter != null)
                    adapter.isClicked = true;
                rolSpinner.performClick();
            }
        });

        rolSpinner = (Spinner) rootView.findViewById(R.id.rolSpinner);
        rolSpinner.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(adapter != null)
                    adapter.isClicked = true;
                // Returning false leaves the touch unconsumed, so the spinner still opens
                // normally.
                return false;
            }
        });
        roles = new HashMap<>();
        // Must run after rolBtn and rolSpinner are found, since reloadRol binds the adapter to
        // both.
        reloadRol();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The scanner hands its result back through preferences, so it is picked up here when this
        // screen resumes; a null or empty result leaves the ICC field unchanged.
        String barcodeResult = prefs.getBarcodeResult();

        if(barcodeResult != null && !barcodeResult.isEmpty())
            edtIcc.setText(barcodeResult);
    }

    public void abrirScanner() {
        Intent intent = new Intent(getActivity(), BarcodeScannerActivity.class);
        // The scanner starts as a separate activity and returns nothing directly; its value is
        // read in onResume.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Two separate checks, each dispatching on the id of the clicked view.
        if(v.getId() == btnScanner.getId()) {
            abrirScanner();
        }

        if(v.getId() == btnSiguiente.getId()) {
            enviar();
        }
    }

    @Override
    public void roleChanged(JSONObject selectedRolObj) {
        try {
            // A null selection clears the role to an empty string, while a selection without
            // CODIGO throws and leaves the previous value in place.
            if(selectedRolObj == null)
                this.selectedRol = "";
            else
                this.selectedRol = selectedRolObj.getString("CODIGO");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void reloadRol() {
        UserPreferences prefs = new UserPreferences(getActivity());

        try {
            codigos = prefs.getCodigosVenta();

            adapter = new RolesAdapter(getActivity(), codigos, rolBtn, true);
            adapter.setActivity(this);

            rolSpinner.setAdapter(adapter);
            selectedRol = prefs.getSelectedRol();

            UiUtils.selectRol(selectedRol, rolSpinner, rolBtn,  codigos,  getActivity(), adapter, false);
        }

        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void enviar(){
        final UserPreferences prefs = new UserPreferences(getActivity());
        // Input is checked first; on failure validate has already shown an alert and no
        // confirmation dialog appears.
        boolean isValid = validate();

        if (isValid){

            confirmDialog =  new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.confirmacion)
                    .setMessage(R.string.confirm_activ)
                    .setCancelable(true)
                    .setPositiveButton(R.string.aceptar,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {

                                        // A missing datosPrepago key throws before addLoading and
                                        // before the request, so the exception is only printed and
                                        // the dialog still closes.
                                        sendSMS(prefs);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    confirmDialog.dismiss();

                                }
                            })
                    .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            confirmDialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    private void sendSMS(UserPreferences prefs) throws JSONException {
        String tipoCedula = ActivacionesPrepagoHostActivity.datosPrepago.getString("tipoCedula");
        String imagen = ActivacionesPrepagoHostActivity.datosPrepago.getString("imagen");
        String cedula = ActivacionesPrepagoHostActivity.datosPrepago.getString("cedula");
        String nombre = ActivacionesPrepagoHostActivity.datosPrepago.getString("nombre");
        String apellido1 = ActivacionesPrepagoHostActivity.datosPrepago.getString("apellido1");
        String apellido2 = ActivacionesPrepagoHostActivity.datosPrepago.getString("apellido2");
        // Each placeholder in the stored template is replaced at every occurrence; for example
        // "ACT [TELEFONO] [CEDULA]" with phone 88887777 and ID 112345678 becomes "ACT 88887777
        // 112345678", and placeholders absent from the template are simply skipped.
        String mensaje = prefs.getPref("ACTIVACION_FORMATO");

        mensaje = mensaje.replace("[COD_USUARIO]", prefs.getSelectedRol());
        mensaje = mensaje.replace("[CEDULA]", cedula);
        mensaje = mensaje.replace("[TELEFONO]", edtTelefono.getText().toString().trim());
        mensaje = mensaje.replace("[NOMBRE]", nombre);
        mensaje = mensaje.replace("[APELLIDO1]", apellido1);
        mensaje = mensaje.replace("[APELLIDO2]", apellido2);

        // Removed in both onSuccess and onFailure of responseHandler.
        ActivacionesPrepagoHostActivity.addLoading("Enviando.");
        // Phone and ICC are sent trimmed, matching the lengths validate checked.
        ServerClient.sendActivacion(prefs.getTelefono(), mensaje, prefs.getUserCode(), UserPreferences.getDeviceName(), prefs.getSelectedRol(), tipoCedula, cedula, imagen,
                edtTelefono.getText().toString().trim(), edtIcc.getText().toString().trim(), nombre, apellido1, apellido2, responseHandler);
    }

    /**
     * Decodes with Base64.DEFAULT; any exception, and also bytes BitmapFactory cannot decode,
     * yields null.
     */
    public Bitmap StringToBitMap(String encodedString) {
        try {
            byte [] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(encodeByte, 0,
                    encodeByte.length);
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }
    private boolean validate() {
        // The emptiness checks use the untrimmed text, so a field holding only spaces passes here
        // and is caught by the length checks below.
        if(edtTelefono.getText().toString().isEmpty()){
            UiUtils.showErrorAlert(getActivity(),"Atención","El número telefonico no puede estar vacío.");
            return false;
        }
        if(edtIcc.getText().toString().isEmpty()){
            UiUtils.showErrorAlert(getActivity(),"Atención","El ICC no puede estar vacío.");
            return false;
        }
        // The phone must be exactly 8 characters after trimming; " 8888777 " trims to 7 and shows
        // error_telefono.
        if(edtTelefono.getText().toString().trim().length() != 8){
            UiUtils.showErrorAlert(getActivity(), R.string.error_label,R.string.error_telefono);
            return false;
        }
        // The ICC must be exactly 19 characters after trimming, as it is sent.
        if(edtIcc.getText().toString().trim().length() != 19){
            UiUtils.showErrorAlert(getActivity(), R.string.error_label,R.string.error_icc);
            return false;
        }

        // Checks the role stored in preferences, the same value sendSMS sends, not the selectedRol
        // field.
        if(prefs.getSelectedRol().isEmpty()) {
            UiUtils.showErrorAlert(getActivity(), R.string.error_label,R.string.error_rol);
            return false;
        }
        return true;
    }
}
