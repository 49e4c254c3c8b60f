package com.alvivo.android.dynamicsm.Fragments.PrePago;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alvivo.android.dynamicsm.ActivacionTestBase;
import com.alvivo.android.dynamicsm.ActivacionesPrepagoHostActivity;
import com.alvivo.android.dynamicsm.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 10's reading rules: the text read from each document, as the app joins it, parsed into ID, name and surnames. */
public class PrePagoPaso2TomaFotoFragmentTest extends ActivacionTestBase {

    private PrePagoPaso2TomaFotoFragment paso2;

    @Before
    public void open() {
        ActivacionesPrepagoHostActivity host = Robolectric.buildActivity(ActivacionesPrepagoHostActivity.class).setup().get();
        // Picking the national ID and pressing next moves the host to step 2. The idle lets that
        // fragment be put in place.
        host.findViewById(R.id.btnCedulaNacional).performClick();
        host.findViewById(R.id.btnSiguente).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        paso2 = (PrePagoPaso2TomaFotoFragment) host.getSupportFragmentManager().findFragmentById(R.id.contenedor_fragment);
    }

    /** Hands the read lines (one text line each) to the step's reading; answers "id|nombre|apellido1|apellido2". */
    private String lee(String tipo, String... lineas) {
        paso2.tipoIdentificacion = tipo;
        // The fields are reset, so a value left from an earlier call cannot pass as read.
        paso2.id = paso2.nombre = paso2.apellido1 = paso2.apellido2 = null;
        paso2.validateDetection(texto(lineas));
        return paso2.id + "|" + paso2.nombre + "|" + paso2.apellido1 + "|" + paso2.apellido2;
    }

    @Test
    public void nationalIdLayouts() {
        // "1 0234 0567" becomes "102340567" once the spaces are dropped.
        assertEquals("102340567|JUAN CARLOS|PEREZ|MORA", lee("Cédula Nacional", "REPUBLICA DE COSTA RICA", "1 0234 0567",
                "NOMBRE: JUAN CARLOS", "1er APELLIDO: PEREZ", "2do APELLIDO: MORA"));
        // The name under its label; one surname stands for both.
        assertEquals("201110222|ANA|ROJAS|ROJAS", lee("Cédula Nacional", "NOMBRE", "ANA", "1er APELLIDO: ROJAS", "2 0111 0222"));
        // Minors' card: every value on the line under its label.
        assertEquals("112340567|ANA SOFIA|ROJAS|VEGA", lee("Cédula Nacional", "TARJETA DE IDENTIDAD DE MENORES DE EDAD", "1 1234 0567",
                "NOMBRE", "ANA SOFIA", "1er APELLIDO", "ROJAS", "2do APELLIDO", "VEGA"));

        // Accented letters and Ñ stay in the name.
        assertEquals("102340567|JOSÉ MARÍA|MUÑOZ|MUÑOZ", lee("Cédula Nacional", "1 0234 0567", "NOMBRE: JOSÉ MARÍA", "1er APELLIDO: MUÑOZ"));

        // With no ID number line, nothing is kept and every field stays null.
        assertEquals("null|null|null|null", lee("Cédula Nacional", "REPUBLICA DE COSTA RICA", "NOMBRE: JUAN"));
        // The reading error is shown as a dialog.
        assertEquals(context.getString(R.string.error_lectura_imagen), message());
    }

    @Test
    public void residenceCardAndPassportLayouts() {
        // The 12-digit residence number is kept whole: 155812345678.
        assertEquals("155812345678|ANA MARIA|GARCIA|LOPEZ", lee("Documento Residencia", "DOCUMENTO No 155812345678",
                "APELLIDOS GARCIA LOPEZ", "NOMBRE ANA MARIA"));
        // Labels read glued to their values.
        assertEquals("155812345678|ANA|GARCIA|GARCIA", lee("Documento Residencia", "APELLIDOSGARCIA", "NOMBREANA", "DOCUMENTO No 155812345678"));
        assertEquals("155812345678|INÉS|MUÑOZ|PEÑA", lee("Documento Residencia", "DOCUMENTO No 155812345678", "APELLIDOS MUÑOZ PEÑA", "NOMBRE INÉS"));

        // Surnames come before "<<" in the line starting "P<CRI", and the name after it, with "<"
        // read as a space. PEREZ<MORA<<JUAN<CARLOS gives PEREZ, MORA and JUAN CARLOS.
        assertEquals("C01234567|JUAN CARLOS|PEREZ|MORA", lee("Pasaporte", "PASAPORTE", "C01234567",
                "P<CRIPEREZ<MORA<<JUAN<CARLOS<<<<<<<<<<<<<<<<", "C01234567<CRI8001014M3001015<<<<<<<<<<<<<<02"));
        // SMITH<<ANNA<MARIE has a single surname, and it fills both surname fields.
        assertEquals("X98765432|ANNA MARIE|SMITH|SMITH", lee("Pasaporte", "X98765432",
                "P<USASMITH<<ANNA<MARIE<<<<<<<<<<<<<<<<<<<<<<", "X98765432<USA8001014F3001015<<<<<<<<<<<<<<04"));
    }
}
