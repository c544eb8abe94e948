package reflex.smartcafe.coffee_tea_brewing;

import android.app.Application;

import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.flattener.Flattener2;
import com.elvishew.xlog.printer.AndroidPrinter;
import com.elvishew.xlog.printer.Printer;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.printer.file.naming.ChangelessFileNameGenerator;

import java.util.Date;

import reflex.smartcafe.coffee_tea_brewing.IDUtils.IDUtilityManager;

public class MyApplication extends Application {

	public static String logFileName;
	public static Printer globalFilePrinter;

	/**
	 * 48 hours in milliseconds: 1000 × 60 × 60 × 48 = 172,800,000. This fits in int arithmetic
	 * before it is widened to long.
	 */
	private static final long MAX_TIME = 1000 * 60 * 60 * 48;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set it during creation as you may want to print logs while
		// the application is being initialized
		initXlog();
	}

	private void initXlog() {

		// Date.toString() with spaces removed gives each process start its own file name, to
		// one-second resolution. The name keeps the colons of the time.
		logFileName = "SmartCafe-" + new Date().toString().replaceAll(" ", "") + "-Log.txt";
		// By the rule below, LogLevel.NONE filters every level, so XLog calls reach neither
		// printer.
		LogConfiguration config = new LogConfiguration.Builder()
				.logLevel(LogLevel.NONE)                 // Specify log level, logs below this level won't be printed
				.tag(getString(R.string.app_name))
				.build();

		Printer androidPrinter = new AndroidPrinter(); // Printer that print the log using android.util.Log

		FilePrinter filePrinter = new FilePrinter
				.Builder(IDUtilityManager.getSmartCafeFolderPath())
				.fileNameGenerator(new ChangelessFileNameGenerator(logFileName))
				.flattener(new Flattener2() {
					// The file gets only the message text: no time, level or tag.
					@Override
					public CharSequence flatten(long timeMillis, int level, String tag, String message) {
						return message;
					}
				})
				.build();

		XLog.init(config, androidPrinter,
				filePrinter);

		// Holds the same FilePrinter instance XLog was initialised with.
		globalFilePrinter = filePrinter;
	}
}
