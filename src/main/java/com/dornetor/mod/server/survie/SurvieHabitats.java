/*
 * Keeps player-owned habitats as records in one world-saved map keyed by a random id, each
 * mirrored by a HabitatEntity bound to that id. Placing a licence checks the face, the owner's
 * count, free space and spacing, then writes the record before spawning the entity. The static
 * tick, run for a HabitatEntity on the server, spawns or discards wandering Cubee entities by
 * player distance, tracking them in the runtime SPAWNED map keyed by the entity's id. Menu packets
 * install, send back or remove; each marks the data dirty and reruns tick and send so the world
 * and the open menu stay in step.
 */
package com.dornetor.mod.server.survie;

import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.FoxItems;
import com.dornetor.mod.cubees.CubeeTypes;
import com.dornetor.mod.entity.CubeeEntity;
import com.dornetor.mod.entity.HabitatEntity;
import com.dornetor.mod.network.HabitatActionPacket;
import com.dornetor.mod.network.HabitatScreenPacket;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Système d'habitats (3 par joueur max, 3 Cubees par habitat max).
 *
 * Posée sur le dessus d'un bloc avec un espace libre de 3×3, la licence crée un {@link HabitatEntity}.
 * Clic droit dessus → menu habitat (via {@link HabitatScreenPacket}). Y installer un Cubee
 * le déséquipe s'il l'était ; il apparaît alors dans l'habitat dès qu'un joueur s'en
 * approche, en déambulation bornée autour de la base.
 *
 * Les inhabitants sont créés à la demande et supprimés quand plus personne n'est à 48 blocs.
 */
public final class SurvieHabitats {

    /**
     * Both limits are enforced on the server: MAX_HABITATS in place through countOf,
     * MAX_INHABITANTS in action both before and inside the deferred add; they are also sent to the
     * client menu.
     */
    public static final int MAX_HABITATS = 3;
    public static final int MAX_INHABITANTS = 3;

    /**
     * SPAWN_RANGE is smaller than DESPAWN_RANGE, so a player between 40 and 48 blocks away changes
     * nothing, and a player hovering near one edge does not make the family appear and vanish
     * every tick.
     */
    private static final double SPAWN_RANGE = 40;     // un joueur s'approche → la famille apparaît
    private static final double DESPAWN_RANGE = 48;   // plus personne autour → disparaît
    /**
     * Passed to makeInhabitant as the wander bound and reused for the random starting position in
     * tick.
     */
    private static final double INHABITANT_RADIUS = 1.9; // rayon de déambulation autour de la base

    private SurvieHabitats() {}

    /**
     * instanceId identifies one owned Cubee instance; it is the key of each inner SPAWNED map and
     * what isInhabitant and action compare against.
     */
    private record Inhabitant(int instanceId, String cubeeId, String rarity) {}

    /**
     * Mutable record; id is both the key in Data.habitats and the value bound to the
     * HabitatEntity, and owner is compared with player UUIDs for every permission check.
     */
    private static final class Habitat {
        int id;
        UUID owner;
        String ownerName = "";
        String design = "plains";
        final List<Inhabitant> inhabitants = new ArrayList<>();
    }

    /** entityId habitat → (instanceId → CubeeEntity déambulant). Runtime. */
    private static final Map<Integer, Map<Integer, CubeeEntity>> SPAWNED = new HashMap<>();

    // ===================== Stockage monde =====================

    private static final class Data extends SavedData {
        /**
         * Keyed by Habitat.id, the same number the entity reports through habitatId().
         */
        final Map<Integer, Habitat> habitats = new HashMap<>();

        /**
         * getList with TAG_COMPOUND yields an empty list when the key is absent or of another
         * type, so empty or new save data loads as no habitats; absent string fields read back as
         * empty strings.
         */
        static Data load(CompoundTag tag, HolderLookup.Provider reg) {
            Data d = new Data();
            for (Tag t : tag.getList("Habitats", Tag.TAG_COMPOUND)) {
                CompoundTag c = (CompoundTag) t;
                Habitat h = new Habitat();
                h.id = c.getInt("Id");
                h.owner = c.getUUID("Owner");
                h.ownerName = c.getString("OwnerName");
                h.design = c.getString("Design");
                for (Tag it : c.getList("Inhabitants", Tag.TAG_COMPOUND)) {
                    CompoundTag i = (CompoundTag) it;
                    h.inhabitants.add(new Inhabitant(i.getInt("Instance"), i.getString("Cubee"), i.getString("Rarity")));
                }
                // If two saved entries share an Id, the later one replaces the earlier in the map.
                d.habitats.put(h.id, h);
            }
            return d;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider reg) {
            ListTag list = new ListTag();
            for (Habitat h : habitats.values()) {
                CompoundTag c = new CompoundTag();
                c.putInt("Id", h.id);
                c.putUUID("Owner", h.owner);
                c.putString("OwnerName", h.ownerName);
                c.putString("Design", h.design);
                ListTag inh = new ListTag();
                for (Inhabitant i : h.inhabitants) {
                    CompoundTag t = new CompoundTag();
                    t.putInt("Instance", i.instanceId);
                    t.putString("Cubee", i.cubeeId);
                    t.putString("Rarity", i.rarity);
                    inh.add(t);
                }
                c.put("Inhabitants", inh);
                list.add(c);
            }
            tag.put("Habitats", list);
            return tag;
        }
    }

    private static Data data(MinecraftServer server) {
        // Always reads the overworld's storage, so habitats in every dimension share one store;
        // computeIfAbsent creates an empty Data on first use and loads it from the named file
        // afterwards.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Data::new, Data::load, null), "dornetor_habitats");
    }

    /** Vrai si cette instance Cubee est déjà installée dans un habitat du joueur. */
    public static boolean isInhabitant(MinecraftServer server, UUID owner, int instanceId) {
        // Linear scan of all habitats, skipping those of other owners, so an instance already
        // placed in any of the player's habitats counts.
        for (Habitat h : data(server).habitats.values()) {
            if (!h.owner.equals(owner)) continue;
            for (Inhabitant i : h.inhabitants) if (i.instanceId == instanceId) return true;
        }
        return false;
    }

    /** Supprime tous les habitats d'un joueur et renvoie leur nombre. */
    public static int removeOwner(MinecraftServer server, UUID owner) {
        Data d = data(server);
        int before = d.habitats.size();
        // The removed count is derived from the size difference; the bound entities clean
        // themselves up on their next tick, when their record lookup returns null.
        d.habitats.values().removeIf(h -> owner.equals(h.owner));
        int n = before - d.habitats.size();
        if (n > 0) d.setDirty();
        return n;
    }

    private static int countOf(MinecraftServer server, UUID owner) {
        int n = 0;
        // Used both for the placement limit and for the count shown in the menu.
        for (Habitat h : data(server).habitats.values()) if (h.owner.equals(owner)) n++;
        return n;
    }

    // ===================== Pose =====================

    /** Pose d'une licence : crée un habitat (max 3 par joueur, espace 3×3 requis). */
    public static void place(ServerPlayer p, ItemStack stack, HabitatEntity.Design design, BlockPos clicked, Direction face) {
        ServerLevel lvl = p.serverLevel();
        // Checks run cheapest first and each one reports to the action bar and returns before
        // anything is written or consumed.
        if (face != Direction.UP) { bar(p, "Pose la licence sur le dessus d'un bloc", false); return; }
        if (countOf(p.server, p.getUUID()) >= MAX_HABITATS) {
            bar(p, "Tu as déjà " + MAX_HABITATS + " habitats : retires-en un d'abord", false);
            return;
        }
        // base is the air block above the clicked one; the loop covers x and z from -1 to 1 and y
        // 0 to 1 around it, 18 positions, and blocks without a collision shape count as free.
        BlockPos base = clicked.above();
        // espace libre 3×3 obligatoire, sur 2 blocs de haut
        for (BlockPos b : BlockPos.betweenClosed(base.offset(-1, 0, -1), base.offset(1, 1, 1))) {
            if (!lvl.getBlockState(b).getCollisionShape(lvl, b).isEmpty()) {
                bar(p, "Il faut un espace libre de 3 × 3 blocs", false);
                return;
            }
        }
        // Centre of the base block at its floor level, used both for the spacing check and as the
        // entity position.
        Vec3 at = new Vec3(base.getX() + 0.5, base.getY(), base.getZ() + 0.5);
        // Inflating the zero-size box by 3.5 horizontally and 2 vertically rejects any
        // HabitatEntity within 3.5 blocks on x or z of the new centre.
        if (!lvl.getEntitiesOfClass(HabitatEntity.class, new AABB(at, at).inflate(3.5, 2, 3.5)).isEmpty()) {
            bar(p, "Trop près d'un autre habitat", false);
            return;
        }
        Data d = data(p.server);
        Habitat h = new Habitat();
        // Ids are drawn from 100,000,000 to 999,999,999 and redrawn on collision, so a placed
        // habitat never gets 0, the id tick and open treat as a display habitat.
        do { h.id = 100_000_000 + lvl.random.nextInt(900_000_000); } while (d.habitats.containsKey(h.id));
        h.owner = p.getUUID();
        h.ownerName = p.getGameProfile().getName();
        h.design = design.id;
        d.habitats.put(h.id, h);
        // The record is stored and marked dirty before the entity exists, so the entity's first
        // tick already finds it.
        d.setDirty();

        HabitatEntity e = new HabitatEntity(FoxEntities.HABITAT.get(), lvl);
        // Adding 180 turns the habitat to face the player, then it snaps to quarter turns: a
        // player yaw of 37 gives 217 / 90 = 2.41, rounded to 2, so 180 degrees.
        float yaw = Math.round((p.getYRot() + 180f) / 90f) * 90f;
        e.moveTo(at.x, at.y, at.z, yaw, 0);
        e.setDesign(design);
        e.bind(h.id, h.owner, h.ownerName);
        lvl.addFreshEntity(e);

        // Players in creative mode keep the licence.
        if (!p.getAbilities().instabuild) stack.shrink(1);

        lvl.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, at.x, at.y + 0.5, at.z, 45, 0.9, 0.5, 0.9, 0.02);
        lvl.sendParticles(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, at.x, at.y + 0.3, at.z, 6, 0.9, 0.3, 0.9, 0.04);
        lvl.playSound(null, at.x, at.y, at.z, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.5f, 2f);
        lvl.playSound(null, at.x, at.y, at.z, SoundEvents.BAMBOO_WOOD_PLACE, SoundSource.BLOCKS, 1f, 0.9f);
        bar(p, "Habitat " + design.label + " construit — clic droit dessus pour y installer tes Cubees", true);
    }

    // ===================== Inhabitants qui déambulent =====================

    /** Mise à jour côté serveur des inhabitants d'un habitat. */
    public static void tick(HabitatEntity e) {
        // Display habitats carry id 0 and never spawn inhabitants.
        if (e.habitatId() == 0) return; // habitat d'exposition : statique
        ServerLevel lvl = (ServerLevel) e.level();
        Habitat h = data(lvl.getServer()).habitats.get(e.habitatId());
        // A missing record means the habitat was deleted through removeOwner, a command or an
        // action elsewhere; the entity removes its inhabitants and itself.
        if (h == null) { despawnAll(e); e.discard(); return; }

        boolean near = lvl.getNearestPlayer(e, SPAWN_RANGE) != null;
        boolean far = lvl.getNearestPlayer(e, DESPAWN_RANGE) == null;
        // Keyed by the entity's runtime id rather than the habitat id; the map is never saved, so
        // inhabitants are recreated from the record after a reload.
        Map<Integer, CubeeEntity> mine = SPAWNED.computeIfAbsent(e.getId(), k -> new HashMap<>());
        // Killed or otherwise removed Cubees are pruned so the spawn loop below recreates them.
        mine.values().removeIf(c -> !c.isAlive());

        if (far) { despawnAll(e); return; }
        // With a player between the two ranges, both existing inhabitants and missing ones are
        // left as they are.
        if (!near) return; // zone grise : ne rien créer ni détruire

        // spawn des inhabitants manquants
        for (Inhabitant i : h.inhabitants) {
            // One entity per instance; already spawned ones are skipped, so repeated ticks do not
            // duplicate them.
            if (mine.containsKey(i.instanceId)) continue;
            CubeeEntity c = new CubeeEntity(FoxEntities.CUBEE.get(), lvl);
            c.setModelId(i.cubeeId);
            c.setRarity(i.rarity);
            c.setInstanceId(i.instanceId);
            HabitatEntity.Design design = e.design();
            c.makeInhabitant(e.getId(), h.owner, e.position(), INHABITANT_RADIUS, design.minY, design.maxY);
            // placement initial aléatoire dans l'aire
            double a = lvl.random.nextDouble() * Math.PI * 2;
            double r = lvl.random.nextDouble() * INHABITANT_RADIUS;
            double y = design.minY + lvl.random.nextDouble() * (design.maxY - design.minY);
            c.moveTo(e.getX() + Math.cos(a) * r, e.getY() + y, e.getZ() + Math.sin(a) * r,
                    lvl.random.nextFloat() * 360f, 0);
            lvl.addFreshEntity(c);
            mine.put(i.instanceId, c);
        }
        // ménage : inhabitants retirés depuis
        mine.entrySet().removeIf(en -> {
            boolean gone = h.inhabitants.stream().noneMatch(i -> i.instanceId == en.getKey());
            if (gone) en.getValue().discard();
            return gone;
        });
    }

    private static void despawnAll(HabitatEntity e) {
        // Removing the whole entry also resets tracking, so the next near tick spawns everyone
        // afresh.
        Map<Integer, CubeeEntity> mine = SPAWNED.remove(e.getId());
        if (mine != null) mine.values().forEach(Entity::discard);
    }

    // ===================== Menu (clic droit) =====================

    private static int rarityColor(String rarity) {
        // Any rarity outside the four listed, including an empty string, gets the default value.
        return switch (rarity) {
            case "rare" -> 0x4A90E2;
            case "epic" -> 0xB667E8;
            case "legendary" -> 0xFFA84A;
            case "mythic" -> 0xE8556A;
            default -> 0xC8CCD6;
        };
    }

    public static void open(ServerPlayer p, HabitatEntity e) {
        HabitatEntity.Design design = e.design();
        // Display habitats only show a message and never open a menu.
        if (e.habitatId() == 0) { // habitat d'exposition
            bar(p, "Habitat " + design.label + " (exposition) — pose ta licence au sol pour avoir le tien", true);
            return;
        }
        Habitat h = data(p.server).habitats.get(e.habitatId());
        if (h == null) return;
        // Non-owners see only the design label and owner name; only the owner receives the menu
        // packet.
        if (!h.owner.equals(p.getUUID())) {
            bar(p, "Habitat " + design.label + " de " + h.ownerName, true);
            return;
        }
        send(p, e, h);
    }

    private static void send(ServerPlayer p, HabitatEntity e, Habitat h) {
        List<HabitatScreenPacket.Slot> slots = new ArrayList<>();
        for (Inhabitant i : h.inhabitants) slots.add(new HabitatScreenPacket.Slot(i.instanceId, i.cubeeId, i.rarity));
        List<HabitatScreenPacket.Candidate> cands = new ArrayList<>();
        // Candidates are the player's owned instances not already placed in any of their habitats;
        // the equipped flag treats any slot above 0 as equipped.
        for (SurvieCubees.Inst i : SurvieCubees.ownedOf(p.getUUID())) {
            if (isInhabitant(p.server, p.getUUID(), i.id())) continue;
            cands.add(new HabitatScreenPacket.Candidate(i.id(), i.cubeeId(), i.rarity(),
                    SurvieCubees.equippedSlot(p.getUUID(), i.id()) > 0));
        }
        PacketDistributor.sendToPlayer(p, new HabitatScreenPacket(e.getId(), h.design, h.ownerName, true,
                countOf(p.server, p.getUUID()), MAX_HABITATS, MAX_INHABITANTS, slots, cands));
    }

    public static void action(ServerPlayer p, HabitatActionPacket pk) {
        // The entity is looked up in the player's own level, and 144 is 12 squared, so requests
        // from more than 12 blocks away are ignored.
        if (!(p.level().getEntity(pk.entityId()) instanceof HabitatEntity e)) return;
        if (e.distanceToSqr(p) > 144) return;
        Data d = data(p.server);
        Habitat h = d.habitats.get(e.habitatId());
        // Every action, including removal, is limited to the owner.
        if (h == null || !h.owner.equals(p.getUUID())) return;
        switch (pk.action()) {
            case 0 -> { // installer un Cubee
                if (h.inhabitants.size() >= MAX_INHABITANTS) { bar(p, "Cet habitat est plein", false); return; }
                // The instance must be among the player's owned Cubees and not already placed, so
                // a crafted packet cannot install someone else's or place one twice.
                SurvieCubees.Inst inst = SurvieCubees.ownedOf(p.getUUID()).stream()
                        .filter(i -> i.id() == pk.instanceId()).findFirst().orElse(null);
                if (inst == null || isInhabitant(p.server, p.getUUID(), inst.id())) return;
                // Wrapped so it can run either immediately or from unequip's callback; the
                // capacity is checked again in case the habitat filled in between.
                Runnable add = () -> {
                    if (h.inhabitants.size() >= MAX_INHABITANTS) return; // re-vérifié
                    h.inhabitants.add(new Inhabitant(inst.id(), inst.cubeeId(), inst.rarity()));
                    d.setDirty();
                    CubeeTypes.Type t = CubeeTypes.byId(inst.cubeeId());
                    bar(p, (t == null ? "Le Cubee" : t.name()) + " s'installe dans l'habitat", true);
                    p.serverLevel().playSound(null, e.getX(), e.getY(), e.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1f, 1.2f);
                    // The acting player is within 12 blocks and therefore inside SPAWN_RANGE, so
                    // the new inhabitant usually appears at once.
                    tick(e); // spawn immédiat si quelqu'un est à portée
                    send(p, e, h);
                };
                // équipé → déséquipement, puis installation
                int slot = SurvieCubees.equippedSlot(p.getUUID(), inst.id());
                // An equipped Cubee is installed only if unequip reports success; on failure
                // nothing is added.
                if (slot > 0) SurvieCubees.unequip(p, slot, ok -> {
                    if (ok) add.run(); else bar(p, "Échec : réessaie", false);
                });
                else add.run();
            }
            case 1 -> { // renvoyer un Cubee
                // removeIf returns false when no inhabitant matches, so an unknown instance id
                // does nothing and sends no message.
                if (h.inhabitants.removeIf(i -> i.instanceId == pk.instanceId())) {
                    d.setDirty();
                    bar(p, "Cubee renvoyé : tu peux de nouveau l'équiper", true);
                    // The player is within 12 blocks, so tick reaches its cleanup pass and
                    // discards the wandering entity of the removed instance.
                    tick(e);
                    send(p, e, h);
                }
            }
            case 2 -> { // retirer l'habitat
                // The record is removed first, then the tracked inhabitants are discarded, then
                // the entity itself.
                d.habitats.remove(h.id);
                d.setDirty();
                despawnAll(e);
                ServerLevel lvl = p.serverLevel();
                lvl.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, e.getX(), e.getY() + 0.5, e.getZ(), 30, 0.9, 0.5, 0.9, 0.02);
                lvl.playSound(null, e.getX(), e.getY(), e.getZ(), SoundEvents.BAMBOO_WOOD_BREAK, SoundSource.BLOCKS, 1f, 0.9f);
                e.discard();
                bar(p, "Habitat retiré", true);
            }
            // Unknown action codes are ignored.
            default -> {
            }
        }
    }

    // ===================== Bouton donneur =====================

    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // Only Interaction entities tagged habitat_give act as licence givers; all others keep
        // their normal handling.
        if (!(event.getTarget() instanceof Interaction it)) return;
        if (!it.getTags().contains("habitat_give")) return;
        // Cancelled before the server-player check, so the click is consumed on both sides even
        // though licences are only handed out on the server.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        for (String tag : it.getTags()) {
            // Every tag beginning with habitat_d= gives one licence; substring(10) skips that
            // 10-character prefix, so an entity with two such tags gives two licences.
            if (!tag.startsWith("habitat_d=")) continue;
            HabitatEntity.Design d = HabitatEntity.Design.byId(tag.substring(10));
            p.getInventory().add(new ItemStack(FoxItems.HABITAT_LICENCES.get(d).get()));
            bar(p, "Licence d'habitat " + d.label + " reçue — pose-la au sol (clic droit)", true);
        }
    }

    // ===================== Commandes staff =====================

    public static void registerCommands(RegisterCommandsEvent e) {
        // word() accepts a single token without spaces; suggestions list every Design id.
        var designArg = Commands.argument("design", StringArgumentType.word())
                .suggests((c, b) -> {
                    for (HabitatEntity.Design d : HabitatEntity.Design.values()) b.suggest(d.id);
                    return b.buildFuture();
                });
        e.getDispatcher().register(Commands.literal("habitat")
                .then(Commands.literal("liste").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    int n = 0;
                    for (Habitat h : data(p.server).habitats.values()) {
                        if (!h.owner.equals(p.getUUID())) continue;
                        n++;
                        p.sendSystemMessage(Component.literal("Habitat " + HabitatEntity.Design.byId(h.design).label
                                + " : " + h.inhabitants.size() + "/" + MAX_INHABITANTS + " habitants")
                                .withStyle(ChatFormatting.GRAY));
                    }
                    p.sendSystemMessage(Component.literal(n + "/" + MAX_HABITATS + " habitats")
                            .withStyle(ChatFormatting.GOLD));
                    return 1;
                }))
                .then(Commands.literal("donner").requires(s -> s.hasPermission(2))
                        .then(designArg
                                .executes(c -> give(c.getSource().getPlayerOrException(),
                                        StringArgumentType.getString(c, "design")))
                                .then(Commands.argument("joueur", EntityArgument.player())
                                        .executes(c -> give(EntityArgument.getPlayer(c, "joueur"),
                                                StringArgumentType.getString(c, "design"))))))
                .then(Commands.literal("supprimer").requires(s -> s.hasPermission(2)).executes(c -> {
                    // supprime l'habitat le plus proche du joueur (≤ 10 blocs)
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // Picks the nearest HabitatEntity within 10 blocks of the player's box
                    // whatever its owner; for a display habitat with id 0 the map removal finds
                    // nothing, but the entity is still discarded.
                    HabitatEntity near = p.serverLevel()
                            .getEntitiesOfClass(HabitatEntity.class, p.getBoundingBox().inflate(10)).stream()
                            .min((a, b) -> Double.compare(a.distanceToSqr(p), b.distanceToSqr(p)))
                            .orElse(null);
                    if (near == null) {
                        c.getSource().sendFailure(Component.literal("Aucun habitat à moins de 10 blocs"));
                        return 0;
                    }
                    Data d = data(p.server);
                    d.habitats.remove(near.habitatId());
                    d.setDirty();
                    despawnAll(near);
                    near.discard();
                    c.getSource().sendSuccess(() -> Component.literal("Habitat supprimé"), false);
                    return 1;
                })));
    }

    private static int give(ServerPlayer p, String design) {
        // Both the command and the interaction path map a design id to its licence item through
        // the same byId lookup.
        HabitatEntity.Design d = HabitatEntity.Design.byId(design);
        p.getInventory().add(new ItemStack(FoxItems.HABITAT_LICENCES.get(d).get()));
        bar(p, "Licence d'habitat " + d.label + " reçue", true);
        return 1;
    }

    private static void bar(ServerPlayer p, String text, boolean ok) {
        // Passing true shows the text on the action bar rather than in chat; green marks success
        // and red a refusal.
        p.displayClientMessage(Component.literal(text).withStyle(ok ? ChatFormatting.GREEN
                : ChatFormatting.RED), true);
    }
}
