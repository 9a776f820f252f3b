/*
 * Ranks signal ceilings from best, declared first, to worst, and gives each tier a label, an
 * antenna-scaled range, tick delays, an interruption probability and a phone bar count.
 * Comparisons rely on declaration order: a higher ordinal means a weaker tier, so isAtMost and
 * lowerOf compare ordinals directly. Cycling moves through a subset that leaves out
 * EMERGENCY_ONLY. Lookups by name fall back to DEFAULT.
 */
package com.pelbelor.mobilenetworks;

import java.util.Locale;

/**
 * Signal ceilings from highest to lowest.
 *
 * @param label label shown in chat and commands
 * @param copperRange nominal range while using a plain copper antenna
 */
public enum SignalTier {
    FIVE_G_PLUS("5G+", 45), FIVE_G("5G", 65), FOUR_G_PLUS("4G+", 90),
    FOUR_G("4G", 115), LTE("LTE", 135), THREE_G("3G", 155), H_PLUS("H+", 175),
    H("H", 195), TWO_G("2G", 210), EDGE_PLUS("E+", 225), EDGE("E", 250),
    EMERGENCY_ONLY("Solo llamadas de emergencia", 300);

    public static final SignalTier DEFAULT = FIVE_G_PLUS;
    /**
     * EMERGENCY_ONLY is left out, so nextConfigurable can never step onto it.
     */
    private static final SignalTier[] CONFIGURABLE_TIERS = {
            FIVE_G_PLUS, FIVE_G, FOUR_G_PLUS, FOUR_G, LTE, THREE_G, H_PLUS,
            H, TWO_G, EDGE_PLUS, EDGE
    };

    private final String label;
    private final double copperRange;

    SignalTier(String label, double copperRange) {
        this.label = label;
        this.copperRange = copperRange;
    }

    public String label() { return label; }
    /**
     * The copper range is scaled by the antenna, e.g. LTE at 135 with a multiplier of 2.0 gives
     * 270.
     */
    public double range(AntennaKind antenna) {
        return copperRange * antenna.rangeMultiplier();
    }

    /**
     * Delays grow as the tier weakens, from 3 at FIVE_G_PLUS to 180 at EDGE; EMERGENCY_ONLY
     * returns 0.
     */
    public int connectionTicks() {
        return switch (this) {
            case FIVE_G_PLUS -> 3;
            case FIVE_G -> 5;
            case FOUR_G_PLUS -> 14;
            case FOUR_G -> 24;
            case LTE -> 36;
            case THREE_G -> 58;
            case H_PLUS -> 70;
            case H -> 84;
            case TWO_G -> 96;
            case EDGE_PLUS -> 150;
            case EDGE -> 180;
            case EMERGENCY_ONLY -> 0;
        };
    }

    public int messageTicks() {
        return switch (this) {
            case FIVE_G_PLUS, FIVE_G -> 0;
            case FOUR_G_PLUS -> 8;
            case FOUR_G -> 16;
            case LTE -> 28;
            case THREE_G -> 48;
            case H_PLUS -> 58;
            case H -> 68;
            case TWO_G -> 78;
            case EDGE_PLUS -> 125;
            case EDGE -> 150;
            case EMERGENCY_ONLY -> 0;
        };
    }

    /**
     * This is a probability in 0..1. It is zero for the two best tiers and for EMERGENCY_ONLY.
     */
    public double interruptionChance() {
        return switch (this) {
            case FIVE_G_PLUS, FIVE_G -> 0.0;
            case FOUR_G_PLUS -> 0.010;
            case FOUR_G -> 0.025;
            case LTE -> 0.045;
            case THREE_G -> 0.090;
            case H_PLUS -> 0.110;
            case H -> 0.130;
            case TWO_G -> 0.160;
            case EDGE_PLUS -> 0.280;
            case EDGE -> 0.320;
            case EMERGENCY_ONLY -> 0.0;
        };
    }

    /**
     * True when this tier is no better than cap, e.g. LTE.isAtMost(FOUR_G) compares ordinals 4 >=
     * 3 and returns true.
     */
    public boolean isAtMost(SignalTier cap) { return ordinal() >= cap.ordinal(); }

    /**
     * The modulo wraps EDGE back to FIVE_G_PLUS. A tier outside the list, such as EMERGENCY_ONLY,
     * yields DEFAULT.
     */
    public static SignalTier nextConfigurable(SignalTier current) {
        for (int i = 0; i < CONFIGURABLE_TIERS.length; i++) {
            if (CONFIGURABLE_TIERS[i] == current) {
                return CONFIGURABLE_TIERS[(i + 1) % CONFIGURABLE_TIERS.length];
            }
        }
        return DEFAULT;
    }

    public int phoneBarCount() {
        return switch (this) {
            case FIVE_G_PLUS, FIVE_G, FOUR_G_PLUS, FOUR_G, LTE -> 4;
            case THREE_G, H_PLUS, H, TWO_G -> 2;
            case EDGE_PLUS, EDGE -> 1;
            case EMERGENCY_ONLY -> 0;
        };
    }

    /**
     * Matches either the constant name or the label, ignoring case, so "five_g_plus" and "5g+"
     * both give FIVE_G_PLUS; a null or unknown name gives DEFAULT.
     */
    public static SignalTier byName(String name) {
        for (SignalTier tier : values()) {
            if (tier.name().equalsIgnoreCase(name) || tier.label.equalsIgnoreCase(name)) {
                return tier;
            }
        }
        return DEFAULT;
    }

    /**
     * Returns the weaker tier, the one with the higher ordinal; on a tie both arguments are the
     * same constant.
     */
    public static SignalTier lowerOf(SignalTier left, SignalTier right) {
        return left.ordinal() > right.ordinal() ? left : right;
    }
    /**
     * Locale.ROOT keeps the lower-casing independent of the server locale, e.g. FIVE_G_PLUS
     * becomes "five_g_plus".
     */
    public String serializedName() { return name().toLowerCase(Locale.ROOT); }
}
