// Stand-in for Minecraft's LanguageManager (host stub): the selected language code, en_us unless set.
package net.minecraft.client.resources.language;

public class LanguageManager {
    private String selected = "en_us";

    public String getSelected() {
        return selected;
    }

    public void setSelected(String code) {
        this.selected = code;
    }
}
