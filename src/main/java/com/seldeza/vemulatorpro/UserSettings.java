/*
 * Pairs a setting name with its string value, while the static fields hold the current settings
 * that MainActivity copies into default name/value entries.
 */
package com.seldeza.vemulatorpro;

class UserSettings {
    private String item_name = null;
    private String value = null;

    static boolean setting_flashSave = true;
    static boolean setting_wideScreen = true;
    static int setting_screenColor = 0;
    /**
     * Relative to external storage, which MainActivity prefixes; setting_reicastPath is used as
     * given, as an absolute path.
     */
    static String setting_romPath = "VeMUlator/roms";
    static String setting_reicastPath = "/storage/emulated/0/dc";
    static boolean setting_reicastSearch = true;
    static boolean setting_searchDownloads = true;
    static boolean setting_enableHLE = true;
    static boolean setting_enableAudio = true;

    UserSettings (String item_name, String value) {
        this.item_name = item_name;
        this.value = value;
    }

    String getItemName() {
        return this.item_name;
    }

    String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
