/*
 * Drives a form for registering a prepaid line activation: the user picks an identification type,
 * fills or photographs the ID document, enters phone and ICC, and sends. For the cédula, residence
 * and passport types, the photo's bitmap goes through the on-device ML Kit text recognizer and a
 * type-specific parser fills the ID and name fields. For type "Otro" the photo is uploaded to the
 * server instead. Each filled ID is checked through ServerClient.validaIdentificacion, whose
 * handler sets the validado flag that enviar requires. enviar then fills a message template from
 * preferences and posts the activation, and the response handler may queue an offline record with
 * the locally cached image. Role choices and a scanned barcode are pulled from UserPreferences on
 * every onResume.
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
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.alvivo.android.dynamicsm.ui.AttributedImageButton;
import com.alvivo.android.dynamicsm.ui.RoleChangeListenerActivity;
import com.alvivo.android.dynamicsm.ui.RolesAdapter;
import com.alvivo.android.dynamicsm.utils.AppFonts;
import com.alvivo.android.dynamicsm.utils.ImageCache;
import com.alvivo.android.dynamicsm.utils.ServerClient;
import com.alvivo.android.dynamicsm.utils.UiUtils;
import com.alvivo.android.dynamicsm.utils.UserPreferences;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivacionesPrepagoActivity extends AppCompatActivity implements RoleChangeListenerActivity {

    EditText fieldId, fieldTelefono, fieldIcc, fieldNombre, fieldApellido1, fieldApellido2;
    RelativeLayout loading, rootLayout;
    Button validaButton;
    Button fotoButton;
    /**
     * icc through tipo are copies of the form taken by validate() just before the confirm dialog;
     * sendSMS reads these copies rather than the widgets.
     */
    String icc;
    String identificacion;
    String nombre;
    String apellido1;
    String apellido2;
    String telefono;
    String tipo;
    /**
     * Image reference sent with the activation: the server's NAME after an upload, "PENDIENTE"
     * after a failed upload, or an ImageCache key; it is reset to null once an activation response
     * is processed.
     */
    String imagen;
    /**
     * Role code last loaded into the spinner; onResume compares it with the stored role to decide
     * whether the role list must be rebuilt.
     */
    String selectedRol;
    AlertDialog confirmDialog;
    Spinner tipoId;
    boolean validado;
    String[] tiposId;
    AttributedImageButton rolBtn;
    Spinner rolSpinner;
    /**
     * Sales codes read from preferences; reloadRol hands them to both RolesAdapter and
     * UiUtils.selectRol.
     */
    JSONObject[] codigos;
    RolesAdapter adapter;
    /**
     * Set when the image upload fails, so that the next activation response stores the activation
     * and its cached image offline; cleared after every processed activation response.
     */
    private boolean imgSaved;
    /**
     * FileProvider Uri given to the camera as EXTRA_OUTPUT; grabImage reads the full-size photo
     * back from it.
     */
    private Uri mImageUri;
    private int contadorIntentos = 0;
    private String photoPath;
    /**
     * Last decoded photo; it feeds OCR, the server upload and the offline ImageCache, and is only
     * replaced when a decode succeeds.
     */
    private Bitmap attachment;
    /**
     * Request codes that tie startActivityForResult and requestPermissions calls back to their
     * results.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 301;
    private static final int REQUEST_CAMERA_PERMISSION = 201;
    /**
     * Rotation in degrees passed to InputImage.fromBitmap; nothing here changes it from 0, so
     * every bitmap is recognized as upright.
     */
    private int orientation = 0;
    boolean failedValidation;

    /**
     * Assigned in onCreate; the handlers below are built when fields initialize, before onCreate,
     * so they read this field only when a callback runs.
     */
    Activity context;

    /**
     * Handles ServerClient.UploadImg, which only runs for ID type "Otro" (position 4).
     */
    ServerClient.ResponseHandler uploadImgHandler = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(JSONObject response) {
            // Without a NAME key imagen keeps its previous value; if that is null, validate blocks
            // sending for type "Otro".
            if (response.has("NAME")) {
                try {
                    imagen = response.getString("NAME");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void hideProgress(){
            // Removes the overlay that onActivityResult added with showLoadingDataDialog before
            // starting the upload.
            rootLayout.removeView(loading);
        }
        @Override
        public void onFailure(int statusCode, Header[] headers,
                              byte[] errorResponse, Throwable e) {
            hideProgress();
            // A failed upload does not block the activation: the user is told the image will be
            // kept, and the flags below let validate pass and make responseHandler save the image
            // offline.
            confirmDialog =
                    new AlertDialog.Builder(ActivacionesPrepagoActivity.this.context)
                            .setTitle(R.string.atencion)
                            .setMessage(R.string.confirm_guardar_imagen)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    confirmDialog.dismiss();
                                }
                            }).show();
            imgSaved = true;
            // A non-null marker is needed because validate rejects type "Otro" while imagen is
            // null.
            imagen = "PENDIENTE";
        }
    };


    /**
     * Handles the sendActivacion reply; REG_ID and ACT_ID identify the registered activation.
     */
    ServerClient.ResponseHandler responseHandler = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(JSONObject response) {
            try {
                // If REG_ID or ACT_ID is missing, getString throws, control jumps to the catch,
                // and imgSaved and imagen are not reset.
                String regId = response.getString("REG_ID");
                String actId = response.getString("ACT_ID");
                // After a failed upload, the bitmap is written through ImageCache and the returned
                // key is stored, together with both server ids, as an offline activation in
                // preferences.
                if (imgSaved) {
                    UserPreferences userPreferences = new UserPreferences(ActivacionesPrepagoActivity.this.context);
                    JSONObject offlineActiv = new JSONObject();
                    ImageCache rec = new ImageCache(ActivacionesPrepagoActivity.this.context);
                    imagen = rec.saveImage(attachment);
                    offlineActiv.put("IMG", imagen);
                    offlineActiv.put("REG_ID", regId);
                    offlineActiv.put("ACT_ID", actId);
                    Log.e("DEBUG - REG-ID", regId);
                    Log.e("DEBUG - ACT-ID", actId);
                    userPreferences.addOfflineActivation(offlineActiv);
                }
                // The image belongs to this activation only; the next one needs its own.
                imgSaved = false;
                imagen = null;

                // The result dialog shows only for a non-empty REG_ID; a missing MENSAJE key
                // throws into the catch and no dialog appears.
                if (regId != null && !regId.isEmpty()) {
                    String resultMessage = response.getString("MENSAJE");
                    UiUtils.showInfoDialog(ActivacionesPrepagoActivity.this.context, "REGISTRO", resultMessage);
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

    /**
     * Reply to validaIdentificacion; validaCedula shows no overlay for this call, so hideProgress
     * has nothing to remove, and a failure leaves validado false without any message.
     */
    ServerClient.ResponseHandler validateResponse = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(JSONObject response) {
            if (response.has("RESULT")) {
                // The identification counts as validated only when the response has a RESULT key.
                // Changing the ID type, a new photo or focusing fieldId clears the flag again, and
                // enviar refuses to send while it is false.
                validado = true;
                validaButton.setBackgroundResource(R.drawable.btn_validado);
                UiUtils.showInfoDialog(ActivacionesPrepagoActivity.this.context, R.string.verificado, R.string.identif_validada);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              byte[] errorResponse, Throwable e) {
        }

        @Override
        public void hideProgress() {
        }

    };

    /**
     * Reply to ServerClient.getTse, the fallback validateCedula uses when OCR found a 9-digit
     * cédula but no usable name or first surname; it looks the person up by that number.
     */
    ServerClient.ResponseHandler tseResponse = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(JSONObject response) {

            try {
                // A missing or empty NOMBRE means the lookup failed, so the user is asked for a
                // new photo.
                if(!response.has("NOMBRE") || response.getString("NOMBRE").isEmpty()){
                    UiUtils.showErrorAlert(ActivacionesPrepagoActivity.this.context, "ERROR", "La imagen seleccionada no puede ser evaluada correctamente, por favor tome otra fotografía y verifique que el documento sea legible y que se vean todos los textos sin obstrucciones.");
                }else{
                    // If ID, APELLIDO1 or APELLIDO2 is missing, getString throws after the earlier
                    // fields are already set, and the same error alert is shown from the catch.
                    fieldId.setText(response.getString("ID").trim());
                    fieldNombre.setText(response.getString("NOMBRE").trim());
                    fieldApellido1.setText(response.getString("APELLIDO1").trim());
                    fieldApellido2.setText(response.getString("APELLIDO2").trim());
                    // The looked-up ID is sent straight to server validation; validado was cleared
                    // when the photo arrived, so the request is made.
                    validaCedula(null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                UiUtils.showErrorAlert(ActivacionesPrepagoActivity.this.context, "ERROR", "La imagen seleccionada no puede ser evaluada correctamente, por favor tome otra fotografía y verifique que el documento sea legible y que se vean todos los textos sin obstrucciones.");
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              byte[] errorResponse, Throwable e) {
            super.onFailure(statusCode, headers, errorResponse, e);
        }

        @Override
        public void hideProgress() {
            rootLayout.removeView(loading);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activaciones_prepago);
        getSupportActionBar().hide();
        imgSaved = false;
        // Initializes Firebase before any ML Kit recognition is requested from onActivityResult.
        FirebaseApp.initializeApp(this);
        failedValidation = false;

        context = this;
        rootLayout = findViewById(R.id.contentLayout);
        rolBtn = findViewById(R.id.rolButton);
        // The button and the spinner both set adapter.isClicked before the list opens, so the
        // adapter sees the same flag whichever control the user touched.
        rolBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    adapter.isClicked = true;
                }
                rolSpinner.performClick();
            }
        });

        rolSpinner = findViewById(R.id.rolSpinner);
        rolSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (adapter != null) {
                    adapter.isClicked = true;
                }
                // Returning false leaves the touch unconsumed, so the spinner still opens
                // normally.
                return false;
            }
        });

        tipoId = findViewById(R.id.fieldTipoId);
        fieldId = findViewById(R.id.fieldIdentificacion);
        fotoButton = findViewById(R.id.fotoButton);
        fieldTelefono = findViewById(R.id.fieldTelefono);
        fieldIcc = findViewById(R.id.fieldIcc);
        fieldNombre = findViewById(R.id.fieldNombre);
        fieldApellido1 = findViewById(R.id.fieldApellido1);
        fieldApellido2 = findViewById(R.id.fieldApellido2);
        validaButton = findViewById(R.id.validarBtn);
        TextView label0 = findViewById(R.id.label0);
        TextView label1 = findViewById(R.id.label1);
        TextView label2 = findViewById(R.id.label2);
        TextView label3 = findViewById(R.id.label3);
        TextView label4 = findViewById(R.id.label4);
        TextView label5 = findViewById(R.id.label5);
        TextView label6 = findViewById(R.id.label6);
        label0.setTypeface(AppFonts.getLight(context));
        label1.setTypeface(AppFonts.getLight(context));
        label2.setTypeface(AppFonts.getLight(context));
        label3.setTypeface(AppFonts.getLight(context));
        label4.setTypeface(AppFonts.getLight(context));
        label5.setTypeface(AppFonts.getLight(context));
        label6.setTypeface(AppFonts.getLight(context));

        // Tapping empty space hides the keyboard; with nothing focused, getCurrentFocus() returns
        // null, the call throws, and the catch swallows it.
        findViewById(R.id.contentLayout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });


        // Position numbers carry meaning everywhere else: 0 means no type chosen (validate rejects
        // its empty string), 1 to 3 are parsed from a photo, 4 ("Otro") uploads the photo. The
        // chosen string is also sent as tipo.
        tiposId = new String[]{"", "Cédula Nacional", "Documento Residencia", "Pasaporte", "Otro"};
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this, R.layout.spinner_item, tiposId);
        tipoId.setAdapter(adapter);
        // The photo button stays hidden until a real type (position 1 or more) is chosen.
        fotoButton.setVisibility(View.INVISIBLE);

        // Any type change drops the previous validation. Types 1 to 3 clear and lock the ID and
        // name fields because OCR fills them; types 0 and 4 leave them editable for typing.
        tipoId.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                fotoButton.setVisibility(position >= 1 ? View.VISIBLE : View.INVISIBLE);
                validaButton.setBackgroundResource(R.drawable.btn_validar);
                validado = false;
                fieldId.setEnabled(true);
                fieldNombre.setEnabled(true);
                fieldApellido1.setEnabled(true);
                fieldApellido2.setEnabled(true);
                if (position == 1 || position == 2 || position == 3) {
                    fieldId.setText("");
                    fieldId.setEnabled(false);
                    fieldNombre.setText("");
                    fieldNombre.setEnabled(false);
                    fieldApellido1.setText("");
                    fieldApellido1.setEnabled(false);
                    fieldApellido2.setText("");
                    fieldApellido2.setEnabled(false);
                }

                if (position == 1 || position == 2 || position == 3) {
                    showFotoInfo();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Gaining or losing focus both reset validation; a non-empty ID is then re-validated at
        // once. For types 1 to 3 the field is disabled and gets no focus.
        fieldId.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validaButton.setBackgroundResource(R.drawable.btn_validar);
                validado = false;
                if (!fieldId.getText().toString().isEmpty()) {
                    validaCedula(validaButton);
                }
            }
        });
    }

    /**
     * Shows a dismissable dialog with an instruction image before the user photographs the
     * document.
     */
    private void showFotoInfo() {
        AlertDialog alertDialog = new AlertDialog.Builder(context).setCancelable(true)
                .setNeutralButton(R.string.ok_label, null)
                .create();

        View contentView = getLayoutInflater().inflate(R.layout.alert_dialog_img, null);
        ImageView banner = contentView.findViewById(R.id.bannerImage);
        banner.setImageResource(R.drawable.notafotomovistar);
        alertDialog.setView(contentView);
        alertDialog.show();
    }

    /**
     * Roles are rebuilt on the first resume (selectedRol is still null) and whenever the stored
     * role differs from the one loaded, as after a change made on another screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        UserPreferences userPreferences = new UserPreferences(context);

        if (selectedRol == null || !selectedRol.equals(userPreferences.getSelectedRol())) {
            reloadRol();
        }

        // The scanner screen's result is read from preferences rather than from an activity
        // result; it is not cleared here, so a stored value refills the ICC on every resume.
        String barcodeResult = userPreferences.getBarcodeResult();
        if (barcodeResult != null && !barcodeResult.isEmpty()) {
            fieldIcc.setText(barcodeResult);
        }
    }

    /**
     * Records only the chosen role's CODIGO, or "" for no role; a role without CODIGO leaves the
     * previous value.
     */
    @Override
    public void roleChanged(JSONObject rol) {
        try {
            if (rol == null) {
                selectedRol = "";
            } else {
                selectedRol = rol.getString("CODIGO");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new RolesAdapter each time and sets selectedRol from preferences, so the next
     * onResume comparison matches until the stored role changes.
     */
    private void reloadRol() {
        UserPreferences userPreferences = new UserPreferences(context);
        try {
            codigos = userPreferences.getCodigosVenta();
            adapter = new RolesAdapter(this, codigos, rolBtn, true);
            adapter.setActivity(this);
            rolSpinner.setAdapter(adapter);
            selectedRol = userPreferences.getSelectedRol();
            UiUtils.selectRol(selectedRol, rolSpinner, rolBtn, codigos, context, adapter, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parsers call this with a null view; the body never reads it. Nothing is sent when no type is
     * chosen or the ID is empty. An already validated ID is not sent again. The trimmed ID and the
     * type's label go to the server.
     */
    public void validaCedula(View view) {

        if (tipoId.getSelectedItemPosition() == 0 || fieldId.getText().toString().isEmpty()) {
            UiUtils.showErrorAlert(this, R.string.error_label, R.string.error_falta_identificacion);
        } else {
            if (!validado) {
                UserPreferences userPreferences = new UserPreferences(context);
                ServerClient.validaIdentificacion(userPreferences.getUserCode(), tiposId[tipoId.getSelectedItemPosition()], fieldId.getText().toString().trim(), validateResponse);
            }
        }

    }

    public void tomarFoto(View view) {

        // Both permissions are requested together. The photo is not taken on this tap, so the user
        // has to press the button again after granting.
        // Storage permission is only asked below Android 13, which no longer grants it; the photo
        // goes to the app's own folder.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CAMERA_PERMISSION);
        } else {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Below Android 11 the intent starts only if resolveActivity finds a camera app. From
            // Android 11 package-visibility rules can make resolveActivity return null, so that
            // branch skips the check.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                if (cameraIntent.resolveActivity(context.getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                    } catch (IOException ex) {
                        UiUtils.showErrorAlert(context, "ERROR", "Lo sentimos ha ocurrido un error, por favor intente nuevamente");
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // The authority must match a FileProvider declared in the manifest,
                        // otherwise getUriForFile throws IllegalArgumentException.
                        mImageUri = FileProvider.getUriForFile(context, context.getApplicationContext()
                                .getPackageName() + ".com.vansuita.pickimage.provider", photoFile);
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                        startActivityForResult(cameraIntent, REQUEST_IMAGE_CAPTURE);
                    }
                }
            } else {
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    UiUtils.showErrorAlert(context, "ERROR", "Lo sentimos ha ocurrido un error, por favor intente nuevamente");
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    mImageUri = FileProvider.getUriForFile(context, context.getApplicationContext()
                            .getPackageName() + ".com.vansuita.pickimage.provider", photoFile);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                    startActivityForResult(cameraIntent, REQUEST_IMAGE_CAPTURE);
                }
            }

        }
    }

    /**
     * The ICC comes back through UserPreferences.getBarcodeResult in onResume, not through
     * onActivityResult.
     */
    public void abrirScanner(View view) {
        Intent i = new Intent(this, BarcodeScannerActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Request code 0 shows the SCAN_RESULT and SCAN_RESULT_FORMAT extras in a toast.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                Toast.makeText(this,
                        "Content:" + intent.getStringExtra("SCAN_RESULT")
                                + " Format:"
                                + intent.getStringExtra("SCAN_RESULT_FORMAT"),
                        Toast.LENGTH_LONG).show();
            }
        }

        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // A new photo may show another ID, which has to be validated again.
            validado = false;
            validaButton.setBackgroundResource(R.drawable.btn_validar);
            try {
                // If decoding fails, grabImage shows an error but attachment keeps any earlier
                // bitmap, so the steps below run on that earlier image.
                grabImage();
                // Type "Otro" has no parser: the photo is uploaded as is, and uploadImgHandler
                // records its name.
                if (tipoId.getSelectedItemPosition() == 4) {
                    try {
                        loading = UiUtils.showLoadingDataDialog(context, rootLayout, "Enviando.");
                        UserPreferences userPreferences = new UserPreferences(context);
                        ServerClient.UploadImg(attachment, userPreferences.getUserCode(), uploadImgHandler);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (attachment != null) {
                        loading = UiUtils.showLoadingDataDialog(context, rootLayout, "Validando imagen.");
                        sendFirebaseImg();
                    } else {
                        UiUtils.showErrorAlert(context, "ERROR", "No se pudo cargar la imagen.");
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Runs asynchronously; both listeners remove the overlay added by onActivityResult before
     * anything else. On failure, validateDetection(null) only logs, so the error alert is all the
     * user sees.
     */
    private void sendFirebaseImg() throws IOException {
        // CAPTURA INFORMACION DE LA IMAGEN
        InputImage image = InputImage.fromBitmap(attachment, orientation);
        TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);

        // INICIA LA VALIDACION DEL TEXTO
        recognizer.process(image)
                .addOnSuccessListener(new OnSuccessListener<Text>() {
                    @Override
                    public void onSuccess(Text visionText) {
                        rootLayout.removeView(loading);
                        validateDetection(visionText, tipoId.getSelectedItemPosition());
                    }
                })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                rootLayout.removeView(loading);
                                UiUtils.showErrorAlert(context, "Error", "No se pudo procesar la imagen para extraer la información, verifica que tienes buena conexión de Internet y vuelve a intentar.");
                                e.printStackTrace();
                                validateDetection(null, tipoId.getSelectedItemPosition());
                            }
                        });
    }

    /**
     * Chooses the parser from the spinner position read when recognition finishes, so changing the
     * type meanwhile runs the new type's parser; positions 0 and 4 do nothing.
     */
    public void validateDetection(Text resultText, int type) {
        if (resultText == null) {
            Log.i("RESULTADO", "ERROR");
        } else {
            if (type == 1) { // validacion de cedula
                validateCedula(resultText);
            }
            if (type == 2) { // validacion de residencia
                validateResidencia(resultText);
            }
            if (type == 3) {
                validatePassport(resultText);
            }
        }
    }

    /**
     * Recognizer lines are split on newlines and then on single spaces after upper-casing.
     * Surnames come from a piece whose second token contains "APEL": the first match fills
     * lastName1, later ones lastName2. Name comes from a piece whose first token contains
     * "NOMBRE". The cédula is any piece that, without spaces, is exactly 9 digits.
     */
    public void validateCedula(Text resultText) {
        Log.i("RESULTADO", resultText.getText());
        // Cards containing "MENORES DE EDAD" use a different layout and get their own parser.
        if (resultText.getText().toUpperCase().contains("MENORES DE EDAD")) {
            validateCedulaMenor(resultText);
            return;
        }

        String cedula = null;
        String name = null;
        String lastName1 = null;
        String lastName2 = null;
        Text.TextBlock cedulaTextBlock = null;
        Text.TextBlock nameTextBlock = null;
        String nextIdentifier = null;
        for (Text.TextBlock block : resultText.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                String[] splitLines = line.getText().split("\n");
                for (int j = 0; j < splitLines.length; j++) {
                    String currentLine = splitLines[j];
                    String nextLine;
                    if (splitLines.length > 1) {
                        // A Line usually holds one piece, so nextLine is then the current piece;
                        // for the last piece of several it also falls back to the current one.
                        nextLine = splitLines[splitLines.length > (j + 1) ? (j + 1) : j];
                    } else {
                        nextLine = splitLines[j];
                    }
                    String[] splitLine = currentLine.toUpperCase().split(" ");
                    String[] nextSplitLine = nextLine.toUpperCase().split(" ");

                    // Example: "1° APELLIDO MORA SOLIS" gives tokens 1°, APELLIDO, MORA, SOLIS,
                    // and lastName1 becomes "MORA SOLIS".
                    if (splitLine.length > 1 && splitLine[1].contains("APEL")) {
                        if (lastName1 == null) {
                            if (splitLine.length > 2) {
                                lastName1 = splitLine[2];
                                for (int i = 3; splitLine.length > i; i++) {
                                    lastName1 = lastName1 + " " + splitLine[i];
                                }
                            } else {
                                // the surname is on the following line, which becomes the current one
                                currentLine = nextLine;
                                splitLine = nextSplitLine;
                                lastName1 = splitLine[0];
                                for (int i = 1; splitLine.length > i; i++) {
                                    lastName1 = lastName1 + " " + splitLine[i];
                                }
                            }
                        } else {
                            if (splitLine.length > 2) {
                                lastName2 = splitLine[2];
                                for (int i = 3; splitLine.length > i; i++) {
                                    lastName2 = lastName2 + " " + splitLine[i];
                                }
                            } else {
                                currentLine = nextLine;
                                splitLine = nextSplitLine;
                                lastName2 = splitLine[0];
                                for (int i = 1; splitLine.length > i; i++) {
                                    lastName2 = lastName2 + " " + splitLine[i];
                                }
                            }
                        }

                    }


                    // Example: "NOMBRE: JUAN CARLOS" skips the label token (start = 1) and gives
                    // "JUAN CARLOS". A pending nextIdentifier makes every token of this piece part
                    // of the name.
                    if (splitLine[0].contains("NOMBRE") || "NOMBRE".equals(nextIdentifier)) {

                        int start = 0;
                        if (splitLine[0].contains("NOMBRE")) {
                            start = 1;
                        }

                        // A lone "NOMBRE" label marks the next piece as the name. The continue
                        // skips the reset at the end of the loop, so the marker survives into the
                        // next Line or block.
                        if (splitLine.length == 1 && splitLines.length == 1 && nextIdentifier == null) {
                            nextIdentifier = "NOMBRE";
                            nameTextBlock = block;
                            name = "";
                            continue;
                        }

                        if (splitLine.length == 1) {
                            start = 0;
                            currentLine = nextLine;
                            splitLine = nextSplitLine;
                        }

                        boolean startWord = false;
                        name = "";
                        for (int i = 0; i < splitLine.length; i++) {
                            if (i >= start) {
                                if (startWord) name = name + " ";
                                startWord = true;
                                // Characters other than letters (accented ones and Ñ included) and
                                // digits are dropped from each word.
                                name = name + splitLine[i].replaceAll("[^\\p{L}0-9]", "");
                            }
                        }
                        nameTextBlock = block;
                    }

                    // currentLine may have been swapped for nextLine above, so the cédula test
                    // runs on that text. Example: "1 2345 6789" becomes "123456789", 9 digits, and
                    // is taken.
                    String adjustedText = currentLine.replaceAll(" ", "");
                    if (adjustedText.length() == 9 && adjustedText.matches("\\d+(?:\\.\\d+)?")) {
                        cedula = adjustedText;
                        cedulaTextBlock = block;
                    }
                    nextIdentifier = null;
                }
            }

        }

        // Any missing part, or a label caught as a name, switches to the lookup by number. That
        // needs a cédula and both blocks to have been seen, otherwise the user must retake the
        // photo.
        if (cedula == null || name == null || name.isEmpty() || lastName1 == null || lastName1.isEmpty() || name.contains("APELLIDO") || lastName1.contains("APELLIDO")) {

            if (cedula != null && cedulaTextBlock != null && nameTextBlock != null) {

                loading = UiUtils.showLoadingDataDialog(context, rootLayout, "Validando imagen..");
                ServerClient.getTse(cedula, tseResponse);
            } else {
                UiUtils.showErrorAlert(context, "ERROR", "La imagen seleccionada no puede ser evaluada correctamente, por favor tome otra fotografía y verifique que el documento sea legible y que se vean todos los textos sin obstrucciones.");
            }
        } else {
            fieldId.setText(cedula);
            fieldNombre.setText(name);
            fieldApellido1.setText(lastName1);
            // Every parser uses the first surname again when no second one was read, because
            // validate rejects an empty apellido2.
            lastName2 = lastName2 == null || lastName2.isEmpty() ? lastName1 : lastName2;
            fieldApellido2.setText(lastName2);
            validaCedula(null);

        }
    }

    /**
     * Parser for the minors' card. A label that ends its Line leaves nextIdentifier pending, and
     * the next piece read is taken whole as that value. A label followed by more pieces takes the
     * next piece and skips it with j++. Surname labels match "LLIDO" in the second token. Here the
     * name and surname texts are not upper-cased or filtered, and there is no server fallback.
     */
    private void validateCedulaMenor(Text resultText) {
        String cedula = null;
        String name = null;
        String lastName1 = null;
        String lastName2 = null;

        String nextIdentifier = null;
        for (Text.TextBlock block : resultText.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                String[] splitLines = line.getText().split("\n");
                for (int j = 0; j < splitLines.length; j++) {
                    String currentLine = splitLines[j];
                    String[] splitLine = splitLines[j].toUpperCase().split(" ");

                    // The pending APELLIDO label takes this whole piece as the surname, filling
                    // lastName1 first and lastName2 second. A pending NOMBRE takes it as the name.
                    if (nextIdentifier != null) {
                        if (nextIdentifier.equals("APELLIDO")){
                            if(lastName1 == null) lastName1 = currentLine;
                            else if (lastName2 == null) lastName2 = currentLine;
                        }
                        if (nextIdentifier.equals("NOMBRE")){
                            name = currentLine;
                        }
                    }

                    // Once both surnames are set, another surname label with a following piece
                    // falls through to the checks below.
                    if (splitLine.length > 1 && splitLine[1].contains("LLIDO")) {
                        if( (j + 1) == splitLines.length ) {
                            nextIdentifier = "APELLIDO";
                            continue;
                        }
                        // the surname is on the following line, which is consumed here
                        if(lastName1 == null) {
                            lastName1 = splitLines[splitLines.length > (j + 1) ? (j + 1) : j];
                            j++;
                            continue;
                        }
                        if(lastName2 == null) {
                            lastName2 = splitLines[splitLines.length > (j + 1) ? (j + 1) : j];
                            j++;
                            continue;
                        }
                    }

                    if(splitLine[0].contains("NOMBRE")){
                        if( (j + 1) == splitLines.length )
                            nextIdentifier = "NOMBRE";
                        else {
                            name = splitLines[splitLines.length > (j + 1) ? (j + 1) : j];
                            j++;
                        }
                    }else{
                        // Only pieces that are not a NOMBRE label reach the cédula test and clear
                        // the pending label.
                        String adjustedText = splitLines[j].replaceAll(" ", "");
                        if(adjustedText.length() == 9 && adjustedText.matches("\\d+(?:\\.\\d+)?")){
                            cedula = adjustedText;
                        }
                        nextIdentifier = null;
                    }
                }
            }
        }


        if(cedula == null || name == null || lastName1 == null){
            UiUtils.showErrorAlert(context, "ERROR", "La imagen seleccionada no puede ser evaluada correctamente, por favor tome otra fotografía y verifique que el documento sea legible y que se vean todos los textos sin obstrucciones.");
        }else{
            fieldId.setText(cedula);
            fieldNombre.setText(name);
            fieldApellido1.setText(lastName1);
            lastName2 = lastName2 == null || lastName2.isEmpty() ? lastName1 : lastName2;
            fieldApellido2.setText(lastName2);
            validaCedula(null);
        }


    }

    /**
     * Reads the passport's machine-readable zone. A '<' line that starts with "P" and is longer
     * than 5 characters is the name line, with its first 5 characters dropped. Any other '<' line
     * is the number line, and the last one seen wins. Lines without '<' and longer than 1
     * character are kept as candidates for the printed document number.
     */
    private void validatePassport(Text resultText) {
        Log.i("RESULTADO", resultText.getText());
        String cedula = null;
        String name = null;
        String lastName1 = null;
        String lastName2 = null;
        List<String> lowerlines = new ArrayList<String>();
        String cedulaLine = "";
        String nameLine = "";
        for (Text.TextBlock block : resultText.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                String[] splitLines = line.getText().split("\n");
                for (int j = 0; j < splitLines.length; j++) {
                    String currentLine = splitLines[j];
                    if (currentLine.contains("<")) {
                        if (currentLine.startsWith("P") && currentLine.length() > 5) {
                            nameLine = currentLine.substring(5).replaceAll(" ", "").toUpperCase();
                        } else {
                            cedulaLine = currentLine.replaceAll(" ", "").toUpperCase();
                        }
                    } else if (currentLine.length() > 1) {
                        lowerlines.add(currentLine);
                    }
                }
            }
        }

        while (nameLine.startsWith("<")) {
            nameLine = nameLine.substring(1);
        }
        // Example: "MORA<SOLIS<<JUAN<CARLOS<<<" gives lastName1 MORA, lastName2 SOLIS, then skips
        // "<<" and gives name "JUAN CARLOS". With "MORA<<JUAN<<<" the second index is 0, lastName2
        // stays null and one '<' is skipped, giving name "JUAN".
        int indexLastName = nameLine.indexOf("<");
        if (indexLastName > 0) {
            try {
                lastName1 = nameLine.substring(0, indexLastName);
                String nextLastName = nameLine.substring(indexLastName + 1);
                int indexNextLastName = nextLastName.indexOf("<");
                if (indexNextLastName > 0)
                    lastName2 = nextLastName.substring(0, indexNextLastName);
                // After a second surname the given names start after its "<<".
                String nextName = nextLastName.substring(indexNextLastName + (lastName2 == null ? 1 : 2));
                int indexName = nextName.indexOf("<");

                name = nextName.substring(0, indexName);
                String nextName2 = nextName.substring(indexName + 1);
                int indexName2 = nextName2.indexOf("<");
                if (indexName2 > 0)
                    name = name + " " + nextName2.substring(0, indexName2);
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }

        // The document number is a printed line whose space-free text, longer than 3 characters,
        // appears inside the number line; the last such line wins.
        for (String text : lowerlines) {
            String compactText = text.replaceAll(" ", "");
            if (cedulaLine.contains(compactText) && compactText.length() > 3) {
                cedula = compactText;
            }
        }

        if (cedula == null || name == null || lastName1 == null) {
            UiUtils.showErrorAlert(context, "ERROR", "La imagen seleccionada no puede ser evaluada correctamente, por favor tome otra fotografía y verifique que el documento sea legible y que se vean todos los textos sin obstrucciones.");
        } else {
            fieldId.setText(cedula);
            fieldNombre.setText(name);
            fieldApellido1.setText(lastName1);
            lastName2 = lastName2 == null || lastName2.isEmpty() ? lastName1 : lastName2;
            fieldApellido2.setText(lastName2);
            validaCedula(null);
        }
    }

    /**
     * Parser for the residence document, driven by the label in each piece's first token; for each
     * field the last match wins.
     */
    public void validateResidencia(Text resultText) {
        Log.i("RESULTADO", resultText.getText());
        String cedula = null;
        String name = null;
        String lastName1 = null;
        String lastName2 = null;
        for (Text.TextBlock block : resultText.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                String[] splitLines = line.getText().split("\n");
                for (String currentLine : splitLines) {
                    String[] splitLine = currentLine.toUpperCase().split(" ");
                    if (splitLine[0].contains("APELLIDOS")) {
                        // Example: "APELLIDOSMORA SOLIS" leaves "MORA" glued to the label, so the
                        // surnames are MORA and SOLIS. With "APELLIDOS: MORA SOLIS" the leftover
                        // ":" is 2 characters or fewer, so tokens 1 and 2 are used.
                        splitLine[0] = splitLine[0].replace("APELLIDOS", "");
                        if (splitLine[0].length() > 2) {
                            lastName1 = splitLine[0].replaceAll("[^\\p{L}0-9]", "");
                            if (splitLine.length > 1)
                                lastName2 = splitLine[1].replaceAll("[^\\p{L}0-9]", "");
                        } else {
                            if (splitLine.length > 1)
                                lastName1 = splitLine[1].replaceAll("[^\\p{L}0-9]", "");
                            if (splitLine.length > 2)
                                lastName2 = splitLine[2].replaceAll("[^\\p{L}0-9]", "");
                        }
                    }
                    if (splitLine[0].contains("NOMBRE")) {
                        int start = 0;
                        // The same leftover rule decides whether the name starts at the glued
                        // remainder (start 0) or at the next token; "NOMBRE: JUAN" gives "JUAN".
                        splitLine[0] = splitLine[0].replace("NOMBRE", "");
                        if (splitLine[0].length() > 2) {
                            start = 0;
                        } else {
                            start = 1;
                        }
                        boolean startWord = false;
                        name = "";
                        for (int i = start; i < splitLine.length; i++) {
                            if (startWord) name = name + " ";
                            startWord = true;
                            name = name + splitLine[i].replaceAll("[^\\p{L}0-9]", "");
                        }
                    }
                    // The document number is the third token after a DOCUMENTO label, accepted
                    // when it is exactly 12 characters of any kind.
                    if (splitLine[0].contains("DOCUMENTO") && splitLine.length > 2 && splitLine[2].length() == 12)
                        cedula = splitLine[2];
                }
            }
        }

        if (cedula == null || name == null || lastName1 == null) {
            UiUtils.showErrorAlert(context, "ERROR", "La imagen seleccionada no puede ser evaluada correctamente, por favor tome otra fotografía y verifique que el documento sea legible y que se vean todos los textos sin obstrucciones.");
        } else {
            fieldId.setText(cedula);
            fieldNombre.setText(name);
            fieldApellido1.setText(lastName1);
            lastName2 = lastName2 == null || lastName2.isEmpty() ? lastName1 : lastName2;
            fieldApellido2.setText(lastName2);
            validaCedula(null);
        }
    }

    /**
     * The camera wrote into mImageUri's file, so the photo is decoded from there at full size; on
     * failure attachment is not changed.
     */
    public void grabImage() {
        try {
            this.getContentResolver().notifyChange(mImageUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            attachment = MediaStore.Images.Media.getBitmap(this.getContentResolver(), mImageUri);
        } catch (Exception e) {
            e.printStackTrace();
            UiUtils.showErrorAlert(context, "ERROR", "Lo sentimos ha ocurrido un error, por favor intente nuevamente");
        }

    }

    public void goBack(View view) {
        finish();
    }

    /**
     * Nothing is sent until validate passes and the user confirms; prefs is final so the dialog
     * listener can pass it to sendSMS.
     */
    public void enviar(View view) {

        final UserPreferences prefs = new UserPreferences(context);

        if (validate(prefs)) {
            confirmDialog =
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.confirmacion)
                            .setMessage(R.string.confirm_activ)
                            .setCancelable(true)
                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sendSMS(prefs);
                                    confirmDialog.dismiss();
                                }
                            }).setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            confirmDialog.dismiss();
                        }
                    }).show();
        }

    }

    /**
     * Fills the template stored under ACTIVACION_FORMATO, replacing every occurrence of each
     * placeholder. The text is then passed to sendActivacion together with the device owner's
     * phone (prefs.getTelefono()) and the snapshot fields from validate.
     */
    private void sendSMS(UserPreferences prefs) {
        String smsTemplate = prefs.getPref("ACTIVACION_FORMATO");

        String smsMessage = smsTemplate
                .replace("[COD_USUARIO]", prefs.getSelectedRol())
                .replace("[CEDULA]", identificacion)
                .replace("[TELEFONO]", telefono)
                .replace("[NOMBRE]", nombre)
                .replace("[APELLIDO1]", apellido1)
                .replace("[APELLIDO2]", apellido2);

        loading = UiUtils.showLoadingDataDialog(context, rootLayout, "Enviando.");
        ServerClient.sendActivacion(prefs.getTelefono(), smsMessage, prefs.getUserCode(), UserPreferences.getDeviceName(), prefs.getSelectedRol(), tipo, identificacion, imagen, telefono, icc, nombre, apellido1, apellido2, responseHandler);
    }

    /**
     * Copies the form into fields, then shows the first failing rule in order: no empty field
     * (position 0 gives an empty tipo), an image for type "Otro", a phone of exactly 8 characters,
     * an ICC of exactly 19 characters, a selected role, and finally server validation.
     */
    private boolean validate(UserPreferences prefs) {
        tipo = tiposId[tipoId.getSelectedItemPosition()];
        identificacion = fieldId.getText().toString().trim();
        telefono = fieldTelefono.getText().toString().trim();
        icc = fieldIcc.getText().toString().trim();
        nombre = fieldNombre.getText().toString().trim();
        apellido1 = fieldApellido1.getText().toString().trim();
        apellido2 = fieldApellido2.getText().toString().trim();

        if (identificacion.isEmpty() || telefono.isEmpty() || icc.isEmpty() || nombre.isEmpty() || apellido1.isEmpty() || apellido2.isEmpty() || tipo.isEmpty()) {
            UiUtils.showErrorAlert(this, R.string.error_label, R.string.error_activ_campos);
        } else if (tipoId.getSelectedItemPosition() == 4 && imagen == null) {
            UiUtils.showErrorAlert(this, R.string.error_label, R.string.error_falta_imagen);
            return false;
        } else if (telefono.length() != 8) {
            UiUtils.showErrorAlert(this, R.string.error_label, R.string.error_telefono);
        } else if (icc.length() != 19) {
            UiUtils.showErrorAlert(this, R.string.error_label, R.string.error_icc);
        } else if (prefs.getSelectedRol().isEmpty()) {
            UiUtils.showErrorAlert(this, R.string.error_label, R.string.error_rol);
        } else if (!validado) {
            UiUtils.showErrorAlert(this, R.string.error_label, R.string.error_validar);
        } else {
            return true;
        }
        return false;
    }

    /**
     * Creates a file named like "JPEG_<millis>_<random digits>.jpg" in the app's own external
     * Pictures directory; File.createTempFile adds the random part, so two photos in the same
     * millisecond still get different files.
     */
    private File createImageFile() throws IOException {
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        photoPath = image.getPath();
        return image;
    }
}
