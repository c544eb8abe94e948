/*
 * Runs query() once when the view is created, binding "0" to its placeholder. Each row becomes one
 * line through rowText(), and the lines are shown in a plain ListView. RecordingListFragment
 * reuses this flow by overriding only those two methods, so each pair must keep its column indices
 * in step with its select list.
 */
package reflex.smartcafe.coffee_tea_brewing.SmartCafe;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import reflex.smartcafe.coffee_tea_brewing.MainActivity;

/**
 * Lists the saved recipes that are not deleted: name, coffee, water and ratio.
 */
public class RecipeListFragment extends Fragment {

    String query() {
        return "select name, coffee, coffee_unit, water, water_unit, ratio from local_recipes where isDeleted = ?";
    }

    String rowText(Cursor cursor) {
        // Columns are read by index, so they must follow the select order in query().
        return String.format("%s\ncoffee %s %s, water %s %s, ratio %s", cursor.getString(0), cursor.getString(1),
                cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity activity = (MainActivity) getActivity();
        activity.showBackButton(true);

        ArrayList<String> rows = new ArrayList<>();
        // The string "0" is compared with the INTEGER column isDeleted. SQLite's column affinity
        // turns it into 0, so only rows with isDeleted 0 are listed.
        Cursor cursor = activity.dbManager.getReadableDatabase().rawQuery(query(), new String[]{"0"});
        while (cursor.moveToNext()) {
            rows.add(rowText(cursor));
        }
        cursor.close();

        ListView listView = new ListView(activity);
        listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
        return listView;
    }
}
