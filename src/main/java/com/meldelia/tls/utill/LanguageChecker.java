/*
 * True when the default locale's ISO 639-2 language code is Swedish.
 */
package com.meldelia.tls.utill;

import java.util.Locale;

public class LanguageChecker {
    public static boolean isSwedishEnabled()
    {
        return Locale.getDefault().getISO3Language().equalsIgnoreCase("SWE");
    }
}
