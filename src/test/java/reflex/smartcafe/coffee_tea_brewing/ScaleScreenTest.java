/*
 * Robolectric tests of the main scale screen: before each test MainActivity is launched and then a
 * simulated SC02 scale is connected, in that order because connecting answers the scan callbacks
 * the started activity has registered. Each test feeds weight packets through the scale's GATT
 * callback, clicks views and checks the shown texts, stored preferences, recipe table rows,
 * dialogs, toasts or the log file. The small helpers read the weight reading, save a recipe
 * through the name dialog, read a view of the latest dialog and count the rows of a database
 * table.
 */
package reflex.smartcafe.coffee_tea_brewing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static reflex.smartcafe.coffee_tea_brewing.TestApp.click;
import static reflex.smartcafe.coffee_tea_brewing.TestApp.latestDialog;
import static reflex.smartcafe.coffee_tea_brewing.TestApp.pick;
import static reflex.smartcafe.coffee_tea_brewing.TestApp.text;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScaleScreenTest {
    /**
     * Set again before each test; some tests relaunch and reassign both, so the helpers act on the
     * newest activity.
     */
    MainActivity activity;
    TestApp scale;

    @Before
    public void setUp() {
        activity = TestApp.launch().get();
        scale = TestApp.connect();
    }

    String reading() {
        return text(activity, R.id.tvWeightReading_Info);
    }

    /**
     * Opens the save dialog, types the name and confirms; idling the main looper lets the save and
     * the dialog it opens run before the caller checks rows or messages.
     */
    void saveRecipe(String name) {
        click(activity, R.id.btnSave_cafe);
        TestApp.type(name);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads a text view of whichever dialog opened last, so it must be called right after the
     * intended dialog appears.
     */
    String dialogText(int id) {
        return ((TextView) latestDialog().findViewById(id)).getText().toString();
    }

    /**
     * Counts rows straight from the app's own database, so it sees what a save wrote without going
     * through the screens.
     */
    long rows(String table) {
        return DatabaseUtils.queryNumEntries(activity.dbManager.getReadableDatabase(), table);
    }

    @Test
    public void startShowsTheScaleScreen() {
        assertTrue(activity.getApplication() instanceof MyApplication);
        assertTrue(MyApplication.logFileName.startsWith("SmartCafe-"));
        assertEquals("SmartCafe", activity.toolbar.getTitle().toString());
        assertEquals(R.id.smartCafeFragment, TestApp.destination(activity));
        // With no reading set yet the ratio shows its default, 1:15.
        assertEquals("1:15", text(activity, R.id.tvWeightReading_ratio));
    }

    @Test
    public void readingShowsWeightLessTareOverloadAndConnection() {
        assertEquals("CONNECTED", text(activity, R.id.tvTitle_Alert_info));
        // Connecting must have written the enable-notification value to the characteristic's
        // descriptor, which is what lets packets arrive.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(scale.gatt).getLatestWrittenBytes());
        scale.send(250.0);
        assertEquals("250.0", reading());
        // Packets from send carry a 5 kg capacity, so 5001.0 g is past the 5000 g limit and shows
        // as overload.
        scale.send(5001.0);
        assertEquals("overload", reading());
        // Set while overloaded gives water 0, so the overload text is not taken as a weight; tare
        // from there reads 0.
        click(activity, R.id.btnSet_cafe);
        assertEquals("0", text(activity, R.id.tvWeightReading_water));
        click(activity, R.id.btnTareZero_cafe);
        assertEquals("0", reading());
        // The disconnect comes through the shadow GATT, and idling runs the app's callback before
        // the status is read.
        shadowOf(scale.gatt).notifyDisconnection(TestApp.ADDRESS);
        ShadowLooper.idleMainLooper();
        assertEquals("DISCONNECTED", text(activity, R.id.tvTitle_Alert_info));
    }

    @Test
    public void packetsThatAreNotSc02AreIgnored() {
        scale.send(250.0);
        // Changing the first byte away from 0xCA makes this a packet the app must drop.
        byte[] otherHeader = TestApp.packet(100.0, 5);
        otherHeader[0] = (byte) 0xCB;
        scale.send(otherHeader);
        // Ten bytes, one fewer than packet builds, so this too must leave the reading alone.
        scale.send(new byte[]{(byte) 0xCA, 0x10, 0x0F, 0x02, 0x02, 0x00, 0x03, (byte) 0xE8, 90, 0});
        // A well-formed packet from an address other than the connected scale is dropped as well,
        // which is why 250.0 still shows.
        activity.sc02ScaleReadValueForCharacteristic(TestApp.packet(100.0, 5), "AA:BB:CC:DD:EE:02");
        assertEquals("250.0", reading());
        // Negative weights keep their sign and one decimal.
        scale.send(-12.5);
        assertEquals("-12.5", reading());
        // With a 3 kg capacity the limit is inclusive: 3000.0 shows, 3001.0 is overload.
        scale.send(TestApp.packet(3000.0, 3));
        assertEquals("3000.0", reading());
        scale.send(TestApp.packet(3001.0, 3));
        assertEquals("overload", reading());
    }

    @Test
    public void tareMakesTheReadingZero() {
        scale.send(250.0);
        // Tare shows 0 at once; the next packet, 260 g, reads 260 less the 250 g tare, 10.0.
        click(activity, R.id.btnTareZero_cafe);
        assertEquals("0", reading());
        scale.send(260.0);
        assertEquals("10.0", reading());
        // After taring again at a raw -5 g, a raw 20 g reads 20.0 and not 25.0, so this tare does
        // not keep -5 as the offset.
        scale.send(-5.0);
        click(activity, R.id.btnTareZero_cafe);
        scale.send(20.0);
        assertEquals("20.0", reading());
    }

    @Test
    public void tareOnAnEmulatorFeedsTheSamplePacket() {
        // The fingerprint is set before a fresh launch because the activity reads it while
        // starting; with it the app shows a sample reading of 100 with no scale, and tare replays
        // the sample packet, reads 0.0 and marks SC02 as connected.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11");
        activity = TestApp.launch().get();
        assertEquals("100", reading());
        click(activity, R.id.btnTareZero_cafe);
        assertEquals("0.0", reading());
        assertEquals("SC02", activity.deviceConnected);
    }

    @Test
    public void setTurnsTheReadingIntoWaterAndCoffee() {
        // 20 g at the default 1:15 gives water 20 × 15 = 300; coffee comes out 48 less, 252.
        scale.send(20.0);
        click(activity, R.id.btnSet_cafe);
        assertEquals("300", text(activity, R.id.tvWeightReading_water));
        assertEquals("252", text(activity, R.id.tvWeightReading_coffee));
        ((SeekBar) activity.findViewById(R.id.seekBar)).setProgress(10);
        // Progress 10 sets the ratio to 1:10, and the fifth grind segment is chosen before Set
        // runs again.
        assertEquals("1:10", text(activity, R.id.tvWeightReading_ratio));
        ((ViewGroup) activity.findViewById(R.id.segmentedButtonGroup)).getChildAt(4).performClick();
        click(activity, R.id.btnSet_cafe);
        // Now water is 20 × 10 = 200 and coffee 38 less, 162, so the gap between water and coffee
        // depends on the grind segment as well as the weight.
        assertEquals("200", text(activity, R.id.tvWeightReading_water));
        assertEquals("162", text(activity, R.id.tvWeightReading_coffee));
    }

    @Test
    @Config(qualifiers = "de")
    public void readingsWithADecimalCommaAreReadAsNumbers() {
        scale.send(20.0);
        assertEquals("20,0", reading());
        click(activity, R.id.btnSet_cafe);
        assertEquals("300", text(activity, R.id.tvWeightReading_water));
        click(activity, R.id.btnTareZero_cafe);
        click(activity, R.id.btnStartBrewing);
        scale.send(170.0);
        click(activity, R.id.btnTare_brew);
        assertEquals("0/300.0", text(activity, R.id.tvCentreData_brew));
    }

    @Test
    public void unitListsConvertTheReading() {
        // Row 1 of a unit list turns 500 g into 0.500 kg, both for the reading and, through its
        // own list, for the water figure.
        scale.send(500.0);
        click(activity, R.id.btnUnitChange_cafe);
        pick(1);
        assertEquals("0.500", reading());
        click(activity, R.id.btnChangeUnit_water);
        pick(1);
        assertEquals("0.500", text(activity, R.id.tvWeightReading_water));
        assertEquals("kg", text(activity, R.id.btnChangeUnit_water));
        click(activity, R.id.btnUnitChange_cafe);
        // Row 3 gives ounces: 500 g / 28.3495 = 17.637 oz.
        pick(3);
        assertEquals("17.637", reading());
        assertEquals("oz", text(activity, R.id.btnUnitChange_cafe));

        // A relaunch keeps ounces, so 100 g reads 3.527 oz; the chosen unit must be stored, not
        // only held by the activity.
        activity = TestApp.launch().get();
        scale = TestApp.connect();
        scale.send(100.0);
        assertEquals("3.527", reading());

        // commit writes synchronously, so the relaunch below reads the value 28; the reading still
        // comes out in ounces.
        activity.preferences.edit().putInt("reflex.smartcafe.coffee_tea_brewing_last_unit", 28).commit();
        activity = TestApp.launch().get();
        scale = TestApp.connect();
        scale.send(100.0);
        assertEquals("3.527", reading());
    }

    @Test
    public void infoButtonsShowTheirToast() {
        // Buttons and messages pair by index; each click must replace the latest toast with its
        // own message.
        int[] buttons = {R.id.btn_water, R.id.btn_coffee, R.id.btn_ratio, R.id.btn_grind};
        int[] messages = {R.string.cafe_msg_hot_water, R.string.cafe_msg_brew_yield, R.string.cafe_msg_ratio_grind, R.string.cafe_msg_grind_size};
        for (int i = 0; i < buttons.length; i++) {
            click(activity, buttons[i]);
            assertEquals(activity.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void saveRecipeAsksANameAndSavesIt() {
        // With no coffee set, saving shows only the refusal title and writes no row.
        click(activity, R.id.btnSave_cafe);
        assertEquals("Unable to save recipe with 0g of tea or coffee", dialogText(androidx.appcompat.R.id.alertTitle));
        assertEquals(0, rows("local_recipes"));
        scale.send(20.0);
        click(activity, R.id.btnSet_cafe);
        // An empty name saves nothing.
        saveRecipe("");
        assertEquals(0, rows("local_recipes"));
        saveRecipe("Morning");
        assertEquals("saved successfully", dialogText(android.R.id.message));
        // A name with an apostrophe must save too; each saved recipe adds one row to local_recipes
        // and one to local_recipes_merge.
        saveRecipe("Kenya's best");
        assertEquals(2, rows("local_recipes"));
        assertEquals(2, rows("local_recipes_merge"));
    }

    @Test
    public void recipeInOuncesIsSaved() {
        // With ounces chosen, 20 g gives 252 g of coffee, shown as 252 / 28.3495 ≈ 8.9 oz, and
        // that recipe still saves.
        click(activity, R.id.btnUnitChange_cafe);
        pick(3);
        scale.send(20.0);
        click(activity, R.id.btnSet_cafe);
        assertEquals("8.9", text(activity, R.id.tvWeightReading_coffee));
        saveRecipe("Ounces");
        assertEquals(1, rows("local_recipes"));
    }

    @Test
    public void recipesButtonListsTheSavedRecipes() {
        scale.send(20.0);
        click(activity, R.id.btnSet_cafe);
        saveRecipe("Morning");
        click(activity, R.id.btnRecipes_cafe);
        assertEquals(R.id.recipeListFragment, TestApp.destination(activity));
        assertEquals("Morning\ncoffee 252 g, water 300 g, ratio 1:15|", TestApp.rows(activity));
    }

    @Test
    public void savingWritesTheLogFile() throws Exception {
        scale.send(20.0);
        click(activity, R.id.btnSet_cafe);
        saveRecipe("Morning");
        // Waits until the log holds the merge success line, then the same text must also hold the
        // local success line.
        assertTrue(TestApp.logWith("saveRecipe_toLocalDB merge: success").contains("saveRecipe_toLocalDB local: success"));
    }

    @Test
    public void failedInsertSavesNothing() throws Exception {
        // Dropping the table makes the local insert fail; then nothing reaches the merge table and
        // the message dialog is empty.
        activity.dbManager.getWritableDatabase().execSQL("drop table local_recipes");
        scale.send(20.0);
        click(activity, R.id.btnSet_cafe);
        saveRecipe("Morning");
        assertTrue(TestApp.logWith("saveRecipe_toLocalDB local: Error").contains("local: Error"));
        assertEquals(0, rows("local_recipes_merge"));
        assertEquals("", dialogText(android.R.id.message));
    }

    @Test
    public void helpOpensTheHelpScreenAndMenuTheDrawer() {
        // Help starts ChatActivity; the drawer counts as open only after settle draws frames so
        // its animation can finish.
        click(activity, R.id.btnHelp_brew);
        assertEquals(ChatActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity, R.id.btnMenu_cafe);
        TestApp.settle(activity);
        assertTrue(activity.drawerLayout.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void bluetoothAsksForPermissionsThenToBeTurnedOn() {
        // Scan permission is denied and the adapter is off, and the activity is built directly
        // rather than through launch, which would grant and enable both.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity started = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Constant.REQUEST_DISCOVERY, shadowOf(started).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // Granting and passing the result back makes the activity move on to asking for Bluetooth
        // to be turned on.
        started.onRequestPermissionsResult(Constant.REQUEST_DISCOVERY, new String[]{Manifest.permission.BLUETOOTH_SCAN},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(started).getNextStartedActivity().getAction());
    }

    @Test
    public void scaleCapacityAndUserAreKeptWithItsAddress() {
        // apply updates the in-memory preferences at once, so the packet handler below already
        // sees the user id.
        activity.preferences.edit().putString(Constant.App_User_ID, "user-7").apply();
        scale.send(20.0);
        // Capacity 5000 comes from the 5 kg in the packet; both values are stored under keys
        // ending in the scale address.
        assertEquals("5000", activity.preferences.getString("scale_capacity_" + TestApp.ADDRESS, ""));
        assertEquals("user-7", activity.preferences.getString("scale_user_" + TestApp.ADDRESS, ""));
    }
}
