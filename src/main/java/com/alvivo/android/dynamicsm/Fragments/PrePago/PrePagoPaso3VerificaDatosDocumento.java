/*
 * Collects the customer's document number and names for a prepaid activation, checks the number
 * with the server and uses the answer to choose the next screen. The document type is read from
 * the shared static JSON on ActivacionesPrepagoHostActivity, where the selection step wrote it.
 * Two flags carry the result from the async handler to goSiguenteFragment: validadoListaNegra
 * means a response was handled for the current number, and pasoValidacionListaNegra means that
 * response passed. Editing the number clears both flags. Next needs all four fields filled and a
 * handled response, and then either saves the fields and opens PrePagoPaso4VerificaDatosLinea or
 * opens PrePagoPaso4ErrorSutel.
 */
package com.alvivo.android.dynamicsm.Fragments.PrePago;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alvivo.android.dynamicsm.ActivacionesPrepagoHostActivity;
import com.alvivo.android.dynamicsm.R;
import com.alvivo.android.dynamicsm.utils.ServerClient;
import com.alvivo.android.dynamicsm.utils.UiUtils;
import com.alvivo.android.dynamicsm.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.nio.charset.StandardCharsets;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PrePagoPaso3VerificaDatosDocumento#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PrePagoPaso3VerificaDatosDocumento extends Fragment implements View.OnClickListener {


    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    UserPreferences prefs;
    View rootView;
    ImageButton btnSiguiente, btnValidar;

    /**
     * The flag pairs work like this: (false, false) means no answer yet, so Next shows
     * error_validar. (true, true) means the number passed and Next opens step 4. (true, false)
     * means an answer came back but did not pass, so Next opens the error screen.
     */
    Boolean validadoListaNegra =false;
    boolean pasoValidacionListaNegra =  false;

    /**
     * Read from the "tipoCedula" key in onCreateView. It stays null if that key is missing,
     * because getString throws.
     */
    String tipoIdentificacion;

    /**
     * Starts as the step-4 data screen. goSiguenteFragment replaces it with the error screen when
     * the check failed, and onCreateView sets it back on every view rebuild.
     */
    Fragment fragmentPaso4;
    FragmentTransaction transaction;

    EditText edtId, edtNombre, edtApellido1, edtApellido2;


    public static PrePagoPaso3VerificaDatosDocumento newInstance(String param1, String param2) {
        PrePagoPaso3VerificaDatosDocumento fragment = new PrePagoPaso3VerificaDatosDocumento();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public PrePagoPaso3VerificaDatosDocumento() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_prepago_paso3_verifica_datos_documento, container, false);

        fragmentPaso4 = new PrePagoPaso4VerificaDatosLinea();
        prefs = new UserPreferences(getContext());

        edtId = (EditText) rootView.findViewById(R.id.fieldNumeroDocumento);
        edtNombre = (EditText) rootView.findViewById(R.id.fieldNombre);
        edtApellido1 = (EditText) rootView.findViewById(R.id.fieldApellido1);
        edtApellido2 = (EditText) rootView.findViewById(R.id.fieldApellido2);

        btnValidar = (ImageButton) rootView.findViewById(R.id.btnValidar);
        btnValidar.setOnClickListener(this);
        btnSiguiente = (ImageButton) rootView.findViewById(R.id.btnSiguente);
        btnSiguiente.setOnClickListener(this);


        // Any change to the ID text, including the setText calls in this class, resets both flags
        // and the validate image. A number is therefore accepted only if the latest handled
        // response belongs to it.
        edtId.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                pasoValidacionListaNegra = false;
                validadoListaNegra = false;
                btnValidar.setImageResource(R.drawable.btnld_validar);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

        });




        try {
            tipoIdentificacion = ActivacionesPrepagoHostActivity.datosPrepago.getString("tipoCedula");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // In this class the "cedula" key is written only by goSiguenteFragment after a passed
        // check. This branch therefore refills the form and checks again when the view is rebuilt
        // after that, for example on Back from step 4.
        if(ActivacionesPrepagoHostActivity.datosPrepago.has("cedula")){
            try {
                // This setText fires the watcher added above, which clears both flags.
                // validaCedula then sends a fresh request instead of only removing the loading
                // indicator.
                edtId.setText(ActivacionesPrepagoHostActivity.datosPrepago.getString("cedula"));
                edtNombre.setText(ActivacionesPrepagoHostActivity.datosPrepago.getString("nombre"));
                edtApellido1.setText(ActivacionesPrepagoHostActivity.datosPrepago.getString("apellido1"));
                edtApellido2.setText(ActivacionesPrepagoHostActivity.datosPrepago.getString("apellido2"));

                // The loading indicator is added before the call because validaCedula and the
                // response handler remove it on every path.
                ActivacionesPrepagoHostActivity.addLoading("Validando");
                validaCedula();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return rootView;
    }

    public void validaCedula(){

        // Callers add the loading indicator first, so this early exit removes it before showing
        // the alert.
        if(edtId.getText().toString().isEmpty()){
            ActivacionesPrepagoHostActivity.removeLoading();
            UiUtils.showErrorAlert(getContext(), R.string.error_label, R.string.error_falta_identificacion);
            return;
        }

        // No request is sent when a response has already been handled for the current ID text;
        // the loading indicator shown for it is then removed here.
        if(!validadoListaNegra) {
            UserPreferences prefs = new UserPreferences(getActivity());
            // The ID is trimmed before sending. The answer arrives later in validateResponse, so
            // the flags are still false when this method returns.
            ServerClient.validaIdentificacion(prefs.getUserCode(), tipoIdentificacion, edtId.getText().toString().trim(), validateResponse);
        } else ActivacionesPrepagoHostActivity.removeLoading();
    }


    @Override
    public void onClick(View v) {
        if(v.getId() == btnValidar.getId()){
            ActivacionesPrepagoHostActivity.addLoading("Validando Cédula");
                 validaCedula();
        }


        if(v.getId() == btnSiguiente.getId()){
            goSiguenteFragment();
        }
    }

    public boolean validar(){
        // Trimming makes fields that hold only spaces count as empty.
        if(edtId.getText().toString().trim().isEmpty() || edtNombre.getText().toString().trim().isEmpty()
                || edtApellido1.getText().toString().trim().isEmpty() || edtApellido2.getText().toString().trim().isEmpty()) {
            UiUtils.showErrorAlert(getActivity(), R.string.error_label, R.string.error_activ_campos);
            return false;
        }
        return true;
    }


    public void goSiguenteFragment(){
        if(validar()) {
            if (validadoListaNegra) {            //El campo de validad en listanegra debe de ser verdadero.
                // One transaction is begun here, and whichever branch runs below commits it.
                transaction = getActivity().getSupportFragmentManager().beginTransaction();
                if (pasoValidacionListaNegra) {  //en caso de error, se debera de procesar de otra forma.
                    try {
                        // The raw field text is stored without trimming. These keys are also what
                        // make onCreateView refill the form and check it again on a rebuild.
                        ActivacionesPrepagoHostActivity.datosPrepago.put("cedula", edtId.getText().toString());
                        ActivacionesPrepagoHostActivity.datosPrepago.put("nombre", edtNombre.getText().toString());
                        ActivacionesPrepagoHostActivity.datosPrepago.put("apellido1", edtApellido1.getText().toString());
                        ActivacionesPrepagoHostActivity.datosPrepago.put("apellido2", edtApellido2.getText().toString());
                        transaction.replace(R.id.contenedor_fragment, fragmentPaso4).addToBackStack(null).commit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The field is replaced so the error screen is shown, and nothing is written
                    // to the shared object on this path.
                    fragmentPaso4 = new PrePagoPaso4ErrorSutel();
                    transaction.replace(R.id.contenedor_fragment, fragmentPaso4).addToBackStack(null).commit();
                }
            } else {
                // Reached when no response has been handled for the current number: not validated
                // yet, the request failed, or the number was edited after validating.
                UiUtils.showErrorAlert(getActivity(), R.string.error_label, R.string.error_validar);
            }
        }
    }

    /**
     * Valida la identificación contra la lista negra.
     */

    AsyncHttpResponseHandler validateResponse = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // The loading indicator is removed first, so every successful HTTP response clears it
            // whatever its content.
            ActivacionesPrepagoHostActivity.removeLoading();
            boolean isValidResponse = ServerClient.validateResponse(rootView.getContext(), responseBody);
            // A body that ServerClient.validateResponse rejects still counts as a handled answer
            // that did not pass, so Next leads to the error screen.
            if (!isValidResponse){
                validadoListaNegra = true;
                pasoValidacionListaNegra = false;
                return;
            }

            String responseString = new String(responseBody, StandardCharsets.UTF_8);
            // The body is decoded as UTF-8 and passed through HTML decoding before it is parsed as
            // JSON.
            responseString = Html.fromHtml(responseString, Html.FROM_HTML_MODE_LEGACY).toString();

            JSONObject jObj = null;
            try {
                jObj = new JSONObject(responseString);
                // Passing depends only on whether the RESULT key is present, not on its value. Any
                // parsed object without that key sends Next to the error screen.
                if(jObj.has("RESULT")){
                    validadoListaNegra = true;
                    btnValidar.setImageResource(R.drawable.btnld_validado);
                    pasoValidacionListaNegra = true;
                }else{
                    validadoListaNegra = true;
                    pasoValidacionListaNegra = false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
            // A failure leaves the flags unchanged, so Next then shows error_validar unless an
            // earlier answer for the same number was already handled.
            ActivacionesPrepagoHostActivity.removeLoading();
            UiUtils.showErrorAlert(getContext(), R.string.error_label, R.string.server_error_msg);
        }
    };


}
