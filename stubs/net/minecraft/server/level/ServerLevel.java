// Stand-in for the host (Minecraft): the server's overworld, a flat world: stone below the surface, air above,
// with the blocks that players place, water columns and per-chunk biomes that a run can change.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final Map<BlockPos, BlockState> placed = new HashMap<>();
    private final Set<ChunkPos> water = new HashSet<>();
    private final Map<ChunkPos, String> biomes = new HashMap<>();
    private int surface = 64;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dataFolder) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public void tickTime() {
        gameTime++;
        dayTime++;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** The first air layer of the flat world (stone below). */
    public void setSurface(int surface) {
        this.surface = surface;
    }

    /** Makes the top layer of a chunk water (or stone again). */
    public void setWater(int chunkX, int chunkZ, boolean isWater) {
        if (isWater) water.add(new ChunkPos(chunkX, chunkZ)); else water.remove(new ChunkPos(chunkX, chunkZ));
    }

    public void setBiome(int chunkX, int chunkZ, String biomeId) {
        biomes.put(new ChunkPos(chunkX, chunkZ), biomeId);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = placed.get(pos);
        if (state != null) return state;
        if (pos.getY() >= surface) return Blocks.AIR.defaultBlockState();
        boolean sea = pos.getY() == surface - 1 && water.contains(new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4));
        return (sea ? Blocks.WATER : Blocks.STONE).defaultBlockState();
    }

    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).is(Blocks.WATER) ? new FluidState("water") : FluidState.EMPTY;
    }

    /** Sets a block; the old block's onRemove runs as in the game when the block changes. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockState old = getBlockState(pos);
        if (old.equals(state)) return false;
        placed.put(pos, state);
        old.onRemove(this, pos, state, false);
        return true;
    }

    public int height(int x, int z) {
        int top = surface;
        for (Map.Entry<BlockPos, BlockState> entry : placed.entrySet()) {
            BlockPos pos = entry.getKey();
            if (pos.getX() == x && pos.getZ() == z && !entry.getValue().isAir()) top = Math.max(top, pos.getY() + 1);
        }
        return top;
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        String id = biomes.getOrDefault(new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4), "minecraft:plains");
        return new Holder<>(ResourceKey.create(Registries.BIOME, ResourceLocation.parse(id)), new Biome());
    }

    public boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    public List<ServerPlayer> players() {
        return server.getPlayerList().getPlayers().stream().filter(p -> p.serverLevel() == this).toList();
    }

    /**
     * Only players are searched, and each one is matched by its position point. The game checks
     * every entity in the level whose bounding box intersects the box.
     */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        return players().stream().filter(type::isInstance).map(type::cast)
                .filter(e -> box.contains(e.position()) && filter.test(e)).toList();
    }

    public LevelChunk chunk(int x, int z) {
        return chunkSource.getChunkNow(x, z);
    }
}
