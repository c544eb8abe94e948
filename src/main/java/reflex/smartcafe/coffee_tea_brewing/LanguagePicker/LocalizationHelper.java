package reflex.smartcafe.coffee_tea_brewing.LanguagePicker;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

import reflex.smartcafe.coffee_tea_brewing.Constant;

public class LocalizationHelper {

    /**
     * The string in the language saved under Constant.PREF_LANG_CODE, or in the device's
     * language when none is saved.
     */
    public static String getLocalizedString(Context context, int resId) {
        String langCode = context.getSharedPreferences(Constant.APP_PREF, Context.MODE_PRIVATE)
                .getString(Constant.PREF_LANG_CODE, "");
        if (langCode.isEmpty()) {
            return context.getString(resId);
        }
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(new Locale(langCode));
        return context.createConfigurationContext(config).getString(resId);
    }
}
