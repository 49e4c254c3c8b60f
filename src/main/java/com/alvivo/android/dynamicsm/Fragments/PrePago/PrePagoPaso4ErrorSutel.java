package com.alvivo.android.dynamicsm.Fragments.PrePago;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.alvivo.android.dynamicsm.R;

/**
 * Step shown instead of step 4 when the blacklist check refuses the ID. It only tells the user
 * that this ID can't be activated; its button calls the host's goBack, which returns to step 3.
 */
public class PrePagoPaso4ErrorSutel extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching to the FragmentManager, which adds the returned view to
        // the container itself. Inflating into the container here would add the view twice.
        return inflater.inflate(R.layout.fragment_prepago_paso4_error_sutel, container, false);
    }
}
