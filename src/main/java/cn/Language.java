package cn;

/**
 * A language of the reports and mails: those that Translator has.
 */
public class Language {

	/**
	 * The order is that of getAvailableLanguages, which hands out this very array, so callers must
	 * not change it.
	 */
	private static final Language[] languages = {
		new Language("da", "Dansk"), new Language("de", "Deutsch"), new Language("en", "English"),
		new Language("fr", "Français"), new Language("tr", "Türkçe")
	};

	/** Lower-case ISO-639-1 code. */
	public final String isoString;
	public final String title;

	private Language(String isoString, String title) {
		this.isoString = isoString;
		this.title = title;
	}

	public static Language[] getAvailableLanguages() {
		return languages;
	}

	/** The language of the ISO code; null or an unknown code gives the fallback language. */
	public static Language getLanguage(String iso) {
		for (Language language : languages) {
			// equalsIgnoreCase(null) is false, so a null iso falls through to the fallback.
			if (language.isoString.equalsIgnoreCase(iso)) return language;
		}
		return getFallbackLanguage();
	}

	public static Language getFallbackLanguage() {
		return getLanguage(Config.getFallbackLanguageISO());
	}

	public static boolean isLanguageAvailable(String iso) {
		// Lower-cased because the codes are lower-case; the answer comes from Translator, not from
		// this list.
		return iso != null && Translator.isLanguageAvailable(iso.toLowerCase());
	}

	@Override
	public String toString() {
		return isoString;
	}
}
