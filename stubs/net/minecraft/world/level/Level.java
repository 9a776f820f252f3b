// Stand-in for the host (Minecraft): a world of one dimension.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    protected long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public int getSeaLevel() {
        return 63;
    }

    public MinecraftServer getServer() {
        return null;
    }

    /**
     * Always air here, whereas Minecraft reads the chunk.
     */
    public BlockState getBlockState(BlockPos pos) {
        return Blocks.AIR.defaultBlockState();
    }

    /**
     * Drops the change and returns false, whereas Minecraft writes it.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return false;
    }

    public boolean removeBlock(BlockPos pos, boolean moving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /**
     * Always plains here, whatever the position.
     */
    public Holder<Biome> getBiome(BlockPos pos) {
        return new Holder<>(ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("plains")), new Biome());
    }
}
