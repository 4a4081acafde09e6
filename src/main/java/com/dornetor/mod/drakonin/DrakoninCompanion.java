/*
 * Keeps each player's owned mounts as entity snapshots in the player's persistent data, and moves
 * one active mount between stored and live form. Every change follows the same steps: data reads
 * or migrates the stable compound, the code edits it, save writes it back, and sync usually pushes
 * a JSON list to the client. A generation counter goes up whenever the live mount is stored, dies,
 * is lost or is summoned. A live entity whose own generation no longer matches is discarded at its
 * next check, so stale copies cannot last. The uuid field only points at the live entity and is
 * resolved by searching every loaded level.
 */
package com.dornetor.mod.drakonin;

import com.dornetor.mod.story.StoryNet;
import com.dornetor.mod.yokibird.YokibirdColor;
import com.dornetor.mod.yokibird.YokibirdEntity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Multi-monture : chaque monture possédée (un Drakonin ou un Yokibird, adulte
 * ou bébé) est rangée dans l'onglet « Montures ». {@code I} invoque/range la
 * monture ACTIVE.
 *
 * On ne stocke que le STATE (snapshot d'entité + temps de repos), jamais
 * l'entité vivante. Pour l'entité vivante on garde un POINTEUR léger {@code uuid}
 * de celle qui est dehors.
 *
 * Mort : monture au repos pour 5 MINUTES (temps de jeu). Un « compteur de
 * génération » invalide d'anciennes copies encore en chargement.
 *
 * État (persistentData du joueur sous {@code elvania_stable}) :
 *  {@code { mounts:[{id, snap, rest}], nextId, active:<id>, gen:<int>, out:<bool>, uuid }}
 */
public final class DrakoninCompanion {

    /** Interface posée sur les montures pour connaître leur génération. */
    public interface Linked {
        /**
         * Generation stamped on the entity itself; 0 means it was never linked, and tickEntity and
         * onDeath then ignore it.
         */
        int companionGen();
        void setCompanionGen(int g);
    }

    /**
     * Key of the whole collection inside the player's persistent data; onClone copies it on player
     * clone.
     */
    public static final String STABLE = "elvania_stable";
    /** Ancienne clé (migrée vers le format multi). */
    public static final String OLD_KEY = "elvania_drakonin";
    public static final String GEN_TAG = "CompanionGen";
    /** 5 min de jeu à 20 tps. */
    private static final int REST_TICKS = 6000;

    private DrakoninCompanion() { }

    // ====================================================================
    // Stockage
    // ====================================================================

    /** État (lit et migre au format multi). */
    private static CompoundTag data(ServerPlayer p) {
        // Migration runs only when the new key is absent and the old one is present, and it
        // removes the old key, so it happens once per player.
        CompoundTag root = p.getPersistentData();
        if (!root.contains(STABLE) && root.contains(OLD_KEY)) {
            CompoundTag old = root.getCompound(OLD_KEY);
            CompoundTag d = new CompoundTag();
            // An old state with no snapshot becomes a stable that only carries the generation,
            // with no mounts list, so hasCompanion stays false.
            if (old.contains("snap")) {
                ListTag list = new ListTag();
                CompoundTag t = new CompoundTag();
                // The single old mount becomes entry 1, so nextId starts at 2 and active points at
                // it.
                t.putInt("id", 1);
                t.put("snap", old.getCompound("snap"));
                t.putLong("rest", old.getLong("rest"));
                list.add(t);
                d.put("mounts", list);
                d.putInt("nextId", 2);
                d.putInt("active", 1);
                d.putBoolean("out", old.getBoolean("out"));
                if (old.hasUUID("uuid")) d.putUUID("uuid", old.getUUID("uuid"));
            }
            d.putInt("gen", old.getInt("gen"));
            root.put(STABLE, d);
            root.remove(OLD_KEY);
        }
        // getCompound hands back a new empty compound when the key is missing, so edits only
        // persist once save writes the compound back.
        return root.getCompound(STABLE);
    }

    private static void save(ServerPlayer p, CompoundTag d) {
        p.getPersistentData().put(STABLE, d);
    }

    private static ListTag mounts(CompoundTag d) {
        // 10 is the NBT compound type id; a missing or mistyped list comes back empty and
        // detached, which is why link puts the list back after adding.
        return d.getList("mounts", 10);
    }

    /**
     * Searches by the id stored in each entry, not by list position; returns null when nothing
     * matches, for example active 0 before any mount exists.
     */
    private static CompoundTag entry(CompoundTag d, int id) {
        for (var t : mounts(d))
            if (((CompoundTag) t).getInt("id") == id) return (CompoundTag) t;
        return null;
    }

    private static CompoundTag activeEntry(CompoundTag d) { return entry(d, d.getInt("active")); }

    public static boolean hasCompanion(ServerPlayer p) { return !mounts(data(p)).isEmpty(); }

    // ====================================================================
    // Capture / ranger / invoquer
    // ====================================================================

    /** Capture {@code mount} dans la collection puis l'ACTIVE.
     *  Si {@code replacing} est la monture dehors de la génération courante, son
     *  entrée active est remplacée par l'état de {@code mount} ; sinon la monture
     *  dehors est rangée et {@code mount} devient une nouvelle entrée active. */
    public static boolean link(ServerPlayer p, TamableAnimal mount, Entity replacing) {
        CompoundTag d = data(p);
        // grows is true only when replacing is the mount that is out in the current generation.
        // Example: stored gen 7, out true, replacing stamped 7. The same entry is then kept and
        // only its snapshot is swapped, so its id and rest time stay.
        boolean grows = replacing instanceof Linked l && l.companionGen() != 0
                && l.companionGen() == d.getInt("gen") && d.getBoolean("out");
        // Computed before storeOut, which bumps gen on its own; the later put overwrites that
        // bump, so gen always ends at the old value plus one.
        int gen = d.getInt("gen") + 1;

        if (grows) {
            CompoundTag e = activeEntry(d);   // remplace la monture active
            if (e != null) e.put("snap", snapshot(mount));
        } else {
            // range l'actuelle à jour (elle reste dans la collection)
            if (d.getBoolean("out")) {
                Entity cur = find(p.getServer(), d);
                // The cur != mount test keeps the entity being captured from being stored and
                // discarded when it is itself the tracked live mount.
                if (cur != null && cur.isAlive() && cur != mount) storeOut(p, d, cur);
            }
            // Math.max covers a fresh stable where nextId reads 0, so the first id is 1.
            int id = Math.max(1, d.getInt("nextId"));
            CompoundTag e = new CompoundTag();
            e.putInt("id", id);
            e.put("snap", snapshot(mount));
            var list = mounts(d); list.add(e); d.put("mounts", list);
            d.putInt("nextId", id + 1);
            d.putInt("active", id);
        }
        d.putInt("gen", gen);
        ((Linked) mount).setCompanionGen(gen);
        // The captured entity is already in the world, so it is marked out and pointed to
        // directly, with no summon.
        d.putBoolean("out", true);
        d.putUUID("uuid", mount.getUUID());
        save(p, d);
        sync(p);
        return true;
    }

    private static CompoundTag snapshot(Entity e) {
        CompoundTag t = new CompoundTag();
        // When saveAsPassenger writes no type id, the type key is added so summon can still reload
        // the snapshot and describe can still classify it.
        e.saveAsPassenger(t);
        if (!t.contains("id"))
            t.putString("id", EntityType.getKey(e.getType()).toString());
        return t;
    }

    /** Bascule la monture ACTIVE (appelé par la touche {@code I}) : range celle qui
     *  est dehors, sinon l'invoque. */
    public static void toggle(ServerPlayer p) {
        CompoundTag d = data(p);
        // A null entry means active points at no stored mount: either the list is empty or nothing
        // is selected yet.
        CompoundTag e = activeEntry(d);
        if (e == null) {
            say(p, mounts(d).isEmpty() ? "Tu n'as pas encore de monture."
                    : "Choisis une monture dans l'onglet Montures.");
            return;
        }
        // If the mount is out but cannot be found or is dead, control falls through to summon,
        // which builds a new copy and bumps gen so the lost one is discarded if it loads later.
        if (d.getBoolean("out")) {
            Entity cur = find(p.getServer(), d);
            if (cur != null && cur.isAlive()) {
                storeOut(p, d, cur);
                save(p, d); sync(p);
                say(p, nameOf(e) + " est rangé. Touche I pour le rappeler.");
                return;
            }
        }
        summon(p, d, e);
    }

    /** Active une monture : range celle qui est dehors, puis invoque la choisie.
     *  Si elle est déjà active, bascule range/invoque. */
    public static void select(ServerPlayer p, int id) {
        CompoundTag d = data(p);
        CompoundTag e = entry(d, id);
        if (e == null) return;
        if (d.getInt("active") == id) { toggle(p); return; }   // déjà active → bascule range/invoque
        if (d.getBoolean("out")) {
            Entity cur = find(p.getServer(), d);
            if (cur != null && cur.isAlive()) storeOut(p, d, cur);   // rangée à jour
            else { d.putInt("gen", d.getInt("gen") + 1); d.putBoolean("out", false); }   // annule les copies en chargement
        }
        // active changes before summon; if the new mount is still resting, it stays selected with
        // nothing out.
        d.putInt("active", id);
        save(p, d);
        summon(p, d, e);
    }

    private static Entity find(MinecraftServer server, CompoundTag d) {
        // Returns null when no loaded level holds an entity with that UUID; callers treat that as
        // a lost mount.
        if (!d.hasUUID("uuid")) return null;
        UUID id = d.getUUID("uuid");
        for (ServerLevel level : server.getAllLevels()) {
            Entity e = level.getEntity(id);
            if (e != null) return e;
        }
        return null;
    }

    /** Range l'entité vivante dans l'entrée de la monture active, puis la retire du monde. */
    private static void storeOut(ServerPlayer p, CompoundTag d, Entity e) {
        // Passengers are ejected first so the rider is not removed with the mount.
        e.ejectPassengers();
        CompoundTag active = activeEntry(d);
        if (active != null) active.put("snap", snapshot(e));
        // Bumping gen makes any other copy of this mount stale.
        d.putInt("gen", d.getInt("gen") + 1);
        d.putBoolean("out", false);
        poof(e.level(), e.position());
        e.discard();
    }

    /** Invoque la monture choisie si elle n'est plus au repos, devant le joueur. */
    private static void summon(ServerPlayer p, CompoundTag d, CompoundTag entry) {
        // rest holds an absolute game time, so the difference is the ticks left. The message shows
        // floor plus one minutes: 1300 ticks gives 1300/20/60 = 1, plus 1, so 2 min, and it never
        // shows 0.
        long rest = entry.getLong("rest") - p.serverLevel().getGameTime();
        if (rest > 0) {
            // Still saves and syncs so that select's new active id and any storeOut reach storage
            // and the client.
            save(p, d); sync(p);
            say(p, nameOf(entry) + " se repose encore " + (rest / 20 / 60 + 1) + " min.");
            return;
        }
        CompoundTag snap = entry.getCompound("snap").copy();
        // Without UUID the load gives the copy a fresh id, so it never clashes with a stale entity
        // that has the old one; dropping Passengers keeps riders from being rebuilt.
        snap.remove("UUID");
        snap.remove("Passengers");
        ServerLevel level = p.serverLevel();
        // Uses yaw only with pitch 0: the mount appears 2.5 blocks ahead on the horizontal plane
        // at the player's height, facing the player (yaw + 180).
        Vec3 look = Vec3.directionFromRotation(0, p.getYRot());
        Vec3 at = p.position().add(look.scale(2.5));
        Entity e = EntityType.loadEntityRecursive(snap, level, x -> {
            x.moveTo(at.x, p.getY(), at.z, p.getYRot() + 180F, 0F);
            return x;
        });
        // A snapshot that loads as something that is not Linked and TamableAnimal aborts before
        // gen or out change.
        if (!(e instanceof Linked linked) || !(e instanceof TamableAnimal t)) {
            say(p, "Impossible de rappeler cette monture."); return;
        }
        int gen = d.getInt("gen") + 1;
        d.putInt("gen", gen);
        linked.setCompanionGen(gen);
        // Clears the sitting order and stored fall distance from the snapshot so the mount follows
        // at once and takes no fall damage on arrival.
        t.setOrderedToSit(false);
        t.fallDistance = 0F;
        level.addFreshEntity(e);
        d.putBoolean("out", true);
        d.putUUID("uuid", e.getUUID());
        save(p, d); sync(p);
        poof(level, e.position());
        level.playSound(null, e.getX(), e.getY(), e.getZ(),
                SoundEvents.ENDER_DRAGON_FLAP, SoundSource.NEUTRAL, 0.8F, 1.3F);
    }

    // ====================================================================
    // Suivi / mort
    // ====================================================================

    public static void tickEntity(TamableAnimal e) {
        // Runs every 100 ticks and only on the server.
        if (e.level().isClientSide || e.tickCount % 100 != 0) return;
        if (!(e instanceof Linked l) || l.companionGen() == 0) return;
        if (e.isDeadOrDying()) return;   // la mort est gérée par onDeath
        UUID owner = e.getOwnerUUID();
        ServerPlayer p = owner == null ? null : e.getServer().getPlayerList().getPlayer(owner);
        // An unknown or offline owner removes the entity; onLogout has normally stored it first.
        if (p == null) { e.discard(); return; }
        CompoundTag d = data(p);
        if (d.getInt("gen") != l.companionGen()) { e.discard(); return; }   // périmée
        CompoundTag active = activeEntry(d);
        // Refreshes the active snapshot so the stored copy follows changes such as health or name
        // while the mount is out.
        if (active != null) active.put("snap", snapshot(e));
        d.putUUID("uuid", e.getUUID());
        save(p, d);
    }

    /**
     * Mort de la MONTURE ACTIVE. Elle pourra être rappelée dans 5 min de temps
     * de jeu, avec toute sa vie ({@code I}).
     */
    public static void onDeath(TamableAnimal e) {
        if (e.level().isClientSide) return;
        if (!(e instanceof Linked l) || l.companionGen() == 0) return;
        UUID owner = e.getOwnerUUID();
        ServerPlayer p = owner == null ? null : e.getServer().getPlayerList().getPlayer(owner);
        if (p == null) return;
        CompoundTag d = data(p);
        // Only the mount of the current generation counts; a stale copy dying changes nothing.
        if (d.getInt("gen") != l.companionGen()) return;
        CompoundTag snap = snapshot(e);
        // The saved snapshot gets full health and loses its death time, effects and fire, so the
        // mount returns whole after resting.
        snap.putFloat("Health", e.getMaxHealth());
        snap.remove("DeathTime");
        snap.remove("ActiveEffects");
        snap.putShort("Fire", (short) -1);
        CompoundTag active = activeEntry(d);
        if (active != null) {
            active.put("snap", snap);
            // rest becomes now plus 6000 ticks; summon refuses until game time passes it.
            active.putLong("rest", p.serverLevel().getGameTime() + REST_TICKS);
        }
        // out false together with a new gen means the next toggle goes straight to summon.
        d.putInt("gen", d.getInt("gen") + 1);   // tue aussi d'éventuels clones en chargement
        d.putBoolean("out", false);
        save(p, d); sync(p);
        p.displayClientMessage(Component.literal(
                (active == null ? "Ta monture" : nameOf(active))
                + " est à bout de forces. Elle pourra revenir dans 5 minutes (touche I).")
                .withStyle(s -> s.withColor(0xE8582A)), true);
    }

    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Stores the live mount so it does not stay in the world without its owner; if it cannot
        // be found, the gen bump makes any copy that loads later be discarded.
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        CompoundTag d = data(p);
        if (!d.getBoolean("out")) return;
        Entity e = find(p.getServer(), d);
        if (e != null && e.isAlive()) storeOut(p, d, e);
        else { d.putInt("gen", d.getInt("gen") + 1); d.putBoolean("out", false); }
        save(p, d);
    }

    /** Préserve les données au clonage du joueur (sinon perdues). */
    public static void onClone(PlayerEvent.Clone event) {
        // Copies both keys from the old player entity to the new one, as deep copies, so the two
        // do not share tag instances.
        CompoundTag old = event.getOriginal().getPersistentData();
        for (String k : new String[]{STABLE, OLD_KEY})
            if (old.contains(k)) event.getEntity().getPersistentData().put(k, old.getCompound(k).copy());
    }

    // ====================================================================
    // Rendu de l'onglet « Montures »
    // ====================================================================

    private static JsonObject describe(CompoundTag entry, long now) {
        // Builds the client card from the snapshot only, with no entity loaded; the kind comes
        // from the entity id string, where a _baby suffix marks babies and the namespace prefix
        // picks the branch.
        CompoundTag s = entry.getCompound("snap");
        String id = s.getString("id");
        JsonObject o = new JsonObject();
        o.addProperty("id", entry.getInt("id"));
        boolean baby = id.endsWith("_baby");
        o.addProperty("baby", baby);
        o.addProperty("entity", id);
        // variant reads whichever type field matches the family; for other ids YokiColor is read
        // and is 0 when missing.
        o.addProperty("variant", id.startsWith("foxdeathmod:drakonin")
                ? s.getInt("DrakoninType") : s.getInt("YokiColor"));
        if (id.startsWith("foxdeathmod:drakonin")) {
            DrakoninType t = DrakoninType.byIndex(s.getInt("DrakoninType"));
            o.addProperty("kind", "drakonin");
            o.addProperty("name", (baby ? "Bébé Drakonin " : "Drakonin ") + t.suffix);
            o.addProperty("color", t.color);
            o.addProperty("icon", "foxdeathmod:drakonin_" + (baby ? "baby_" : "") + "head_" + t.id);
            o.addProperty("info", baby ? "Grandit avec 5 friandises"
                    : "Monture VOLANTE · saut pour décoller");
        } else if (id.startsWith("foxdeathmod:yokibird")) {
            YokibirdColor c = YokibirdColor.byIndex(s.getInt("YokiColor"));
            o.addProperty("kind", "yokibird");
            o.addProperty("name", (baby ? "Bébé Yokibird " : "Yokibird ") + c.fr);
            o.addProperty("color", c.color);
            o.addProperty("icon", "foxdeathmod:yokibird_" + (baby ? "baby_" : "") + "head_" + c.id);
            o.addProperty("info", baby ? "Grandit avec 3 encas à autruche"
                    : "Monture de course · sprint : ruée");
        } else {
            o.addProperty("kind", "other");
            o.addProperty("name", "Monture");
            o.addProperty("color", 0xF5BF7A);
            o.addProperty("icon", "minecraft:saddle");
            o.addProperty("info", "");
        }
        // CustomName is stored as JSON text; a parse failure or a null result keeps the default
        // name.
        if (s.contains("CustomName")) {   // nom donné à la monture
            try {
                var n = Component.Serializer.fromJson(
                        s.getString("CustomName"), RegistryAccess.EMPTY);
                if (n != null) o.addProperty("name", n.getString());
            } catch (Exception ignored) { }
        }
        long rest = entry.getLong("rest") - now;
        // The client gets whole seconds left, 0 once elapsed; 610 ticks left gives 30.
        o.addProperty("rest", rest > 0 ? (int) (rest / 20) : 0);
        return o;
    }

    private static String nameOf(CompoundTag entry) {
        // Passing 0 as now only affects the rest field, which is not used here.
        return describe(entry, 0).get("name").getAsString();
    }

    /** Envoie la liste des montures au client. */
    public static void sync(ServerPlayer p) {
        CompoundTag d = data(p);
        JsonObject o = new JsonObject();
        // The client gets the active id and out flag, plus one card per entry in list order.
        o.addProperty("active", d.getInt("active"));
        o.addProperty("out", d.getBoolean("out"));
        JsonArray arr = new JsonArray();
        long now = p.serverLevel().getGameTime();
        for (var t : mounts(d)) arr.add(describe((CompoundTag) t, now));
        o.add("mounts", arr);
        StoryNet.send(p, "mount.list", o.toString());
    }

    /** Paquets client de l'onglet « Montures ». */
    public static boolean onClient(ServerPlayer p, String channel, String json) {
        // Returns true for this tab's channels so the caller stops dispatching; unknown channels
        // return false.
        switch (channel) {
            case "mount.sync" -> { sync(p); return true; }
            case "mount.toggle" -> { toggle(p); sync(p); return true; }
            case "mount.select" -> {
                // A bad payload or missing id is ignored, but a sync is still sent so the client
                // list stays current.
                try { select(p, JsonParser.parseString(json).getAsJsonObject().get("id").getAsInt()); }
                catch (Exception ignored) { }
                sync(p); return true;
            }
            case "mount.dash" -> {   // ruée du Yokibird monté
                // Only acts when the player is riding a YokibirdEntity; otherwise the packet is
                // still consumed.
                if (p.getVehicle() instanceof YokibirdEntity y) y.startDash(p);
                return true;
            }
            default -> { return false; }
        }
    }

    private static void poof(Level level, Vec3 at) {
        // Effects are sent only from a server level; on any other level the call does nothing.
        if (!(level instanceof ServerLevel s)) return;
        s.sendParticles(ParticleTypes.CLOUD, at.x, at.y + 0.8, at.z, 25, 0.6, 0.6, 0.6, 0.05);
        s.sendParticles(ParticleTypes.END_ROD, at.x, at.y + 0.8, at.z, 12, 0.5, 0.6, 0.5, 0.04);
        s.playSound(null, at.x, at.y, at.z, SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.NEUTRAL, 0.8F, 1.4F);
    }

    private static void say(ServerPlayer p, String msg) {
        p.displayClientMessage(Component.literal(msg).withStyle(s -> s.withColor(0xF5BF7A)), true);
    }

    /** La monture encore VIVANTE de ce joueur (pointe sur son uuid), sinon null. */
    public static LivingEntity active(ServerPlayer p) {
        CompoundTag d = data(p);
        // Null when nothing is out or the uuid does not resolve to a living entity.
        return d.getBoolean("out") && find(p.getServer(), d) instanceof LivingEntity l ? l : null;
    }
}
