// Stand-in for the host (Minecraft): a 16x16 column of a level.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

public class LevelChunk {
    private final ServerLevel level;
    private final ChunkPos pos;

    public LevelChunk(ServerLevel level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public Level getLevel() {
        return level;
    }

    /** The first free y above the column's top block; x and z are chunk-local. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored here, so every kind reads the same height.
        return level.height(pos.getMinBlockX() + (x & 15), pos.getMinBlockZ() + (z & 15));
    }

    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    public FluidState getFluidState(BlockPos pos) {
        return level.getFluidState(pos);
    }
}
