/*
 * Reduces a language-country tag to one of a fixed set of supported codes, falling back to EN-US.
 * currentLocale builds the tag from the default Locale. mapLocale upper-cases it, turns
 * underscores into hyphens and looks it up in a static table, so "en_GB" and "en-GB" both work.
 */
package com.evlalix.sync.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LocaleMapper {

    /**
     * Keys are upper case with a hyphen, and every value also appears as a key mapping to itself,
     * so mapping an already mapped code leaves it unchanged. The map is public and can be changed
     * at runtime.
     */
    public static final Map<String, String> LOCALE_MAP;

    static {
        LOCALE_MAP = new HashMap<String, String>();

        // Chinese
        LOCALE_MAP.put("ZH-CN", "ZH-CN");
        LOCALE_MAP.put("ZH-SG", "ZH-CN");
        // Hong Kong and Macau go to ZH-TW, while Singapore goes to ZH-CN.
        LOCALE_MAP.put("ZH-HK", "ZH-TW");
        LOCALE_MAP.put("ZH-MO", "ZH-TW");
        LOCALE_MAP.put("ZH-TW", "ZH-TW");

        // Danish
        LOCALE_MAP.put("DA-DK", "DA-DK");

        // Dutch
        LOCALE_MAP.put("NL-NL", "NL-NL");
        LOCALE_MAP.put("NL-BE", "NL-NL");

        // English
        LOCALE_MAP.put("EN-AU", "EN-US");
        LOCALE_MAP.put("EN-BZ", "EN-US");
        LOCALE_MAP.put("EN-CA", "EN-US");
        LOCALE_MAP.put("EN-CB", "EN-US");
        LOCALE_MAP.put("EN-IE", "EN-US");
        LOCALE_MAP.put("EN-JM", "EN-US");
        LOCALE_MAP.put("EN-NZ", "EN-US");
        LOCALE_MAP.put("EN-PH", "EN-US");
        LOCALE_MAP.put("EN-ZA", "EN-US");
        LOCALE_MAP.put("EN-TT", "EN-US");
        // British English has no target of its own and maps to EN-US like the other English
        // regions.
        LOCALE_MAP.put("EN-GB", "EN-US");
        LOCALE_MAP.put("EN-US", "EN-US");
        LOCALE_MAP.put("EN-ZW", "EN-US");

        // French
        LOCALE_MAP.put("FR-FR", "FR-FR");
        LOCALE_MAP.put("FR-BE", "FR-FR");
        LOCALE_MAP.put("FR-LU", "FR-FR");
        LOCALE_MAP.put("FR-CH", "FR-FR");
        LOCALE_MAP.put("FR-MC", "FR-FR");

        // Canadian French keeps its own target, unlike the other French regions.
        LOCALE_MAP.put("FR-CA", "FR-CA");

        // German
        LOCALE_MAP.put("DE-DE", "DE-DE");
        LOCALE_MAP.put("DE-AT", "DE-DE");
        LOCALE_MAP.put("DE-LI", "DE-DE");
        LOCALE_MAP.put("DE-LU", "DE-DE");
        LOCALE_MAP.put("DE-CH", "DE-DE");

        // Italian
        LOCALE_MAP.put("IT-IT", "IT-IT");
        LOCALE_MAP.put("IT-CH", "IT-IT");

        // Japanese
        LOCALE_MAP.put("JA-JP", "JA-JP");

        // Korean
        LOCALE_MAP.put("KO-KR", "KO-KR");

        // Norwegian
        LOCALE_MAP.put("NB-NO", "NB-NO");
        LOCALE_MAP.put("NN-NO", "NB-NO");

        // Polish
        LOCALE_MAP.put("PL-PL", "PL-PL");

        // Portuguese
        LOCALE_MAP.put("PT-PT", "PT-PT");
        // Brazilian Portuguese keeps a target separate from PT-PT.
        LOCALE_MAP.put("PT-BR", "PT-BR");

        // Russian
        LOCALE_MAP.put("RU-RU", "RU-RU");
        LOCALE_MAP.put("RU-MO", "RU-RU");

        // Spanish
        LOCALE_MAP.put("ES-ES", "ES-ES");
        LOCALE_MAP.put("ES-AR", "ES-ES");
        LOCALE_MAP.put("ES-BO", "ES-ES");
        LOCALE_MAP.put("ES-CL", "ES-ES");
        LOCALE_MAP.put("ES-CO", "ES-ES");
        LOCALE_MAP.put("ES-CR", "ES-ES");
        LOCALE_MAP.put("ES-DO", "ES-ES");
        LOCALE_MAP.put("ES-EC", "ES-ES");
        LOCALE_MAP.put("ES-GT", "ES-ES");
        LOCALE_MAP.put("ES-HN", "ES-ES");
        LOCALE_MAP.put("ES-MX", "ES-ES");
        LOCALE_MAP.put("ES-NI", "ES-ES");
        LOCALE_MAP.put("ES-PA", "ES-ES");
        LOCALE_MAP.put("ES-PE", "ES-ES");
        LOCALE_MAP.put("ES-PR", "ES-ES");
        LOCALE_MAP.put("ES-PY", "ES-ES");
        LOCALE_MAP.put("ES-SV", "ES-ES");
        LOCALE_MAP.put("ES-UY", "ES-ES");
        LOCALE_MAP.put("ES-VE", "ES-ES");

        // Swedish
        LOCALE_MAP.put("SV-SE", "SV-SE");
        LOCALE_MAP.put("SV-FI", "SV-SE");

        // Turkish
        LOCALE_MAP.put("TR-TR", "TR-TR");
    }

    public static String currentLocale() {
        Locale curLocale = Locale.getDefault();
        // Joins language and country as Locale reports them, e.g. "en-GB"; a default with no
        // country gives "en-", which mapLocale turns into EN-US.
        return String.format("%s-%s", curLocale.getLanguage(), curLocale.getCountry());
    }

    /**
     * A null argument throws at toUpperCase.
     */
    public static String mapLocale(String fullLocale) {
        // Upper-casing with Locale.US keeps the key independent of the default locale's case
        // rules, where a Turkish default would turn "i" into a dotted capital; e.g. "pt_br"
        // becomes "PT-BR", which maps to itself.
        String key = fullLocale.toUpperCase(Locale.US).replaceAll("_", "-");
        String locale = LOCALE_MAP.get(key);

        // Any tag not in the table, such as a bare "de" or "el-GR", falls back to EN-US.
        if (locale == null) {
            locale = "EN-US";
        }
        return locale;
    }

}
