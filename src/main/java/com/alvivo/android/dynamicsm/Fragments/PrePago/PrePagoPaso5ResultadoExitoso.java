package com.alvivo.android.dynamicsm.Fragments.PrePago;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alvivo.android.dynamicsm.ActivacionesPrepagoHostActivity;
import com.alvivo.android.dynamicsm.R;

/**
 * Last step of the prepaid flow: shows the server's MENSAJE that step 4 left in datosPrepago. The
 * host ignores Back here, so the Finalizar button closes the activation screen.
 */
public class PrePagoPaso5ResultadoExitoso extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_prepago_paso5_resultado_exitoso, container, false);

        TextView lblMensaje = (TextView) rootView.findViewById(R.id.lblMensaje);
        // optString gives an empty string instead of throwing when step 4 left no MENSAJE, so the
        // step still opens, with an empty label.
        lblMensaje.setText(ActivacionesPrepagoHostActivity.datosPrepago.optString("MENSAJE"));
        rootView.findViewById(R.id.btnFinalizar).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // This finishes the host activity itself and ends the whole flow. It does not step back to
        // an earlier fragment.
        getActivity().finish();
    }
}
