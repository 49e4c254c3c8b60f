/*
 * Holds UI helpers: photo preparation (EXIF rotation, then scaling to 1024 pixels wide), temporary
 * files in the external cache, role spinner selection, pixel sizing, dialogs, and loading
 * overlays. ServerClient's validateResponse and ResponseHandler report errors through
 * showErrorAlert. The two showLoadingDataDialog variants add a dimmed overlay with a spinner to a
 * given parent and return it, and nothing here removes it. All methods are static and keep no
 * state.
 */
package com.alvivo.android.dynamicsm.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.alvivo.android.dynamicsm.R;
import com.alvivo.android.dynamicsm.ui.RolesAdapter;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UiUtils {

    /**
     * Reads the orientation tag from the photo file, rotates the bitmap to match, then scales it
     * to 1024 pixels wide while keeping the aspect ratio. A 3000x4000 bitmap tagged ROTATE_90
     * becomes 4000x3000, then 1024 by 1024*3000/4000 = 768. The multiplication comes before the
     * integer division, which keeps precision.
     */
    public static Bitmap prepareImage(Context context, Bitmap bitmap, String photoFilePath) throws Exception {
        //Se revisa si la imagen tiene que estar rotada
        ExifInterface ei = new ExifInterface(photoFilePath);
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED);

        // The size is read before rotating, because rotateImage needs the source's own dimensions
        // to take the whole bitmap.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        switch(orientation) {

            case ExifInterface.ORIENTATION_ROTATE_90:
                bitmap = rotateImage(bitmap, 90, width, height);
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                bitmap = rotateImage(bitmap, 180, width, height);
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                bitmap = rotateImage(bitmap, 270, width, height);
                break;

            // Normal, undefined and flipped orientations leave the bitmap unrotated.
            case ExifInterface.ORIENTATION_NORMAL:
            default:
        }

        //Se escala la imagen a 1024...
        return Bitmap.createScaledBitmap(bitmap, 1024, 1024 * bitmap.getHeight() / bitmap.getWidth(), false);
    }
    /**
     * Builds a new bitmap from the full source area through a rotation matrix, with filtering on.
     * A 90 or 270 degree angle swaps the output width and height.
     */
    public static Bitmap rotateImage(Bitmap source, float angle, int width, int height) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, width, height,
                matrix, true);
    }

    /**
     * getExternalCacheDir returns null when shared storage is unavailable, and this method then
     * throws. The result of mkdir is not checked, so a directory that cannot be created shows up
     * as an exception from createTempFile. File.createTempFile requires part to be at least three
     * characters.
     */
    public static File createTemporaryFile(String part, String ext, Context context) throws Exception
    {
        File tempDir;
        File cacheDir = context.getExternalCacheDir();
        tempDir = new File(cacheDir.getAbsolutePath() + "/.temp/");
        if(!tempDir.exists())
        {
            tempDir.mkdir();
        }
        return File.createTempFile(part, ext, tempDir);
    }

    /**
     * Index 0 is treated as a placeholder, so the search starts at 1. A matching CODIGO selects
     * its index. A given code that is not found falls back to 0, even when selectFirst is set.
     * With no code, selectFirst and at least two entries select index 1. Otherwise index 0 is
     * selected.
     */
    public static void selectRol(String codeRol, Spinner rolSpinner, ImageButton rolButton, JSONObject[] rolesInfo, Context context, RolesAdapter rolesAdapter, boolean selectFirst) {
        boolean selectRolParams = codeRol != null && !codeRol.isEmpty();
        if (selectRolParams) {
            for (int i = 1; i < rolesInfo.length; i++) {
                try {
                    if (codeRol.equals(rolesInfo[i].getString("CODIGO"))) {
                        rolSpinner.setSelection(i);
                        return;
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        }
        else if (selectFirst && rolesInfo.length > 1) {
            rolSpinner.setSelection(1);
            return;
        }

        rolSpinner.setSelection(0);
    }

    /**
     * The button is a square whose side is half the screen width minus 60 dp. On a screen 1080
     * pixels wide with an xdpi of 480, that is 540 - 180 = 360 pixels.
     */
    public static void setHomeButtonSize(Activity activity, Button homeBtn) {

        int screenSize = getScreenWidth(activity);
        int buttonSize = screenSize/2;

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(buttonSize - dpToPx(activity, 60), buttonSize - dpToPx(activity, 60));
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        homeBtn.setLayoutParams(layoutParams);
    }

    /**
     * Converts dp to pixels using the logical density. The result is truncated.
     */
    public static int dpToPxByDensity (Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);

    }
    public static int dpToPx(Activity activity, int dp){
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        // Uses the physical horizontal dpi, so the result can differ from dpToPxByDensity on the
        // same device.
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Display.getSize gives the pixel size of the app area, and only its x value is used.
     */
    public static int getScreenWidth(Activity activity) {

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * The title and info are string resource ids, and the builder resolves them.
     */
    public static void showInfoDialog(Context context, int title, int info) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(info)
                .setCancelable(true)
                .setNeutralButton(R.string.ok_label, null)
                .show();
    }

    public static void showInfoDialog(Context context, String title, String info) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(info)
                .setCancelable(true)
                .setNeutralButton(R.string.ok_label, null)
                .show();
    }

    public static void showInfoDialog(Context context, String title, String info, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(info)
                .setCancelable(true)
                .setNeutralButton(R.string.ok_label, listener)
                .show();
    }

    /**
     * Differs from showInfoDialog only in the alert icon. Both can be cancelled and have one
     * neutral OK button.
     */
    public static void showErrorAlert(Context context, String title, String info) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(info)
                .setCancelable(true)
                .setNeutralButton(R.string.ok_label, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    public static void showErrorAlert(Context context, String title, String info, DialogInterface.OnClickListener listener) {

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(info)
                .setCancelable(true)
                .setNeutralButton(R.string.ok_label, listener)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Resolves both resource ids to text, then uses the String overload so the dialog looks
     * identical.
     */
    public static void showErrorAlert(Context context, int title, int info) {
        String strTitle = context.getResources().getString(title);
        String strInfo = context.getResources().getString(info);

        showErrorAlert(context, strTitle, strInfo);
    }

    /**
     * Adds a full-size black view at alpha 0.6 over the constraint layout. The alpha applies to
     * its children too, so the spinner and label are also translucent. The spinner is 100 pixels
     * square and centred, and the optional label sits above it.
     */
    public static RelativeLayout showLoadingDataDialog(Context context, ConstraintLayout mainLayout, String message) {

        RelativeLayout customView = new RelativeLayout(context);
        ConstraintLayout.LayoutParams layout = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);

        customView.setBackgroundColor(Color.BLACK);
        customView.setAlpha(0.6f);

        // A generated id gives the overlay a unique view id inside the ConstraintLayout.
        customView.setId(View.generateViewId());

        mainLayout.addView(customView, layout);

        ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);

        // The spinner takes R.id.label1 so that the label's ABOVE rule can refer to it by id.
        progress.setId(R.id.label1);

        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(100, 100);
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        customView.addView(progress, progressParams);
        progress.setVisibility(View.VISIBLE);

        if (message != null) {
            TextView label1 = new TextView(context);
            label1.setText(message);
            label1.setTextColor(Color.WHITE);
            // setTextAlignment exists only from API 17, so on older releases the label keeps its
            // default alignment.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                label1.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            labelParams.addRule(RelativeLayout.ABOVE, R.id.label1);

            customView.addView(label1, labelParams);
        }

        return customView;
    }

    /**
     * Builds the same overlay for a RelativeLayout parent. It sets no generated id on the overlay
     * and calls setTextAlignment with no API check.
     */
    public static RelativeLayout showLoadingDataDialog(Context context, RelativeLayout mainLayout, String message) {

        RelativeLayout customView = new RelativeLayout(context);
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        customView.setBackgroundColor(Color.BLACK);
        customView.setAlpha(0.6f);
        mainLayout.addView(customView, layout);

        ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);

        progress.setId(R.id.label1);

        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(100, 100);
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        customView.addView(progress, progressParams);
        progress.setVisibility(View.VISIBLE);

        if (message != null) {
            TextView label1 = new TextView(context);
            label1.setText(message);
            label1.setTextColor(Color.WHITE);
            label1.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            labelParams.addRule(RelativeLayout.ABOVE, R.id.label1);

            customView.addView(label1, labelParams);
        }

        return customView;
    }

    /**
     * Inflates the terms layout, loads the URL with JavaScript enabled, and shows it in a dialog
     * with a single OK button. The layout's progress bar stays visible until the page finishes
     * loading.
     */
    public static void showWebViewWithUrl(String url, Activity context) {

        LayoutInflater inflater = context.getLayoutInflater();
        final View view2Show = inflater.inflate(R.layout.alert_dialog_terms, null);

        WebView webView = (WebView) view2Show.findViewById(R.id.termsWebView);

        final ProgressBar termsBar = (ProgressBar) view2Show.findViewById(R.id.termsProgress);
        termsBar.setVisibility(View.VISIBLE);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The progress bar is hidden once onPageFinished fires for a page load. Until then
                // it stays visible over the dialog content.
                termsBar.setVisibility(View.GONE);
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setPositiveButton(context.getString(R.string.ok_label), null)
                .setView(view2Show)
                .create()
        ;
        dialog.show();
    }
}
