package de.dorrovia.dailypower.fragments.settings;

/**
 * A translation the server offers. Gson fills the fields from the JSON keys name, language and
 * code.
 */
public class Translation {

    private final String name;
    private final String language;
    private final String code;

    public Translation(String name, String language, String code) {
        this.name = name;
        this.language = language;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * The code the server knows the translation by. It is what the user stores and sends.
     */
    public String getCode() {
        return code;
    }
}
