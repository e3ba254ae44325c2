// Stand-in game client: does the game's and the loaders' part for this mod and no more. It boots the
// entrypoints named in fabric.mod.json, calls the @Inject handlers of the mixins config after their
// stand-in target methods, and reads commands from standard input (see README).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import de.maxhenkel.voicechat.api.VoicechatClientApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import com.terraformersmc.modmenu.api.ModMenuApi;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class Host {
    private static final int FRAME_SAMPLES = 960;
    private static final long FRAME_MS = 20L;
    private static final long TICK_MS = 50L;
    private static final Map<String, Integer> KEYS = Map.of("F6", 295, "F7", 296, "F8", 297);

    private final Minecraft mc = Minecraft.getInstance();
    private final Map<String, List<Object>> entrypoints = new ConcurrentHashMap<>();
    private final Map<Class<?>, List<Consumer<Object>>> voiceHandlers = new ConcurrentHashMap<>();
    private final List<Injector> injectors = new ArrayList<>();
    private final List<VoiceStream> voices = new CopyOnWriteArrayList<>();
    private final AvatarRenderer avatarRenderer = new AvatarRenderer();
    private final BufferedImage scratch = new BufferedImage(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT, BufferedImage.TYPE_INT_ARGB);
    private int mouseX = -1;
    private int mouseY = -1;

    private record Injector(Class<?> target, String method, Object instance, Method handler) {
    }

    private static final class VoiceStream {
        final AbstractClientPlayer player;
        final short[] samples;
        int position;

        VoiceStream(AbstractClientPlayer player, short[] samples) {
            this.player = player;
            this.samples = samples;
        }
    }

    private record Sound(UUID getId, short[] getRawAudio, float getDistance) implements ClientReceiveSoundEvent.EntitySound {
    }

    public static void main(String[] args) throws IOException {
        Host host = new Host();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!host.execute(line)) break;
        }
        System.out.println("[host] quit");
        System.exit(0);
    }

    /** Boots the mod as the loaders do. */
    public Host() {
        try {
            JsonObject mod = readJson("fabric.mod.json");
            JsonObject points = mod.getAsJsonObject("entrypoints");
            for (String kind : points.keySet()) {
                List<Object> created = new ArrayList<>();
                for (JsonElement name : points.getAsJsonArray(kind)) {
                    // Only a no-argument constructor of the named class is used; Fabric also
                    // accepts object entries with an adapter and Class::member references, which
                    // fail here.
                    created.add(Class.forName(name.getAsString()).getConstructor().newInstance());
                }
                entrypoints.put(kind, created);
            }
            for (JsonElement config : mod.getAsJsonArray("mixins")) {
                loadMixins(readJson(config.getAsString()));
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Boot failed", e);
        }
        entrypoints("main").forEach(e -> ((ModInitializer) e).onInitialize());
        entrypoints("client").forEach(e -> ((ClientModInitializer) e).onInitializeClient());
        EventRegistration registration = new EventRegistration() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> void registerEvent(Class<T> eventClass, Consumer<T> onEvent) {
                voiceHandlers.computeIfAbsent(eventClass, c -> new CopyOnWriteArrayList<>()).add((Consumer<Object>) onEvent);
            }
        };
        for (Object plugin : entrypoints("voicechat")) {
            ((VoicechatPlugin) plugin).initialize(new VoicechatClientApi() { });
            ((VoicechatPlugin) plugin).registerEvents(registration);
        }
        System.out.println("[host] booted " + entrypoints.keySet());
    }

    public List<Object> entrypoints(String kind) {
        return entrypoints.getOrDefault(kind, List.of());
    }

    /** Runs one command line; false for quit. */
    public boolean execute(String rawLine) {
        String line = rawLine.contains("#") ? rawLine.substring(0, rawLine.indexOf('#')) : rawLine;
        String[] a = line.trim().split("\\s+");
        if (a[0].isEmpty()) return true;
        try {
            switch (a[0]) {
                case "join" -> join(a[1], a[2], Arrays.copyOfRange(a, 3, a.length));
                case "leave" -> leave();
                case "voice" -> voice(a[1], Path.of(a[2]));
                case "wait" -> runFor((long) (Double.parseDouble(a[1]) * 1000));
                case "key" -> key(a[1]);
                case "config" -> {
                    ModMenuApi api = (ModMenuApi) entrypoints("modmenu").getFirst();
                    mc.setScreenAndShow(api.getModConfigScreenFactory().create(mc.screen));
                }
                case "click" -> click(Integer.parseInt(a[1]), Integer.parseInt(a[2]), a.length > 3 && a[3].equals("right") ? 1 : 0);
                case "drag" -> drag(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
                case "scroll" -> {
                    mouseX = Integer.parseInt(a[1]);
                    mouseY = Integer.parseInt(a[2]);
                    if (mc.screen != null) mc.screen.mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(a[3]));
                }
                case "type" -> {
                    if (mc.screen != null) mc.screen.typeText(line.trim().substring(4).trim());
                }
                case "erase" -> {
                    if (mc.screen != null) mc.screen.eraseText();
                }
                case "shot" -> ImageIO.write(frame(), "png", new File(a[1]));
                case "look" -> look();
                case "datagen" -> entrypoints("fabric-datagen").forEach(e -> ((DataGeneratorEntrypoint) e)
                        .onInitializeDataGenerator(new FabricDataGenerator(FabricLoader.getInstance().getGameDir().resolve("generated"))));
                case "quit" -> {
                    return false;
                }
                default -> System.out.println("[host] unknown command: " + a[0]);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            System.out.println("[host] bad command: " + line.trim());
        }
        return true;
    }

    public void join(String server, String you, String... others) {
        List<PlayerInfo> infos = new ArrayList<>();
        List<AbstractClientPlayer> players = new ArrayList<>();
        LocalPlayer local = new LocalPlayer(offlineUuid(you), you);
        players.add(local);
        infos.add(new PlayerInfo(new GameProfile(local.getUUID(), you)));
        for (int i = 0; i < others.length; i++) {
            // Other players stand still 6 blocks apart along x from the local player at the
            // origin; the game gets positions from the server.
            AbstractClientPlayer other = new AbstractClientPlayer(offlineUuid(others[i]), others[i], 6.0 * (i + 1), 0, 0);
            players.add(other);
            infos.add(new PlayerInfo(new GameProfile(other.getUUID(), others[i])));
        }
        ClientPacketListener connection = new ClientPacketListener(infos);
        mc.setWorld(connection, server.equals("singleplayer") ? null : new ServerData(server, server), new ClientLevel(players), local);
        ClientPlayConnectionEvents.JOIN.handlers().forEach(h -> h.onPlayReady(connection, new net.fabricmc.fabric.api.networking.v1.PacketSender() { }, mc));
    }

    public void leave() {
        ClientPacketListener connection = mc.getConnection();
        voices.clear();
        ClientPlayConnectionEvents.DISCONNECT.handlers().forEach(h -> h.onPlayDisconnect(connection, mc));
        mc.setWorld(null, null, null, null);
    }

    public void voice(String playerName, Path wav) throws IOException {
        AbstractClientPlayer player = mc.level == null ? null
                : mc.level.players().stream().filter(p -> p.getName().getString().equals(playerName)).findFirst().orElse(null);
        if (player == null) {
            System.out.println("[host] no such player: " + playerName);
            return;
        }
        try (AudioInputStream in = AudioSystem.getAudioInputStream(wav.toFile())) {
            byte[] bytes = in.readAllBytes();
            short[] samples = new short[bytes.length / 2];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
            voices.add(new VoiceStream(player, samples));
        } catch (javax.sound.sampled.UnsupportedAudioFileException e) {
            throw new IOException(e);
        }
    }

    /** Runs the client for this long in real time: voice frames each 20 ms, ticks each 50 ms. */
    public void runFor(long millis) {
        long start = System.currentTimeMillis();
        long nextFrame = start;
        long nextTick = start;
        while (true) {
            long now = System.currentTimeMillis();
            if (now - start >= millis) break;
            while (nextFrame <= now) {
                deliverFrames();
                nextFrame += FRAME_MS;
            }
            while (nextTick <= now) {
                tick();
                nextTick += TICK_MS;
            }
            sleep(Math.max(1L, Math.min(nextFrame, nextTick) - System.currentTimeMillis()));
        }
    }

    public void tick() {
        // END_CLIENT_TICK handlers run before the screen ticks here, while the game fires them at
        // the very end of its tick.
        ClientTickEvents.END_CLIENT_TICK.handlers().forEach(h -> h.onEndTick(mc));
        if (mc.screen != null) mc.screen.tick();
        drawUnseen();
    }

    /** The game draws the open screen every frame, also when no one takes a picture. */
    private void drawUnseen() {
        // The screen is drawn here once per tick, click or drag, not on every frame as in the
        // game.
        if (mc.screen != null) mc.screen.extractRenderState(new GuiGraphicsExtractor(scratch), mouseX, mouseY, 1f);
    }

    public void key(String key) {
        if (key.equals("ESC")) {
            // onClose is called directly, without the shouldCloseOnEsc check the game's screen
            // makes before closing.
            if (mc.screen != null) mc.screen.onClose();
            return;
        }
        for (KeyMapping mapping : KeyMappingHelper.registered()) {
            if (mapping.getKeyCode() == KEYS.getOrDefault(key, -1)) mapping.click();
        }
        // A tick follows each press at once; the game waits for its next scheduled tick.
        tick();
    }

    public void click(int x, int y, int button) {
        mouseX = x;
        mouseY = y;
        if (mc.screen == null) return;
        drawUnseen();
        MouseButtonEvent event = new MouseButtonEvent(x, y, new MouseButtonInfo(button, 0));
        // The double-click flag is always false, so a quick second click is never reported as one.
        mc.screen.mouseClicked(event, false);
        if (mc.screen != null) mc.screen.mouseReleased(event);
    }

    public void drag(int x1, int y1, int x2, int y2) {
        if (mc.screen == null) return;
        mouseX = x1;
        mouseY = y1;
        drawUnseen();
        mc.screen.mouseClicked(new MouseButtonEvent(x1, y1, new MouseButtonInfo(0, 0)), false);
        MouseButtonEvent end = new MouseButtonEvent(x2, y2, new MouseButtonInfo(0, 0));
        // One drag event carries the whole move; the game sends one per mouse movement with small
        // deltas.
        mc.screen.mouseDragged(end, x2 - x1, y2 - y1);
        mc.screen.mouseReleased(end);
        mouseX = x2;
        mouseY = y2;
    }

    /** One frame: HUD elements, then the open screen. */
    public BufferedImage frame() {
        BufferedImage image = new BufferedImage(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT, BufferedImage.TYPE_INT_ARGB);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(image);
        // A flat colour fills the picture where the game draws the world.
        graphics.fill(0, 0, image.getWidth(), image.getHeight(), 0xFF4A6B3A);
        for (HudElement element : HudElementRegistry.elements()) {
            element.extractRenderState(graphics, DeltaTracker.ONE);
        }
        if (mc.screen != null) mc.screen.extractRenderState(graphics, mouseX, mouseY, 1f);
        return image;
    }

    /** Renders every other player's name display and prints each text submitted. */
    public List<String> look() {
        List<String> printed = new ArrayList<>();
        if (mc.level == null) return printed;
        for (AbstractClientPlayer player : mc.level.players()) {
            if (player == mc.player) continue;
            AvatarRenderState state = new AvatarRenderState();
            state.id = player.getId();
            state.nameTag = player.getName();
            PoseStack pose = new PoseStack();
            SubmitNodeCollector collector = (poseStack, x, y, text, shadow, mode, light, color, background, outline) -> {
                String out = "[look] " + player.getName().getString() + " +" + String.format(java.util.Locale.ROOT, "%.2f", poseStack.y()) + ": " + text.text();
                printed.add(out);
                System.out.println(out);
            };
            CameraRenderState camera = new CameraRenderState();
            avatarRenderer.submitNameDisplay(state, pose, collector, camera);
            // Every injector on this method runs after the method returns, whatever @At it names.
            callInjectors(AvatarRenderer.class, "submitNameDisplay", state, pose, collector, camera);
        }
        return printed;
    }

    private void callInjectors(Class<?> target, String method, Object... args) {
        Object[] withInfo = Arrays.copyOf(args, args.length + 1);
        // The info is marked non-cancellable and the target has already run, so a handler cannot
        // stop it as it can in Mixin.
        withInfo[args.length] = new CallbackInfo(method, false);
        for (Injector injector : injectors) {
            if (injector.target() == target && injector.method().equals(method)) {
                try {
                    injector.handler().invoke(injector.instance(), withInfo);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Injector " + injector.handler() + " failed", e);
                }
            }
        }
    }

    private void deliverFrames() {
        Iterator<VoiceStream> it = voices.iterator();
        while (it.hasNext()) {
            VoiceStream stream = it.next();
            int end = Math.min(stream.samples.length, stream.position + FRAME_SAMPLES);
            short[] frame = Arrays.copyOfRange(stream.samples, stream.position, end);
            stream.position = end;
            if (end >= stream.samples.length) voices.remove(stream);
            float distance = mc.player == null ? 0f : mc.player.distanceTo(stream.player);
            Sound sound = new Sound(stream.player.getUUID(), frame, distance);
            voiceHandlers.getOrDefault(ClientReceiveSoundEvent.EntitySound.class, List.of()).forEach(h -> h.accept(sound));
        }
    }

    private void loadMixins(JsonObject config) throws ReflectiveOperationException {
        String pkg = config.get("package").getAsString();
        List<JsonElement> names = new ArrayList<>();
        // The server list of a Mixin config is not read.
        for (String side : new String[] {"mixins", "client"}) {
            JsonArray list = config.getAsJsonArray(side);
            if (list != null) list.forEach(names::add);
        }
        for (JsonElement name : names) {
            Class<?> mixin = Class.forName(pkg + "." + name.getAsString());
            // @Mixin and @Inject are kept in the class file only, so they are read with ASM.
            ClassNode node = new ClassNode();
            try (InputStream in = mixin.getClassLoader().getResourceAsStream(Type.getInternalName(mixin) + ".class")) {
                new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            } catch (IOException e) {
                throw new ReflectiveOperationException("Cannot read " + mixin, e);
            }
            // Only the first @Mixin target is used; Mixin applies a mixin to all listed targets.
            Class<?> target = Class.forName(((Type) ((List<?>) annotationValue(node.invisibleAnnotations, Mixin.class, "value")).getFirst()).getClassName());
            Object instance = concreteInstance(mixin);
            for (MethodNode methodNode : node.methods) {
                List<?> targets = (List<?>) annotationValue(methodNode.visibleAnnotations, Inject.class, "method");
                if (targets == null) continue;
                Method handler = Arrays.stream(mixin.getDeclaredMethods())
                        .filter(m -> m.getName().equals(methodNode.name) && Type.getMethodDescriptor(m).equals(methodNode.desc))
                        .findFirst().orElseThrow();
                handler.setAccessible(true);
                for (Object targetMethod : targets) {
                    // Targets match by exact name, so a selector with a descriptor, which Mixin
                    // accepts, never matches.
                    injectors.add(new Injector(target, (String) targetMethod, instance, handler));
                }
            }
        }
    }

    private static Object annotationValue(List<AnnotationNode> annotations, Class<?> type, String key) {
        if (annotations == null) return null;
        for (AnnotationNode annotation : annotations) {
            if (annotation.desc.equals(Type.getDescriptor(type)) && annotation.values != null) {
                for (int i = 0; i < annotation.values.size(); i += 2) {
                    if (annotation.values.get(i).equals(key)) return annotation.values.get(i + 1);
                }
            }
        }
        return null;
    }

    /** A mixin class is abstract; a plain subclass made with ASM gives an instance to call handlers on. */
    private static Object concreteInstance(Class<?> mixin) throws ReflectiveOperationException {
        // Mixin itself never creates such an instance; fields a handler reads belong to this
        // instance, not to the target.
        String superName = Type.getInternalName(mixin);
        String name = "standin/generated/" + mixin.getSimpleName() + "Impl";
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V21, Opcodes.ACC_PUBLIC, name, null, superName, null);
        MethodVisitor init = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        init.visitCode();
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", "()V", false);
        init.visitInsn(Opcodes.RETURN);
        init.visitMaxs(0, 0);
        init.visitEnd();
        writer.visitEnd();
        byte[] bytes = writer.toByteArray();
        ClassLoader loader = new ClassLoader(mixin.getClassLoader()) {
            @Override
            protected Class<?> findClass(String className) throws ClassNotFoundException {
                if (!className.equals(name.replace('/', '.'))) throw new ClassNotFoundException(className);
                return defineClass(className, bytes, 0, bytes.length);
            }
        };
        return loader.loadClass(name.replace('/', '.')).getConstructor().newInstance();
    }

    private static JsonObject readJson(String resource) throws IOException {
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) throw new IOException(resource + " not on the class path");
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
