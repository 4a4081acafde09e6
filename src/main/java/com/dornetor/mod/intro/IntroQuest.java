/*
 * Runs the island intro quest for each player, with the carpenter NPC as its only contact. The
 * current stage and delivery counters live in the player's persistent data. Léon, an active build
 * and an active voyage are tracked in memory maps keyed by player UUID. Interactions, dialogue
 * choices, crafting, opening the crypt's final chest and a watcher that runs every 40 ticks move
 * the stage along this order: bois, outils, fer, equipement, donjon, retour, chantier, depart,
 * voyage, fini. The per-tick server handler plays the block-by-block ship build and the scripted
 * voyage. When the voyage ends, the player's slot and island are freed and they are taken to the
 * arrival point.
 */
package com.dornetor.mod.intro;

import com.dornetor.mod.entity.npc.FoxNpcEntity;
import com.dornetor.mod.entity.npc.NpcDefinition;
import com.dornetor.mod.entity.npc.NpcRegistry;
import com.dornetor.mod.entity.npc.NpcTracking;
import com.dornetor.mod.gear.GearScore;
import com.dornetor.mod.gear.PlayerClass;
import com.dornetor.mod.gear.WeaponGear;
import com.dornetor.mod.ship.ShipDry;
import com.dornetor.mod.ship.ShipEntity;
import com.dornetor.mod.ship.ShipPlans;
import com.dornetor.mod.story.StoryNet;
import com.dornetor.mod.story.server.StoryItems;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Quête de l'intro : jusqu'au départ, tout passe par LÉON (charpentier).
 * "bois" (24 bûches) → "outils" (table de craft, pioche) → "fer" (4 lingots, en grotte) →
 * "equipement" (arme + 2 pièces d'armure) → "donjon" (boussole de la crypte) → "retour" →
 * "chantier" (il construit le bateau sous tes yeux) → "depart" → "voyage".
 */
@EventBusSubscriber(modid = "foxdeathmod")
public final class IntroQuest {

    /**
     * Root key of the quest compound in the player's persistent data. reset() deletes this key to
     * wipe all quest progress at once.
     */
    private static final String KEY = "dornetor_intro_quete";
    /**
     * Logs Léon must receive before the quest moves to "outils". It caps how many logs deliverLogs
     * takes, and skipTo writes it as "already delivered".
     */
    public static final int BOIS = 24;
    /**
     * Iron ingots Léon must receive before the quest moves to "equipement". It is used the same
     * way as BOIS.
     */
    public static final int FER = 4;

    /**
     * Stage names skipTo accepts. "voyage" and "fini" are left out because they are only reached
     * through depart() and arrive().
     */
    public static final List<String> STAGES = List.of("bois", "outils", "fer", "equipement", "donjon", "retour", "chantier", "depart");
    /** Avant le bateau : étapes où la boussole peut encore apparaître dans la crypte. */
    private static final Set<String> BEFORE_BOAT = Set.of("bois", "outils", "fer", "equipement", "donjon");

    /**
     * Ship plan name, used both for the block-by-block build and for ShipEntity.fromPlan. The two
     * must match, or the spawned ship differs from the hull Léon built.
     */
    private static final String PLAN = "peche_1";
    /**
     * Generic tag on every intro ship. boatTag() adds a per-player suffix to it, and clearZone
     * tells ships without that suffix apart from owned ones.
     */
    private static final String BOAT_TAG = "dornetor_intro_bateau";

    /** Quai du chantier (coordonnées de l'îlot 0, décalées par IntroIslands.shift). */
    private static final BlockPos DOCK = new BlockPos(19, 65, 94);
    /** Ancien emplacement du chantier sur l'îlot 0 : ses restes sont effacés. */
    private static final BlockPos OLD_DOCK = new BlockPos(19, 65, 101);
    /** Un quai par créneau. */
    private static final BlockPos[] DOCKS = {
        DOCK,
        new BlockPos(31, 65, 97),
        new BlockPos(7, 65, 90),
        new BlockPos(43, 65, 97),
        new BlockPos(-5, 65, 95),
    };
    /** Position de Léon au chantier (x, z), par créneau. */
    private static final double[][] WORKS = {{24.5, 92.5}, {36.5, 95.5}, {12.5, 88.5}, {48.5, 95.5}, {0.5, 93.5}};

    /**
     * Picks this player's slot dock from DOCKS and moves it onto the player's island.
     * IntroSequence.slot must stay within 0..4 to index the array.
     */
    private static BlockPos dock(ServerPlayer p) {
        return IntroIslands.shift(p, DOCKS[IntroSequence.slot(p)]);
    }

    /** Position de Léon face au chantier (monde décalé). */
    private static double[] work(ServerPlayer p) {
        // Only x gets the island offset. y is fixed at 63, yaw at 35, and z is taken from the
        // table as is. Example: slot 1 on an island with ox = 100 gives (136.5, 63, 95.5, yaw 35).
        double[] w = WORKS[IntroSequence.slot(p)];
        return new double[] {w[0] + IntroIslands.ox(p), 63.0, w[1], 35.0};
    }
    /* Un marqueur PAR joueur, pour retrouver SON bateau parmi ceux de
     * l'intro. Le tag court suffit (8 hex). */
    private static String boatTag(ServerPlayer p) {
        // Adds the first 8 characters of the player's UUID string, which are hex digits. Example:
        // a UUID starting "3f2a9c1b-..." gives "foxdeath_intro_bateau_3f2a9c1b".
        return BOAT_TAG + "_" + p.getUUID().toString().substring(0, 8);
    }

    /** Orientation du bateau au quai. */
    private static final Direction FACE = Direction.SOUTH;
    /* Position de Léon au chantier sur l'îlot 0. */
    private static final double WORK_X = 24.5, WORK_Y = 63, WORK_Z = 92.5;
    /**
     * SAND_X/SAND_Z are island-0 coordinates. The watcher turns them into an offset from DOCK, so
     * the same beach spot is found next to any slot's dock.
     */
    private static final float WORK_YAW = 35f;
    /** Point de la grève (îlot 0) où le joueur est reposé si son voyage est perdu. */
    private static final int SAND_X = 24, SAND_Z = 90;

    /**
     * Maps the active class id to the item id of its weapon. All three mage classes share one
     * staff, and a class missing from the map gets no class weapon.
     */
    private static final Map<String, String> CLASS_WEAPON = Map.of(
        "guerrier", "foxdeathmod:iron_berserk_battle_axe",
        "paladin", "foxdeathmod:iron_paladin_mace",
        "clerc", "paladins:holy_staff",
        "voleur", "foxdeathmod:iron_assassin_dagger",
        "archer", "archers:composite_longbow",
        "mage_feu", "wizards:staff_wizard",
        "mage_givre", "wizards:staff_wizard",
        "mage_arcanes", "wizards:staff_wizard");

    /**
     * Only static members; the class is never instantiated.
     */
    private IntroQuest() {}

    /** Étape actuelle ("" hors intro). */
    private static String stage(ServerPlayer p) {
        // A missing key reads as an empty string, so players outside the intro get "". The watcher
        // and onLootOpen treat that as "no quest".
        String s = q(p).getString("etape");
        /* Un ancien compte "materiaux" (fusionné dans bois) y revient
         * au lieu d'errer sans quête. */
        return s.equals("materiaux") ? "bois" : s;
    }

    /** Clé de données qui marque la boussole de l'intro. */
    private static final String COMPASS_TAG = "dornetor_intro";

    /**
     * Builds the quest compass. Name, lore and glint are for display only. The custom-data entry
     * is what isCompass checks, so renaming the item does not change whether it counts.
     */
    public static ItemStack compass() {
        ItemStack k = new ItemStack(Items.COMPASS);
        k.set(DataComponents.CUSTOM_NAME, Component.literal("Boussole ancienne")
            .withStyle(s -> s.withColor(0xF5BF7A).withItalic(false)));
        k.set(DataComponents.LORE, new ItemLore(List.of(
            Component.literal("Trouvée dans la crypte oubliée.")
                .withStyle(s -> s.withColor(0xA9A9A9).withItalic(true)),
            Component.literal("Son aiguille montre le continent : rapporte-la à " + npcName("leon", "Léon") + ".")
                .withStyle(s -> s.withColor(0xA9A9A9).withItalic(true)))));
        k.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        CompoundTag t = new CompoundTag();
        t.putString(COMPASS_TAG, "boussole");
        k.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
        return k;
    }
    /**
     * Both checks are needed: the item must be a vanilla compass and carry the "boussole"
     * custom-data marker. A plain compass never counts, and neither does a marked item of another
     * type.
     */
    private static boolean isCompass(ItemStack st) {
        if (!st.is(Items.COMPASS)) return false;
        CustomData cd = st.get(DataComponents.CUSTOM_DATA);
        // copyTag gives a copy to read. A stack without custom data, or with another value under
        // the key, fails the equals check.
        return cd != null && "boussole".equals(cd.copyTag().getString(COMPASS_TAG));
    }

    /**
     * Glisse la boussole ancienne dans le coffre final de la crypte, tant
     * que le joueur n'a pas encore le bateau et ne porte pas déjà la boussole.
     */
    public static void onLootOpen(ServerPlayer p, net.minecraft.world.level.block.entity.BlockEntity chest,
                                   net.minecraft.core.NonNullList<ItemStack> items, boolean finalChest) {
        // Only the crypt's final chest in the intro dimension gets the compass. The "finalChest"
        // flag comes from the caller.
        if (!finalChest || chest.getLevel() == null
                || !chest.getLevel().dimension().equals(IntroSequence.DIM)) return;
        // Once the stage reaches "retour" or later, no new compass is placed, so a second copy
        // can't be farmed. deliverCompass sets the stage back to "donjon" when the compass is
        // lost, which makes this check pass again.
        if (!BEFORE_BOAT.contains(stage(p))) return;
        // Skips if the player already carries the compass in the inventory or in a carried
        // container (see count).
        if (count(p, IntroQuest::isCompass) > 0) return;
        for (ItemStack st : items) if (isCompass(st)) return; // déjà dedans
        // Prefers slot 13 when the chest has more than 13 slots and slot 13 is empty. Otherwise it
        // takes the first empty slot. If every slot is full, it overwrites slot 13 % size.
        // Example: a full 27-slot chest loses what was in slot 13.
        int slot = items.size() > 13 && items.get(13).isEmpty() ? 13 : -1;
        for (int i = 0; slot < 0 && i < items.size(); i++) {
            if (items.get(i).isEmpty()) slot = i;
        }
        if (slot < 0) slot = 13 % items.size();
        items.set(slot, compass());
    }

    /* ──────────────────── PNJ ──────────────────── */

    /** Dialogue Léon (route "intro") : un seul choix. */
    private static void talk(ServerPlayer p, FoxNpcEntity npc, String text, String choice) {
        // Sends the client a one-choice dialogue through StoryNet on the "intro" route. The only
        // choice always has index 0 and is never locked.
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("route", "intro");
        com.google.gson.JsonObject n = new com.google.gson.JsonObject();
        // The entity id is sent only when Léon is in the player's level. With a null NPC, or one
        // in another dimension, the client gets only the name.
        if (npc != null && npc.level() == p.level()) n.addProperty("entity", npc.getId());
        n.addProperty("name", npcName("leon", "Léon"));
        o.add("npc", n);
        o.addProperty("speaker", npcName("leon", "Léon"));
        o.addProperty("speakerTitle", "Charpentier");
        o.addProperty("text", text);
        com.google.gson.JsonArray arr = new com.google.gson.JsonArray();
        com.google.gson.JsonObject ch = new com.google.gson.JsonObject();
        ch.addProperty("i", 0);
        ch.addProperty("text", choice);
        ch.addProperty("style", "normal");
        ch.addProperty("locked", false);
        arr.add(ch);
        o.add("choices", arr);
        StoryNet.send(p, "dialogue.show", o.toString());
    }

    /**
     * Passes through to IntroSequence.npcName, keeping the given fallback display name.
     */
    private static String npcName(String key, String fallback) {
        return IntroSequence.npcName(key, fallback);
    }
    /**
     * Looks up this player's Léon by the UUID stored in LEON, in the intro level only. Returns
     * null when the level is missing, no UUID is recorded, or the entity is not loaded or not a
     * FoxNpcEntity.
     */
    private static FoxNpcEntity leon(ServerPlayer p) {
        var lv = intro(p.server);
        java.util.UUID id = LEON.get(p.getUUID());
        return lv == null || id == null ? null : lv.getEntity(id) instanceof FoxNpcEntity n ? n : null;
    }

    /** Hauteur du sol à cette colonne (feuillage ignoré), chunk chargé au besoin. */
    private static int groundY(ServerLevel lv, int x, int z) {
        // Loading the chunk first makes the heightmap read below valid even in unloaded areas. The
        // return value is ignored.
        lv.getChunk(new BlockPos(x, 62, z));
        return lv.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }

    /** Où vit Léon à l'étape donnée, sur SON îlot : près du camp, ou au
     * chantier pendant la construction et le départ. */
    private static double[] home(ServerLevel lv, ServerPlayer p, String stage) {
        // Returns {x, y, z, yaw}. During "chantier" and "depart" this is the shipyard spot from
        // work(); for every other stage it is the camp.
        if (stage.equals("chantier") || stage.equals("depart")) return work(p);
        int[] o = IntroSequence.leonOffset(p);
        // Camp position = 9 + island x offset + 7 + Léon's own offset, with z = 62 + offset.
        // Example: ox = 0 and offset (2, -1) give column (18, 61), standing at (18.5, ground,
        // 61.5) facing yaw 140.
        int x = 9 + IntroIslands.ox(p) + 7 + o[0], z = 62 + o[1];
        return new double[] { x + 0.5, groundY(lv, x, z), z + 0.5, 140 };
    }

    /** Spawn/téléporte Léon là où il doit être pour l'étape courante. */
    private static FoxNpcEntity ensureLeon(ServerPlayer p, boolean move) {
        // Returns null when there is no intro level. Otherwise it returns a Léon that exists,
        // spawning one if needed.
        ServerLevel lv = intro(p.server);
        if (lv == null) return null;
        double[] h = home(lv, p, stage(p));
        FoxNpcEntity n = leon(p);
        // A missing Léon is spawned at the stage's home and recorded in LEON. move is then forced
        // so the archetype definition is applied to the new entity too.
        if (n == null) {
            n = IntroSequence.spawnNpc(lv, "leon", "Léon", h[0], h[1], h[2], (float) h[3], p.getUUID());
            LEON.put(p.getUUID(), n.getUUID());
            move = true;
        }
        if (move) {
            // Re-positionne selon l'archétype à chaque palier (pas juste au spawn).
            NpcDefinition d = IntroSequence.introDef(NpcRegistry.findByName("leon"), h[0], h[1], h[2], (float) h[3]);
            // The definition from NpcRegistry is re-applied with the stage's home position each
            // time move is requested. This moves his anchor at every stage, not only at spawn.
            if (d != null) n.applyDefinition(d);
            // Ne le téléporte que s'il est loin (plus de 28 blocs).
            if (n.distanceToSqr(h[0], h[1], h[2]) > 784) n.moveTo(h[0], h[1], h[2], (float) h[3], 0f);
        }
        // 784 is 28². Léon is teleported only if he is more than 28 blocks from home, so small
        // wanderings never cause a visible jump.
        return n;
    }

    /* ──────────────────── objectifs ──────────────────── */

    /** Nombre d'items qui correspondent, dans l'inventaire et les contenants
     * portés (StoryItems.extras). */
    private static int count(ServerPlayer p, java.util.function.Predicate<ItemStack> what) {
        // Adds up stack counts, not stacks. Example: 10 logs in the hotbar plus 6 in a carried
        // container give 16. Empty stacks are skipped before the predicate runs.
        int n = 0;
        net.minecraft.world.entity.player.Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (!st.isEmpty() && what.test(st)) n += st.getCount();
        }
        for (net.minecraft.world.Container c : StoryItems.extras(p)) {
            for (int i = 0; i < c.getContainerSize(); i++) {
                ItemStack st = c.getItem(i);
                if (!st.isEmpty() && what.test(st)) n += st.getCount();
            }
        }
        return n;
    }
    /** Nombre de pièces d'armure portées. */
    private static int armorWorn(ServerPlayer p) {
        int n = 0;
        // Counts any non-empty item in the four armour slots, whatever its kind. The "equipement"
        // objective needs at least 2.
        for (net.minecraft.world.entity.EquipmentSlot s : new net.minecraft.world.entity.EquipmentSlot[]{
                net.minecraft.world.entity.EquipmentSlot.HEAD, net.minecraft.world.entity.EquipmentSlot.CHEST,
                net.minecraft.world.entity.EquipmentSlot.LEGS, net.minecraft.world.entity.EquipmentSlot.FEET}) {
            if (!p.getItemBySlot(s).isEmpty()) n++;
        }
        return n;
    }
    private static boolean hasSword(ServerPlayer p) {
        // Any stack in the SWORDS tag, or any stack WeaponGear.read recognises, satisfies the
        // check. It can be anywhere in the inventory or a carried container; holding it in hand is
        // not required.
        return count(p, st -> st.is(net.minecraft.tags.ItemTags.SWORDS) || WeaponGear.read(st) != null) > 0;
    }
    /** L'arme de SA classe à la rareté donnée (à défaut en rareté 0, puis
     * l'item brut du registre). */
    public static ItemStack classWeapon(ServerPlayer p, int rarity) {
        // Returns an empty stack when the player has no active class or the class is not in
        // CLASS_WEAPON.
        PlayerClass c = PlayerClass.active(p);
        String id = c == null ? null : CLASS_WEAPON.get(c.id);
        if (id == null) return ItemStack.EMPTY;
        ItemStack st = WeaponGear.make(id, rarity);
        // Fallback chain: the requested rarity, then rarity 0, then the bare registry item. An id
        // the registry does not know ends as an empty stack.
        if (st.isEmpty()) st = WeaponGear.make(id, 0);
        if (st.isEmpty()) {
            st = net.minecraft.core.registries.BuiltInRegistries.ITEM
                .getOptional(net.minecraft.resources.ResourceLocation.parse(id))
                .map(ItemStack::new).orElse(ItemStack.EMPTY);
        }
        return st;
    }
    /** L'arme récupérée dans les débris : celle de sa classe en rareté 0.
     * Sans classe : épée de fer tout court. */
    private static ItemStack wreckWeapon(ServerPlayer p) {
        // Same lookup as classWeapon but always at rarity 0. Players without a class, or whose
        // weapon cannot be built, get an iron sword, so the caller always has a non-empty item.
        PlayerClass c = PlayerClass.active(p);
        String id = c == null ? null : CLASS_WEAPON.get(c.id);
        ItemStack st = id == null ? ItemStack.EMPTY : WeaponGear.make(id, 0);
        if (st.isEmpty() && id != null) {
            st = net.minecraft.core.registries.BuiltInRegistries.ITEM
                .getOptional(net.minecraft.resources.ResourceLocation.parse(id))
                .map(ItemStack::new).orElse(ItemStack.EMPTY);
        }
        return st.isEmpty() ? new ItemStack(Items.IRON_SWORD) : st;
    }
    private static boolean hasPickaxe(ServerPlayer p) {
        // Any item in the PICKAXES tag counts, wooden ones included. The watcher moves "outils" to
        // "fer" on this check alone, without looking at the table.
        return count(p, st -> st.is(net.minecraft.tags.ItemTags.PICKAXES)) > 0;
    }
    /** La table de craft a été fabriquée, ou il en porte une. */
    private static boolean tableMade(ServerPlayer p) {
        // The stored flag is needed because placing the table removes it from the inventory.
        // Without the flag, the ✔ would disappear once the table is placed.
        return q(p).getBoolean("table") || count(p, st -> st.is(Items.CRAFTING_TABLE)) > 0;
    }

    /** Note la fabrication d'une table de craft pendant les premières étapes. */
    @SubscribeEvent
    public static void onCraft(net.neoforged.neoforge.event.entity.player.PlayerEvent.ItemCraftedEvent e) {
        // Runs only for server players who craft a crafting table.
        if (!(e.getEntity() instanceof ServerPlayer p)
                || !e.getCrafting().is(Items.CRAFTING_TABLE)) return;
        if (!p.level().dimension().equals(IntroSequence.DIM)) return;
        String s = stage(p);
        // Only crafts during "bois" or "outils" are recorded. A table made later is never flagged.
        // The first craft sets the flag once, and later crafts return early.
        if (!s.equals("bois") && !s.equals("outils")) return;
        CompoundTag t = q(p);
        if (t.getBoolean("table")) return;
        t.putBoolean("table", true);
        save(p, t);
        // During "bois" the flag is saved silently. Only at "outils" does the player get the
        // placement hint and a refreshed objective list.
        if (s.equals("outils")) {
            IntroSequence.bar(p, "Table de craft fabriquée ! Pose-la au sol (clic droit) pour fabriquer ta pioche dessus");
            showQuest(p);
        }
    }

    /**
     * Builds the objective lines for the current stage, then sends them only if they differ from
     * the last display for this player. Stages with no case, such as "" or "fini", clear the
     * display.
     */
    private static void showQuest(ServerPlayer p) {
        String s = stage(p);
        CompoundTag t = q(p);
        String L = npcName("leon", "Léon");
        String[] lines = null;
        /* Chaque étape montre aussi les ÉTAPES FINIES (✔). */
        switch (s) {
            case "bois" -> {
                int b = t.getInt("bois");
                // cb counts logs still carried and not yet handed over. It is shown next to the
                // delivered total as a hint to go back to Léon.
                int cb = count(p, st -> st.is(net.minecraft.tags.ItemTags.LOGS));
                lines = new String[] {
                    "Bûches pour " + L + " : " + b + " / " + BOIS
                        + (cb > 0 ? "  (" + cb + " sur toi)" : ""),
                    "Les arbres sont au cœur de l'île ; rapporte-les à " + L + " (clic droit)"};
            }
            case "outils" -> lines = new String[] {
                "✔ Bûches livrées",
                ok(tableMade(p), "Fabrique une table de craft"),
                ok(hasPickaxe(p), "Fabrique une pioche")};
            case "fer" -> {
                int f = t.getInt("fer");
                int cf = count(p, st -> st.is(Items.IRON_INGOT));
                lines = new String[] {
                    "✔ Outils fabriqués",
                    "Lingots de fer pour " + L + " : " + f + " / " + FER
                        + (cf > 0 ? "  (" + cf + " sur toi)" : ""),
                    "Va dans la GROTTE (l'aven au cœur de l'île) : rien sous tes pieds",
                    "Mine le fer, fonds-le au four"};
            }
            case "equipement" -> lines = new String[] {
                "✔ Fer livré",
                ok(hasSword(p), "Garde l'arme que t'a donnée " + L),
                ok(armorWorn(p) >= 2, "Porte au moins 2 pièces d'armure (" + Math.min(2, armorWorn(p)) + " / 2)")};
            case "donjon" -> lines = new String[] {
                "✔ Équipé",
                "Trouve la boussole ancienne : le coffre du trésor de la crypte, au fond de la grotte"};
            case "retour" -> lines = new String[] {
                "✔ Boussole trouvée",
                "Rapporte-la à " + L};
            case "chantier" -> lines = new String[] {
                "✔ Boussole rapportée",
                "Regarde " + L + " construire le bateau, au bord de l'eau"};
            case "depart" -> lines = new String[] {
                "✔ Bateau construit",
                "Parle à " + L + " pour embarquer"};
            case "voyage" -> lines = new String[] {
                "✔ Bateau construit",
                "Cap sur le quartier"};
            default -> { }
        }
        /* Jamais de re-diffusion à valeur égale. */
        String key = lines == null ? "" : s + "|" + String.join("|", lines);
        // The stage plus all lines form the cache key. Any change in a counter or a ✔ changes the
        // key and forces a resend. Example: delivering 5 more logs turns "…: 10 / 24…" into "…: 15
        // / 24…".
        if (key.equals(SHOWN.get(p.getUUID()))) return;
        SHOWN.put(p.getUUID(), key);
        // For stages without lines the key is "". The clear is sent once and then suppressed until
        // SHOWN is cleared.
        if (lines == null) IntroSequence.quest(p, null);
        else IntroSequence.quest(p, "Le bateau de " + L, lines);
    }

    /* ──────────────────── étapes ──────────────────── */

    private static void advance(ServerPlayer p, String stage, String what) {
        // The stage is saved first, so that showQuest at the end reads the new stage.
        setStage(p, stage);
        p.level().playSound(null, p.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.5f, 1.3f);
        IntroSequence.title(p, "", 0xF5BF7A, what);
        IntroSequence.bar(p, "Nouvel objectif : " + what);
        showQuest(p);
    }

    /** Démarre la quête à l'étape "bois". */
    public static void begin(ServerPlayer p, java.util.UUID leonId) {
        // Starts from a fresh compound, which discards any earlier counters and the "table" and
        // "gs" flags.
        CompoundTag t = new CompoundTag();
        t.putString("etape", "bois");
        save(p, t);
        // If the caller has already spawned Léon, that entity is adopted. ensureLeon then only
        // spawns a new one when none is found.
        if (leonId != null) LEON.put(p.getUUID(), leonId);
        ensureLeon(p, true);
        // Clears the cache so the new objective is always sent, even if the text matches an
        // earlier display.
        SHOWN.remove(p.getUUID());
        showQuest(p);
        IntroSequence.bar(p, "Quête : " + BOIS + " bûches pour " + npcName("leon", "Léon") + " (clic droit sur lui pour donner)");
    }

    /** Interaction avec Léon : petit dialogue selon l'étape. Le Léon d'un
     * autre joueur ne répond que par une bulle. */
    public static boolean interact(ServerPlayer p, FoxNpcEntity npc) {
        // Returns false for NPCs without the intro tag, so the caller handles those normally.
        if (!npc.getTags().contains("dornetor_intro_pnj")) return false;
        // Another player's Léon (recorded in LEON, but not for this player) answers with a speech
        // bubble only. An intro NPC recorded for nobody falls through to this player's stage
        // dialogue.
        if (!npc.getUUID().equals(LEON.get(p.getUUID())) && LEON.containsValue(npc.getUUID())) {
            com.google.gson.JsonObject b = new com.google.gson.JsonObject();
            b.addProperty("e", npc.getId());
            b.addProperty("text", "Je ramène un moussaillon au quartier, cap au sud !");
            b.addProperty("ms", 3200);b.addProperty("style", "speech");b.addProperty("wave", true);
            StoryNet.send(p, "npc.bubble", b.toString());
            return true;
        }
        String s = stage(p);
        // Stages that collect something (bois, fer, retour) take items here. The others only
        // repeat directions. Stages with no case, such as "voyage", do nothing, but the click is
        // still consumed.
        switch (s) {
            case "bois" -> deliverLogs(p, npc);
            case "outils" -> talk(p, npc, """
                    Avec tes bûches, taille des planches, puis fabrique une table de craft. \
                    Pose-la, et sur la table : une pioche en bois, puis une pioche en pierre dès \
                    que tu as de la pierre. Sans elle, pas de fer ! Et ne creuse pas n'importe où : sous tes pieds, ce n'est que de la roche. \
                    Les minerais sont dans la GROTTE, l'aven au cœur de l'île : descends dedans.""", "D'accord");
            case "fer" -> deliverIron(p, npc);
            case "equipement" -> talk(p, npc, """
                    La crypte n'est pas un endroit pour un marin sans armes ! Garde l'arme que je t'ai \
                    donnée et porte au moins deux pièces d'armure. Ton score d'équipement, le GS, se voit dans ton inventaire.""", "J'y vais");
            case "donjon" -> talk(p, npc, """
                    La boussole est dans la crypte, au fond de la grotte : passe par l'aven au cœur \
                    de l'île et descends toujours. Le trésor est derrière le gardien. Sois prudent !""", "J'y vais");
            case "retour" -> deliverCompass(p, npc);
            case "chantier" -> talk(p, npc, """
                    Laisse-moi travailler, ça avance ! Regarde-le prendre forme…""", "D'accord");
            case "depart" -> talk(p, npc, """
                    Il est prêt ! Monte à bord, je prends la barre : cap sur le quartier.""", "Embarquer");
        }
        // Always true here, so the caller treats the interaction as handled.
        return true;
    }

    /** Prend jusqu'à `max` items qui correspondent, dans l'inventaire puis
     * dans les contenants portés (StoryItems.extras). */
    private static int take(ServerPlayer p, java.util.function.Predicate<ItemStack> what, int max) {
        // Takes from the inventory first with shrink, then from carried containers with
        // removeItem, and stops once max items are taken. A max of 0 or less takes nothing.
        // Example: max 14 with stacks of 8 and 10 takes 8, then 6, leaving 4.
        int got = 0;
        net.minecraft.world.entity.player.Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize() && got < max; i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty() || !what.test(st)) continue;
            int n = Math.min(st.getCount(), max - got);
            st.shrink(n);
            got += n;
        }
        for (net.minecraft.world.Container c : StoryItems.extras(p)) {
            for (int i = 0; i < c.getContainerSize() && got < max; i++) {
                ItemStack st = c.getItem(i);
                if (st.isEmpty() || !what.test(st)) continue;
                // The count comes from the stack removeItem actually returns. If the container
                // gives back less than asked, only that amount is counted.
                got += c.removeItem(i, Math.min(st.getCount(), max - got)).getCount();
            }
        }
        if (got > 0) {
            // Marks the inventory changed and pushes the menu so the client sees the removed items
            // at once.
            inv.setChanged();
            p.inventoryMenu.broadcastChanges();
        }
        return got;
    }

    private static void deliverLogs(ServerPlayer p, FoxNpcEntity npc) {
        CompoundTag t = q(p);
        int bois = t.getInt("bois");
        // At most BOIS minus the amount already delivered is taken, so extra logs stay with the
        // player. Example: 20 delivered and 16 carried → 4 taken, total 24, stage advances.
        int got = take(p, st -> st.is(net.minecraft.tags.ItemTags.LOGS), BOIS - bois);
        bois += got;
        t.putInt("bois", bois);
        save(p, t);
        if (got > 0) p.level().playSound(null, npc.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.NEUTRAL, 0.8f, 0.9f);
        // Reaching the target speaks the long explanation and advances to "outils". The return
        // skips the progress message below.
        if (bois >= BOIS) {
            talk(p, npc, """
                    Voilà de quoi faire la coque et le pont ! Mais un bateau, ce n'est pas que du bois. \
                    Garde tes autres bûches : taille des planches, fabrique-toi une table de craft, puis une pioche. \
                    Il nous faudra du fer, et le fer, c'est dans la GROTTE : l'aven au cœur de l'île. \
                    Ne creuse pas sous tes pieds, ce n'est que de la roche, tu ne trouverais rien : descends dans la grotte.""", "Compris");
            advance(p, "outils", "Une table de craft et une pioche");
            return;
        }
        int left = BOIS - bois;
        // Three messages: nothing brought and nothing delivered yet (first visit), nothing brought
        // but some delivered, or thanks with the number just taken. Plurals follow the counts.
        String msg = got == 0
            ? bois == 0
                ? "Il me faut " + left + " bûches pour la coque. Les arbres sont au cœur de l'île : frappe un tronc pour le couper."
                : "Il me manque encore " + left + " bûche" + (left > 1 ? "s" : "") + ". Courage !"
            : "Merci ! " + got + " bûche" + (got > 1 ? "s" : "") + ", c'est noté. Il m'en manque encore " + left + ".";
        talk(p, npc, msg, "J'y retourne");
        // Refreshes the objective, since the delivered count or the carried count may have
        // changed.
        showQuest(p);
    }

    private static void deliverIron(ServerPlayer p, FoxNpcEntity npc) {
        CompoundTag t = q(p);
        int fer = t.getInt("fer");
        // Same capped collection as deliverLogs: never more than FER minus the ingots already
        // delivered.
        int got = take(p, st -> st.is(Items.IRON_INGOT), FER - fer);
        fer += got;
        t.putInt("fer", fer);
        save(p, t);
        if (got > 0) p.level().playSound(null, npc.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.NEUTRAL, 0.8f, 0.9f);
        if (fer >= FER) {
            /* L'arme récupérée dans les débris va dans la DERNIÈRE CASE de la
             * barre = "case d'arme" : les sorts ne marchent qu'avec l'arme
             * placée là. Ce qui occupait la case repart dans l'inventaire. */
            ItemStack w = wreckWeapon(p);
            String wname = w.getHoverName().getString();
            // Slot 8 is the last hotbar slot (the ninth), the weapon slot named in the message.
            int ws = 8; // dernière case de la barre = case d'arme
            // The item already in slot 8 is read before being replaced. It goes back into the
            // inventory, or is dropped at the player's feet when the inventory is full. The new
            // weapon now fills slot 8, so the old item can't land there again.
            ItemStack before = p.getInventory().getItem(ws);
            p.getInventory().setItem(ws, w);
            if (!before.isEmpty() && !p.getInventory().add(before)) p.drop(before, false);
            p.displayClientMessage(Component.literal("Ton arme est dans ta case d'arme (la 9e, tout à droite) : tes sorts ne marchent qu'avec l'arme placée là.")
                .withStyle(net.minecraft.ChatFormatting.GOLD), true);
            talk(p, npc, """
                    Du bon fer ! Les clous et l'ancre, c'est réglé. \
                    Et tiens : en fouillant les débris du bateau, j'ai trouvé ça (""" + wname + """
                    ). Ça t'ira mieux qu'à moi. Je te l'ai mise dans ta case d'arme, la dernière case de ta barre, tout à droite : c'est là qu'elle doit rester, tes sorts ne marchent qu'avec l'arme placée dans cette case. Ne la déplace pas. Pense aussi à manger : ici, tes blessures ne guérissent qu'en mangeant. Regarde dans les tonneaux sur la plage, il y en a un peu. \
                    Reste le plus important : une BOUSSOLE, sans quoi on tournerait en rond en pleine mer. \
                    Les vieux marins de cette île se faisaient enterrer avec leurs instruments, dans la crypte au fond de la grotte… \
                    Elle est gardée : prends cette arme en main et porte au moins deux pièces d'armure.""", "J'y vais");
            advance(p, "equipement", "Une épée et deux pièces d'armure");
            return;
        }
        int left = FER - fer;
        String msg = got == 0
            ? "Il me faut " + left + " lingot" + (left > 1 ? "s" : "") + " de fer. Le minerai est dans la grotte : mine-le avec une pioche en pierre, puis fais-le fondre dans un four (huit pierres sur la table de craft)."
            : "Merci ! Encore " + left + " lingot" + (left > 1 ? "s" : "") + " de fer et on y est.";
        talk(p, npc, msg, "J'y retourne");
        showQuest(p);
    }

    private static void deliverCompass(ServerPlayer p, FoxNpcEntity npc) {
        // Only one compass is taken. If none is found, the stage falls back to "donjon": the crypt
        // chest can place a new one, and the watcher moves to "retour" again when it is picked up.
        if (take(p, IntroQuest::isCompass, 1) == 0) {
            talk(p, npc, "Tu l'avais, la boussole ! Elle est où ? Retourne la chercher, sans elle on ne part pas.", "…");
            setStage(p, "donjon");
            showQuest(p);
            return;
        }
        p.level().playSound(null, npc.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.NEUTRAL, 0.8f, 0.9f);
        talk(p, npc, """
                La boussole ! Regarde l'aiguille… elle pointe droit vers le continent. \
                On a tout ce qu'il faut. Viens au bord de l'eau et regarde : un charpentier au travail, ça ne se voit pas tous les jours.""", "Je regarde !");
        // startBuild sets "chantier", clears the site and queues the build; the tick handler plays
        // it out.
        startBuild(p);
    }

    /* ──────────────────── construction ──────────────────── */

    private static final class Build {
        /**
         * Parallel lists: pos[k] is placed with state st[k]. i is the next index to place, wait is
         * a countdown of idle ticks, walk counts ticks spent walking to the site, tick drives the
         * 10-tick hammer cycle, and started turns true once Léon reaches the site.
         */
        final java.util.List<BlockPos> pos = new java.util.ArrayList<>();
        final java.util.List<BlockState> st = new java.util.ArrayList<>();
        int i, wait, walk, tick;
        boolean started;
    }
    /** Voyage en cours vers le quartier. */
    private static final class Voyage {
        /**
         * UUID of the spawned ship entity, looked up again each tick. t counts ticks since
         * depart().
         */
        java.util.UUID ship;
        int t;
        /** >= 0 une fois arrivé : ticks écoulés depuis l'arrivée. */
        int arrived = -1;
    }

    /**
     * The BUILDS, VOYAGES and LEON maps are in memory only, keyed by player UUID, and emptied for
     * a player at logout. Progress that must survive a restart is kept in the persistent data
     * instead.
     */
    private static final Map<java.util.UUID, Build> BUILDS = new HashMap<>();
    private static final Map<java.util.UUID, Voyage> VOYAGES = new HashMap<>();
    /**
     * Maps player UUID to the UUID of that player's Léon. It also lets interact() spot another
     * player's Léon through containsValue.
     */
    private static final Map<java.util.UUID, java.util.UUID> LEON = new HashMap<>();
    /**
     * Players whose objective display was re-sent once since login. The watcher uses add()'s
     * return value to do this only on the first pass.
     */
    private static final java.util.Set<java.util.UUID> REMINDED = new java.util.HashSet<>();
    /** Dernier contenu de quête affiché, par joueur — jamais de re-show
     * inutile. */
    private static final Map<java.util.UUID, String> SHOWN = new HashMap<>();

    /**
     * Null when the intro dimension is not loaded, and almost every method exits early in that
     * case.
     */
    private static ServerLevel intro(net.minecraft.server.MinecraftServer server) {
        return server.getLevel(IntroSequence.DIM);
    }

    /** Blocs du plan en coordonnées monde, triés de bas en haut (puis Z, puis X). */
    private static Build plan(BlockPos dock) {
        // A missing plan gives an empty Build. buildTick then returns at once, and the server tick
        // treats it as finished right away.
        ShipPlans.Plan plan = ShipPlans.get(PLAN);
        Build b = new Build();
        if (plan == null) return b;
        Rotation rot = ShipPlans.rotation(FACE);
        List<Map.Entry<BlockPos, BlockState>> l = new ArrayList<>(plan.blocks().entrySet());
        // Ordered by Y, then Z, then X, so Léon builds each layer fully before the one above.
        // buildTick pauses when Y changes. The ordering also puts the plan's lowest block at index
        // 0, which the watcher checks.
        l.sort(Comparator.comparingInt((Map.Entry<BlockPos, BlockState> e) -> e.getKey().getY())
            .thenComparingInt(e -> e.getKey().getZ())
            .thenComparingInt(e -> e.getKey().getX()));
        for (Map.Entry<BlockPos, BlockState> e : l) {
            b.pos.add(ShipPlans.toWorld(dock, FACE, e.getKey()));
            // Block states are rotated to FACE so the hull matches the ship's orientation at the
            // dock.
            b.st.add(e.getValue().rotate(rot));
        }
        return b;
    }

    /**
     * Uses the player's slot dock on their island.
     */
    private static Build plan(ServerPlayer p) {
        return plan(dock(p));
    }

    /** Vide l'emplacement du chantier : blocs du plan, restes de l'ancien
     * chantier (îlot 0) et bateaux de l'intro laissés au quai. */
    private static void clearZone(ServerLevel lv, ServerPlayer p) {
        // Any non-air, non-water block on a plan position becomes water at y ≤ 62 and air above
        // that. Positions already holding air or water are left alone.
        Build b = plan(p);
        for (BlockPos wp : b.pos) {
            BlockState cur = lv.getBlockState(wp);
            if (!cur.isAir() && !cur.is(Blocks.WATER)) {
                lv.setBlock(wp, wp.getY() <= 62
                    ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(), 18);
            }
        }
        // Remains of the earlier island-0 shipyard are removed only for slot 0, and only where a
        // block still exactly equals the planned state. A block the player changed or placed there
        // stays.
        Build old = plan(IntroIslands.shift(p, OLD_DOCK));
        if (IntroSequence.slot(p) == 0) {
            for (int i = 0; i < old.pos.size(); i++) {
                BlockPos wp = old.pos.get(i);
                if (lv.getBlockState(wp).equals(old.st.get(i))) {
                    lv.setBlock(wp, wp.getY() <= 62
                        ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(), 18);
                }
            }
        }
        /* Son propre bateau, ou un bateau d'intro sans marqueur de joueur
         * resté tout près du quai. */
        BlockPos dk = dock(p);
        String mine = boatTag(p);
        // && binds before ||. A ship is removed if it has this player's tag anywhere in the
        // 400-block box, or if it has the generic tag with no per-player suffix and is within 12
        // blocks (144 = 12²) of the dock.
        for (ShipEntity s : lv.getEntitiesOfClass(ShipEntity.class, new AABB(dk).inflate(400),
                s1 -> s1.getTags().contains(mine) || s1.getTags().contains(BOAT_TAG)
                    && s1.getTags().stream().noneMatch(t -> t.startsWith(BOAT_TAG + "_"))
                    && s1.distanceToSqr(dk.getX(), dk.getY(), dk.getZ()) < 144)) {
            s.damage().vanish();
        }
    }

    /** Lance la construction du bateau. */
    private static void startBuild(ServerPlayer p) {

        // Order matters. The stage is set first so ensureLeon's home() gives the shipyard spot.
        // The site is cleared before the plan is queued, so old blocks and ships are gone when
        // placement starts.
        ServerLevel lv = intro(p.server);
        if (lv == null) return;
        setStage(p, "chantier");
        clearZone(lv, p); // on bâtit sur une place vide, sans l'ancien bateau autour
        FoxNpcEntity n = ensureLeon(p, true);
        // Gives Léon planks right away. buildTick gives them again on arrival, together with the
        // hammer pose.
        if (n != null) n.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.SPRUCE_PLANKS));
        // Replaces any build already queued for this player, so it restarts from index 0.
        BUILDS.put(p.getUUID(), plan(p));
        showQuest(p);
        IntroSequence.bar(p, npcName("leon", "Léon") + " part au bord de l'eau construire le bateau de pêche…");
    }

    /**
     * Returns at once when the intro level is missing or every block is placed. The server tick
     * removes finished builds.
     */
    private static void buildTick(ServerPlayer p, Build b) {
        ServerLevel lv = intro(p.server);
        if (lv == null || b.i >= b.pos.size()) return;
        FoxNpcEntity n = leon(p);
        /* Il marche d'abord jusqu'au chantier. */
        if (!b.started) {
            // Walking phase: a new path every 40 ticks (on walk 1, 41, 81…). He counts as arrived
            // within 2.2 blocks of the work spot. Without a loaded Léon, the build starts at once.
            b.walk++;
            double[] w = work(p);
            boolean there = n == null || n.distanceToSqr(w[0], w[1], w[2]) < 2.2 * 2.2;
            if (!there && n != null && b.walk % 40 == 1) n.getNavigation().moveTo(w[0], w[1], w[2], 1.15d);
            /* Bloqué trop longtemps (30 s) : on le pose au chantier. */
            if (!there && n != null && b.walk > 600) {
                n.moveTo(w[0], w[1], w[2], (float) w[3], 0f);
                there = true;
            }
            if (!there) return;
            b.started = true;
            // Once at the site, 20 idle ticks go by before the first hammer blow.
            b.wait = 20;
            if (n != null) {
                n.getNavigation().stop();
                n.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.SPRUCE_PLANKS));
                IntroSequence.pose(n, "hammer");
            }
            IntroSequence.bar(p, npcName("leon", "Léon") + " se met au travail !");
        }
        // During a wait, b.tick does not advance, so after a pause the cycle resumes at the same
        // phase.
        if (b.wait > 0) { b.wait--; return; }
        BlockPos wp = b.pos.get(b.i);
        if (n != null) n.getLookControl().setLookAt(wp.getX() + 0.5, wp.getY() + 0.5, wp.getZ() + 0.5);
        /* Cycle de 10 ticks : un coup de marteau, puis un bloc posé par
         * tick pendant les phases 2 à 7. */
        int ph = b.tick++ % 10;
        if (ph == 0 && n != null) { // coup de marteau
            IntroSequence.hammer(lv, n, Vec3.atCenterOf(wp));
        }
        if (ph >= 2 && ph <= 7) {
            BlockState st = b.st.get(b.i);
            lv.setBlock(wp, st, 18);
            lv.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, st),
                wp.getX() + 0.5, wp.getY() + 0.5, wp.getZ() + 0.5, 6, 0.3, 0.3, 0.3, 0.05);
            // Place sounds play on every other block to halve the sound spam.
            if (b.i % 2 == 0) {
                lv.playSound(null, wp, st.getSoundType().getPlaceSound(), SoundSource.BLOCKS,
                    0.9f, 0.8f + lv.random.nextFloat() * 0.3f);
            }
            // After each placement, if the next block is on a new layer, a 6-tick pause is set. On
            // the last block, the server tick sees i == size and calls finishBuild.
            b.i++;
            if (b.i < b.pos.size()) {
                if (b.pos.get(b.i).getY() != wp.getY()) b.wait = 6; // nouveau niveau : petite pause
            }
        }
    }

    /**
     * Does nothing without the intro level. This also means the stage stays "chantier" in that
     * case.
     */
    private static void finishBuild(ServerPlayer p) {
        ServerLevel lv = intro(p.server);
        if (lv == null) return;
        /* L'intérieur de la coque est vidé de son eau. */
        ShipPlans.Plan plan = ShipPlans.get(PLAN);
        if (plan != null) {
            // ShipDry.interior works on pivot-relative positions. Adding the pivot back gives plan
            // coordinates for toWorld. Only water is turned to air, so the planks are untouched.
            for (BlockPos o : ShipDry.interior(local(plan))) {
                BlockPos wp = ShipPlans.toWorld(dock(p), FACE, o.offset(plan.pivot()));
                if (lv.getBlockState(wp).is(Blocks.WATER))
                    lv.setBlock(wp, Blocks.AIR.defaultBlockState(), 18);
            }
        }
        setStage(p, "depart");
        FoxNpcEntity n = leon(p);
        // Léon leaves the hammer pose and empties his hand. Then the ending dialogue is sent, with
        // n possibly null.
        if (n != null) {
            IntroSequence.pose(n, "");
            n.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }
        showQuest(p);
        lv.playSound(null, dock(p), SoundEvents.PLAYER_LEVELUP, SoundSource.NEUTRAL, 0.7f, 1.2f);
        talk(p, n, """
                Et voilà le travail ! Un vrai petit bateau de pêche, solide comme un roc. \
                Monte à bord, je prends la barre : cap sur le quartier.""", "Embarquer");
    }

    /* ──────────────────── départ et voyage ──────────────────── */

    /** Blocs du plan, relatifs au pivot. */
    private static Map<BlockPos, BlockState> local(ShipPlans.Plan plan) {
        // Shifts every plan position by the pivot, giving the pivot-relative form ShipDry.interior
        // expects. The LinkedHashMap keeps the plan's own order.
        Map<BlockPos, BlockState> m = new LinkedHashMap<>();
        for (Map.Entry<BlockPos, BlockState> en : plan.blocks().entrySet())
            m.put(en.getKey().subtract(plan.pivot()), en.getValue());
        return m;
    }

    /** Choix de dialogue : à l'étape départ, on embarque. */
    public static void onChoice(ServerPlayer p) {
        // Departs only at "depart" with no build running and no voyage already started, so a
        // second click can't spawn a second ship.
        if (stage(p).equals("depart") && !BUILDS.containsKey(p.getUUID()) && !VOYAGES.containsKey(p.getUUID())) depart(p);
    }

    /**
     * Swaps the built blocks for a ship entity and starts the scripted voyage. It does nothing if
     * the intro level or the plan is missing.
     */
    private static void depart(ServerPlayer p) {
        ServerLevel lv = intro(p.server);
        ShipPlans.Plan plan = ShipPlans.get(PLAN);
        if (lv == null || plan == null) return;
        /* Efface tout le chantier AVANT de lâcher le bateau.
         * Tri haut→bas : l'eau qui remplit ne soutient jamais les planches. */
        List<BlockPos> world = new java.util.ArrayList<>(plan(p).pos);
        for (BlockPos o : ShipDry.interior(local(plan)))
            world.add(ShipPlans.toWorld(dock(p), FACE, o.offset(plan.pivot())));
        // Highest blocks first, as the comment above says. Each upper plank is gone before the
        // water below it is placed.
        world.sort(Comparator.comparingInt((BlockPos b) -> b.getY()).reversed());
        for (BlockPos wp : world) {
            lv.setBlock(wp, wp.getY() <= 62
                ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(), 18);
        }
        ShipEntity ship = ShipEntity.fromPlan(lv, PLAN, p.getUUID());
        // If the ship can't be built from the plan, the site is already cleared and the stage
        // stays "depart". The watcher then sees no boat at the dock and rebuilds it when the
        // player is near.
        if (ship == null) return;
        BlockPos pv = ShipPlans.toWorld(dock(p), FACE, plan.pivot());
        // The entity is centred on the plan's pivot block at the dock, facing FACE.
        ship.moveTo(pv.getX() + 0.5, pv.getY(), pv.getZ() + 0.5, FACE.toYRot(), 0);
        // The generic tag and the per-player tag let clearZone and onLogout find this ship again.
        // The third tag is not used in this class.
        ship.addTag(BOAT_TAG);
        ship.addTag(boatTag(p));
        ship.addTag("dornetor_scripte");
        lv.addFreshEntity(ship);
        Voyage v = new Voyage();
        v.ship = ship.getUUID();
        VOYAGES.put(p.getUUID(), v);
        // VOYAGES is filled before the stage becomes "voyage". If the map entry is later lost, the
        // watcher treats the voyage as lost.
        setStage(p, "voyage");
        showQuest(p);
        FoxNpcEntity n = leon(p);
        if (n != null) IntroSequence.aboard(n, true, false);
        // Screen goes black at once. voyageTick moves the player during the black and lifts it at
        // tick 16.
        IntroSequence.overlay(p, "black", true, 0);
        StoryNet.send(p, "music.depart", "{\"on\":true}");
    }

    /** Case juste au-dessus du plus haut bloc du plan sur la colonne (lx, lz). */
    private static BlockPos deckSpot(ShipPlans.Plan plan, int lx, int lz) {
        // Works in plan coordinates, not pivot-relative. top starts at 0, so a column with no
        // blocks gives y 1. Example: blocks at (3,1,4) and (3,3,4) give (3,4,4).
        int top = 0;
        for (BlockPos b : plan.blocks().keySet())
            if (b.getX() == lx && b.getZ() == lz) top = Math.max(top, b.getY());
        return new BlockPos(lx, top + 1, lz);
    }

    /**
     * Voyage timeline in ticks: 8 teleport onto the deck, 16 black lifted, after 20 fall-off
     * recovery, 50 sails up and AI helm on, 80 Léon speaks, 400 dialogue closed and ellipsis text,
     * 480 arrival. At 20 ticks/s that is 24 seconds.
     */
    private static void voyageTick(ServerPlayer p, Voyage v) {
        ServerLevel lv = intro(p.server);
        if (lv == null) return;
        v.t++;
        ShipEntity s = lv.getEntity(v.ship) instanceof ShipEntity se ? se : null;
        FoxNpcEntity n = leon(p);
        // Once arrive() has set arrived to 0, every later tick goes only to afterArrival.
        if (v.arrived >= 0) { afterArrival(p, v); return; }
        /* Maintien : Léon reste assis à bord, visible de tous. */
        if (s != null && n != null) {
            n.getNavigation().stop();
            if (!n.isPassenger()) n.startRiding(s, true);
            NpcTracking.showToAll(n);
        }
        /* Pendant le noir : le joueur est posé sur le pont. */
        if (v.t == 8 && s != null) {
            ShipPlans.Plan plan = ShipPlans.get(PLAN);
            BlockPos d = deckSpot(plan, 3, 4);
            BlockPos wp = ShipPlans.toWorld(dock(p), FACE, d);
            p.teleportTo(lv, wp.getX() + 0.5, wp.getY(), wp.getZ() + 0.5, FACE.toYRot(), 5f);
        }
        if (v.t == 16) IntroSequence.overlay(p, "black", false, 0); // 0,8 s
        /* Tombé du bateau : remis sur le pont, sans élan ni chute. */
        if (v.t > 20 && s != null && IntroArrival.fellOff(p, s)) {
            ShipPlans.Plan plan = ShipPlans.get(PLAN);
            BlockPos d = deckSpot(plan, 3, 4).subtract(plan.pivot());
            Vec3 w = s.toWorld(d.getX(), d.getY() + 0.05, d.getZ());
            p.stopRiding();
            p.teleportTo(lv, w.x, w.y, w.z, p.getYRot(), p.getXRot());
            p.setDeltaMovement(Vec3.ZERO);
            p.fallDistance = 0f;
        }
        /* Voiles hissées, barre au pilote, mer calmée. */
        if (v.t == 50 && s != null) {
            s.hoistAll(1.0f);
            s.setAiHelm(true);
            IntroSequence.calm(lv, p);
        }
        // Léon's line goes through talk() with n, which may be null. The dialogue stays open until
        // tick 400 closes it.
        if (v.t == 80) talk(p, n, "Sens-moi ce vent ! "
            + "Cap au sud, droit sur le quartier. Tu verras : le port, les marchés, "
            + "les métiers… c'est là que tout commence pour toi.", "Hâte d'y être !");
        /* Ellipse : le dialogue se ferme, un texte s'écrit sur le noir. */
        if (v.t == 400) {
            StoryNet.send(p, "dialogue.close", "{}");
            IntroSequence.blackText(p, "Quelques heures plus tard\u2026");
        }
        if (v.t == 480) arrive(p, v);
    }

    /** Arrivée : bateau et Léon retirés, créneau et îlot libérés, puis
     * arrivée scénarisée (IntroArrival) ou téléport direct au point d'arrivée. */
    private static void arrive(ServerPlayer p, Voyage v) {
        // Removes the ship and Léon while the level is loaded. Then it frees the slot and the
        // island and resets the island for its next occupant, even without the level.
        ServerLevel lv = intro(p.server);
        if (lv != null) {
            if (lv.getEntity(v.ship) instanceof ShipEntity s) {
                p.stopRiding();
                s.damage().vanish();
            }
            FoxNpcEntity n = leon(p);
            if (n != null) n.discard();
            IntroSequence.calm(lv, p);
        }
        LEON.remove(p.getUUID());
        IntroSequence.freeSlot(p);
        int isl = IntroIslands.islandOf(p);
        IntroIslands.free(p);
        /* L'îlot quitté est remis en état pour le prochain occupant. */
        if (isl >= 0) IntroReset.left(p.server, isl);
        // The stage becomes "fini" before IntroArrival.start, so the watcher and interact() no
        // longer react to this player.
        setStage(p, "fini");
        // When IntroArrival runs its scripted arrival, the voyage and display cache are dropped
        // here and the rest is left to it.
        if (IntroArrival.start(p, true)) {
            VOYAGES.remove(p.getUUID());
            SHOWN.remove(p.getUUID());
            return;
        }
        // Étape "fini" : l'affichage de la quête disparaît.
        showQuest(p);
        // Direct arrival: the dimension is read from the arrival file or the default. An unknown
        // dimension falls back to the overworld.
        ServerLevel target = p.server.getLevel(ResourceKey.create(Registries.DIMENSION,
            net.minecraft.resources.ResourceLocation.parse(arrivalDim(p.server))));
        if (target == null) target = p.server.overworld();
        double[] a = arrival(p.server, target);
        p.teleportTo(target, a[0], a[1], a[2], (float) a[3], 0f);
        // Full health on arrival. Setting arrived to 0 hands the remaining ticks to afterArrival.
        p.setHealth(p.getMaxHealth());
        v.arrived = 0;
    }

    /** Après l'arrivée directe : fin du noir, dialogue de clôture, inventaire
     * d'essai rendu. */
    private static void afterArrival(ServerPlayer p, Voyage v) {
        // Counts ticks since the direct arrival. At 50 (2.5 s) the black lifts. At 100 the voyage
        // entry is removed, so this runs only once, and the music stops, Léon's closing line is
        // sent without an entity, and the stored test inventory is restored.
        v.arrived++;
        if (v.arrived == 50) IntroSequence.overlay(p, "black", false, 0); // 2,5 s
        if (v.arrived == 100) {
            VOYAGES.remove(p.getUUID());
            StoryNet.send(p, "music.depart", "{\"on\":false}");
            talk(p, null, """
                Nous y voilà, moussaillon : le quartier ! Sans toi, je serais encore à taper \
                des cailloux sur cette île. Merci. Je m'installe au chantier du port : passe me \
                voir quand tu voudras un vrai navire.""", "Merci, Léon !");
            restoreTestInventory(p);
        }
    }

    /** Rend l'inventaire gardé au départ (essai intro) ; no-op sans sauvegarde. */
    static void restoreTestInventory(ServerPlayer p) {
        // Players without a stored inventory keep the one they have.
        if (!p.getPersistentData().contains("dornetor_intro_inventaire")) return;
        // The inventory is cleared before loading, so nothing gathered during the intro stays next
        // to the restored items. The list is read as type 10, NBT compound entries.
        p.getInventory().clearContent();
        p.getInventory().load(p.getPersistentData().getList("dornetor_intro_inventaire", 10));
        // The stored copy is deleted once loaded, so a second call does nothing.
        p.getPersistentData().remove("dornetor_intro_inventaire");
        p.sendSystemMessage(Component.literal("§7Intro terminée (essai) : inventaire rendu."));
    }

    /* ──────────────────── arrivée au quartier (éditeur) ──────────────────── */

    private static java.nio.file.Path arrivalFile(net.minecraft.server.MinecraftServer server) {
        // JSON file at the world save root, shared by every player of the world.
        return server.getWorldPath(LevelResource.ROOT).resolve("dornetor_intro_arrivee.json");
    }
    private static com.google.gson.JsonObject arrivalJson(net.minecraft.server.MinecraftServer server) {
        // Any failure, such as a missing file, an I/O error or JSON that is not an object, gives
        // null, and the defaults apply.
        try {
            return com.google.gson.JsonParser.parseString(
                java.nio.file.Files.readString(arrivalFile(server), java.nio.charset.StandardCharsets.UTF_8))
                .getAsJsonObject();
        } catch (Exception e) { return null; }
    }

    /** Dimension d'arrivée : celle du fichier, à défaut le quartier. */
    private static String arrivalDim(net.minecraft.server.MinecraftServer server) {
        com.google.gson.JsonObject o = arrivalJson(server);
        // Default arrival dimension when the file is missing or lacks "dim".
        return o != null && o.has("dim") ? o.get("dim").getAsString() : "foxdeathmod:quartier2";
    }

    /** Point d'arrivée : celui du fichier, à défaut le sol en (0, -20) du
     * quartier, ou le spawn du monde ailleurs. */
    private static double[] arrival(net.minecraft.server.MinecraftServer server, ServerLevel target) {
        com.google.gson.JsonObject o = arrivalJson(server);
        // With a file, its x, y, z and yaw are used as written. The dimension comes from the same
        // file through arrivalDim.
        if (o != null) return new double[] {o.get("x").getAsDouble(), o.get("y").getAsDouble(),
            o.get("z").getAsDouble(), o.get("yaw").getAsDouble()};
        // In the default dimension the fallback stands on the ground at column (0, -20), facing
        // yaw 180. Other dimensions fall back to the overworld's shared spawn.
        if (target.dimension().location().toString().equals("foxdeathmod:quartier2")) {
            target.getChunk(new BlockPos(0, 64, -20));
            int y = target.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, -20);
            return new double[] {0.5, y, -19.5, 180d};
        }
        BlockPos sp = server.overworld().getSharedSpawnPos();
        return new double[] {sp.getX() + 0.5, sp.getY(), sp.getZ() + 0.5, 0d};
    }

    /** Enregistre la position du joueur comme point d'arrivée de l'intro. */
    public static void setArrival(ServerPlayer p) {
        // Writes the dimension, position and yaw to the world's arrival file, overwriting any
        // earlier point.
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("dim", p.level().dimension().location().toString());
        // Coordinates are rounded down to one decimal. Example: 12.37 → 12.3, but -12.37 → -12.4
        // because floor rounds toward negative infinity.
        o.addProperty("x", Math.floor(p.getX() * 10) / 10);
        o.addProperty("y", Math.floor(p.getY() * 10) / 10);
        o.addProperty("z", Math.floor(p.getZ() * 10) / 10);
        // Yaw is rounded to a whole number of degrees.
        o.addProperty("yaw", Math.round(p.getYRot()));
        try {
            java.nio.file.Files.writeString(arrivalFile(p.server), o.toString(),
                java.nio.charset.StandardCharsets.UTF_8);
            p.sendSystemMessage(Component.literal("§6Arrivée de l'intro posée ici §7("
                + o.get("dim").getAsString() + " " + o.get("x") + " " + o.get("y") + " " + o.get("z") + ")"));
        } catch (Exception e) {
            // On a write failure only the error message is shown. The old file, if any, is left in
            // place.
            p.sendSystemMessage(Component.literal("§cImpossible d'enregistrer l'arrivée : " + e.getMessage()));
        }
    }

    /* ──────────────────── avancement rapide ──────────────────── */

    /**
     * Passe directement à une étape du tutoriel (bois/materiaux, outils, fer,
     * equipement, donjon, retour, chantier, depart) : ramène le joueur sur
     * son île s'il est ailleurs et pose l'état attendu par l'étape.
     */
    public static void skipTo(ServerPlayer p, String s) {
        // Does nothing without the intro level. "materiaux" is accepted as "bois". Unknown names
        // only get the list of valid stages.
        ServerLevel lv = intro(p.server);
        if (lv == null) return;
        if (s.equals("materiaux")) s = "bois";
        if (!STAGES.contains(s)) {
            p.sendSystemMessage(Component.literal("§cÉtapes : " + String.join(", ", STAGES)));
            return;
        }
        // Any running build or voyage is dropped first, so the new stage does not compete with old
        // tick state.
        BUILDS.remove(p.getUUID());
        VOYAGES.remove(p.getUUID());
        if (p.level() != lv) { // hors de la dimension de l'intro : ramené sur son île
            // Players outside the intro dimension land at column (9 + island offset, 72) on ground
            // level, facing yaw 150.
            int x = 9 + IntroIslands.ox(p), z = 72;
            p.teleportTo(lv, x + 0.5, groundY(lv, x, z), z + 0.5, 150f, 10f);
        }
        switch (s) {
            // "bois" goes through begin(), which wipes all counters and flags.
            case "bois" -> begin(p, null);
            case "chantier" -> startBuild(p);
            // Places every block at once, then sets "chantier" so ensureLeon moves him to the
            // shipyard. finishBuild dries the hull and moves to "depart".
            case "depart" -> { // bateau posé d'un coup, puis fin de chantier
                clearZone(lv, p);
                Build b = plan(p);
                for (int i = 0; i < b.pos.size(); i++) lv.setBlock(b.pos.get(i), b.st.get(i), 18);
                setStage(p, "chantier");
                ensureLeon(p, true);
                finishBuild(p);
            }
            default -> {
                CompoundTag t = q(p);
                t.putString("etape", s);
                /* Les livraisons des étapes sautées sont comptées comme faites. */
                if (!s.equals("bois")) t.putInt("bois", BOIS);
                if (s.equals("equipement") || s.equals("donjon") || s.equals("retour")) t.putInt("fer", FER);
                save(p, t);
                // "retour" also gives the compass if the player has none, so the delivery can be
                // done right away.
                if (s.equals("retour") && count(p, IntroQuest::isCompass) == 0)
                    p.getInventory().add(compass());
                ensureLeon(p, true);
                // The cache is cleared so the new stage's objectives are always sent.
                SHOWN.remove(p.getUUID());
                showQuest(p);
            }
        }
    }

    /**
     * Remet à zéro la quête de ce joueur : chantier, bateau, Léon,
     * données de quête et affichage.
     */
    public static void reset(ServerPlayer p) {
        // Order: forget the build, remove the running ship, clear the dock site, discard Léon,
        // delete all stored quest data, then clear the objective and the black overlay on the
        // client.
        BUILDS.remove(p.getUUID());
        Voyage v = VOYAGES.remove(p.getUUID());
        ServerLevel lv = intro(p.server);
        if (lv != null) {
            if (v != null && lv.getEntity(v.ship) instanceof ShipEntity s) {
                p.stopRiding();
                s.damage().vanish();
            }
            clearZone(lv, p);
        }
        FoxNpcEntity n = leon(p);
        if (n != null) n.discard();
        LEON.remove(p.getUUID());
        p.getPersistentData().remove(KEY);
        SHOWN.remove(p.getUUID());
        IntroSequence.quest(p, null);
        IntroSequence.overlay(p, "black", false, 0);
    }

    /* ──────────────────── ticks ──────────────────── */

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        // Runs after each server tick. Builds and voyages advance every tick; the watcher below
        // runs every 40 ticks.
        var server = e.getServer();
        /* Chantier : avance à chaque tick. */
        var it = BUILDS.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            ServerPlayer p = server.getPlayerList().getPlayer(en.getKey());
            // A player no longer online is dropped from BUILDS, and their build stops.
            if (p == null) { it.remove(); continue; }
            Build b = en.getValue();
            buildTick(p, b);
            // The entry is removed before finishBuild runs, so the finished build is not ticked
            // again.
            if (b.i >= b.pos.size()) { it.remove(); finishBuild(p); }
        }
        /* Voyage : chaque tick. */
        for (var en : new ArrayList<>(VOYAGES.entrySet())) {
            ServerPlayer p = server.getPlayerList().getPlayer(en.getKey());
            if (p == null) { VOYAGES.remove(en.getKey()); continue; }
            voyageTick(p, en.getValue());
        }
        /* Surveillance légère : 1×/2 s par joueur de l'intro. */
        if (server.getTickCount() % 40 != 0) return;
        ServerLevel lv = intro(server);
        if (lv == null) return;
        for (ServerPlayer p : lv.players()) {
            String s = stage(p);
            // Players with no intro stage, or who have finished, are skipped.
            if (s.isEmpty() || s.equals("fini")) continue;
            /* Voyage perdu (plus suivi côté serveur) : retour à l'étape
             * départ, reposé sur la grève près de son quai. */
            if (s.equals("voyage") && !VOYAGES.containsKey(p.getUUID())) {
                setStage(p, "depart");
                s = "depart";
                BlockPos dk = dock(p);
                int sx = dk.getX() + SAND_X - DOCK.getX(), sz = dk.getZ() + SAND_Z - DOCK.getZ();
                p.teleportTo(lv, sx + 0.5, groundY(lv, sx, sz), sz + 0.5, 180f, 10f);
            }
            double[] h = home(lv, p, s);
            // Horizontal distance only, measured at the player's own height. Most recovery steps
            // below need the player within 72 blocks of Léon's home for this stage.
            boolean near = p.distanceToSqr(h[0], p.getY(), h[2]) < 72 * 72d;
            /* Chantier interrompu : on le relance. */
            if (near && s.equals("chantier") && !BUILDS.containsKey(p.getUUID())) {
                startBuild(p);
                continue;
            }
            /* Étape départ sans bateau au quai : on le reconstruit. */
            if (near && s.equals("depart")) {
                Build b = plan(p);
                // Only the first queued block, the lowest by the sort, is checked. If it doesn't
                // match the plan, the whole ship is rebuilt from a cleared site.
                if (!b.pos.isEmpty() && !lv.getBlockState(b.pos.get(0)).equals(b.st.get(0))) {
                    startBuild(p);
                    continue;
                }
            }
            if (near && !s.equals("voyage")) {
                // Without move, this only respawns a missing Léon. An existing one is left where
                // he is.
                ensureLeon(p, false);
            }
            /* transitions d'objectif */
            switch (s) {
                case "outils" -> {
                    if (hasPickaxe(p)) {
                        advance(p, "fer", "Du fer pour " + npcName("leon", "Léon"));
                        talk(p, leon(p), """
                                Une pioche, parfait ! Maintenant le fer. Il est dans la GROTTE : \
                                l'aven, le grand trou au cœur de l'île. Descends dedans et suis les \
                                galeries, le minerai brille sur les parois. Ne creuse pas sous tes pieds : ce n'est que de la roche, tu ne trouverais rien.""", "J'y vais");
                    }
                }
                case "equipement" -> {
                    if (hasSword(p) && armorWorn(p) >= 2) advance(p, "donjon", "La boussole, dans la crypte au fond de la grotte");
                }
                case "donjon" -> {
                    if (count(p, IntroQuest::isCompass) > 0) advance(p, "retour", "Rapporte la boussole à " + npcName("leon", "Léon"));
                }
                default -> { }
            }
            // Read again because the switch may have changed the stage.
            s = stage(p);
            /* À la reconnexion on rappelle le contenu (une fois), puis
             * on ne diffuse que les VRAIS changements (SHOWN). */
            if (REMINDED.add(p.getUUID())) SHOWN.remove(p.getUUID());
            // Called on every pass. The SHOWN cache keeps unchanged text from being sent again.
            showQuest(p);
            /* Première pièce d'équipement (après l'étape bois) : Léon
             * explique le gear score, une seule fois. */
            CompoundTag t = q(p);
            // The gear-score talk is given once, after "bois", as soon as GearScore.equipped
            // reports a positive value. The "gs" flag keeps it from repeating, but begin() resets
            // the flag.
            if (!t.getBoolean("gs") && !s.equals("bois") && GearScore.equipped(p) > 0) {
                t.putBoolean("gs", true);
                save(p, t);
                talk(p, leon(p), """
                        Oh, de l'armure sur le dos ! Écoute bien, c'est important : chaque pièce \
                        d'équipement a un score, le GS. Le fer vaut 10, le diamant 15, et les pièces \
                        des métiers montent bien plus haut. Survole une pièce pour voir son GS et ses \
                        statistiques ; ton GS équipé (tes quatre pièces et ton arme) est dans les \
                        statistiques de ton inventaire. Plus il est haut, plus tu peux t'aventurer \
                        loin : la crypte au fond de la grotte, c'est pour un débutant bien équipé.""", "Compris !");
            }
        }
    }

    /* ──────────────────── état persistant ──────────────────── */

    private static CompoundTag q(ServerPlayer p) {
        // A missing key gives an empty compound that is not attached to the player data. Every
        // change must therefore be written back with save().
        return p.getPersistentData().getCompound(KEY);
    }
    private static void save(ServerPlayer p, CompoundTag t) {
        // Puts the whole compound back under KEY, replacing the stored one.
        p.getPersistentData().put(KEY, t);
    }
    private static void setStage(ServerPlayer p, String s) {
        // Reads, updates and saves in one step. All other quest fields are kept.
        CompoundTag t = q(p);
        t.putString("etape", s);
        save(p, t);
    }
    private static String ok(boolean done, String text) {
        // Finished objectives get a "✔ " prefix; the rest are shown as plain text.
        return (done ? "✔ " : "") + text;
    }

    /**
     * At logout, all in-memory state for the player is dropped. A build in progress stops; the
     * watcher restarts it when they return near the shipyard at "chantier".
     */
    @SubscribeEvent
    public static void onLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent e) {
        java.util.UUID id = e.getEntity().getUUID();
        REMINDED.remove(id);
        SHOWN.remove(id);
        BUILDS.remove(id);
        if (e.getEntity() instanceof ServerPlayer sp) {
            FoxNpcEntity n = leon(sp);
            if (n != null) n.discard();
        }
        LEON.remove(id);
        /* Voyage en cours : son bateau disparaît avec lui. */
        if (e.getEntity() instanceof ServerPlayer p && VOYAGES.remove(id) != null) {
            ServerLevel lv = intro(p.server);
            String mine = boatTag(p);
            if (lv != null) for (ShipEntity s : lv.getEntitiesOfClass(ShipEntity.class,
                p.getBoundingBox().inflate(200), x -> x.getTags().contains(mine))) s.damage().vanish();
        }
    }
}
