/*
 * A player's network state for Gram: whether it is online and its signal tier, plus delays derived
 * from that tier. The compact constructor replaces a null tier with DEFAULT and forces
 * EMERGENCY_ONLY to count as offline, so the delay methods can rely on both rules.
 */
package com.pelbelor.mobilenetworks.gram;

import com.pelbelor.mobilenetworks.SignalTier;

public record GramLink(boolean online, SignalTier tier) {
    public static final GramLink OFFLINE = new GramLink(false, SignalTier.DEFAULT);
    public static final String OFFLINE_MESSAGE = "Sin internet. Conectate a una red con cobertura.";

    public GramLink {
        if (tier == null) {
            tier = SignalTier.DEFAULT;
        }
        if (tier == SignalTier.EMERGENCY_ONLY) {
            online = false;
        }
    }

    /**
     * Online delay is the tier's connection ticks times 50, floored at 100: 1 tick gives 100, 4
     * ticks give 200; offline gives 0.
     */
    public long latencyMillis() {
        return this.online ? Math.max(100L, this.tier.connectionTicks() * 50L) : 0L;
    }

    /**
     * Per-tier delay in milliseconds, from 50 for FIVE_G_PLUS up to 1500 for EDGE; Long.MAX_VALUE
     * when offline.
     */
    public long chunkMillis() {
        if (!this.online) {
            return Long.MAX_VALUE;
        }

        return switch (this.tier) {
            case FIVE_G_PLUS -> 50L;
            case FIVE_G -> 75L;
            case FOUR_G_PLUS -> 100L;
            case FOUR_G -> 150L;
            case LTE -> 250L;
            case THREE_G -> 400L;
            case H_PLUS -> 600L;
            case H -> 800L;
            case TWO_G -> 1000L;
            case EDGE_PLUS -> 1250L;
            case EDGE -> 1500L;
            // EMERGENCY_ONLY links are always offline and return above; the case is listed so the
            // switch expression covers every constant.
            case EMERGENCY_ONLY -> Long.MAX_VALUE;
        };
    }
}
