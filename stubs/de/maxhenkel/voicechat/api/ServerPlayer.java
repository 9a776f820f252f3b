// Stand-in for Simple Voice Chat's ServerPlayer wrapper (host stub).
package de.maxhenkel.voicechat.api;

import java.util.UUID;

/**
 * Only getUuid here; the public interface offers more.
 */
public interface ServerPlayer {
    UUID getUuid();
}
