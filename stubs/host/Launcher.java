// Stand-in for the host (the NeoForge loader and the game's start): loads the mod as NeoForge does,
// starts the server and the local client in this JVM and ticks both. Its steps are static so that a
// run or a test can drive the game through them.
package host;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import com.pelbelor.mobilenetworks.MobileNetworks;
import de.maxhenkel.voicechat.VoicechatHost;
import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class Launcher {
    /** Chunks sent around a player, as a view distance. */
    public static final int VIEW_DISTANCE = 2;
    public static Path runFolder;
    public static ModContainer container;
    public static IEventBus modBus;
    public static MinecraftServer server;
    public static Minecraft client;
    public static ServerPlayer localPlayer;
    private static boolean loaded;
    private static final Map<UUID, Set<ChunkPos>> SENT_CHUNKS = new HashMap<>();

    private Launcher() {
    }

    /**
     * Loads the mod once per JVM (constructs its @Mod classes, registers its subscribers, posts
     * RegisterPayloadHandlersEvent and registers its voice chat plugin), then starts a server whose
     * world lives in runFolder/world and a client whose game folder is runFolder.
     */
    public static void start(Path folder) {
        runFolder = folder;
        FMLPaths.setRoot(folder);
        if (!loaded) {
            loaded = true;
            loadMod();
        }
        server = new MinecraftServer(folder.resolve("world"));
        VoicechatHost.serverStarted(server);
        client = new Minecraft(folder);
    }

    private static void loadMod() {
        modBus = BusBuilder.builder().build();
        container = new ModContainer(MobileNetworks.MODID);
        List<Class<?>> classes = modClasses();
        try {
            for (Class<?> type : classes) {
                Mod mod = type.getAnnotation(Mod.class);
                if (mod == null || !Arrays.asList(mod.dist()).contains(Dist.CLIENT)) continue;
                var constructor = type.getConstructors()[0];
                Object[] arguments = Arrays.stream(constructor.getParameterTypes())
                        .map(parameter -> parameter == IEventBus.class ? modBus : container).toArray();
                constructor.newInstance(arguments);
            }
            for (Class<?> type : classes) {
                EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                if (subscriber != null && Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) {
                    (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
                }
            }
            modBus.post(new RegisterPayloadHandlersEvent());
            for (Class<?> type : classes) {
                if (type.isAnnotationPresent(ForgeVoicechatPlugin.class)) {
                    VoicechatHost.register((VoicechatPlugin) type.getConstructor().newInstance());
                }
            }
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("The mod failed to load", error);
        }
    }

    /** The mod's classes, found as the loader scans a mod file. */
    private static List<Class<?>> modClasses() {
        try {
            Path root = Path.of(MobileNetworks.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            List<Class<?>> classes = new ArrayList<>();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : files.filter(f -> f.toString().endsWith(".class")).sorted().toList()) {
                    String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                    if (name.startsWith("com.pelbelor.")) classes.add(Class.forName(name.substring(0, name.length() - 6)));
                }
            }
            return classes;
        } catch (IOException | URISyntaxException | ClassNotFoundException error) {
            throw new IllegalStateException("The mod's classes could not be read", error);
        }
    }

    /** A player joins the server: logged in, and sent the chunks around them. */
    public static ServerPlayer join(String name) {
        ServerLevel level = server.overworld();
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(id, name));
        player.setPos(0.5, 64, 0.5);
        server.getPlayerList().getPlayers().add(player);
        if (localPlayer == null) {
            localPlayer = player;
            player.permissionLevel = 4;
            ClientLevel clientLevel = new ClientLevel(Level.OVERWORLD);
            LocalPlayer local = new LocalPlayer(clientLevel, player);
            PacketDistributor.connectClient(player, local, client::execute);
            client.login(local, clientLevel, server);
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        sendChunks(player);
        return player;
    }

    /** The local player logs in; the first player to join is the local one. */
    public static ServerPlayer login(String name) {
        return join(name);
    }

    public static void logout(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.getPlayerList().getPlayers().remove(player);
        SENT_CHUNKS.remove(player.getUUID());
        if (player == localPlayer) {
            client.logout();
            localPlayer = null;
        }
    }

    /** Moves a player and sends the chunks that came into view. */
    public static void move(ServerPlayer player, double x, double y, double z) {
        player.setPos(x, y, z);
        sendChunks(player);
    }

    private static void sendChunks(ServerPlayer player) {
        Set<ChunkPos> sent = SENT_CHUNKS.computeIfAbsent(player.getUUID(), id -> new HashSet<>());
        int cx = player.blockPosition().getX() >> 4, cz = player.blockPosition().getZ() >> 4;
        for (int x = cx - VIEW_DISTANCE; x <= cx + VIEW_DISTANCE; x++) {
            for (int z = cz - VIEW_DISTANCE; z <= cz + VIEW_DISTANCE; z++) {
                // A chunk is sent at most once per login. Leaving view posts no
                // ChunkWatchEvent.UnWatch, unlike the game.
                if (sent.add(new ChunkPos(x, z))) {
                    NeoForge.EVENT_BUS.post(new ChunkWatchEvent.Sent(player, player.serverLevel().chunk(x, z), player.serverLevel()));
                }
            }
        }
    }

    public static void give(ServerPlayer player, ItemStack stack) {
        player.getInventory().add(stack);
    }

    /** Right click with the held item in the air. */
    public static InteractionResult useItem(ServerPlayer player) {
        ItemStack stack = player.getMainHandItem();
        // No PlayerInteractEvent.RightClickItem is posted first, unlike NeoForge, so no listener
        // can cancel the use.
        return stack.isEmpty() ? InteractionResult.PASS
                : stack.getItem().use(player.serverLevel(), player, InteractionHand.MAIN_HAND).getResult();
    }

    /**
     * Right click on a block, as the game does it: the block's useItemOn with the held item, then
     * useWithoutItem, then a block item places its block against the clicked one (above it).
     */
    public static void useOn(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        ItemStack stack = player.getMainHandItem();
        BlockState state = level.getBlockState(pos);
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5), pos);
        ItemInteractionResult withItem = stack.isEmpty() ? ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                : state.useItemOn(stack, level, player, InteractionHand.MAIN_HAND, hit);
        if (withItem != ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) return;
        if (state.useWithoutItem(level, player, hit).consumesAction()) return;
        // Items other than block items get no useOn here, and no RightClickBlock event is posted,
        // unlike the game.
        if (stack.getItem() instanceof BlockItem item) item.place(level, pos.above(), player, stack);
    }

    /** Places the held block item at pos. */
    public static boolean place(ServerPlayer player, BlockPos pos) {
        ItemStack stack = player.getMainHandItem();
        return stack.getItem() instanceof BlockItem item && item.place(player.serverLevel(), pos, player, stack);
    }

    /** A player breaks a block. */
    public static void breakBlock(ServerPlayer player, BlockPos pos) {
        // No BlockEvent.BreakEvent is posted and nothing drops, unlike a player breaking a block
        // in the game.
        player.serverLevel().removeBlock(pos, false);
    }

    /** A chat line; it is broadcast unless a listener cancels it. */
    public static void chat(ServerPlayer player, String text) {
        ServerChatEvent event = NeoForge.EVENT_BUS.post(new ServerChatEvent(player));
        if (!event.isCanceled()) {
            // The line is built from text, not from the event, so a message a listener set is not
            // used as NeoForge would use it.
            Component line = Component.literal("<" + player.getGameProfile().getName() + "> " + text);
            for (ServerPlayer other : server.getPlayerList().getPlayers()) other.sendSystemMessage(line);
        }
    }

    /** One game tick on both sides: the server, then the client. */
    public static void tick() {
        server.tick();
        if (client != null) client.tick();
    }

    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    /** Ticks until the condition holds, at most maxTicks; returns whether it held. */
    public static boolean tickUntil(BooleanSupplier condition, int maxTicks) {
        for (int i = 0; i < maxTicks && !condition.getAsBoolean(); i++) tick();
        return condition.getAsBoolean();
    }

    /** Logs every player out and stops the server, saving its data. */
    public static void stop() {
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) logout(player);
        server.stop();
        VoicechatHost.serverStopped();
    }

    /** The texts the client's screen showed in the last frame, one per line. */
    public static String screenText() {
        StringBuilder text = new StringBuilder();
        for (GuiGraphics.Text drawn : client.frameTexts()) text.append(drawn.text()).append('\n');
        return text.toString();
    }

    public static void main(String[] args) throws IOException {
        Path folder = args.length > 0 ? Path.of(args[0]) : Files.createTempDirectory("mobilenetworks-run");
        start(folder);
        ServerPlayer player = login("Player");
        give(player, new ItemStack(MobileNetworks.MOBILE_PHONE.get()));
        tick(2);
        useItem(player);
        boolean open = tickUntil(() -> client.screen != null, 40);
        tick(2);
        System.out.println("Screen: " + (open ? client.screen.getClass().getSimpleName() : "none"));
        System.out.print(screenText());
        stop();
    }
}
