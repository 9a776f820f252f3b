/*
 * Defines three antenna grades, each pairing a Spanish display label with a range multiplier of 1,
 * 2 or 4, and turns typed or stored text back into a grade.
 */
package com.pelbelor.mobilenetworks;

import java.util.Locale;

public enum AntennaKind {
    COPPER("Cobre", 1.0),
    IRON("Hierro", 2.0),
    DIAMOND("Diamante", 4.0);

    private final String label;
    private final double rangeMultiplier;

    AntennaKind(String label, double rangeMultiplier) {
        this.label = label;
        this.rangeMultiplier = rangeMultiplier;
    }

    public String label() {
        return label;
    }

    public double rangeMultiplier() {
        return rangeMultiplier;
    }

    /**
     * Matches either the constant name or the label, ignoring case, so "iron" and "Hierro" both
     * give IRON; any text that matches nothing, null included, falls back to COPPER.
     */
    public static AntennaKind byName(String value) {
        for (AntennaKind kind : values()) {
            if (kind.name().equalsIgnoreCase(value) || kind.label.equalsIgnoreCase(value)) {
                return kind;
            }
        }
        return COPPER;
    }

    /**
     * Locale.ROOT keeps the lower-cased name the same under any default locale, and byName reads
     * it back because its match ignores case.
     */
    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
