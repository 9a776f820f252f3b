/*
 * Caches, per player, the result of a coverage probe, so the supplied check runs at most once per
 * INTERVAL_MS while the player's dimension and network strings stay the same.
 */
package com.pelbelor.mobilenetworks.calls;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

public final class CallCoverageCache {

    public static final long INTERVAL_MS = 250L;

    private final Map<UUID, Entry> entries = new HashMap<>();

    public boolean service(UUID player, String dimension, String network, long now, BooleanSupplier probe) {
        Entry cached = entries.get(player);
        // A new probe runs when there is no entry, the entry is INTERVAL_MS old, the clock went
        // backwards, or the dimension or network changed; checkedAt 1000 is reused at 1249 and
        // reprobed at 1250.
        if (cached == null || now - cached.checkedAt >= INTERVAL_MS
                || now < cached.checkedAt
                || !cached.dimension.equals(dimension)
                || !cached.network.equals(network)) {
            cached = new Entry(dimension, network, now, probe.getAsBoolean());
            entries.put(player, cached);
        }
        return cached.service;
    }

    public void remove(UUID player) { entries.remove(player); }
    public void clear() { entries.clear(); }
    private record Entry(String dimension, String network, long checkedAt, boolean service) {}
}
