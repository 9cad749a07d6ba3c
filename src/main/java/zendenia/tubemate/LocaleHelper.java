/*
 * Makes a context whose resources resolve in a chosen locale.
 */
package zendenia.tubemate;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LocaleHelper {

    /** A context whose resources resolve in the given locale; null keeps the context as it is. */
    public static Context wrap(Context context, Locale locale) {
        if (locale == null) return context;
        // This also changes the process-wide default locale, which affects formatting everywhere.
        Locale.setDefault(locale);
        // Copied so the original context's configuration stays unchanged.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
