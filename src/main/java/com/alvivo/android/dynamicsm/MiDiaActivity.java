/*
 * Drives a work-day screen: the user picks a role whose task list fills the list view, starts the
 * day on the server, can then open visits and attach photos, and finally ends the day by sending
 * the tasks. The flag iniciado switches between the two states, and switchUiState shows that state
 * on the buttons and the spinner. Starting stores the day record through UserPreferences, and
 * onResume restores it when a stored day id and its date check pass, so a reopened screen resumes
 * the started day. Server calls report through three ResponseHandler fields, whose hideProgress
 * removes the shared loading overlay. A location is requested on each resume, and its latest value
 * is sent on start and end, or "0" and "0" when there is none.
 */
package com.alvivo.android.dynamicsm;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.alvivo.android.dynamicsm.ui.AttributedImageButton;
import com.alvivo.android.dynamicsm.ui.RoleChangeListenerActivity;
import com.alvivo.android.dynamicsm.ui.RolesAdapter;
import com.alvivo.android.dynamicsm.ui.TareasAdapter;
import com.alvivo.android.dynamicsm.utils.MyLocation;
import com.alvivo.android.dynamicsm.utils.ServerClient;
import com.alvivo.android.dynamicsm.utils.UiUtils;
import com.alvivo.android.dynamicsm.utils.UserPreferences;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiDiaActivity extends AppCompatActivity implements RoleChangeListenerActivity {

    RelativeLayout rootLayout, loading;
    ListView listView;
    Button misVisitasBtn, photosBtn, iniciarDiaBtn;
    AlertDialog confirmDialog;
    Spinner rolSpinner;
    RolesAdapter adapter;
    /**
     * Role objects read from preferences and given to the RolesAdapter; they are reloaded after a
     * day ends.
     */
    JSONObject[] codigos;
    MiDiaActivity context;
    AttributedImageButton rolBtn;
    public String userId;
    String selectedRol;
    JSONObject jsonRol;
    /**
     * Server id of the running day; it comes from the start response and is set to null once the
     * day has ended.
     */
    public String diaId;
    /**
     * Task-list id of the selected role; iniciarDia refuses to start without a non-empty value.
     */
    String listaId;
    /**
     * Tasks of the selected role or of the restored day; endDia sends this array as it stands.
     */
    public JSONObject[] tareas;
    boolean iniciado;
    /**
     * Latest location fix; it stays null until the callback delivers one, or when none could be
     * obtained.
     */
    Location location;
    private static final int REQUEST_CAMERA_PERMISSION = 201;
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private Uri mImageUri;
    private String photoPath;
    /**
     * Bitmap written by grabImage on the background thread and read by onPostExecute afterwards.
     */
    private Bitmap attachment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mi_dia);
        getSupportActionBar().hide();
        context = this;
        rootLayout = findViewById(R.id.contentLayout);
        listView = findViewById(R.id.listView);
        misVisitasBtn = findViewById(R.id.btnMisVisitas);
        photosBtn = findViewById(R.id.btnFotos);
        iniciarDiaBtn = findViewById(R.id.btnIniciarDia);
        rolBtn = findViewById(R.id.rolButton);
        rolBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!iniciado) {
                    if (adapter != null) adapter.isClicked = true;
                    rolSpinner.performClick();
                }
            }
        });
        rolSpinner = findViewById(R.id.rolSpinner);
        rolSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(!iniciado && adapter != null) adapter.isClicked = true;
                // Returning false leaves the touch unconsumed, so the spinner still opens as
                // usual.
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        UserPreferences prefs = new UserPreferences(context);
        userId = prefs.getUserCode();
        diaId = prefs.getDiaId();
        // selectedRol is still null only on the first resume, or after reloadTareas cleared it;
        // only then is the spinner rebuilt, and later resumes keep the existing adapter and list.
        boolean reloadRol = selectedRol == null;
        selectedRol = prefs.getSelectedRol();
        boolean isDay = false;
        // A stored day counts only when its id is non-empty and checkMiDiaDate passes; role, list
        // and tasks then come from the stored record instead of the spinner.
        if(!diaId.isEmpty() && prefs.checkMiDiaDate()) {
            try {
                JSONObject day = prefs.getMiDia();
                selectedRol = day.getString("ROL");
                listaId = day.getString("LISTA");
                tareas = UserPreferences.arrayFix(day.getJSONArray("TAREAS"), false);
                isDay = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        iniciado = isDay;
        if(reloadRol) {
            try {
                codigos = prefs.getCodigosVenta();
                adapter = new RolesAdapter(this, codigos, rolBtn, true);
                adapter.setActivity(this);
                rolSpinner.setAdapter(adapter);
                UiUtils.selectRol(selectedRol, rolSpinner, rolBtn, codigos, context, adapter, false);
                // A restored day shows its tasks here in started mode, because roleChanged does
                // not reload tasks while iniciado is true.
                if(isDay) {
                    TareasAdapter adapter = new TareasAdapter(this, tareas, iniciado);
                    listView.setAdapter(adapter);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        switchUiState();
        loadLocation();
    }

    private void loadLocation() {
        MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
            @Override
            public void gotLocation(Location location) {
                MiDiaActivity.this.location = location;
                // On a null fix the field stays null, so start and end send "0" coordinates.
                if(location == null) {
                    UiUtils.showErrorAlert(context, "ERROR", "No se pudo obtener tu ubicación. Asegurate que el GPS esta activado vuelve a ingresar.");
                }
            }
        };
        MyLocation myLocation = new MyLocation(this);
        myLocation.getLocation(context, locationResult);
    }

    @Override
    public void roleChanged(JSONObject obj) {
        // The role is kept while a day is running too, so ending a day reopened from storage shows
        // its list again; the tasks are reloaded only outside a day so a spinner callback cannot
        // replace the tasks of the started day.
        jsonRol = obj;
        if(!iniciado) {
            reloadTareas();
        }
    }

    public void switchUiState() {
        // Started: both buttons are enabled at full opacity and the spinner is locked; not
        // started: the buttons are disabled at half opacity and the spinner is enabled.
        float opacity = (iniciado)? 1f : 0.5f;
        misVisitasBtn.setEnabled(iniciado);
        misVisitasBtn.setAlpha(opacity);
        photosBtn.setEnabled(iniciado);
        photosBtn.setAlpha(opacity);
        rolSpinner.setEnabled(!iniciado);
        iniciarDiaBtn.setBackgroundResource((iniciado)?  R.drawable.btn_terminardia : R.drawable.btn_iniciardia);
    }

    /**
     * Builds the record saved on start and reloaded by onResume; LISTA and ROL come from the roles
     * adapter, not from listaId and selectedRol. Throws NullPointerException if tareas was never
     * set.
     */
    public JSONObject getMiDiaData() throws JSONException {
        JSONObject miDia = new JSONObject();
        miDia.put("ID", diaId);
        miDia.put("LISTA", adapter.listId);
        miDia.put("ROL", adapter.selectedRol);
        // Copies each task object in order into a new JSONArray.
        JSONArray tareas = new JSONArray();
        for(int i = 0; i < this.tareas.length; ++i) {
            JSONObject tarea = this.tareas[i];
            tareas.put(tarea);
        }
        miDia.put("TAREAS", tareas);
        return miDia;
    }

    /**
     * Refills tareas, selectedRol and listaId from jsonRol, or empties them when no role is held;
     * clearing selectedRol makes the next onResume rebuild the spinner. The new TareasAdapter
     * takes the current iniciado, and on JSONException the list is not replaced.
     */
    private void reloadTareas() {
        try {
            if(jsonRol != null) {
                tareas = UserPreferences.arrayFix(jsonRol.getJSONArray("TAREAS"), false);
                selectedRol = jsonRol.getString("CODIGO");
                listaId = jsonRol.getString("TAREAS_ID");
            } else {
                tareas = new JSONObject[0];
                selectedRol = null;
                listaId = null;
            }
            TareasAdapter adapter = new TareasAdapter(this, tareas, iniciado);
            listView.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void goBack(View view) {
        finish();
    }

    public void verMisVisitas(View view) {
        Intent intent = new Intent(this, MisVisitasActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * The same button starts or ends the day depending on iniciado; a role whose TAREAS_ID is
     * empty gets the error alert instead.
     */
    public void iniciarDia(View view) {
        if(listaId != null && !listaId.isEmpty()) {
            if(!iniciado) {
                // The overlay is removed by inicioDiaHandler.hideProgress.
                loading = UiUtils.showLoadingDataDialog(context, rootLayout, "Enviando.");
                String latStr = "0";
                String lngStr = "0";
                if(location != null) {
                    // Locale.US keeps a dot as the decimal separator whatever the device locale,
                    // with six decimals: a latitude of -34.6037 becomes "-34.603700".
                    latStr = String.format(Locale.US, "%.6f", location.getLatitude());
                    lngStr = String.format(Locale.US, "%.6f", location.getLongitude());
                }
                // Starting sends only the list id; the tasks are sent when the day ends.
                ServerClient.saveInicioDia(userId, listaId, latStr, lngStr, inicioDiaHandler);
            } else {
                // Ending needs confirmation: endDia runs only from the positive button, and the
                // cancel button just closes the dialog.
                confirmDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.confirmacion)
                        .setMessage("Estas seguro que quieres terminar y enviar tus tareas del día?")
                        .setCancelable(true)
                        .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                endDia();
                                confirmDialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                confirmDialog.dismiss();
                            }
                        })
                        .show();
            }
            // This runs before any response or dialog choice, so it shows the unchanged state; the
            // handlers call it again after flipping iniciado.
            switchUiState();
        } else {
            UiUtils.showErrorAlert(context, "ERROR", "Debes seleccionar un rol que tenga una lista de tareas.");
        }
    }

    /**
     * Sends the current tasks with the day id and the latest coordinates, falling back to "0" when
     * there is no fix.
     */
    private void endDia() {
        loading = UiUtils.showLoadingDataDialog(context, rootLayout, "Enviando.");
        String latStr = "0";
        String lngStr = "0";
        if(location != null) {
            latStr = String.format(Locale.US, "%.6f", location.getLatitude());
            lngStr = String.format(Locale.US, "%.6f", location.getLongitude());
        }
        ServerClient.saveFinalDia(userId, diaId, this.tareas, latStr, lngStr, finalDiaHandler);
    }

    ServerClient.ResponseHandler inicioDiaHandler = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(JSONObject responseObject) {
            try {
                // The new id is stored with the record so that onResume can restore the started
                // day.
                diaId = responseObject.getString("ID");
                UserPreferences prefs = new UserPreferences(context);
                prefs.saveMiDia(getMiDiaData(), diaId);
                // The state flips only here, after the response has been processed, not when the
                // button is tapped.
                iniciado = !iniciado;
                switchUiState();
                // The list is rebuilt so the task adapter switches to started mode.
                TareasAdapter adapter = new TareasAdapter(context, MiDiaActivity.this.tareas, iniciado);
                listView.setAdapter(adapter);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void hideProgress() {
            rootLayout.removeView(loading);
        }
    };

    ServerClient.ResponseHandler finalDiaHandler = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(JSONObject responseObject) {
            try {
                diaId = null;
                UserPreferences prefs = new UserPreferences(context);
                prefs.removeMiDia();
                iniciado = !iniciado;
                codigos = prefs.getCodigosVenta();
                // reloadTareas runs after iniciado has flipped back, so the list adapter is built
                // in not-started mode from the role that was kept.
                reloadTareas();
                switchUiState();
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
     * When either check fails, both permissions are requested and no photo is taken on this tap.
     */
    public void attachPhoto(View view) {
        // The photo goes to the app's own cache folder; storage permission is only asked below
        // Android 13, which no longer grants it.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            File cameraFile = null;
            try {
                // The file path is kept in photoPath so grabImage can prepare the image from it
                // and then delete it.
                cameraFile = UiUtils.createTemporaryFile("picture", ".jpg", context);
                photoPath = cameraFile.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
                UiUtils.showErrorAlert(context, "ERROR", "No se pudo preparar el archivo de la foto.");
                return;
            }
            mImageUri = Uri.fromFile(cameraFile);


            // Allow passing a file:// URI to the camera app
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With EXTRA_OUTPUT the camera writes the full image to the file, which is why
            // onActivityResult reads the file and not the returned data.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
            // When no app can take the intent, nothing happens.
            if(intent.resolveActivity(getPackageManager()) != null) startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
        } else {
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            try {
                // Decoding runs off the UI thread; the empty-string parameter is not used.
                new RetrieveImage().execute("");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on a background thread; decodes the captured photo, then deletes the temporary file. On
     * failure attachment is null, so no earlier photo is sent in its place.
     */
    public void grabImage() {
        this.getContentResolver().notifyChange(mImageUri, null);
        ContentResolver cr = this.getContentResolver();

        try {
            attachment = MediaStore.Images.Media.getBitmap(cr, mImageUri);
            attachment = UiUtils.prepareImage(this, attachment, photoPath);
            new File(photoPath).delete();
        }
        catch (Exception e) {
            e.printStackTrace();
            attachment = null;
        }
    }

    private class RetrieveImage extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(final String... params) {
            // Returns null; the result travels through the attachment field.
            grabImage();
            return null;
        }

        @Override
        protected void onPostExecute(final JSONObject success) {
            try {
                if (attachment == null) {
                    UiUtils.showErrorAlert(context, "ERROR", "No se pudo leer la foto.");
                    return;
                }
                loading = UiUtils.showLoadingDataDialog(context, rootLayout, "Enviando.");
                // The photo is tagged with the user and day ids; the handler only removes the
                // overlay.
                ServerClient.UploadImg(attachment, userId, diaId, uploadImgHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    ServerClient.ResponseHandler uploadImgHandler = new ServerClient.ResponseHandler(this) {
        // The upload response is ignored.
        @Override
        public void processResult(JSONObject responseObject) {

        }

        @Override
        public void hideProgress() {
            rootLayout.removeView(loading);
        }
    };
}
