package reflex.smartcafe.coffee_tea_brewing.LanguagePicker;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import reflex.smartcafe.coffee_tea_brewing.Constant;
import reflex.smartcafe.coffee_tea_brewing.MainActivity;
import reflex.smartcafe.coffee_tea_brewing.R;

/**
 * The Language dialog: the languages the app has strings for. A tap saves the language's code
 * under Constant.PREF_LANG_CODE and has the showing screen relabel itself.
 */
public class LanguagePickerDialog {

    static final String[] LANGUAGE_NAMES = {"English", "Deutsch"};
    static final String[] LANGUAGE_CODES = {"en", "de"};

    public static void show(final MainActivity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(LocalizationHelper.getLocalizedString(activity, R.string.menu_language))
                .setItems(LANGUAGE_NAMES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.preferences.edit().putString(Constant.PREF_LANG_CODE, LANGUAGE_CODES[which]).apply();
                        activity.languageDidChange();
                    }
                })
                .show();
    }
}
