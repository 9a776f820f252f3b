/*
 * Registers the mod's content and connects it to server events. Deferred registers hold three
 * antenna blocks of rising hardness and blast resistance, a server block, a phone and a
 * screwdriver that stack to one, a block item for each block, and a creative tab that lists the
 * phone, the screwdriver and the four blocks. The constructor binds these registers, the payload
 * setup and two config specs to the mod bus, then subscribes this instance to the game bus. Its
 * handlers block chat, drive the network tick, pass login and logout to the call, billing and
 * GramNetwork code, and reset static state when the server stops.
 */
package com.pelbelor.mobilenetworks;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(MobileNetworks.MODID)
public class MobileNetworks {

    public static final String MODID = "mobilenetworks";

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MODID);

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);

    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MODID);

    /**
     * strength takes hardness and then explosion resistance; the copper, iron and diamond tiers
     * raise both (2/6, 3/8, 4/10). noOcclusion keeps the block from hiding neighbouring faces,
     * which the server block below does not set.
     */
    public static final DeferredBlock<AntennaBlock> COPPER_ANTENNA =
            BLOCKS.register("copper_antenna", () -> new AntennaBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_ORANGE)
                            .strength(2.0F, 6.0F)
                            .sound(SoundType.METAL)
                            .noOcclusion(),
                    AntennaKind.COPPER));

    public static final DeferredBlock<AntennaBlock> IRON_ANTENNA =
            BLOCKS.register("iron_antenna", () -> new AntennaBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .strength(3.0F, 8.0F)
                            .sound(SoundType.METAL)
                            .noOcclusion(),
                    AntennaKind.IRON));

    public static final DeferredBlock<AntennaBlock> DIAMOND_ANTENNA =
            BLOCKS.register("diamond_antenna", () -> new AntennaBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.DIAMOND)
                            .strength(4.0F, 10.0F)
                            .sound(SoundType.METAL)
                            .noOcclusion(),
                    AntennaKind.DIAMOND));

    public static final DeferredBlock<ServerBlock> SERVER =
            BLOCKS.register("server", () -> new ServerBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .strength(3.0F, 8.0F)
                            .sound(SoundType.METAL)));

    public static final DeferredItem<MobilePhoneItem> MOBILE_PHONE =
            ITEMS.register("mobile_phone", () -> new MobilePhoneItem(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<Item> SCREWDRIVER =
            ITEMS.register("screwdriver", () -> new Item(new Item.Properties().stacksTo(1)));

    /**
     * Each block item reuses its block's id. Its supplier calls get() on the block, which works
     * because the game fills the block registry before the item registry.
     */
    public static final DeferredItem<BlockItem> COPPER_ANTENNA_ITEM =
            ITEMS.register("copper_antenna", () -> new BlockItem(COPPER_ANTENNA.get(), new Item.Properties()));

    public static final DeferredItem<BlockItem> IRON_ANTENNA_ITEM =
            ITEMS.register("iron_antenna", () -> new BlockItem(IRON_ANTENNA.get(), new Item.Properties()));

    public static final DeferredItem<BlockItem> DIAMOND_ANTENNA_ITEM =
            ITEMS.register("diamond_antenna", () -> new BlockItem(DIAMOND_ANTENNA.get(), new Item.Properties()));

    public static final DeferredItem<BlockItem> SERVER_ITEM =
            ITEMS.register("server", () -> new BlockItem(SERVER.get(), new Item.Properties()));

    /**
     * The icon is built lazily from the registered phone, since that item does not exist yet when
     * this field is initialised.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MOBILE_NETWORKS_TAB = CREATIVE_MODE_TABS.register(
            "mobile_networks", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.mobilenetworks"))
                    .icon(() -> new ItemStack(MOBILE_PHONE.get()))
                    .displayItems((parameters, output) -> {

                        output.accept(MOBILE_PHONE.get());
                        output.accept(SCREWDRIVER.get());
                        // Blocks are accepted as ItemLike and resolve to the block items
                        // registered above; a block without one would have no item form to list.
                        output.accept(COPPER_ANTENNA.get());
                        output.accept(IRON_ANTENNA.get());
                        output.accept(DIAMOND_ANTENNA.get());
                        output.accept(SERVER.get());
                    }).build());

    public MobileNetworks(IEventBus modBus, ModContainer container) {
        // VoiceConfig is registered as a server config and ClientConfig as a client config, so
        // each is loaded on its own side.
        container.registerConfig(ModConfig.Type.SERVER, VoiceConfig.SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);

        // Each deferred register must be attached to the mod bus here, during construction;
        // otherwise its entries are never created and every get() above fails.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        CREATIVE_MODE_TABS.register(modBus);

        // Payload types are registered when the mod bus fires its payload registration event,
        // through ModNetwork.registerPayloads.
        modBus.addListener(ModNetwork::registerPayloads);

        // Registering the instance subscribes its non-static @SubscribeEvent methods below to the
        // game event bus, which is separate from the mod bus.
        NeoForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onServerChat(ServerChatEvent event) {
        // El chat del servidor esta desactivado; se avisa al jugador.
        event.setCanceled(true);
        // The notice is a translation key, so the player's client shows it in its own language.
        event.getPlayer().sendSystemMessage(Component.translatable("message.mobilenetworks.chat_disabled"));
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // Runs in the Post phase, after the server's own tick work, and leaves all periodic
        // network work to ModNetwork.
        ModNetwork.serverTick(event.getServer());
    }

    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Login and logout events carry a general Player; the pattern check limits the work to
        // server-side players, which the data and call code need.
        if (event.getEntity() instanceof ServerPlayer player) {
            MobileNetworkData data = MobileNetworkData.get(player.serverLevel());
            // The player is recorded before the call and billing setup reads their data.
            data.rememberPlayer(player);
            PhoneCalls.login(player);
            BillingNetwork.refreshPlayer(player, data);
        }
    }

    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PhoneCalls.logout(player);
            GramNetwork.logout(player);
        }
    }

    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) {
        // Static state in these classes can outlive a server, for example when one single-player
        // world is closed and another is opened in the same game; clearing it here keeps the next
        // server from seeing old calls.
        PhoneCalls.reset();
        ModNetwork.reset();
        GramNetwork.stop();
    }
}
