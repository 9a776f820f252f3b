// Stand-in for the host (NeoForge): a mod's registry entries, created in order when the register is attached to the mod bus.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    /** Every entry created so far, by id, for the host to look items and blocks up. */
    public static final Map<ResourceLocation, Object> ENTRIES = new LinkedHashMap<>();
    private final String namespace;
    private final List<DeferredHolder<T, ?>> holders = new ArrayList<>();

    protected DeferredRegister(String namespace) {
        this.namespace = namespace;
    }

    /**
     * This stub ignores the registry key; the real one uses it to choose the target registry.
     */
    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registry, String namespace) {
        return new DeferredRegister<>(namespace);
    }

    public static Blocks createBlocks(String namespace) {
        return new Blocks(namespace);
    }

    public static Items createItems(String namespace) {
        return new Items(namespace);
    }

    protected <H extends DeferredHolder<T, ?>> H add(H holder) {
        holders.add(holder);
        return holder;
    }

    protected ResourceLocation id(String name) {
        return ResourceLocation.fromNamespaceAndPath(namespace, name);
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> factory) {
        return add(new DeferredHolder<>(id(name), factory));
    }

    /**
     * Ignores the bus and creates every entry at once, in order; the real one waits for the
     * registry event on that bus.
     */
    public void register(IEventBus bus) {
        for (DeferredHolder<T, ?> holder : holders) {
            holder.create();
            ENTRIES.put(holder.getId(), holder.get());
        }
    }

    public static class Blocks extends DeferredRegister<Block> {
        Blocks(String namespace) {
            super(namespace);
        }

        @Override
        public <B extends Block> DeferredBlock<B> register(String name, Supplier<? extends B> factory) {
            return add(new DeferredBlock<>(id(name), factory));
        }
    }

    public static class Items extends DeferredRegister<Item> {
        Items(String namespace) {
            super(namespace);
        }

        @Override
        public <I extends Item> DeferredItem<I> register(String name, Supplier<? extends I> factory) {
            return add(new DeferredItem<>(id(name), factory));
        }
    }
}
