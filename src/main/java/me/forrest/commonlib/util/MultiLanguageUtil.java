package me.forrest.commonlib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.core.os.ConfigurationCompat;

import java.util.Locale;

/**
 * The app's language: type 0 follows the system, 1 English, 2 Chinese; kept across starts.
 * The application calls {@link #init(Context)}; every activity wraps its base context with
 * {@link #attachBaseContext(Context)}.
 */
public class MultiLanguageUtil {

    private static final int TYPE_FOLLOW_SYSTEM = 0;
    private static final int TYPE_ENGLISH = 1;
    private static final int TYPE_CHINESE = 2;

    private static final String SP_NAME = "multi_language";
    private static final String KEY_TYPE = "language_type";

    private static MultiLanguageUtil instance;

    private final Context context;
    private int languageType;

    private MultiLanguageUtil(Context context) {
        this.context = context;
        languageType = prefs().getInt(KEY_TYPE, TYPE_FOLLOW_SYSTEM);
    }

    /** Loads the saved type and applies it to the application's resources. */
    public static void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        instance = new MultiLanguageUtil(app);
        instance.applyToApplication();
    }

    public static MultiLanguageUtil getInstance() {
        return instance;
    }

    /** For Activity.attachBaseContext: a context whose configuration has the chosen locale. */
    public static Context attachBaseContext(Context base) {
        if (instance == null) init(base);
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(instance.getLanguageLocale());
        return base.createConfigurationContext(config);
    }

    public int getLanguageType() {
        return languageType;
    }

    /** Locale.SIMPLIFIED_CHINESE for Chinese, Locale.ENGLISH for English, else the system's locale. */
    public Locale getLanguageLocale() {
        return localeOf(languageType);
    }

    /** True when the locale of that type differs from the one the context shows. */
    public boolean needUpdateLocale(Context context, int type) {
        Locale wanted = localeOf(type);
        Locale shown = ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
        return !wanted.getLanguage().equals(shown.getLanguage())
                || !wanted.getCountry().isEmpty() && !wanted.getCountry().equals(shown.getCountry());
    }

    /** Keeps the type and applies it to the application's resources; activities started after pick it up. */
    public void updateLanguage(int type) {
        languageType = type;
        prefs().edit().putInt(KEY_TYPE, type).apply();
        applyToApplication();
    }

    @SuppressWarnings("deprecation")
    private void applyToApplication() {
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(getLanguageLocale());
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    private static Locale localeOf(int type) {
        if (type == TYPE_ENGLISH) return Locale.ENGLISH;
        if (type == TYPE_CHINESE) return Locale.SIMPLIFIED_CHINESE;
        return ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
    }
}
