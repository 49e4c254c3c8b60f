/*
 * Builds the form-encoded request for each server operation and hands it to RestClient.post, with
 * an endpoint name constant and an async handler from the caller. Each method makes a fresh
 * RequestParams, so calls share no state. Several methods share one endpoint and are told apart by
 * a "tipo" field: saveDia takes "U", "E" or "S", and saveRegistro takes "R", "P" or "A". Replies
 * come back through the handler. The nested ResponseHandler first runs validateResponse to catch
 * an "ERROR" key, then parses the body as JSON and passes it to the subclass's processResult.
 * Every path through onSuccess and onFailure ends by calling hideProgress.
 */
package com.alvivo.android.dynamicsm.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client para llamar al servicio que debe ejecutar las peticiones al servidor
 */

public class ServerClient {

    /**
     * Each value is the endpoint name given as the first argument to RestClient.post. SAVE_DIA_URL
     * serves saveTareaEstatus, saveFinalDia and saveInicioDia, and SAVE_REG_URL serves
     * registerRecarga, registerPaquete and registerActivacion.
     */
    private static final String UPLOAD_IMG_URL = "uploadImg";
    private static final String LOGIN_URL = "login";
    private static final String HISTORY_URL = "getHistorial";
    private static final String SAVE_REG_URL = "saveRegistro";
    private static final String SEND_ACTIVACION_URL = "sendActivacion";
    private static final String SEND_ACTIVACION_POST_URL = "sendActivacionPost";
    private static final String SAVE_DIA_URL = "saveDia";
    private static final String GET_LUGARES_URL = "getLugares";
    private static final String SAVE_CHECKIN_URL = "saveCheckIn";
    private static final String SAVE_LUGAR_URL = "saveLugar";
    private static final String GET_MIRESULTADO_URL = "getMiResultado";
    private static final String GET_EMPLEADOS_URL = "getEmpleados";
    private static final String GET_INCENTIVOS_URL = "getIncentivos";
    private static final String UPDATE_USER_URL = "saveUserInfo";
    private static final String VALIDA_ID_URL = "validaIdentificacion";
    private static final String GET_TSE = "getTse";
    private static final String UPDATE_PHOTO_ACT = "updateFormActivation";
    private static final String VALIDATE_EMAIL = "validateEmail";
    private static final String SOLICITUD_NIP = "solicitudNip";
    private static final String PORTABILIDAD_PREP = "portabilidadPrepago";
    private static final String CONSULTA_PORTA = "consultaPortabilidad";
    private static final String GUARDA_ENCUESTA_URL = "guardaEncuesta";
    private static final String LISTA_PUNTOS_CALIENTES_URL = "listaPuntosCalientes";
    private static final String INICIA_PUNTOS_CALIENTES_URL = "iniciaPuntosCalientes";
    private static final String ACTIVIDADES_MI_DIA_URL = "actividadesMiDia";

    /**
     * The survey travels as JSON text in one form field.
     */
    public static void guardaEncuesta(String user, JSONObject encuesta, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();

        params.put("usuario", user);
        // encuesta must be non-null, because toString is called on it with no guard.
        params.put("encuesta", encuesta.toString());

        RestClient.post(GUARDA_ENCUESTA_URL, params, handler);
    }

    public static void listaPuntosCalientes(String user, double lat, double lon, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();

        params.put("usuario", user);
        // The coordinates go through String.valueOf(double), so 9.93 is sent as "9.93", but a
        // magnitude below 0.001 comes out in exponent form, for example 1.0E-4.
        params.put("lat", String.valueOf(lat));
        params.put("lon", String.valueOf(lon));

        RestClient.post(LISTA_PUNTOS_CALIENTES_URL, params, handler);
    }

    public static void iniciaPuntosCalientes(String user, String puntoId, JSONObject miDia, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();

        params.put("usuario", user);
        params.put("puntoId", puntoId);
        // With no day stored, miDia is sent as an empty string, so the field is always present.
        params.put("miDia", miDia == null ? "" : miDia.toString());

        RestClient.post(INICIA_PUNTOS_CALIENTES_URL, params, handler);
    }

    public static void actividadesMiDia(String user, String desde, String hasta, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();

        params.put("usuario", user);
        params.put("desde", desde);
        params.put("hasta", hasta);

        RestClient.post(ACTIVIDADES_MI_DIA_URL, params, handler);
    }

    public static void consultaPortabilidad(String user, String phone, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();

        params.put("usuario", user);
        params.put("telefono", phone);


        RestClient.post(CONSULTA_PORTA, params, handler);
    }

    /**
     * The parameter names do not match the form fields: oldPhoneNumber is sent as "telefonoP",
     * newPhoneNumber as "telefonoM", pin as "nip" and codOp as "operador".
     */
    public static void portabilidadPrepago(String user, String oldPhoneNumber, String newPhoneNumber, String pin, String codOp, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();

        params.put("usuario", user);
        params.put("telefonoP", oldPhoneNumber);
        params.put("telefonoM", newPhoneNumber);
        params.put("nip", pin);
        params.put("operador", codOp);

        RestClient.post(PORTABILIDAD_PREP, params, handler);
    }

    public static void solicitudNip(String user, String oldPhoneNumber, String codOp, AsyncHttpResponseHandler handler){
        RequestParams params = new RequestParams();

        params.put("usuario", user);
        params.put("telefono", oldPhoneNumber);
        params.put("operador", codOp);

        RestClient.post(SOLICITUD_NIP, params, handler);
    }

    public static void validarCorreo(String email, int userId, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();

        params.put("email", email);
        // userId is an int, and it is added through RequestParams' numeric put, so it reaches the
        // server as its decimal text.
        params.put("userId", userId);

        RestClient.post(VALIDATE_EMAIL, params, handler);
    }

    /**
     * The image is not sent as a file part. It is compressed to JPEG, Base64-encoded and sent as
     * the text field "attachment" together with the activation id.
     */
    public static void updateImagenActivacion(String idActivacion, Bitmap image, String user, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();

        params.put("activacionId", idActivacion);
        params.put("usuario", user);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // The JPEG quality is 60 on the 0 to 100 scale, which trades detail for a smaller request
        // body.
        image.compress(Bitmap.CompressFormat.JPEG, 60, baos);

        byte[] imageBytes = baos.toByteArray();
        // Base64.DEFAULT wraps the output with line breaks every 76 characters. The text is about
        // four thirds of the JPEG size, so 30,000 bytes become 40,000 characters plus the breaks.
        String base64Image = Base64.encodeToString(imageBytes, Base64.DEFAULT);

        params.put("attachment", base64Image);

        RestClient.post(UPDATE_PHOTO_ACT, params, handler);
    }

    public static void getTse(String cedula, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();

        params.put("cedula", cedula);

        RestClient.post(GET_TSE, params, handler);
    }

    public static void validaIdentificacion(String user, String tipoIdent, String numIdentificacion, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();

        params.put("usuario", user);
        params.put("tipo", tipoIdent);
        params.put("cedula", numIdentificacion);

        RestClient.post(VALIDA_ID_URL, params, handler);
    }

    public static void updateUserInfo(String user, String telefono, String entFinanciera, String numCuenta, String device, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();

        params.put("usuario", user);
        params.put("device", device);
        params.put("telefono", telefono);
        params.put("banco", entFinanciera);
        params.put("cuenta", numCuenta);

        RestClient.post(UPDATE_USER_URL, params, handler);
    }

    public static void getIncentivos(String user, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();

        params.put("usuario", user);

        RestClient.post(GET_INCENTIVOS_URL, params, handler);
    }

    public static void getEmpleados(String user, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();

        params.put("usuario", user);

        RestClient.post(GET_EMPLEADOS_URL, params, handler);
    }

    /**
     * The image is encoded the same way as in updateImagenActivacion. This overload also sends the
     * "dia" id, which ties the photo to a day.
     */
    public static void UploadImg(Bitmap image, String user, String diaId, AsyncHttpResponseHandler handler){
        RequestParams params = new RequestParams();

        params.put("usuario", user);
        params.put("dia", diaId);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        image.compress(Bitmap.CompressFormat.JPEG, 60, baos);

        byte[] imageBytes = baos.toByteArray();
        String base64Image = Base64.encodeToString(imageBytes, Base64.DEFAULT);

        params.put("attachment", base64Image);

        RestClient.post(UPLOAD_IMG_URL, params, handler);
    }

    /**
     * This overload sends only the user and the image, so the request has no "dia" field at all.
     */
    public static void UploadImg(Bitmap image, String user, AsyncHttpResponseHandler handler){
        RequestParams params = new RequestParams();

        params.put("usuario", user);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        image.compress(Bitmap.CompressFormat.JPEG, 60, baos);

        byte[] imageBytes = baos.toByteArray();
        String base64Image = Base64.encodeToString(imageBytes, Base64.DEFAULT);

        params.put("attachment", base64Image);

        RestClient.post(UPLOAD_IMG_URL, params, handler);
    }

    public static void getMiResult(String user, String idLista, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();

        params.put("usuario", user);
        // A null list id is replaced by "-1", so the "lista" field is always present.
        params.put("lista", idLista == null ? "-1" : idLista);

        RestClient.post(GET_MIRESULTADO_URL, params, handler);
    }
    /**
     * The coordinates come in as strings and are sent unchanged. The point of sale goes to the
     * saveLugar endpoint.
     */
    public static void savePdv(String user, String nombre, String contacto, String telefono, String qrCode, String latStr, String lonStr, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();

        params.put("usuario", user);
        params.put("nombre", nombre);
        params.put("contacto", contacto);
        params.put("telefono", telefono);
        params.put("qrCode", qrCode);
        params.put("lat", latStr);
        params.put("lon", lonStr);

        RestClient.post(SAVE_LUGAR_URL, params, handler);
    }

    public static void saveCheckIn(String user, String lugarId, String diaId, String latStr, String lonStr, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();

        params.put("usuario", user);
        params.put("lugar", lugarId);
        params.put("dia", diaId);
        params.put("lat", latStr);
        params.put("lon", lonStr);

        RestClient.post(SAVE_CHECKIN_URL, params, handler);
    }

    /**
     * The lat, lon and qrCode values are all forwarded, so the server receives both position and
     * QR code in one request.
     */
    public static void getPlaces(String user, String latStr, String lonStr, String qrCode, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();

        params.put("usuario", user);
        params.put("lat", latStr);
        params.put("lon", lonStr);
        params.put("qrCode", qrCode);

        RestClient.post(GET_LUGARES_URL, params, handler);
    }

    /**
     * "tipo" = "U" makes saveDia update one task's state. The day and the task are given by diaId
     * and tareaId.
     */
    public static void saveTareaEstatus(String user, String diaId, String tareaId, String tareaEstado, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();

        params.put("usuario", user);
        params.put("tipo", "U"); //Tarea Update
        params.put("diaId", diaId);
        params.put("tareaId", tareaId);
        params.put("tareaEstado", tareaEstado);

        RestClient.post(SAVE_DIA_URL, params, handler);
    }

    /**
     * "tipo" = "E" closes the day. Tasks are sent as numbered pairs starting at 1, with their
     * count in "tareasCount". Two tasks give tareasCount=2, tareaId_1, tareaEstado_1, tareaId_2
     * and tareaEstado_2. An empty array sends the count 0 and no pairs. A null array throws before
     * anything is posted.
     */
    public static void saveFinalDia(String user, String diaId, JSONObject[] tareas, String latStr, String lonStr, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();

        params.put("usuario", user);
        params.put("tipo", "E"); //Dia End
        params.put("diaId", diaId);
        params.put("lat", latStr);
        params.put("lon", lonStr);
        params.put("tareasCount", tareas.length);

        for (int i = 0; i < tareas.length; i++) {
            // If a task has no "ID", its whole pair is left out. If it has an ID but no "ESTADO",
            // only tareaId_i is sent. In both cases the stack trace is printed, the loop goes on,
            // and tareasCount still counts that task.
            try {
                JSONObject task = tareas[i];
                params.put("tareaId_"+(i+1), task.getString("ID"));
                params.put("tareaEstado_"+(i+1), task.getString("ESTADO"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        RestClient.post(SAVE_DIA_URL, params, handler);
    }

    /**
     * "tipo" = "S" starts a day for the given list. Unlike the update and end calls, it sends
     * "lista" and no day id.
     */
    public static void saveInicioDia(String user, String listaId, String latStr, String lonStr, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();

        params.put("usuario", user);
        params.put("tipo", "S"); //Inicio day
        params.put("lista", listaId);
        params.put("lat", latStr);
        params.put("lon", lonStr);

        RestClient.post(SAVE_DIA_URL, params, handler);
    }

    /**
     * The app version and device id are sent along with the credentials on every login request.
     */
    public static void login(String username, String password, String version, String device, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();

        params.put("usuario", username);
        params.put("passw", password);
        params.put("version", version);
        params.put("device", device);

        RestClient.post(LOGIN_URL, params, handler);
    }

    /**
     * This endpoint expects the key "userId" rather than the "usuario" key that the other calls
     * use.
     */
    public static void getHistory(String userId, String device, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();

        params.put("userId", userId);
        params.put("device", device);

        RestClient.post(HISTORY_URL, params, handler);
    }

    /**
     * "tipo" = "R" records a top-up with its amount "monto". registerPaquete and
     * registerActivacion post to the same saveRegistro endpoint with "P" and "A".
     */
    public static void registerRecarga(String user, String device, String codeRec, String phone, String monto, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();

        params.put("usuario", user);
        params.put("device", device);
        params.put("tipo", "R");
        params.put("codeRec", codeRec);
        params.put("telefono", phone);
        params.put("monto", monto);

        RestClient.post(SAVE_REG_URL, params, handler);
    }
    public static void registerPaquete(String user, String device, String codeRec, String phone, String tipoPaq, String codePaq, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();

        params.put("usuario", user);
        params.put("device", device);
        params.put("tipo", "P");
        params.put("codeRec", codeRec);
        params.put("telefono", phone);
        params.put("codePaq", codePaq);
        params.put("tipoPaq", tipoPaq);

        RestClient.post(SAVE_REG_URL, params, handler);
    }
    /**
     * The identity fields are the same as in registerActivacion, and it also sends "miTelefono"
     * and "texto", but it posts to sendActivacion and carries no "tipo". A null photo is sent as
     * an empty string.
     */
    public static void sendActivacion(String myPhone, String message, String username, String device, String codeVent, String tipoCedula, String cedula, String fotoCedula, String number, String icc, String nombre, String apellido1, String apellido2, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();

        params.put("usuario", username);
        params.put("miTelefono", myPhone);
        params.put("texto", message);
        params.put("device", device);
        params.put("codeVent", codeVent);
        params.put("tipoCedula", tipoCedula);
        params.put("cedula", cedula);
        params.put("fotoCedula", fotoCedula == null ? "" : fotoCedula);
        params.put("telefono", number);
        params.put("icc", icc);
        params.put("nombre", nombre);
        params.put("apellido1", apellido1);
        params.put("apellido2", apellido2);

        RestClient.post(SEND_ACTIVACION_URL, params, handler);
    }

    public static void sendActivacionPostpago(String username, String number, String icc, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();

        params.put("usuario", username);
        params.put("telefono", number);
        params.put("icc", icc);

        RestClient.post(SEND_ACTIVACION_POST_URL, params, handler);
    }

    public static void registerActivacion(String username, String device, String codeVent, String tipoCedula, String cedula, String fotoCedula, String number, String icc, String nombre, String apellido1, String apellido2, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();

        params.put("usuario", username);
        params.put("device", device);
        params.put("tipo", "A");
        params.put("codeVent", codeVent);
        params.put("tipoCedula", tipoCedula);
        params.put("cedula", cedula);
        params.put("fotoCedula", fotoCedula == null ? "" : fotoCedula);
        params.put("telefono", number);
        params.put("icc", icc);
        params.put("nombre", nombre);
        params.put("apellido1", apellido1);
        params.put("apellido2", apellido2);

        RestClient.post(SAVE_REG_URL, params, handler);
    }

    /**
     * The body is decoded as UTF-8 and read by Gson into a string-keyed map. The result is false
     * when the map has an "ERROR" key or when any step throws, and each of those cases shows an
     * alert first. An empty body makes fromJson return null, so containsKey throws and the
     * "Error..." alert appears. A non-string ERROR value fails the cast and takes the same path.
     */
    public static boolean validateResponse(Context context, byte[] response) {
        boolean allOk = true;
        try{
            String strResponse = new String(response, "UTF-8");

            Gson gson = new Gson();

            Type mapType = new TypeToken<HashMap<String, Object>>(){}.getType();
            Map<String, Object> map = gson.fromJson(strResponse, mapType);

            if (map.containsKey("ERROR")) {
                allOk = false;
                String errorMsg = (String) map.get("ERROR");
                // Html.fromHtml strips markup from the server message, so "<b>x</b> inválido" is
                // shown as "x inválido".
                String cleanMsg = Html.fromHtml(errorMsg).toString();
                UiUtils.showErrorAlert(context, "Error" , cleanMsg);
            }

        }
        catch(Exception ex) {
            allOk = false;
            UiUtils.showErrorAlert(context, "Error...", "Error al recibir la respuesta del servidor: "+ex.toString());
        }

        return allOk;
    }

    /**
     * A subclass supplies processResult and hideProgress. The context given to the constructor is
     * used only to show alerts.
     */
    public static abstract class ResponseHandler extends AsyncHttpResponseHandler {
        Context context;
        public ResponseHandler(Context context) {
            this.context = context;
        }

        @Override
        public void onSuccess(int status, Header[] headers, byte[] response) {
            // By the time this returns false, validateResponse has already shown an alert. Only
            // the progress indicator still has to be hidden.
            if (!ServerClient.validateResponse(context, response)) {
                hideProgress();
                return;
            }

            // result starts out empty so that the catch block can tell a failed decode from a body
            // that decoded but did not parse. In the second case, and also when processResult
            // itself throws, the alert shows the raw reply.
            String result = "";
            try {
                result = new String(response, "UTF-8");
                processResult(new JSONObject(result));
                hideProgress();
            }
            catch (Exception ex) {
                ex.printStackTrace();

                if (result.isEmpty())
                    UiUtils.showErrorAlert(context, "Error..", "Error al recibir los datos del servidor: "+ex.toString());
                else
                    UiUtils.showErrorAlert(context, "Error..", "Error al recibir los datos del servidor: Resp - "+result);

                hideProgress();
            }
        }

        @Override
        public void onFailure(int status, Header[] headers, byte[] errorResponse, Throwable error) {
            // On a transport failure the reply is not checked, and the alert shows the Throwable's
            // text.
            hideProgress();
            UiUtils.showErrorAlert(context, "Error.", "Error de conexión con el servidor: "+error.toString());
        }

        /**
         * Para que se ejecute este método cuando la llamada no tuvo problemas, debe ser después de "validRESponse"
         */
        public abstract void processResult(JSONObject response) ;
        /**
         * Called exactly once on each path through onSuccess and onFailure, whether the request
         * succeeds or not.
         */
        public abstract void hideProgress();
    }

}
