package reflex.smartcafe.coffee_tea_brewing.IDUtils;

import android.util.Log;

import com.elvishew.xlog.LogLevel;

import reflex.smartcafe.coffee_tea_brewing.Constant;
import reflex.smartcafe.coffee_tea_brewing.MyApplication;

/**
 * Debug log: each line goes to logcat and, through MyApplication.globalFilePrinter, to the log
 * file. The file printer is called directly, so XLog's level filter does not apply.
 */
public class IDLog {

    public static void d(String message) {
        Log.d(Constant.TEXT_LOG, message);
        if (MyApplication.globalFilePrinter != null) {
            MyApplication.globalFilePrinter.println(LogLevel.DEBUG, Constant.TEXT_LOG, message);
        }
    }
}
