// Stand-in for the Simple Voice Chat mod itself (de.maxhenkel.voicechat.plugins.VoicechatStandIn): the plugin host behind the API this mod calls.
package de.maxhenkel.voicechat.plugins;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.ServerPlayer;
import de.maxhenkel.voicechat.api.VoicechatClientApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientVoicechatConnectionEvent;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

// What the voice chat mod does around its API, without audio: it loads the plugins, keeps the
// players' connections and the groups, fires its events to the plugins' handlers and hands sound
// packets to the connections they are sent to (each connection keeps what it received).
public final class VoicechatStandIn {
    /** The voice chat's default distance, in blocks. */
    public static final double DEFAULT_DISTANCE = 48;
    private static volatile VoicechatStandIn hosted;
    private final List<VoicechatPlugin> plugins = new ArrayList<>();
    private final Registration events = new Registration();
    private final Server server;
    private final Client client;
    /** The player this process's client plays, while it is connected; what reaches its connection reaches the client. */
    private volatile UUID localPlayer;

    /**
     * The distance is fixed when the host is made, and both sides report it unchanged, where the
     * real mod reads it from its configuration.
     */
    public VoicechatStandIn(double voiceChatDistance) {
        this.server = new Server(voiceChatDistance);
        this.client = new Client(voiceChatDistance);
    }

    public void addPlugin(VoicechatPlugin plugin) {
        plugins.add(plugin);
        plugin.initialize(server);
        plugin.registerEvents(events);
    }

    /**
     * Hosts the voice mod in the game being started: every class of the mods marked
     * {@code @ForgeVoicechatPlugin} is made and loaded as a plugin; each player that logs in gets a
     * voice connection (gone at logout), and the client connects when it joins a world.
     */
    public static VoicechatStandIn host(List<Class<?>> modClasses) {
        VoicechatStandIn vc = new VoicechatStandIn(DEFAULT_DISTANCE);
        for (Class<?> c : modClasses) {
            if (!c.isAnnotationPresent(ForgeVoicechatPlugin.class) || !VoicechatPlugin.class.isAssignableFrom(c)) continue;
            try {
                vc.addPlugin((VoicechatPlugin) c.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot load voice chat plugin " + c.getName(), e);
            }
        }
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> vc.server.connect(e.getEntity().getUUID(), e.getEntity()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> vc.server.disconnect(e.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn e) -> {
            vc.localPlayer = e.getPlayer() == null ? null : e.getPlayer().getUUID();
            vc.client.connected(true);
        });
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            vc.localPlayer = null;
            vc.client.connected(false);
        });
        hosted = vc;
        return vc;
    }

    /** The voice chat hosted in this game, or null when none was. */
    public static VoicechatStandIn hosted() {
        return hosted;
    }

    public List<VoicechatPlugin> plugins() {
        return plugins;
    }

    public Server server() {
        return server;
    }

    public Client client() {
        return client;
    }

    /**
     * A sound packet reaches a player's connection (kept there); when that player is the one this
     * process's client plays, the client receives it and its receive event goes to the plugins.
     */
    void deliver(Connection to, Object packet) {
        to.received.add(packet);
        if (!to.player.getUuid().equals(localPlayer)) {
            return;
        }
        if (packet instanceof EntitySoundPacket p) {
            client.receiveEntitySound(p.getEntityUuid(), p.getOpusEncodedData());
        } else if (packet instanceof StaticSoundPacket p) {
            client.receiveStaticSound(p.getChannelId(), p.getOpusEncodedData());
        }
    }

    public static final class Registration implements EventRegistration {
        private final Map<Class<?>, List<Consumer<?>>> handlers = new LinkedHashMap<>();

        @Override
        public <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent) {
            handlers.computeIfAbsent(eventClass, k -> new CopyOnWriteArrayList<>()).add(onEvent);
        }

        // Runs every handler registered for a type the event is; answers whether it was cancelled.
        @SuppressWarnings("unchecked")
        public boolean fire(Event event) {
            for (Map.Entry<Class<?>, List<Consumer<?>>> e : handlers.entrySet()) {
                if (e.getKey().isInstance(event)) {
                    for (Consumer<?> c : e.getValue()) {
                        ((Consumer<Event>) c).accept(event);
                    }
                }
            }
            return event.isCancelled();
        }
    }

    public final class Server implements VoicechatServerApi {
        private final Map<UUID, Connection> connections = new ConcurrentHashMap<>();
        private final Map<UUID, GroupImpl> groups = new ConcurrentHashMap<>();
        private final double distance;

        Server(double distance) {
            this.distance = distance;
        }

        public Connection connect(UUID playerUuid, Object player) {
            Connection c = new Connection(new Player(playerUuid, player));
            connections.put(playerUuid, c);
            return c;
        }

        public void disconnect(UUID playerUuid) {
            Connection c = connections.remove(playerUuid);
            if (c != null) {
                c.connected = false;
            }
        }

        // A player spoke: the event goes to the plugins; when none cancels it, the voice chat
        // delivers it itself to the players around (half the distance for a whisper). Answers
        // true when the mod let it through.
        public boolean microphone(UUID sender, byte[] opus, boolean whispering) {
            Connection c = connections.get(sender);
            MicPacket packet = new MicPacket(opus, whispering);
            if (events.fire(new MicEvent(this, c, packet))) {
                return false;
            }
            if (c != null && c.player.getPlayer() instanceof net.minecraft.world.entity.Entity speaker) {
                // The whisper range is a fixed half of the distance here, where the real mod takes
                // the whisper multiplier from its server configuration.
                double range = distance * (whispering ? 0.5 : 1.0);
                for (Connection other : connections.values()) {
                    if (other != c && other.connected && !other.disabled
                            && other.player.getPlayer() instanceof net.minecraft.world.entity.Entity hearer
                            && hearer.level() == speaker.level() && hearer.distanceToSqr(speaker) <= range * range) {
                        sendEntitySoundPacketTo(other, packet.entitySoundPacketBuilder().entityUuid(sender)
                                .channelId(sender).whispering(whispering).distance((float) range).build());
                    }
                }
            }
            return true;
        }

        public java.util.Collection<? extends Group> getGroups() {
            return groups.values();
        }

        @Override
        public double getVoiceChatDistance() {
            return distance;
        }

        @Override
        public VoicechatConnection getConnectionOf(UUID playerUuid) {
            return connections.get(playerUuid);
        }

        @Override
        public Group.Builder groupBuilder() {
            return new GroupBuilder(this);
        }

        @Override
        public boolean removeGroup(UUID groupId) {
            GroupImpl g = groups.get(groupId);
            if (g == null) {
                return false;
            }
            for (Connection c : connections.values()) {
                if (c.group == g) {
                    return false;
                }
            }
            groups.remove(groupId);
            return true;
        }

        @Override
        public StaticAudioChannel createStaticAudioChannel(UUID channelId) {
            return new Channel(channelId);
        }

        @Override
        public void sendEntitySoundPacketTo(VoicechatConnection connection, EntitySoundPacket packet) {
            deliver((Connection) connection, packet);
        }

        @Override
        public void sendStaticSoundPacketTo(VoicechatConnection connection, StaticSoundPacket packet) {
            deliver((Connection) connection, packet);
        }
    }

    public final class Client implements VoicechatClientApi {
        private final double distance;
        private final Set<UUID> disabledPlayers = ConcurrentHashMap.newKeySet();
        private boolean muted;

        Client(double distance) {
            this.distance = distance;
        }

        public void setMuted(boolean muted) {
            this.muted = muted;
        }

        public void setDisabled(UUID playerUuid, boolean disabled) {
            if (disabled) {
                disabledPlayers.add(playerUuid);
            } else {
                disabledPlayers.remove(playerUuid);
            }
        }

        public void connected(boolean connected) {
            events.fire(new ConnectionEvent(this, connected));
        }

        public void receiveEntitySound(UUID entityId, byte[] audio) {
            events.fire(new EntitySoundEvent(entityId, audio));
        }

        public void receiveStaticSound(UUID channelId, byte[] audio) {
            events.fire(new StaticSoundEvent(channelId, audio));
        }

        @Override
        public double getVoiceChatDistance() {
            return distance;
        }

        @Override
        public boolean isMuted() {
            return muted;
        }

        @Override
        public boolean isDisabled(UUID playerUuid) {
            return disabledPlayers.contains(playerUuid);
        }
    }

    public static final class Connection implements VoicechatConnection {
        private final Player player;
        private Group group;
        private boolean connected = true;
        private boolean disabled;
        private final List<Object> received = new CopyOnWriteArrayList<>();

        Connection(Player player) {
            this.player = player;
        }

        public List<Object> received() {
            return received;
        }

        public void setDisabled(boolean disabled) {
            this.disabled = disabled;
        }

        @Override
        public Group getGroup() {
            return group;
        }

        @Override
        public void setGroup(Group group) {
            this.group = group;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isDisabled() {
            return disabled;
        }

        @Override
        public ServerPlayer getPlayer() {
            return player;
        }
    }

    record Player(UUID getUuid, Object getPlayer) implements ServerPlayer {
    }

    record GroupImpl(UUID getId, String getName, Type getType, boolean isPersistent, boolean isHidden,
                     String password) implements Group {
        @Override
        public boolean hasPassword() {
            return password != null;
        }
    }

    static final class GroupBuilder implements Group.Builder {
        private final Server server;
        private String name = "";
        private String password;
        private Group.Type type = Group.Type.NORMAL;
        private boolean persistent;
        private boolean hidden;

        GroupBuilder(Server server) {
            this.server = server;
        }

        @Override
        public Group.Builder setName(String name) {
            this.name = name;
            return this;
        }

        @Override
        public Group.Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        @Override
        public Group.Builder setType(Group.Type type) {
            this.type = type;
            return this;
        }

        @Override
        public Group.Builder setPersistent(boolean persistent) {
            this.persistent = persistent;
            return this;
        }

        @Override
        public Group.Builder setHidden(boolean hidden) {
            this.hidden = hidden;
            return this;
        }

        @Override
        public Group build() {
            GroupImpl g = new GroupImpl(UUID.randomUUID(), name, type, persistent, hidden, password);
            server.groups.put(g.getId(), g);
            return g;
        }
    }

    abstract static class BaseEvent implements Event {
        private boolean cancelled;

        @Override
        public boolean isCancellable() {
            return true;
        }

        @Override
        public boolean cancel() {
            cancelled = true;
            return true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    static final class MicEvent extends BaseEvent implements MicrophonePacketEvent {
        private final VoicechatServerApi api;
        private final VoicechatConnection sender;
        private final MicrophonePacket packet;

        MicEvent(VoicechatServerApi api, VoicechatConnection sender, MicrophonePacket packet) {
            this.api = api;
            this.sender = sender;
            this.packet = packet;
        }

        @Override
        public MicrophonePacket getPacket() {
            return packet;
        }

        @Override
        public VoicechatConnection getSenderConnection() {
            return sender;
        }

        @Override
        public VoicechatServerApi getVoicechat() {
            return api;
        }
    }

    static final class ConnectionEvent extends BaseEvent implements ClientVoicechatConnectionEvent {
        private final VoicechatClientApi api;
        private final boolean connected;

        ConnectionEvent(VoicechatClientApi api, boolean connected) {
            this.api = api;
            this.connected = connected;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public VoicechatClientApi getVoicechat() {
            return api;
        }
    }

    static class SoundEvent extends BaseEvent implements ClientReceiveSoundEvent {
        private final UUID id;
        private final byte[] audio;

        SoundEvent(UUID id, byte[] audio) {
            this.id = id;
            this.audio = audio;
        }

        @Override
        public UUID getId() {
            return id;
        }

        @Override
        public byte[] getRawAudio() {
            return audio;
        }
    }

    static final class EntitySoundEvent extends SoundEvent implements ClientReceiveSoundEvent.EntitySound {
        EntitySoundEvent(UUID entityId, byte[] audio) {
            super(entityId, audio);
        }

        @Override
        public UUID getEntityId() {
            return getId();
        }
    }

    static final class StaticSoundEvent extends SoundEvent implements ClientReceiveSoundEvent.StaticSound {
        StaticSoundEvent(UUID channelId, byte[] audio) {
            super(channelId, audio);
        }
    }

    record MicPacket(byte[] getOpusEncodedData, boolean isWhispering) implements MicrophonePacket {
        @Override
        public EntitySoundPacket.Builder entitySoundPacketBuilder() {
            return new EntityPacketBuilder(getOpusEncodedData);
        }

        @Override
        public StaticSoundPacket.Builder staticSoundPacketBuilder() {
            return new StaticPacketBuilder(getOpusEncodedData);
        }
    }

    record EntityPacket(UUID getChannelId, UUID getEntityUuid, boolean isWhispering, float getDistance,
                        byte[] getOpusEncodedData) implements EntitySoundPacket {
    }

    record StaticPacket(UUID getChannelId, byte[] getOpusEncodedData) implements StaticSoundPacket {
    }

    static final class EntityPacketBuilder implements EntitySoundPacket.Builder {
        private final byte[] data;
        private UUID channelId;
        private UUID entityUuid;
        private boolean whispering;
        private float distance;

        EntityPacketBuilder(byte[] data) {
            this.data = data;
        }

        @Override
        public EntitySoundPacket.Builder channelId(UUID channelId) {
            this.channelId = channelId;
            return this;
        }

        @Override
        public EntitySoundPacket.Builder entityUuid(UUID entityUuid) {
            this.entityUuid = entityUuid;
            return this;
        }

        @Override
        public EntitySoundPacket.Builder whispering(boolean whispering) {
            this.whispering = whispering;
            return this;
        }

        @Override
        public EntitySoundPacket.Builder distance(float distance) {
            this.distance = distance;
            return this;
        }

        @Override
        public EntitySoundPacket build() {
            return new EntityPacket(channelId, entityUuid, whispering, distance, data);
        }
    }

    static final class StaticPacketBuilder implements StaticSoundPacket.Builder {
        private final byte[] data;
        private UUID channelId;

        StaticPacketBuilder(byte[] data) {
            this.data = data;
        }

        @Override
        public StaticSoundPacket.Builder channelId(UUID channelId) {
            this.channelId = channelId;
            return this;
        }

        @Override
        public StaticSoundPacket build() {
            return new StaticPacket(channelId, data);
        }
    }

    static final class Channel implements StaticAudioChannel {
        private final UUID id;
        private final List<Connection> targets = new CopyOnWriteArrayList<>();
        private boolean bypassGroupIsolation;
        private boolean closed;

        Channel(UUID id) {
            this.id = id;
        }

        @Override
        public void send(byte[] opusData) {
            for (Connection c : targets) {
                if (bypassGroupIsolation || c.group == null || c.group.getType() != Group.Type.ISOLATED) {
                    VoicechatStandIn vc = hosted;
                    if (vc != null) {
                        vc.deliver(c, new StaticPacket(id, opusData));
                    } else {
                        c.received.add(new StaticPacket(id, opusData));
                    }
                }
            }
        }

        @Override
        public boolean isClosed() {
            return closed;
        }

        @Override
        public void addTarget(VoicechatConnection connection) {
            targets.add((Connection) connection);
        }

        @Override
        public void clearTargets() {
            targets.clear();
        }

        @Override
        public void setBypassGroupIsolation(boolean bypass) {
            bypassGroupIsolation = bypass;
        }
    }
}
