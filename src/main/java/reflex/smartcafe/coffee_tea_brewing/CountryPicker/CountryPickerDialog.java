/*
 * Builds the Region dialog for the given MainActivity. It makes an adapter of the built-in regions
 * with the saved region pre-marked, puts a search field above a list, and wires listeners to the
 * created dialog. Typing refilters the adapter after each edit. A tap marks the row, writes its
 * name to the preferences and closes the dialog. Only then does it call languageDidChange, so the
 * showing screen already reads the new region when it relabels.
 */
package reflex.smartcafe.coffee_tea_brewing.CountryPicker;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;

import java.util.ArrayList;

import reflex.smartcafe.coffee_tea_brewing.Constant;
import reflex.smartcafe.coffee_tea_brewing.LanguagePicker.LocalizationHelper;
import reflex.smartcafe.coffee_tea_brewing.MainActivity;
import reflex.smartcafe.coffee_tea_brewing.R;

/**
 * The Region dialog: a search field over the built-in regions. A tap saves the region's name
 * under Constant.PREF_COUNTRY and has the showing screen relabel itself.
 */
public class CountryPickerDialog {

    public static void show(final MainActivity activity) {
        final CountryAdapter adapter = new CountryAdapter(activity, -1, new ArrayList<JSONObject>(), false);
        String savedRegion = activity.preferences.getString(Constant.PREF_COUNTRY, "");
        // Matching is by exact name, so a row is pre-marked only when the saved string equals its
        // region name; each match calls didSelectItem.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((CountryObject) adapter.getItem(i)).getRegionName().equals(savedRegion)) {
                adapter.didSelectItem(i);
            }
        }

        EditText search = new EditText(activity);
        search.setHint(LocalizationHelper.getLocalizedString(activity, R.string.search_hint));
        ListView listView = new ListView(activity);
        listView.setAdapter(adapter);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(search);
        layout.addView(listView);

        // The dialog is created before the listeners because the item-click listener captures this
        // reference to dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(LocalizationHelper.getLocalizedString(activity, R.string.menu_region))
                .setView(layout)
                .create();

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                adapter.filter(s.toString());
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.didSelectItem(position);
                CountryObject region = (CountryObject) adapter.getItem(position);
                // apply() updates the in-memory preferences at once, so languageDidChange below
                // already sees the new region even before the write reaches disk.
                activity.preferences.edit().putString(Constant.PREF_COUNTRY, region.getRegionName()).apply();
                dialog.dismiss();
                activity.languageDidChange();
            }
        });
        dialog.show();
    }
}
