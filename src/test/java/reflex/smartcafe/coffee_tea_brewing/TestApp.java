/*
 * Drives MainActivity under Robolectric: launch grants the Bluetooth permissions and enables the
 * adapter before building the activity, and connect then answers the activity's pending scans with
 * an SC02 device, gives its GATT one notifying characteristic and reports the connection. The
 * returned instance holds that GATT and characteristic, and send pushes packets built by packet
 * straight into the app's GATT callback. The remaining static methods click, read texts, drive the
 * latest dialog, advance the main looper's clock, walk the navigation host and poll the log file.
 */
package reflex.smartcafe.coffee_tea_brewing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.bluetooth.le.ScanSettings;

import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import reflex.smartcafe.coffee_tea_brewing.IDUtils.IDUtilityManager;

/**
 * Test helper: starts the app as a user who allowed Bluetooth would, plays an SC02 scale through
 * Robolectric's Bluetooth shadows (its packets reach MainActivity's own GATT callback), and reads
 * what the screens show.
 */
public class TestApp {
    public static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    /**
     * The GATT the app opened and the characteristic it subscribed to; send reports changes on
     * this pair.
     */
    final BluetoothGatt gatt;
    final BluetoothGattCharacteristic characteristic;

    TestApp(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        this.gatt = gatt;
        this.characteristic = characteristic;
    }

    public static ActivityController<MainActivity> launch() {
        Application application = RuntimeEnvironment.getApplication();
        // Granted and enabled before the activity is built, because it checks them while starting.
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** A scale named SC02 shows up in the scan, then accepts the connection. */
    public static TestApp connect() {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(device).setName("SC02");
        ScanResult result = new ScanResult(device, null, -50, 0);
        // Walks a copy, because a callback may stop the scan and so change the shadow's list
        // mid-walk.
        for (ScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // The app answered the scan result by connecting, so the device's first GATT is the one it
        // opened; with no registered callbacks this list would be empty.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // 0x2902 is the standard Client Characteristic Configuration descriptor, the one a client
        // writes to enable notifications.
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        // Reporting the connection lets the app discover the service and subscribe; idling runs
        // those callbacks before returning.
        shadowOf(gatt).notifyConnection(ADDRESS);
        ShadowLooper.idleMainLooper();
        return new TestApp(gatt, characteristic);
    }

    /** An SC02 packet: weight in grams (one decimal), battery 90 %, capacity in kilograms. */
    public static byte[] packet(double grams, int capacityKg) {
        // Weight travels as tenths of a gram in three big-endian bytes: 250.0 g gives 2500, bytes
        // 0x00 0x09 0xC4; -12.5 g gives -125, whose low 24 bits are 0xFF 0xFF 0x83.
        int tenths = (int) Math.round(grams * 10);
        // Capacity fills the last two bytes, high byte first: 5 kg gives 0x00 0x05.
        return new byte[]{(byte) 0xCA, 0x10, 0x0F, 0x02, 0x02, (byte) (tenths >> 16), (byte) (tenths >> 8), (byte) tenths,
                90, (byte) (capacityKg >> 8), (byte) capacityKg};
    }

    public void send(byte[] packet) {
        // Calls the callback the app registered, as a real notification would, then idles so the
        // screen updates before the caller reads it.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, packet);
        ShadowLooper.idleMainLooper();
    }

    public void send(double grams) {
        send(packet(grams, 5));
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Lets that many seconds pass, a second at a time, so each timer tick runs in its second. */
    public static void passSeconds(int seconds) {
        for (int i = 0; i < seconds; i++) {
            // Advancing one second per loop runs each timer posted for that second before later
            // ones fall due.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    /** Lets animations such as the drawer's run to their end: they move only when drawn. */
    public static void settle(Activity activity) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Thirty frames of 16 ms, about half a second, each drawn first so animations advance.
        for (int i = 0; i < 30; i++) {
            activity.getWindow().getDecorView().draw(canvas);
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    public static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into the latest dialog's text field. */
    public static void type(String text) {
        first(latestDialog().getWindow().getDecorView(), EditText.class).setText(text);
    }

    /** Picks a row of the latest dialog's list. */
    public static void pick(int position) {
        // The position doubles as the row id passed with the click.
        first(latestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search from view; gives null when no view of that type exists, and type and pick
     * then fail on that null.
     */
    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static int destination(MainActivity activity) {
        return Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    /** The rows of the showing list screen. */
    public static String rows(MainActivity activity) {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The list screen's fragment view must itself be the ListView for this cast to hold.
        ListView list = (ListView) host.getChildFragmentManager().getPrimaryNavigationFragment().getView();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            rows.append(list.getItemAtPosition(i)).append('|');
        }
        return rows.toString();
    }

    /** The log file's text once it holds the line (the file printer writes on its own thread). */
    public static String logWith(String line) throws Exception {
        File file = new File(IDUtilityManager.getSmartCafeFolderPath(), MyApplication.logFileName);
        String log = "";
        // Polls up to 50 times at 100 ms, about five seconds, and returns what was read last even
        // if the line never appeared, so the caller's check then fails.
        for (int i = 0; i < 50 && !log.contains(line); i++) {
            Thread.sleep(100);
            log = file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
        }
        return log;
    }
}
