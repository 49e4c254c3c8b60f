/*
 * Lets the user pick which kind of identity document a prepaid activation will use, then moves on
 * to the photo step. Each of the four type buttons swaps every button's image so that only the
 * clicked one shows its "_on" drawable, and records a fixed label in tipoCedula. The Next button
 * calls goSiguenteFragment, which writes that label under "tipoCedula" into the shared static JSON
 * object on ActivacionesPrepagoHostActivity and replaces the host container with the step-2
 * fragment.
 */
package com.alvivo.android.dynamicsm.Fragments.PrePago;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alvivo.android.dynamicsm.ActivacionesPrepagoHostActivity;
import com.alvivo.android.dynamicsm.R;
import com.alvivo.android.dynamicsm.utils.UiUtils;
import com.alvivo.android.dynamicsm.utils.UserPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class PrePagoPaso1SelecionDocumentoFragment extends Fragment implements View.OnClickListener{


    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    UserPreferences prefs;

    View rootView;

    /**
     * Holds the label of the chosen document type, and empty means nothing is chosen, which
     * goSiguenteFragment refuses. The step-3 screen reads this same text back from the shared
     * object and sends it to the server as the identification type.
     */
    String  tipoCedula = "";

    ImageButton btnCedula,btnResidencia,btnPasaporte,btnOtrosDocumentos,btnSiguiente;

    Fragment fragmentPrePagoPaso2TomaFoto;
    FragmentTransaction transaction;



    /**
     * Puts both strings into the arguments bundle, and onCreate copies them into mParam1 and
     * mParam2; neither field is read anywhere else in this class.
     */
    public static PrePagoPaso1SelecionDocumentoFragment newInstance(String param1, String param2) {
        PrePagoPaso1SelecionDocumentoFragment fragment = new PrePagoPaso1SelecionDocumentoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public PrePagoPaso1SelecionDocumentoFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the no-argument constructor, as
        // onCreateView in the step-3 fragment does for its next step, so both fields then stay
        // null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_prepago_paso1_selecion_documento, container, false);

        // The step-2 fragment is created each time the view is built, and goSiguenteFragment
        // navigates to it in a transaction of its own.
        fragmentPrePagoPaso2TomaFoto = new PrePagoPaso2TomaFotoFragment();
        // The rebuilt view shows no type as chosen, so none is.
        tipoCedula = "";


        // Limpiamos los datos de previos prepagos que pudieran estar.
        ActivacionesPrepagoHostActivity.datosPrepago = new JSONObject();



        prefs = new UserPreferences(getContext());

        // All five buttons report to onClick in this fragment, which tells them apart by view ID.
        btnCedula = (ImageButton) rootView.findViewById(R.id.btnCedulaNacional);
        btnCedula.setOnClickListener(this);
        btnResidencia = (ImageButton) rootView.findViewById(R.id.btnDocResidencia);
        btnResidencia.setOnClickListener(this);
        btnPasaporte = (ImageButton) rootView.findViewById(R.id.btnPasaporte);
        btnPasaporte.setOnClickListener(this);
        btnOtrosDocumentos = (ImageButton) rootView.findViewById(R.id.bntOtrosDocumentos);
        btnOtrosDocumentos.setOnClickListener(this);
        btnSiguiente = (ImageButton) rootView.findViewById(R.id.btnSiguente);
        btnSiguiente.setOnClickListener(this);


        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Each type branch resets all four images, so the highlight never shows on two buttons at
        // once. For example, clicking Pasaporte after Cédula puts Cédula back to its plain
        // drawable and sets tipoCedula to "Pasaporte", and clicking the same button again changes
        // nothing.
        if(v.getId() == btnCedula.getId()){
            btnCedula.setImageResource(R.drawable.btnld_cedulanacional_on);
            btnResidencia.setImageResource(R.drawable.btnld_docresidencia);
            btnPasaporte.setImageResource(R.drawable.btnld_pasaporte);
            btnOtrosDocumentos.setImageResource(R.drawable.btnld_otrosdocs);
            tipoCedula = "Cédula Nacional";
        }
        if(v.getId() == btnResidencia.getId()){
            btnCedula.setImageResource(R.drawable.btnld_cedulanacional);
            btnResidencia.setImageResource(R.drawable.btnld_docresidencia_on);
            btnPasaporte.setImageResource(R.drawable.btnld_pasaporte);
            btnOtrosDocumentos.setImageResource(R.drawable.btnld_otrosdocs);
            tipoCedula = "Documento Residencia";
        }
        if(v.getId() == btnPasaporte.getId()){
            btnCedula.setImageResource(R.drawable.btnld_cedulanacional);
            btnResidencia.setImageResource(R.drawable.btnld_docresidencia);
            btnPasaporte.setImageResource(R.drawable.btnld_pasaporte_on);
            btnOtrosDocumentos.setImageResource(R.drawable.btnld_otrosdocs);
            tipoCedula = "Pasaporte";
        }
        if(v.getId() == btnOtrosDocumentos.getId()){
            btnCedula.setImageResource(R.drawable.btnld_cedulanacional);
            btnResidencia.setImageResource(R.drawable.btnld_docresidencia);
            btnPasaporte.setImageResource(R.drawable.btnld_pasaporte);
            btnOtrosDocumentos.setImageResource(R.drawable.btnld_otrosdocs_on);
            tipoCedula = "Otros";
        }

        // Next changes no images and only tries to navigate.
        if(v.getId() == btnSiguiente.getId()){
            goSiguenteFragment();
        }
    }

    public void goSiguenteFragment(){
        // Accepts the label only if it is neither null nor empty, so the user must click one of
        // the four type buttons before moving on.
        if (tipoCedula != null && !tipoCedula.equals("")) {
            try {
                // The label is stored before the transaction, so step 2 and later steps find it in
                // place. If put throws, navigation is skipped.
                ActivacionesPrepagoHostActivity.datosPrepago.put("tipoCedula", tipoCedula);
                transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // addToBackStack(null) lets Back return here, and the view is then rebuilt, which
                // replaces the shared prepaid object with an empty one.
                transaction.replace(R.id.contenedor_fragment, fragmentPrePagoPaso2TomaFoto).addToBackStack(null).commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else{
            // Shown when Next is pressed with no type chosen, in which case nothing is stored.
            UiUtils.showErrorAlert(getContext(), "Atención", "Debe selecionar un tipo de documento");

        }

    }



}
