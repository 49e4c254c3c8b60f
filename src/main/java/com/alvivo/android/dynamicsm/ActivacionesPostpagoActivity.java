/*
 * Collects a phone number and an ICC, checks their lengths and, after the user confirms, sends a
 * postpaid activation through ServerClient. The server's reply is shown in a dialog, and
 * dismissing it closes the activity. A loading view is added to rootLayout just before the request
 * and removed by the handler's hideProgress, so the two steps share the loading field. The
 * activity can also take a camera photo into a temporary file, load it as a bitmap and delete the
 * file. On each resume, a barcode result stored in UserPreferences fills the ICC field.
 */
package com.alvivo.android.dynamicsm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.firebase.FirebaseApp;
import com.alvivo.android.dynamicsm.ui.AttributedImageButton;
import com.alvivo.android.dynamicsm.ui.RolesAdapter;
import com.alvivo.android.dynamicsm.utils.ImageCache;
import com.alvivo.android.dynamicsm.utils.PhotoProvider;
import com.alvivo.android.dynamicsm.utils.ServerClient;
import com.alvivo.android.dynamicsm.utils.UiUtils;
import com.alvivo.android.dynamicsm.utils.UserPreferences;

import java.io.File;
import java.lang.reflect.Method;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivacionesPostpagoActivity extends AppCompatActivity {

    RelativeLayout rootLayout;
    /**
     * Progress view that the confirm listener in enviar creates; it stays null until the first
     * send, and both handlers remove it from rootLayout.
     */
    RelativeLayout loading;
    /**
     * This activity, set in onCreate so that dialogs and handler callbacks, which run later, can
     * use it as their Context.
     */
    Activity context;
    EditText fieldTelefono;
    EditText fieldIcc;
    Button validaButton;

    /**
     * Holds the most recently shown dialog so its own button listeners can dismiss it; each new
     * dialog replaces the reference.
     */
    AlertDialog confirmDialog;
    JSONObject[] codigos;

    boolean failedValidation;
    boolean validado;
    String selectedRol;

    String nombre;
    String apellido1;
    String apellido2;
    String tipo;
    String identificacion;
    String imagen;
    String telefono;
    String icc;
    EditText fieldNombre;
    EditText fieldApellido1;
    EditText fieldApellido2;
    EditText fieldId;
    Spinner tipoId;
    private boolean imgSaved;
    private ImageCache imageCache;
    RolesAdapter adapter;
    String[] tiposId;
    private String photoPath;

    Button fotoButton;

    Spinner rolSpinner;

    /**
     * Passed to requestPermissions; only the image code below is checked in onActivityResult.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 201;//camara
    private static final int REQUEST_IMAGE_CAPTURE = 301;//imagen
    /**
     * Set by tomarFoto before the camera starts; grabImage reads it, so the capture must come
     * first.
     */
    private Uri mImageUri;
    private Bitmap attachment;

    AttributedImageButton rolBtn;


    /**
     * On success it keeps the server's NAME value in imagen; on failure it shows a notice and
     * still marks the image as saved, with imagen set to "PENDIENTE".
     */
    ServerClient.ResponseHandler uploadImgHandler = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(JSONObject responseData) {
            // Checking has first skips the JSONException a missing NAME would raise.
            if (responseData.has("NAME")) {
                try {
                    imagen = responseData.getString("NAME");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            hideProgress();
            // The dialog is not cancelable, so only its OK button dismisses it.
            confirmDialog = new AlertDialog.Builder(context).setTitle(R.string.atencion).setMessage(R.string.confirm_guardar_imagen).setCancelable(false).setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    confirmDialog.dismiss();
                }
            }).show();
            imgSaved = true;
            imagen = "PENDIENTE";
        }

        @Override
        public void hideProgress() {
            rootLayout.removeView(loading);
        }
    };


    /**
     * Handles the activation reply: a non-empty MENSAJE is shown under the title "REGISTRO", and
     * acknowledging it finishes the activity.
     */
    ServerClient.ResponseHandler responseHandler = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(JSONObject responseData) {
            try {
                //Se verifica si hay un mensaje
                String mensaje = responseData.getString("MENSAJE");
                if (mensaje != null && !mensaje.isEmpty()) {
                    String mensajeServidor = responseData.getString("MENSAJE");
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // goBack ignores its View argument, so null is enough here.
                            goBack(null);
                        }
                    };
                    UiUtils.showInfoDialog(context, "REGISTRO", mensajeServidor, clickListener);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void hideProgress() {
            rootLayout.removeView(loading);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activaciones_postpago);
        getSupportActionBar().hide();

        imgSaved = false;

        FirebaseApp.initializeApp(this);

        failedValidation = false;
        context = this;

        rootLayout = findViewById(R.id.contentLayout);
        fieldTelefono = findViewById(R.id.fieldTelefono);
        fieldIcc = (EditText) findViewById(R.id.fieldIcc);
        validaButton = (Button) findViewById(R.id.validarBtn);


        (findViewById(R.id.contentLayout)).setOnTouchListener(new View.OnTouchListener() {
            // Touching the root layout hides the soft keyboard.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(context.INPUT_METHOD_SERVICE);
                    // getCurrentFocus can be null when no view has focus; the resulting exception
                    // is caught and only logged.
                    imm.hideSoftInputFromWindow((getCurrentFocus()).getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning false leaves the touch unconsumed, so it can still reach other
                // handlers.
                return false;
            }
        });
    }

    private void showFotoInfo() {
        AlertDialog dialog;
        // A null neutral listener still closes the dialog when OK is tapped.
        dialog = new AlertDialog.Builder(context).setCancelable(true).setNeutralButton(R.string.ok_label, null).create();
        LayoutInflater inflater =
                getLayoutInflater();

        View layout = inflater.inflate(R.layout.alert_dialog_img, null);
        ((ImageView) layout.findViewById(R.id.bannerImage)).setImageResource(R.drawable.notafotomovistar);

        dialog.setView(layout);
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UserPreferences prefs = new UserPreferences(context);
        // Runs on every resume, so a stored non-empty result overwrites whatever was typed in the
        // ICC field each time the screen returns.
        String barcode = prefs.getBarcodeResult();
        if (barcode!=null && !barcode.isEmpty()){
            fieldIcc.setText(barcode);
        }
    }

    public void tomarFoto(View v) {
        // Camera permission, and below Android 13 (which no longer grants it) storage permission,
        // are needed; if one is missing, both are requested and the user has to tap again after
        // granting.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)) {
            //Tomar la foto

            File photoFile = null;
            try {
                // If the file cannot be created the error is only logged, photoFile stays null and
                // photoPath keeps its earlier value.
                photoFile = UiUtils.createTemporaryFile("picture", ".jpg",context);
                photoPath = photoFile.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
            }

            mImageUri = PhotoProvider.getPhotoUri(photoFile);
            // From API 24 on, handing a file-scheme URI to another app throws
            // FileUriExposedException; the hidden StrictMode method is invoked by reflection to
            // turn that check off, and any failure is only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Method m = null;

                try {
                    m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);

            // With no app able to take pictures, the tap does nothing and gives no message.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
            }
            //fin tomar foto

        } else {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, REQUEST_CAMERA_PERMISSION);
        }

    }

    /**
     * The scanner is started with startActivity, so no result reaches onActivityResult; the
     * scanned ICC is read from preferences in onResume instead.
     */
    public void abrirScanner(View v) {
        Intent i = new Intent(this, BarcodeScannerActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 0 shows the scan content; a photo taken for REQUEST_IMAGE_CAPTURE (301) is
        // loaded by grabImage.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            grabImage();
        }
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
                // Handle successful scan
                Toast.makeText(this, "Content:" + contents + " Format:" + format, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Decodes the captured image at mImageUri into attachment, then deletes the camera's temporary
     * file at photoPath. A failed decode shows a retry alert and skips the delete; the delete
     * result is not checked.
     */
    public void grabImage() {
        // Failures here are only logged and do not stop loading the bitmap.
        try {//No se si sea necesario
            this.getContentResolver().notifyChange(mImageUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            attachment = MediaStore.Images.Media.getBitmap(getContentResolver(), mImageUri);
            //Se elimina la imagen original de la cámara
            File file = new File(this.photoPath);
            boolean deleted = file.delete();

        } catch (Exception e) {
            e.printStackTrace();
            UiUtils.showErrorAlert(context, "ERROR", "Lo sentimos ha ocurrido un error, por favor " +
                    "intente nuevamente");
        }

    }

    public void goBack(View view) {
        finish();
    }

    /**
     * validate must run first because it fills telefono and icc, which the confirm listener sends
     * along with the user code from preferences. Nothing is sent until the positive button is
     * tapped, and the negative button only closes the dialog.
     */
    public void enviar(View view) {
        final UserPreferences prefs = new UserPreferences(context);

        if (validate(prefs)) {
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //Se muestra el indicador de progreso.
                    loading =
                            UiUtils.showLoadingDataDialog(context, rootLayout, "Enviando" + ".");
                    //Se envía la solicitud
                    ServerClient.sendActivacionPostpago(prefs.getUserCode(), telefono, icc, responseHandler);
                    // The loading view is added and the request sent before the dialog is
                    // dismissed; its removal is left to responseHandler.hideProgress.
                    confirmDialog.dismiss();
                }
            };
            confirmDialog = new AlertDialog.Builder(this).setTitle(R.string.confirmacion).setMessage(R.string.confirm_activ).setCancelable(true).setPositiveButton(R.string.aceptar, clickListener).setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    confirmDialog.dismiss();
                }
            }).show();

        }
    }


    /**
     * Trims both fields, then checks them in order so that only the first failing rule shows an
     * error: both must be non-empty, the phone must be exactly 8 characters and the ICC exactly
     * 19. For example, " 88887777 " trims to 8 characters and passes, while a 20-character ICC
     * fails with error_icc. Only lengths are checked, not which characters are used.
     */
    private boolean validate(final UserPreferences prefs) {
        telefono = fieldTelefono.getText().toString().trim();
        icc = fieldIcc.getText().toString().trim();

        if (telefono.isEmpty() || icc.isEmpty()) {
            UiUtils.showErrorAlert(this, R.string.error_label, R.string.error_activ_campos);
            return false;
        } else {
            if (telefono.length() != 8) {
                UiUtils.showErrorAlert(this, R.string.error_label, R.string.error_telefono);
                return false;
            } else {
                if (icc.length() != 19) {
                    UiUtils.showErrorAlert(this, R.string.error_label, R.string.error_icc);
                    return false;
                } else {
                    return true;
                }
            }
        }


    }
}
