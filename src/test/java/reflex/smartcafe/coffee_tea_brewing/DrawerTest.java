/*
 * Exercises the drawer's Region and Language dialogs, and CountryAdapter directly. The helpers
 * reach into the shown dialog's custom view, type search text, list the visible region names
 * between "|" marks and tap a region by name. Results are checked through the saved preferences,
 * the scale screen's unit list and the drawables and colors of adapter rows.
 */
package reflex.smartcafe.coffee_tea_brewing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static reflex.smartcafe.coffee_tea_brewing.TestApp.click;
import static reflex.smartcafe.coffee_tea_brewing.TestApp.latestDialog;
import static reflex.smartcafe.coffee_tea_brewing.TestApp.pick;
import static reflex.smartcafe.coffee_tea_brewing.TestApp.text;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import reflex.smartcafe.coffee_tea_brewing.CountryPicker.CountryAdapter;
import reflex.smartcafe.coffee_tea_brewing.CountryPicker.CountryObject;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    MainActivity activity;

    @Before
    public void setUp() {
        activity = TestApp.launch().get();
    }

    void openDrawerItem(int position) {
        ((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    ViewGroup regionDialog() {
        // The custom panel's first child is the LinearLayout built by CountryPickerDialog: child 0
        // is the search field and child 1 the list.
        return (ViewGroup) ((ViewGroup) latestDialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
    }

    String search(String text) {
        TestApp.type(text);
        ListView list = (ListView) regionDialog().getChildAt(1);
        // The result starts and ends with "|", so an empty list gives "|" and a name can be
        // matched whole, as "|Canada|".
        StringBuilder names = new StringBuilder("|");
        for (int i = 0; i < list.getCount(); i++) {
            names.append(((CountryObject) list.getItemAtPosition(i)).getRegionName()).append('|');
        }
        return names.toString();
    }

    void pickRegion(String name) {
        openDrawerItem(0);
        ListView list = (ListView) regionDialog().getChildAt(1);
        // search("") clears the filter, so positions refer to the full list. split yields a
        // leading empty string, hence the - 1. Example: "|Canada|France|" splits to "", "Canada",
        // "France"; France is index 2, which is row 1.
        int position = Arrays.asList(search("").split("\\|")).indexOf(name) - 1;
        list.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    int scaleUnitCount() {
        click(activity, R.id.btnUnitChange_cafe);
        return ((ListView) latestDialog().findViewById(R.id.listview)).getCount();
    }

    static int imageOf(View row) {
        // Robolectric's shadow reports the resource id the row's flag drawable was created from.
        return shadowOf(((ImageView) row.findViewById(R.id.imgRegion)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void regionIsSearchedPickedAndSetsTheUnits() {
        openDrawerItem(0);
        String found = search("an");
        assertTrue(found.contains("|Canada|") && found.contains("|France|") && found.contains("|Deutschland|"));
        for (String name : found.substring(1).split("\\|")) {
            // The filter ignores case and matches anywhere in the name, so every result contains
            // "an" in lower case.
            assertTrue(name.toLowerCase(Locale.ROOT).contains("an"));
        }
        assertEquals("|", search("xyz"));
        pickRegion("台灣");
        assertEquals("台灣", activity.preferences.getString(Constant.PREF_COUNTRY, ""));
        // The saved region decides the scale screen's unit list: 29 units here, the last being Jin
        // (Hong Kong), and 20 after France.
        assertEquals(29, scaleUnitCount());
        assertEquals("Jin (Hong Kong)", ((ListView) latestDialog().findViewById(R.id.listview)).getItemAtPosition(28));

        openDrawerItem(0);
        ListView list = (ListView) regionDialog().getChildAt(1);
        // Row 42 holds the region just saved, which CountryPickerDialog pre-marks, so its flag is
        // the selected drawable.
        assertEquals(R.drawable.taiwan_taipei_select, imageOf(list.getAdapter().getView(42, null, list)));
        pickRegion("France");
        assertEquals(20, scaleUnitCount());
    }

    @Test
    public void shortListHasFifteenRegionsWithAustriasFlag() {
        // commit() writes synchronously, so the value is stored before the adapter is built.
        activity.getSharedPreferences("smartchefPref", Context.MODE_PRIVATE).edit().putString(Constant.PREF_LOGIN, "ww").commit();
        CountryAdapter adapter = new CountryAdapter(activity, 11, new ArrayList<JSONObject>(), false);
        assertEquals(15, adapter.getCount());
        assertEquals("Österreich", ((CountryObject) adapter.getItem(11)).getRegionName());
        // The row at the index passed to the constructor, 11, shows the selected flag, while row 0
        // shows the plain one.
        assertEquals(R.drawable.austria_select, imageOf(adapter.getView(11, null, null)));
        assertEquals(R.drawable.usa, imageOf(adapter.getView(0, null, null)));
    }

    @Test
    public void onlineRowsShowEnglishAndDeviceLanguageNames() throws Exception {
        Locale device = Locale.getDefault();
        // The default locale is set to German so the subtitle uses each entry's "de" name; the
        // finally block restores it for later tests.
        Locale.setDefault(Locale.GERMANY);
        Glide.with(activity).pauseRequests(); // the flag images are not fetched in tests
        try {
            CountryAdapter adapter = new CountryAdapter(activity, 0, new ArrayList<JSONObject>(), false);
            // The entries give a flag as an array, as a string, and not at all, and Spain has no
            // "de" name.
            adapter.reload(new ArrayList<>(Arrays.asList(
                    new JSONObject("{\"en\":\"Austria\",\"de\":\"Österreich\",\"flag\":[\"at.png\"]}"),
                    new JSONObject("{\"en\":\"Germany\",\"de\":\"Deutschland\",\"flag\":\"de.png\"}"),
                    new JSONObject("{\"en\":\"Spain\"}"))), true, 1);
            assertEquals(3, adapter.getCount());
            View row = adapter.getView(0, null, null);
            assertEquals("Austria", ((TextView) row.findViewById(R.id.txtRegion)).getText().toString());
            assertEquals("Österreich", ((TextView) row.findViewById(R.id.txtSub_Title)).getText().toString());
            assertEquals(Color.TRANSPARENT, ((ColorDrawable) row.findViewById(R.id.view_row).getBackground()).getColor());
            assertEquals("Spain", ((TextView) adapter.getView(2, row, null).findViewById(R.id.txtRegion)).getText().toString());

            adapter.filter("GERM");
            // Matching ignores case: "GERM" keeps only Germany, and "" brings all three entries
            // back.
            assertEquals(1, adapter.getCount());
            adapter.filter("");
            assertEquals(3, adapter.getCount());
            // Entry 1, the index passed to reload, keeps its selected color after filtering.
            assertEquals(Color.parseColor("#33A5FF"), ((ColorDrawable) adapter.getView(1, null, null).findViewById(R.id.view_row).getBackground()).getColor());
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void languageRelabelsTheScreenAndStays() {
        openDrawerItem(1);
        pick(1);
        // Index 1 of the language list is Deutsch, so code "de" is saved and the scale screen
        // relabels at once.
        assertEquals("de", activity.preferences.getString(Constant.PREF_LANG_CODE, ""));
        assertEquals("Setzen", text(activity, R.id.btnSet_cafe));
        assertEquals("Tara/Null", text(activity, R.id.btnTareZero_cafe));
        // A fresh launch still shows German, since the code stays in the preferences.
        activity = TestApp.launch().get();
        assertEquals("Brühen starten", text(activity, R.id.btnStartBrewing));
    }
}
