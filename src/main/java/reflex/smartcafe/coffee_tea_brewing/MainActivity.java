/*
 * Sets up the preferences, database, toolbar and drawer on creation, then works through Bluetooth
 * start-up: permissions, enabling the adapter, an LE scan for a device named SC02 and a GATT
 * connection. After service discovery, notifications are switched on for every notifying
 * characteristic. Each packet is copied, handed to the UI thread, decoded by
 * sc02ScaleReadValueForCharacteristic and passed to the registered ActivityListener. Connection,
 * unit and language changes reach the same listener. It stays null until a screen registers, so
 * every call to it is guarded.
 */
package reflex.smartcafe.coffee_tea_brewing;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.UUID;

import reflex.smartcafe.coffee_tea_brewing.CountryPicker.CountryPickerDialog;
import reflex.smartcafe.coffee_tea_brewing.Database.DBManager;
import reflex.smartcafe.coffee_tea_brewing.LanguagePicker.LanguagePickerDialog;
import reflex.smartcafe.coffee_tea_brewing.LanguagePicker.LocalizationHelper;
import reflex.smartcafe.coffee_tea_brewing.SmartCafe.BrewingFragment;
import reflex.smartcafe.coffee_tea_brewing.SmartCafe.SmartCafeFragment;

/**
 * Hosts the screens (navigation graph) under the toolbar, with the Region and Language drawer,
 * and links to the SC02 scale over Bluetooth LE. The showing screen registers itself as the
 * ActivityListener and gets the readings, the connection state and language changes.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The standard Bluetooth Client Characteristic Configuration descriptor; writing the
     * notification value to it makes the scale push updates.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public Toolbar toolbar;
    public DrawerLayout drawerLayout;
    public SharedPreferences preferences;
    public DBManager dbManager;
    /**
     * Written on the GATT callback thread and read inside the runnable posted to the UI thread.
     */
    public Boolean isConnected = false;
    public String deviceConnected = "";
    /**
     * Restored from the saved last unit, 0 when none was saved; convertUnit changes it in memory.
     */
    public int currentUnitType;
    public int readingDecimal;

    ActivityListener activityListener;
    BluetoothAdapter bluetoothAdapter;
    /**
     * Stays set once connectGatt returns, which keeps the scan callback from connecting a second
     * device.
     */
    BluetoothGatt bluetoothGatt;
    /**
     * Address of the scale the scan picked; it is appended to the per-scale preference keys.
     */
    String deviceAddress = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences(Constant.APP_PREF, Context.MODE_PRIVATE);
        dbManager = new DBManager(this);
        currentUnitType = preferences.getInt("reflex.smartcafe.coffee_tea_brewing_last_unit", 0);

        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);

        ListView drawerList = findViewById(R.id.drawer_list);
        // The labels are localized once, here. Position 0 opens the Region dialog and any other
        // position the Language dialog.
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new String[]{
                LocalizationHelper.getLocalizedString(this, R.string.menu_region),
                LocalizationHelper.getLocalizedString(this, R.string.menu_language)}));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawers();
                if (position == 0) {
                    CountryPickerDialog.show(MainActivity.this);
                } else {
                    LanguagePickerDialog.show(MainActivity.this);
                }
            }
        });

        startBluetooth();
    }

    public void setActivityListener(ActivityListener activityListener) {
        this.activityListener = activityListener;
    }

    public void showBackButton(boolean show) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(show);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts as the Back key, so it returns to the previous screen.
        onBackPressed();
        return true;
    }

    public void setDrawerLocked(boolean locked) {
        // LOCK_MODE_LOCKED_CLOSED closes the drawer and stops swipes from opening it.
        drawerLayout.setDrawerLockMode(locked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * The showing screen relabels itself, after a language or region choice.
     */
    public void languageDidChange() {
        if (activityListener != null) {
            activityListener.languageDidChange();
        }
    }

    public boolean isChinaSpecific() {
        String region = preferences.getString(Constant.PREF_COUNTRY, "");
        return Constant.isChinaOnlyBuild || region.equals("中国") || region.equals("香港 (英語)") || region.equals("台灣");
    }

    /**
     * Makes unitType the unit of the readings and has the showing screen redraw in it.
     */
    public void convertUnit(int unitType, boolean isUserChoice, String fieldName) {
        currentUnitType = unitType;
        // Only these two screens are told to redraw in the new unit. With any other listener, or
        // none, the display stays as it is while currentUnitType still changes.
        if (activityListener instanceof SmartCafeFragment) {
            ((SmartCafeFragment) activityListener).changeUnit(unitType);
        } else if (activityListener instanceof BrewingFragment) {
            ((BrewingFragment) activityListener).changeUnit(unitType);
        }
    }

    /**
     * The account service is a sign-in service and is not part of this app: the connected
     * scale's capacity is kept under its address instead.
     */
    public void performMacPosting(String capacity) {
        // Example: capacity "3000" is stored under "scale_capacity_" followed by the connected
        // scale's address.
        putIfChanged("scale_capacity_" + deviceAddress, capacity);
    }

    /**
     * Keeps the signed-in user (Constant.App_User_ID) with the connected scale's address.
     */
    public void checkForUserToMac() {
        putIfChanged("scale_user_" + deviceAddress, preferences.getString(Constant.App_User_ID, ""));
    }

    private void putIfChanged(String key, String value) {
        // The null default makes the first write for a key always happen; writing a value equal to
        // the stored one skips the editor.
        if (!value.equals(preferences.getString(key, null))) {
            preferences.edit().putString(key, value).apply();
        }
    }

    /**
     * An SC02 packet: byte 0 is 0xCA; bytes 5-7 the signed weight in tenths of a gram; byte 8 the
     * battery in percent; bytes 9-10 the capacity in kilograms. Other packets are ignored.
     */
    public void sc02ScaleReadValueForCharacteristic(byte[] data, String address) {
        // Eleven bytes is the least that holds indices 0 to 10; shorter packets, or a different
        // first byte, are dropped silently.
        if (data == null || data.length < 11 || (data[0] & 0xFF) != 0xCA) {
            return;
        }
        // Only the top byte keeps its sign, so the 24-bit value is signed. 0x00 0x01 0xF4 gives
        // 500, shown as 50.0 g; 0xFF 0xFF 0x9C gives -100, shown as -10.0 g.
        int weightInTenths = (data[5] << 16) | ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
        int battery = data[8] & 0xFF;
        // Example: bytes 9-10 of 0x00 0x03 give 3 kg, passed on as 3000 g.
        int capacityInGram = (((data[9] & 0xFF) << 8) | (data[10] & 0xFF)) * 1000;
        readingDecimal = 1;
        if (activityListener != null) {
            activityListener.notificationBatteryStatusUpdate(battery);
            activityListener.notificationWeightReadingUpdate(weightInTenths / 10f, address, capacityInGram);
        }
    }

    /**
     * Asks for the Bluetooth permissions, then for Bluetooth to be on, then scans for the scale.
     */
    void startBluetooth() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            return;
        }
        // Android 12 (API 31) and later need the scan and connect permissions; older versions need
        // fine location for LE scans.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : permissions) {
            // A single missing permission is enough to request the whole set and stop.
            // onRequestPermissionsResult calls back into this method when the first result is a
            // grant.
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, Constant.REQUEST_DISCOVERY);
                return;
            }
        }
        if (!bluetoothAdapter.isEnabled()) {
            // The system enable prompt answers in onActivityResult, which reruns this method when
            // Bluetooth was turned on.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Constant.REQUEST_ENABLE_BT);
            return;
        }
        // The scan has no filter; scanCallback picks the scale by its name.
        bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Constant.REQUEST_DISCOVERY && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startBluetooth();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constant.REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
            startBluetooth();
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // The first SC02 seen while no connection exists wins. Scanning stops before
            // connecting, and later results are ignored because bluetoothGatt is then set.
            if (bluetoothGatt == null && "SC02".equals(device.getName())) {
                bluetoothAdapter.getBluetoothLeScanner().stopScan(this);
                deviceConnected = device.getName();
                deviceAddress = device.getAddress();
                // autoConnect false asks for a direct connection attempt now rather than waiting
                // for the device in the background.
                bluetoothGatt = device.connectGatt(MainActivity.this, false, gattCallback);
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Every state other than connected, including connecting, counts as not connected.
            isConnected = newState == BluetoothProfile.STATE_CONNECTED;
            if (isConnected) {
                // Service discovery starts only after a connect; its result arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
            }
            // GATT callbacks arrive on a Binder thread, so the listener, which updates views, is
            // called on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activityListener != null) {
                        activityListener.updateBlueToothStatus(isConnected);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    // Each notifying characteristic is switched on both locally and on the device
                    // through its configuration descriptor. A characteristic without that
                    // descriptor gets only the local switch.
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        gatt.setCharacteristicNotification(characteristic, true);
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                        if (descriptor != null) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(descriptor);
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Android 13 and later deliver the value as a parameter. Older versions call the
            // two-argument overload below, which reads it from the characteristic.
            readPacket(gatt, value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            readPacket(gatt, characteristic.getValue());
        }

        private void readPacket(final BluetoothGatt gatt, byte[] packet) {
            // Copied because the array may be reused by the next notification before the posted
            // runnable runs.
            final byte[] value = packet.clone();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Decoding and the listener calls run on the UI thread, with the address of
                    // the device that sent the packet.
                    sc02ScaleReadValueForCharacteristic(value, gatt.getDevice().getAddress());
                }
            });
        }
    };
}
