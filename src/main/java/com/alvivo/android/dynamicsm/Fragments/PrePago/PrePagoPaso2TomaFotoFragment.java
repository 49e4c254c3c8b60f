/*
 * Runs the document-photo step of a prepaid activation: a tap on the photo button checks camera
 * permission, has a camera app write a JPEG into the app's pictures folder, then opens a crop
 * screen on it. The cropped bitmap is uploaded through ServerClient. When the server returns a
 * file name, the bitmap goes to ML Kit text recognition, and the text is parsed by one of three
 * readers picked by the "tipoCedula" value in the host activity's static datosPrepago JSON. A
 * reader that finds id, name and first surname stores them and moves on; the national-ID reader
 * can instead ask ServerClient.getTse for the holder's data. goSiguenteFragment writes the
 * collected fields and the image reference into datosPrepago and replaces the container with the
 * step-3 fragment.
 */
package com.alvivo.android.dynamicsm.Fragments.PrePago;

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
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.alvivo.android.dynamicsm.ActivacionesPrepagoHostActivity;
import com.alvivo.android.dynamicsm.R;
import com.alvivo.android.dynamicsm.utils.ServerClient;
import com.alvivo.android.dynamicsm.utils.UiUtils;
import com.alvivo.android.dynamicsm.utils.UserPreferences;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PrePagoPaso2TomaFotoFragment extends Fragment implements View.OnClickListener {
	ImageButton tomaFoto, btnSiguiente;
	View rootView;
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	private String mParam1;
	private String mParam2;
	/**
	 * Server name of the uploaded photo, or "PENDIENTE" after a failed upload; it stays null until
	 * the upload answers, and goSiguenteFragment refuses to advance while it is null.
	 */
	private String imagen;
	/**
	 * Holder data filled by a reader or by the TSE lookup and copied into datosPrepago on advance;
	 * an id left null or empty marks the document as "Otros".
	 */
	String id, nombre, apellido1, apellido2;
	private static final int REQUEST_IMAGE_CAPTURE = 301;
	private boolean imgSaved;
	/**
	 * Rotation in degrees handed to ML Kit, set by grabImage from the bitmap's shape.
	 */
	private int orientation = 0 ;
	/**
	 * Document type read from datosPrepago; it picks the reader in validateDetection and the
	 * "Otros" shortcut in uploadImgHandler.
	 */
	String tipoIdentificacion;
	/**
	 * Holds the camera output URI first, then the crop result URI that grabImage decodes.
	 */
	Uri imagenUri = null;
	/**
	 * Decoded cropped photo: it is uploaded, fed to text recognition and, after a failed upload,
	 * embedded as Base64.
	 */
	private Bitmap attachment;
	private String photoPath;
	Fragment fragmentPrePagoPaso3VerificaDatosDocumentos;
	private static final int REQUEST_CAMERA_PERMISSION = 201;
	UserPreferences prefs;
	/**
	 * Kept in a field so the dialog's own button listener can dismiss it.
	 */
	AlertDialog confirmDialog;
	FragmentTransaction transaction;

	public PrePagoPaso2TomaFotoFragment() {
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param param1 Parameter 1.
	 * @param param2 Parameter 2.
	 * @return A new instance of fragment PrePagoPaso2TomaFotoFragment.
	 */
	public static PrePagoPaso2TomaFotoFragment newInstance(String param1, String param2) {
		PrePagoPaso2TomaFotoFragment fragment = new PrePagoPaso2TomaFotoFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_prepago_paso2_toma_foto, container, false);
		// A fresh step-3 fragment each time the view is built, reused by every later
		// goSiguenteFragment call on this view.
		fragmentPrePagoPaso3VerificaDatosDocumentos = new PrePagoPaso3VerificaDatosDocumento();
		prefs = new UserPreferences(getContext());

		tomaFoto = (ImageButton) rootView.findViewById(R.id.btnTomarFoto);
		tomaFoto.setOnClickListener(this);

		btnSiguiente = (ImageButton) rootView.findViewById(R.id.btnSiguente);
		btnSiguiente.setOnClickListener(this);

		// If datosPrepago has no "tipoCedula", the exception is logged and tipoIdentificacion
		// stays null.
		try {
			tipoIdentificacion = ActivacionesPrepagoHostActivity.datosPrepago.getString("tipoCedula");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return rootView;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == tomaFoto.getId()) tomarFoto();
		if(v.getId() == btnSiguiente.getId() ) goSiguenteFragment();
	}

	/**
	 * Called by the next button, by each reader once it has the holder's data, and by the TSE
	 * response.
	 */
	public void goSiguenteFragment(){
		if(imagen == null){
			UiUtils.showErrorAlert(getActivity(), "Error", "Debe tomar una fotografía del documento");
		}else {
			try {
				// No id means no document data was read, as after an "Otros" upload, so the type
				// is rewritten to "Otros" for later steps.
				if (id == null || id.isEmpty())
					ActivacionesPrepagoHostActivity.datosPrepago.put("tipoCedula", "Otros");

				// org.json's put drops the key when the value is null, so fields that were not
				// read leave no entry.
				ActivacionesPrepagoHostActivity.datosPrepago.put("cedula", id);
				ActivacionesPrepagoHostActivity.datosPrepago.put("nombre", nombre);
				ActivacionesPrepagoHostActivity.datosPrepago.put("apellido1", apellido1);
				ActivacionesPrepagoHostActivity.datosPrepago.put("apellido2", apellido2);

				if (imagen !=null )
					ActivacionesPrepagoHostActivity.datosPrepago.put("imagen", imagen);

				// After a failed upload, the photo itself travels in datosPrepago as a Base64 PNG
				// under "attachment".
				if (imagen.equals("PENDIENTE"))
					ActivacionesPrepagoHostActivity.datosPrepago.put("attachment", BitMapToString(attachment));


				// Each call navigates in a transaction of its own, as one can be committed only once.
				transaction = getActivity().getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.contenedor_fragment, fragmentPrePagoPaso3VerificaDatosDocumentos).addToBackStack(null).commit();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void tomarFoto(){
		// The photo goes to the app's own folder; storage permission is only asked below Android 13,
		// which no longer grants it.
		if (  ActivityCompat.checkSelfPermission( getActivity(), Manifest.permission.CAMERA )             != PackageManager.PERMISSION_GRANTED
				|| Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission( getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
		{
			// Both permissions are requested together through the activity, so the grant is
			// delivered there; this call takes no photo.
			ActivityCompat.requestPermissions( getActivity(), new String[]{ Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_CAMERA_PERMISSION);
		}
		else {
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File photoFile = null;
			// Below Android 11 the capture runs only if some app resolves the intent; from 11 on
			// that check is skipped, since package visibility rules can make resolveActivity
			// return null even when a camera app exists.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
				if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {

					try {
						// If the file cannot be created, an error is shown and photoFile stays
						// null, so no camera is started.
						photoFile = createImageFile();
					} catch (IOException ex) {
						UiUtils.showErrorAlert(getActivity(), "ERROR", "Lo sentimos ha ocurrido un error, por favor intente nuevamente");
					}

					if (photoFile != null) {
						// The file is shared with the camera app as a FileProvider content URI;
						// the authority, the package name plus this suffix, must match a provider
						// declared for the app, or getUriForFile throws.
						imagenUri = FileProvider.getUriForFile(getActivity(),
								getActivity().getApplicationContext()
										.getPackageName() + ".com.vansuita.pickimage.provider", photoFile);

						// EXTRA_OUTPUT makes the camera write the full image to that URI, so
						// onActivityResult works from imagenUri rather than from the returned
						// Intent.
						takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imagenUri);
						startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
					}
				}
			}else{
				try {
					photoFile = createImageFile();
				} catch (IOException ex) {
					UiUtils.showErrorAlert(getActivity(), "ERROR", "Lo sentimos ha ocurrido un error, por favor intente nuevamente");
				}

				if (photoFile != null) {
					imagenUri = FileProvider.getUriForFile(getActivity(),
							getActivity().getApplicationContext()
									.getPackageName() + ".com.vansuita.pickimage.provider", photoFile);

					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imagenUri);
					startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
				}
			}

		}
	}

	/**
	 * Creates an empty file named JPEG_, the current milliseconds, an underscore and a random
	 * part, ending in .jpg, in the app-specific external Pictures folder; createTempFile adds the
	 * random part, so two calls in the same millisecond still get different files.
	 */
	private File createImageFile() throws IOException {

		String timeStamp = String.valueOf(System.currentTimeMillis());
		String fileName = "JPEG_" + timeStamp + "_";

		File dir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(fileName, ".jpg", dir);

		photoPath = image.getPath();

		return image;
	}

	@Override
	public void onActivityResult(int reqCode, final int resultCode, Intent data) {

		if (reqCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
			// The crop screen reports back to this fragment through onActivityResult with
			// CropImage's request code.
			try { CropImage.activity(imagenUri).start(rootView.getContext(), this); } catch (Exception e) { e.printStackTrace(); }
		}

		// CropImage.activity(...).start opens the crop screen with this request code. The crop is
		// started just above, after a successful camera capture.
		if(reqCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
			CropImage.ActivityResult result = CropImage.getActivityResult(data);
			if (resultCode == Activity.RESULT_OK) {
				// imagenUri now points to the cropped image, which grabImage decodes into
				// attachment before it is uploaded under the user's code.
				imagenUri = result.getUri();
				grabImage();
				try{
					// This loading overlay stays up through the upload and the recognition:
					// uploadImgHandler.hideProgress does nothing, and the recognition listeners or
					// the finishing upload branches remove it.
					ActivacionesPrepagoHostActivity.addLoading("Enviando");
					UserPreferences prefs = new UserPreferences(getActivity());
					ServerClient.UploadImg( attachment, prefs.getUserCode(), uploadImgHandler );
				}catch ( Exception ex){
					ex.printStackTrace();
				}
			} else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE){
				// Crop errors are only logged; imagen is unchanged and the user can take another
				// photo.
				Log.e("error", String.valueOf(result.getError()));
			}
		}

		// super runs after the handling above, so the base class still sees every result.
		super.onActivityResult(reqCode, resultCode, data);

	}

	/**
	 * Decodes a given URI into attachment without touching orientation; on an error an alert is
	 * shown and attachment keeps its earlier value.
	 */
	public void grabImage(Uri image) {
		try{
			attachment=MediaStore.Images.Media.getBitmap(rootView.getContext().getContentResolver(), image);
		}catch (Exception e){
			e.printStackTrace();
			UiUtils.showErrorAlert(rootView.getContext(), "ERROR", "Lo sentimos ha ocurrido un error, por favor intente nuevamente");
		}
	}

	public void grabImage() {
		try{
			attachment=MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imagenUri);
			int width  = attachment.getWidth();
			int height = attachment.getHeight();

			// A portrait crop is passed to ML Kit as rotated 270 degrees, and a landscape or
			// square one as 0: 1080x1920 gives 270, while 1920x1080 gives 0.
			if (height > width) {
				orientation = 270;
			} else {
				orientation = 0;
			}
		}catch (Exception e){
			e.printStackTrace();
			UiUtils.showErrorAlert(getActivity(), "ERROR", "Lo sentimos ha ocurrido un error, por favor intente nuevamente");
		}
	}

	/**
	 * Runs on-device Latin text recognition on attachment; the result arrives later on a listener,
	 * which removes the overlay before parsing.
	 */
	private void sendFirebaseImg() throws IOException {

		InputImage image = InputImage.fromBitmap(attachment, orientation);
		TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);

		recognizer.process(image)
				.addOnSuccessListener(new OnSuccessListener<Text>() {
					@Override
					public void onSuccess(Text result) {
						ActivacionesPrepagoHostActivity.removeLoading();
						validateDetection(result);
					}
				})
				.addOnFailureListener(
						new OnFailureListener() {
							@Override
							public void onFailure(@NonNull Exception e) {
								ActivacionesPrepagoHostActivity.removeLoading();
								UiUtils.showErrorAlert( getActivity(), "Error","No se pudo procesar la imagen para extraer la información, verifica que tienes buena conexión de Internet y vuelve a intentar.");
								e.printStackTrace();
								// A failed recognition reaches validateDetection with null, which
								// only logs.
								validateDetection(null);
							}
						});

	}

	/**
	 * PNG ignores the quality value of 100; Base64.DEFAULT breaks the output into lines.
	 */
	public String BitMapToString(Bitmap bitmap){
		ByteArrayOutputStream baos = new  ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG,100, baos);
		byte [] b=baos.toByteArray();
		return Base64.encodeToString(b, Base64.DEFAULT);
	}

	/**
	 * Picks a reader by exact match of tipoIdentificacion; any other type gets no parsing.
	 */
	public void validateDetection(Text textResult){

		if(textResult == null) Log.i("RESULTADO", "ERROR");
		else {

			if(tipoIdentificacion.equals("Cédula Nacional")) validateCedula(textResult);
			if(tipoIdentificacion.equals("Documento Residencia")) validateResidencia(textResult);
			if(tipoIdentificacion.equals("Pasaporte")) validatePassport(textResult);
		}

	}

	/**
	 * Parses a national ID card; a card whose text mentions MENORES DE EDAD goes to
	 * validateCedulaMenor instead.
	 */
	public void validateCedula(Text textResult){

		Log.i("RESULTADO", textResult.getText());

		if(textResult.getText().toUpperCase().contains("MENORES DE EDAD")){
			validateCedulaMenor(textResult);
		}else{

			String nombreString = null, id = null, apellido1 = null, apellido2 = null;
			Text.TextBlock cedulaTextBlock = null, nameTextBlock = null;
			String tituloNombre = null;

			// apellido1 comes from the first surname label and apellido2 from later ones, while
			// the name and the 9-digit id come from the last matches.
			for (Text.TextBlock block : textResult.getTextBlocks()) {
				for (Text.Line line : block.getLines() ) {
					String[] strs = line.getText().split("\n");

					for (int i = 0; i < strs.length; i++) {
						String[] palabras = strs[i].toUpperCase().split(" ");

						// A second word containing APEL marks a surname label: "1ER APELLIDO MORA
						// SOLIS" gives "MORA SOLIS". With only two words the value is taken from
						// the next split piece, or from the same piece if it is the last; the
						// label then becomes the surname and is rejected later by the APELLIDO
						// check.
						if(palabras.length > 1 && palabras[1].contains("APEL")){
							if(apellido1 == null) {
								if(palabras.length > 2){
									apellido1 = palabras[2];
									for (int j = 3; palabras.length > j; j++) apellido1 += " " + palabras[j];
								}else {
									int indice = i + 1;
									if (indice >= strs.length) indice = i;
									strs[i] = strs[indice];
									palabras = strs[i].toUpperCase().split(" ");

									apellido1 = palabras[0];
									for (int j = 1; palabras.length > j; j++) apellido1 += " " + palabras[j];
								}
							}
							else {
								if(palabras.length > 2){
									apellido2 = palabras[2];
									for (int j = 3; palabras.length > j; j++) apellido2 += " " + palabras[j];
								}else {
									int indice = i + 1;
									if (indice >= strs.length) indice = i;
									strs[i] = strs[indice];
									palabras = strs[i].toUpperCase().split(" ");

									apellido2 = palabras[0];
									for (int j = 1; palabras.length > j; j++) apellido2 += " " + palabras[j];
								}
							}
						}

						boolean esNombre = palabras[0].contains("NOMBRE");
						// El nombre capturado se conserva mientras la línea no sea de nombre
						String nombreLinea = nombreString;
						nombreString = "";

						// "NOMBRE: ANA MARIA" starts at word 1 and yields "ANA MARIA". A lone
						// "NOMBRE:" line sets tituloNombre, and the continue skips resetting it,
						// so the next line, "ANA MARIA", is read as the name. Characters other
						// than letters and digits are stripped from each word.
						if(esNombre || "NOMBRE".equals(tituloNombre)) {
							int inicio = 0;
							if(palabras[0].contains("NOMBRE")) inicio = 1;

							if(palabras.length == 1 && strs.length == 1 && tituloNombre == null){
								tituloNombre = "NOMBRE";
								nameTextBlock = block;
								continue;
							}

							if(palabras.length == 1){
								int indice = i + 1;
								if(indice >= strs.length) indice = i;
								strs[i] = strs[indice];
								palabras = strs[i].toUpperCase().split(" ");
								inicio = 0;
							}

							boolean yaLlenado = false;
							nombreLinea = "";

							for (int j = inicio; j < palabras.length; j++) {
								if (yaLlenado) nombreLinea += " ";

								nombreLinea += palabras[j].replaceAll("[^\\p{L}0-9]", "");
								yaLlenado = true;
							}

							nameTextBlock = block;
						}

						// Spaces are removed before the id test: "1 0234 0567" becomes
						// "102340567", nine digits, and is taken as the id along with its block.
						strs[i] = strs[i].replaceAll(" ", "");

						if(strs[i].length() == 9 && strs[i].matches("\\d+(?:\\.\\d+)?")){
							id = strs[i];
							cedulaTextBlock = block;
						}

						nombreString = nombreLinea;
						tituloNombre = null;
					}
				}
			}

			// Accepts only a non-empty name and surname that are not the labels themselves; a
			// missing second surname repeats the first.
			if (id != null && nombreString != null && !nombreString.isEmpty() && apellido1 != null && !apellido1.isEmpty()
					&& !nombreString.contains("APELLIDO") && !apellido1.contains("APELLIDO")) {

				this.id = id;
				this.nombre = nombreString;
				this.apellido1 = apellido1;
				this.apellido2 = null == apellido2 || apellido2.isEmpty() ? apellido1 : apellido2;

				goSiguenteFragment();

			}else{
				// cedulaTextBlock is set together with id, so this fallback needs an id and a name
				// line; the TSE service then supplies the holder's data through tseResponse.
				if(id != null && cedulaTextBlock != null && nameTextBlock != null){
					ActivacionesPrepagoHostActivity.addLoading("ValidandoImagen");
					ServerClient.getTse(id, tseResponse);
				}else UiUtils.showErrorAlert( getActivity(), R.string.atencion, R.string.error_lectura_imagen );
			}
		}
	}

	/**
	 * Reads a minor's card, where labels and values may sit on separate recognized lines: title
	 * remembers a label that ended its line, so the next line is taken as its value. The lines
	 * "1ER APELLIDO", "MORA", "2DO APELLIDO", "SOLIS", "NOMBRE", "ANA", "1 0234 0567" yield MORA,
	 * SOLIS, ANA and id 102340567. Values keep the recognizer's original case.
	 */
	private void validateCedulaMenor(Text textResult) {

		String nombre = null, id = null, apellido1 = null, apellido2 = null;
		String title = null;

		for (Text.TextBlock block : textResult.getTextBlocks()) {
			for (Text.Line line : block.getLines() ) {
				String[] strs = line.getText().split("\n");
				for (int i = 0; i < strs.length; i++) {

					String[] palabras = strs[i].toUpperCase().split(" ");

					// A label from the previous line makes this whole line its value; the first
					// two surname values fill apellido1, then apellido2.
					if(title != null) {

						if(title.equals("APELLIDO")){
							if(apellido1 == null) apellido1 = strs[i];
							else if(apellido2 == null)  apellido2 = strs[i];
						}

						if(title.equals("NOMBRE"))  nombre = strs[i];

					}

						// When a surname label has a value after it in the same split, i += 1
						// consumes that piece; once both surnames are set, the label is ignored.
						if(palabras.length > 1 && palabras[1].contains("LLIDO")){
							if(i + 1 == strs.length) {
								title = "APELLIDO";
								continue;
							}
							if(apellido1 == null) {
								i += 1;
								apellido1 = strs[i];
								continue;
							}
							if(apellido2 == null){
								i += 1;
								apellido2 = strs[i];
								continue;
							}
						}

						if(palabras[0].contains("NOMBRE")){
							i += 1;
							if(i == strs.length) {
								title = "NOMBRE";
							} else {
								if (i >= strs.length) i -= 1;
								nombre = strs[i];
							}
						}

						else {
							// Any line that is not a name label clears title, so a label affects
							// only the line right after it.
							String oneWord = strs[i].replaceAll(" ", "");

							if (oneWord.length() == 9 && oneWord.matches("\\d+(?:\\.\\d+)?"))
								id = oneWord;

							title = null;
						}

					}
				}
			}

		// Si logramos capturar los datos, los guardaremos y pasaremos a la siguiente vista
		if (id != null && nombre != null && apellido1 != null) {

			this.id = id;
			this.nombre = nombre;
			this.apellido1 = apellido1;
			this.apellido2 = null == apellido2 || apellido2.isEmpty() ? apellido1 : apellido2;

			goSiguenteFragment();
		}else
			UiUtils.showErrorAlert(getActivity(), R.string.atencion, R.string.error_lectura_imagen);

	}

	/**
	 * Reads a passport's machine-readable zone. A "<" line starting with P holds the names after
	 * its first five characters, and any other "<" line is kept as the number line. Plain lines
	 * longer than one character are kept as candidates for the printed passport number.
	 */
	private void validatePassport(Text textResult) {

		Log.i("RESULTADO", textResult.getText());

		List<String> lineas = new ArrayList<>();

		String captureNombre = null, idString = null, apellido1 = null, apellido2 = null;

		String nameLine = "";
		String cedulaLine = "";

		for (Text.TextBlock block : textResult.getTextBlocks()) {
			for (Text.Line line : block.getLines()) {
				String[] strs = line.getText().split("\n");

				for (String linea : strs) {

					if (linea.contains("<")) {
						if (linea.startsWith("P") && linea.length() > 5) nameLine = linea.substring(5).replaceAll(" ", "").toUpperCase();
						else cedulaLine = linea.replaceAll(" ", "").toUpperCase();
					} else if (linea.length() > 1) lineas.add(linea);
				}
			}
		}

		// Leading fillers are dropped so the first surname starts the string.
		while(nameLine.startsWith("<")){
			nameLine = nameLine.substring(1);
		}

		int indiceInicio = 0;
		int indiceFin = nameLine.indexOf("<");

		// "MORA<SOLIS<<ANA<MARIA<<<" gives apellido1 MORA, apellido2 SOLIS and captureNombre "ANA
		// MARIA". "MORA<<ANA<<<" gives MORA, no second surname and "ANA". At most two given names
		// are read.
		if(indiceFin > 0){
			try {
				apellido1 = nameLine.substring(indiceInicio, indiceFin);
				indiceInicio = indiceFin + 1;
				String restante = nameLine.substring(indiceInicio);
				indiceFin = restante.indexOf("<");

				// With a single surname, indexOf returns 0 at the "<<" separator. apellido2 is
				// then left null and the given names start after that '<'; after a second
				// surname they start after its "<<".
				if(indiceFin > 0) apellido2 = restante.substring(0, indiceFin);
				else apellido2 = null;

				indiceInicio = indiceFin + (apellido2 == null ? 1 : 2);
				String nombreFounded = restante.substring(indiceInicio);

				indiceFin = nombreFounded.indexOf("<");
				// Without a '<' after the given name, indexOf returns -1 and substring throws; the
				// catch leaves captureNombre null, so the read fails below.
				captureNombre = nombreFounded.substring(0, indiceFin);

				indiceInicio = indiceFin + 1;
				nombreFounded = nombreFounded.substring(indiceInicio);

				indiceFin = nombreFounded.indexOf("<");

				if(indiceFin > 0) captureNombre += " " + nombreFounded.substring(0, indiceFin);

			}catch (Exception e){
				e.printStackTrace();
			}
		}

		// A printed line counts as the passport number when, with spaces removed and longer than
		// three characters, it appears inside the number line; the last such line wins. "AB
		// 123456" becomes "AB123456" and matches a number line starting "AB1234567".
		for (String linea: lineas) {
			linea = linea.replaceAll(" ", "");
			if(cedulaLine.contains(linea) && linea.length() > 3){
				idString = linea;
			}
		}

		if (idString != null && captureNombre != null && apellido1 != null) {
			this.id = idString;
			this.nombre = captureNombre;
			this.apellido1 = apellido1;
			this.apellido2 = null == apellido2 || apellido2.isEmpty() ? apellido1 : apellido2;

			goSiguenteFragment();
		}else
			UiUtils.showErrorAlert(getActivity(), R.string.atencion, R.string.error_lectura_imagen);
	}

	/**
	 * Reads a residence document where labels and values share a line; later matches overwrite
	 * earlier ones.
	 */
	public void validateResidencia(Text textResult){

		Log.i("RESULTADO", textResult.getText());

		String nombre = null, id = null, apellido1 = null, apellido2 = null;

		for (Text.TextBlock block : textResult.getTextBlocks()) {
			for (Text.Line line : block.getLines()) {
				String[] strs = line.getText().split("\n");

				for (String linea : strs) {
					String[] palabras = linea.toUpperCase().split(" ");

					// When OCR glues the label to the value, the remainder is the first surname:
					// "APELLIDOSMORA SOLIS" gives MORA and SOLIS. "APELLIDOS: MORA SOLIS" leaves
					// ":" of length one, so the surnames are words 1 and 2.
					if(palabras[0].contains("APELLIDOS")){
						palabras[0] = palabras[0].replace("APELLIDOS", "");

						if (palabras[0].length() > 2) {
							apellido1 = palabras[0].replaceAll("[^\\p{L}0-9]", "");
							if(palabras.length > 1) apellido2 = palabras[1].replaceAll("[^\\p{L}0-9]", "");

						}else{
							if(palabras.length > 1) apellido1 = palabras[1].replaceAll("[^\\p{L}0-9]", "");
							if(palabras.length > 2) apellido2 = palabras[2].replaceAll("[^\\p{L}0-9]", "");
						}
					}

					int inicio = 0;
					// The same rule applies to the name: "NOMBRE: ANA MARIA" starts at word 1 and
					// gives "ANA MARIA", while "NOMBREANA MARIA" keeps the glued remainder as word
					// 0. A remainder of two characters or fewer, such as "S:", is skipped.
					if (palabras[0].contains("NOMBRE")) {
						palabras[0] = palabras[0].replace("NOMBRE", "");

						if (palabras[0].length() > 2) inicio = 0;
						else inicio = 1;

						nombre = "";
						boolean yaLlenado = false;

						for (int i = inicio; i < palabras.length; i++) {
							if (yaLlenado) nombre += " ";
							nombre += palabras[i].replaceAll("[^\\p{L}0-9]", "");
							yaLlenado = true;
						}
					}

					// The id is the third word when it is exactly 12 characters, as in "DOCUMENTO
					// N 123456789012".
					if(palabras[0].contains("DOCUMENTO") && palabras.length > 2 && palabras[2].length() == 12)
						id = palabras[2];
				}
			}
		}

		if(id != null && nombre != null && apellido1 != null){
			this.id = id;
			this.nombre = nombre;
			this.apellido1 = apellido1;
			this.apellido2 = null == apellido2 || apellido2.isEmpty() ? apellido1 : apellido2;

			goSiguenteFragment();
		}else
			UiUtils.showErrorAlert(getActivity(), R.string.atencion, R.string.error_lectura_imagen);
	}

	/**
	 * Answers the ID lookup started by validateCedula: a non-empty NOMBRE means a match, and its
	 * ID, NOMBRE, APELLIDO1 and APELLIDO2 replace the OCR values before advancing. A missing key
	 * raises JSONException and shows the read error.
	 */
	ServerClient.ResponseHandler tseResponse = new ServerClient.ResponseHandler(getActivity()) {
		@Override
		public void processResult(JSONObject result) {
			try {
				if (result.has("NOMBRE") && !result.getString("NOMBRE").isEmpty()) {
					id = result.getString("ID").trim();
					nombre = result.getString("NOMBRE").trim();
					apellido1 = result.getString("APELLIDO1").trim();
					apellido2 = result.getString("APELLIDO2").trim();
					goSiguenteFragment();
				} else UiUtils.showErrorAlert(getActivity(), R.string.atencion, R.string.error_lectura_imagen);
			} catch (JSONException e) {
				e.printStackTrace();
				UiUtils.showErrorAlert(getActivity(), R.string.atencion, R.string.error_lectura_imagen);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
			ActivacionesPrepagoHostActivity.removeLoading();
			UiUtils.showErrorAlert(getActivity(), "Error.", "Error de conexión con el servidor: " + e.toString());
		}

		@Override
		public void hideProgress() {
			ActivacionesPrepagoHostActivity.removeLoading();
		}
	};

	/**
	 * Handles the photo upload: a NAME in the reply becomes imagen. For "Otros" the step ends with
	 * a message and waits for the next button; otherwise the bitmap goes on to text recognition.
	 * hideProgress is empty, so the overlay stays up through recognition.
	 */
	ServerClient.ResponseHandler uploadImgHandler = new ServerClient.ResponseHandler(getActivity()) {

		@Override
		public void processResult(JSONObject result) {

			if(result.has("NAME")) {

				try {
					imagen = result.getString("NAME");

					if (tipoIdentificacion.equals("Otros")) {
						ActivacionesPrepagoHostActivity.removeLoading();
						UiUtils.showErrorAlert(getActivity(), "MENSAJE", "Se ha cargado la foto correctamente por favor continue al siguiente paso.");
					}else{
						if (attachment != null) sendFirebaseImg();
						else  UiUtils.showErrorAlert(getActivity(), "ERROR", "No se pudo cargar la imagen.");
					}
				} catch (JSONException | IOException e) {
					e.printStackTrace();
				}

			}

		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
			// On a failed upload the user is told, and imagen becomes "PENDIENTE", which lets
			// goSiguenteFragment advance and carry the bitmap itself in datosPrepago.
			confirmDialog = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.atencion)
					.setMessage(R.string.confirm_guardar_imagen)
					.setCancelable(false)
					.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							confirmDialog.dismiss();
						}
					})
					.show();

			ActivacionesPrepagoHostActivity.removeLoading();
			imgSaved = true;
			imagen = "PENDIENTE";
		}

		@Override
		public void hideProgress() {
		}
	};
}
