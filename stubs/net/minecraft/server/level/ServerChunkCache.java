// Stand-in for the host (Minecraft): the loaded chunks of a server level; every chunk of the flat world is loaded.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;
    private final Map<ChunkPos, LevelChunk> chunks = new HashMap<>();

    ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /**
     * Unlike the game, never returns null.
     */
    public LevelChunk getChunkNow(int x, int z) {
        return chunks.computeIfAbsent(new ChunkPos(x, z), pos -> new LevelChunk(level, pos));
    }

    /** Unloads a chunk: a later lookup gives a new chunk object. */
    public void unload(int x, int z) {
        chunks.remove(new ChunkPos(x, z));
    }
}
