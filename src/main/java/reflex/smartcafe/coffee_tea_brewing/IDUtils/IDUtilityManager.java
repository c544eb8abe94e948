/*
 * Static helpers with no state between calls: the storage folder path, hiding the soft keyboard,
 * UTC time stamps, a one-button dialog and an emulator check.
 */
package reflex.smartcafe.coffee_tea_brewing.IDUtils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class IDUtilityManager {

    /**
     * The SmartCafe folder on external storage, made if it is missing. The log file lives here.
     */
    public static String getSmartCafeFolderPath() {
        File folder = new File(Environment.getExternalStorageDirectory(), "SmartCafe");
        // mkdirs makes missing parent folders too; the path is returned whether or not the folder
        // already existed.
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            // With no focused view, the decor view still supplies the window token the keyboard
            // belongs to.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The date in UTC as "yyyy-MM-dd HH:mm:ss".
     */
    public static String getUTCPosixFormateDate(Date date) {
        // A new formatter per call means no instance is shared between threads, and Locale.US
        // keeps the digits ASCII. Example: new Date(0) gives "1970-01-01 00:00:00".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public static void showOKAlert(Context context, String title, String message) {
        // The null listener still lets OK close the dialog, because AlertDialog buttons dismiss it
        // by default.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * True on the usual Android emulator images, read from the Build fields they set.
     */
    public static boolean isEmulator() {
        // Any one of these checks is enough to report an emulator.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.PRODUCT.contains("sdk_gphone")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu");
    }
}
