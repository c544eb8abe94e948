package reflex.smartcafe.coffee_tea_brewing.SmartCafe;

import android.database.Cursor;

/**
 * Lists the saved brews that are not deleted: date and weight.
 */
public class RecordingListFragment extends RecipeListFragment {

    @Override
    String query() {
        return "select date, flow_weight from local_recording where isDeleted = ?";
    }

    @Override
    String rowText(Cursor cursor) {
        return String.format("%s\n%s", cursor.getString(0), cursor.getString(1));
    }
}
