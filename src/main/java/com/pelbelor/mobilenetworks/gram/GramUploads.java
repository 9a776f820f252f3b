package com.pelbelor.mobilenetworks.gram;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Reassembles photo uploads sent in pieces, one transfer per player. Used from the server thread
 * only, so the map is not synchronized.
 */
public final class GramUploads {
    /**
     * The clients give up on an upload request after 120 seconds, so a transfer idle that long
     * will never be finished.
     */
    private static final long IDLE_MILLIS = 120_000L;
    private final Map<UUID, Transfer> transfers = new HashMap<>();

    /**
     * Returns null until the last piece arrives, then the whole photo. Pieces must come in order;
     * a bad piece drops the player's transfer and throws IllegalArgumentException.
     */
    public byte[] accept(UUID owner, UUID transfer, int offset, int total, byte[] data, long nowMillis) {
        // Expired transfers of every player are purged before the lookup, so an idle transfer is
        // never resumed.
        transfers.values().removeIf(t -> nowMillis - t.touched > IDLE_MILLIS);
        // The entry is taken out and put back only after a piece is accepted. Any exception below
        // therefore leaves the player with no transfer.
        Transfer current = transfers.remove(owner);
        // A different transfer id starts over; the old partial bytes are discarded.
        if (current != null && !current.id.equals(transfer)) current = null;
        // The long sum cannot overflow. total is at least offset + length, so it is at least 1.
        if (transfer == null || data == null || data.length < 1 || data.length > GramModel.CHUNK_BYTES
                || offset < 0 || (long) offset + data.length > total) {
            throw new IllegalArgumentException("Subida no valida.");
        }
        // This is checked before the array of total bytes is allocated.
        if (total > GramModel.MAX_IMAGE_BYTES) throw new IllegalArgumentException("La foto es demasiado grande.");
        if (current == null) current = new Transfer(transfer, new byte[total]);
        // A piece that claims a different total for the same transfer is rejected.
        if (current.bytes.length != total) throw new IllegalArgumentException("Subida no valida.");
        if (offset != current.received) throw new IllegalArgumentException("Subida fuera de orden.");
        System.arraycopy(data, 0, current.bytes, offset, data.length);
        current.received += data.length;
        // A finished transfer is not put back, so the next upload starts fresh.
        if (current.received == total) return current.bytes;
        // Only an accepted piece refreshes the idle clock.
        current.touched = nowMillis;
        transfers.put(owner, current);
        return null;
    }

    public void remove(UUID owner) {
        transfers.remove(owner);
    }

    private static final class Transfer {
        final UUID id;
        final byte[] bytes;
        int received;
        long touched;

        Transfer(UUID id, byte[] bytes) {
            this.id = id;
            this.bytes = bytes;
        }
    }
}
