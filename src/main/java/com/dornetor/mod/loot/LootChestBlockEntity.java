/*
 * Implements a loot chest whose contents are rolled when a player first opens it, not when it is
 * placed. setup arms it with a loot table, a base seed and extra stacks. openFor then has roll
 * build a 27-slot lot, keyed by the player's UUID or, in a shared chest, by SHARED. It shows that
 * lot through one SimpleContainer, shared by its viewers, whose list is the lot. The opened set
 * records who has looked inside, grants first-open coins and, with style, is the only state sent
 * to clients; lid counts viewers for the lid block event and sounds, and serverTick adds particles
 * for two tables.
 */
package com.dornetor.mod.loot;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.cubees.CubeeScrollItem;
import com.dornetor.mod.gear.GearLoot;
import com.dornetor.mod.intro.IntroQuest;
import com.dornetor.mod.server.survie.SurvieLoot;
import com.dornetor.mod.server.survie.SurviePocket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Coffre à butin : table de loot + extras, roulés à l'ouverture.
 *
 * Multijoueur — chaque joueur a SON propre lot dans le coffre, roulé à sa première ouverture.
 * Un coffre « partagé » garde au contraire un lot unique commun à tout le monde.
 *
 * L'ouverture/fermeture est signalée aux clients par le blockEvent du coffre (nombre de joueurs
 * qui le regardent).
 */
public class LootChestBlockEntity extends ChestBlockEntity implements GeoBlockEntity {
    /** Clé du lot partagé dans la map personal. */
    private static final UUID SHARED = new UUID(0L, 0L);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private String style = "default"; // variante visuelle (aussi utilisée dans la clé du nom)
    private boolean shared; // vrai : butin unique partagé, pas de lots solo
    /**
     * Loot table rolled into each lot; when null, roll fills only extras and add-ons, and endCoins
     * and serverTick return at once.
     */
    private ResourceKey<LootTable> table;
    /**
     * Base seed; roll mixes it with the opener's UUID, so different players get different table
     * rolls from the same chest.
     */
    private long seed;
    /**
     * Fixed stacks added to every lot after the table roll; setup stores copies and roll copies
     * them again, so lots never hold these instances.
     */
    private final List<ItemStack> extras = new ArrayList<>();
    /** Lots personnels (ou unique SHARED) — clé UUID joueur, créés à la première ouverture. */
    private final Map<UUID, NonNullList<ItemStack>> personal = new HashMap<>();
    /** Vue de chaque lot, la même pour tous ceux qui le regardent ; sa liste d'objets est le lot. */
    private final Map<UUID, SimpleContainer> views = new HashMap<>();
    /** Joueurs qui ont déjà ouvert ce coffre. */
    private final Set<UUID> opened = new HashSet<>();
    /** Nombre de joueurs qui ont le coffre ouvert en ce moment. */
    private int openers;
    // Gear : proba que le coffre roule une pièce gear à l'ouverture + tarifs de rareté + tier.
    private double gearChance;
    /**
     * Five rarity rates handed to GearLoot.rollRarity; saved under GearR0 to GearR4.
     */
    private double[] gearRarity = new double[5];
    /**
     * Gear tier; loading clamps it to at least 1.
     */
    private int gearTier = 1;
    // Cubee : roule un parchemin Cubee à l'ouverture.
    private boolean cubeeScroll;
    /** Coffre final : signalé à IntroQuest à l'ouverture. */
    private boolean fin;
    /** Marque admin : vide = aucune. Sinon appliquée au lot via SurvieLoot. */
    private String adminKey = "";

    /**
     * Both setters mark the block entity dirty so the value is saved; a null key is stored as
     * empty, which roll treats as no admin mark.
     */
    public void setFinal(boolean value) { this.fin = value; setChanged(); }
    public void setAdminKey(String key) { this.adminKey = key == null ? "" : key; setChanged(); }

    /**
     * Passes the registered LOOT_CHEST_BE type to ChestBlockEntity's type-taking constructor
     * instead of the vanilla chest type.
     */
    public LootChestBlockEntity(BlockPos pos, BlockState state) {
        super(FoxBlocks.LOOT_CHEST_BE.get(), pos, state);
    }

    /** Arme le coffre. Le butin réel est roulé à l'ouverture. */
    public void setup(ResourceKey<LootTable> table, long seed, List<ItemStack> extras) {
        // Resets every add-on (gear, Cubee scroll, final flag) so a re-armed chest keeps nothing
        // from the previous arming; style, shared and adminKey are left as they were.
        this.table = table;
        this.seed = seed;
        this.gearChance = 0.0;
        this.gearRarity = new double[5];
        this.gearTier = 1;
        this.cubeeScroll = false;
        this.fin = false;
        this.extras.clear();
        // Empty stacks are dropped and the rest copied, so later changes to the caller's stacks do
        // not reach the chest.
        for (ItemStack s : extras) if (!s.isEmpty()) this.extras.add(s.copy());
        this.personal.clear(); // re-arm = re-roll pour tout le monde
        this.opened.clear();
        // sync rather than setChanged alone, so clients receive the now-empty opened set.
        sync();
    }

    /** Le joueur a déjà ouvert ce coffre. */
    public boolean openedBy(UUID who) { return opened.contains(who); }

    /** Variante visuelle du coffre. */
    public String style() { return style; }

    /** Vrai si le lot partagé contient un objet correspondant ; sans lot partagé, seuls les extras
     *  d'un coffre encore jamais roulé comptent. */
    public boolean stillHolds(Predicate<ItemStack> p) {
        // Example: in a non-shared chest that one player has opened, personal holds only that
        // player's lot, so this returns false even if the extras match.
        NonNullList<ItemStack> lot = personal.get(SHARED);
        return lot != null ? lot.stream().anyMatch(p) : personal.isEmpty() && extras.stream().anyMatch(p);
    }

    public void setStyle(String s) {
        // Null or empty falls back to default, keeping the translation key
        // container.foxdeathmod.loot.<style> well formed.
        this.style = (s == null || s.isEmpty()) ? "default" : s;
        sync();
    }

    /** Coffre à butin partagé (pas de lots individuels). */
    public void setShared(boolean shared) {
        // Only saved; the flag is not part of the client update tag.
        this.shared = shared;
        setChanged();
    }

    /**
     * No controllers are registered; lid movement reaches clients through the block event sent by
     * lid instead.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /** Coffre gear : proba + tarifs de rareté + tier (pièce gear roulée à l'ouverture). */
    public void setGearReward(double chance, double[] rates, int tier) {
        this.gearChance = chance;
        // Cloned so the caller can reuse its array without changing this chest.
        this.gearRarity = rates.clone();
        this.gearTier = tier;
        setChanged();
    }

    /** Roule un parchemin Cubee à l'ouverture. */
    public void setCubeeScroll(boolean on) {
        this.cubeeScroll = on;
        setChanged();
    }

    @Override
    protected Component getDefaultName() {
        // The same key built from style titles the menu in openFor.
        return Component.translatable("container.foxdeathmod.loot." + style);
    }

    /** Ouverture : lot propre au joueur (ou lot partagé), roulé la 1re fois puis conservé. */
    public void openFor(ServerPlayer sp) {
        // computeIfAbsent rolls only when no lot exists for the key; in a shared chest the first
        // opener's UUID and luck decide the single lot everyone sees.
        UUID key = shared ? SHARED : sp.getUUID();
        NonNullList<ItemStack> lot = personal.computeIfAbsent(key, k -> roll(sp));
        // Called on every open, not just the first, with the live lot; the flag is true for final
        // chests and for any chest with a gear chance.
        IntroQuest.onLootOpen(sp, this, lot, fin || gearChance > 0.0);
        // Set.add is true only when the UUID was absent, so coins and the client sync happen once
        // per player, even when a shared lot was rolled by someone else.
        boolean first = opened.add(sp.getUUID());
        if (first) endCoins(sp); // pièces d'or à la première ouverture
        // Vue du lot, commune à tous ceux qui le regardent : une modification faite par l'un est
        // vue par les autres au lieu d'être écrasée par leur copie.
        SimpleContainer link = views.computeIfAbsent(key, k -> new SimpleContainer(lot.size()) {
            // The chest menu calls startOpen and stopOpen as a player opens and closes it, so lid
            // counts viewers per open menu.
            @Override public void startOpen(Player player) { lid(1); }
            @Override public void stopOpen(Player player) { lid(-1); }
            @Override public void setChanged() {
                super.setChanged();
                LootChestBlockEntity.this.setChanged(); // SimpleContainer ne relie pas le BE
            }
        });
        // A lot rolled or loaded since the view was made is copied into the view, whose list then
        // stands as the stored lot; lot has 27 slots whether it came from roll or from loading,
        // which is what ChestMenu.threeRows expects.
        if (link.getItems() != lot) {
            for (int i = 0; i < lot.size(); i++) link.getItems().set(i, lot.get(i));
            personal.put(key, link.getItems());
        }
        sp.openMenu(new SimpleMenuProvider(
                (id, inv, pl) -> ChestMenu.threeRows(id, inv, link),
                Component.translatable("container.foxdeathmod.loot." + style)));
        // Only the first open changes opened, the one state clients see, so later opens skip the
        // block update.
        if (first) sync();
        // Marks dirty on every open, since a newly rolled lot or a new opened entry must be saved.
        setChanged();
    }

    /** Pièces d'or des coffres légendaires/épiques : première ouverture seulement. */
    private void endCoins(ServerPlayer sp) {
        if (table == null) return;
        int min, max;
        // Only these two tables pay coins; both ranges are inclusive.
        if (table.equals(Butin.FAILLE_LEGENDAIRE_T1)) { min = 40; max = 80; }
        else if (table.equals(Butin.DONJON_EPIQUE)) { min = 15; max = 30; }
        else return; // autres tables : pas de pièces
        // nextInt(max - min + 1) gives 0 to max - min; for the legendary table nextInt(41) yields
        // 0..40, so n runs from 40 to 80.
        int n = min + sp.getRandom().nextInt(max - min + 1);
        SurviePocket.add(sp.getUUID(), n);
        SurviePocket.sound(sp);
        // true shows the text in the action bar instead of chat.
        sp.displayClientMessage(Component.literal("+" + n + " pièces d'or").withStyle(ChatFormatting.GOLD), true);
    }

    /**
     * Dust settings for the two particle tiers; serverTick picks one by table.
     */
    private static final DustParticleOptions DUST_EPIQUE =
            new DustParticleOptions(new Vector3f(0.66f, 0.30f, 0.95f), 1.1f);
    private static final DustParticleOptions DUST_LEGENDAIRE =
            new DustParticleOptions(new Vector3f(1.00f, 0.76f, 0.18f), 1.2f);

    /** Tick serveur : les coffres épiques/légendaires émettent des particules tous les 8 ticks,
     *  seulement si un joueur vivant est à moins de 24 blocs. */
    void serverTick() {
        // A missing table, a client level or a tick not divisible by 8 ends the call before any
        // position work.
        if (table == null || !(level instanceof ServerLevel sl) || sl.getGameTime() % 8L != 0L) return;
        final boolean legend = table.equals(Butin.FAILLE_LEGENDAIRE_T1);
        final boolean epic = table.equals(Butin.DONJON_EPIQUE);
        if (!legend && !epic) return; // autres tables : aucune particule
        final double cx = worldPosition.getX() + 0.5;
        final double cy = worldPosition.getY() + 0.9;
        final double cz = worldPosition.getZ() + 0.5;
        // Particles are sent only when a living player is within 24 blocks of the point just above
        // the chest centre.
        if (!sl.hasNearbyAlivePlayer(cx, cy, cz, 24.0)) return;
        // Legendary sends 4 dust particles, epic 3, spread 0.35 horizontally and 0.25 vertically,
        // with zero speed.
        sl.sendParticles(legend ? DUST_LEGENDAIRE : DUST_EPIQUE, cx, cy, cz, legend ? 4 : 3, 0.35, 0.25, 0.35, 0.0);
        // Any game time divisible by 24 is also divisible by 8, so the end rod appears on every
        // third legendary dust burst.
        if (legend && sl.getGameTime() % 24L == 0L) {
            sl.sendParticles(ParticleTypes.END_ROD, cx, cy + 0.2, cz, 1, 0.25, 0.15, 0.25, 0.01);
        }
    }

    /** Compte les joueurs qui regardent, envoie le blockEvent d'ouverture et joue le son. */
    private void lid(int delta) {
        if (level == null) return;
        // Clamped so an extra close cannot drive the count below zero.
        openers = Math.max(0, openers + delta);
        // Event type 1 carrying the viewer count is the id vanilla chests use for lid animation,
        // so clients animate from this count.
        level.blockEvent(worldPosition, getBlockState().getBlock(), 1, openers);
        // A null player plays the sound for everyone nearby; pitch ranges from 0.95 to 1.05.
        level.playSound(null, worldPosition, delta > 0 ? SoundEvents.CHEST_OPEN : SoundEvents.CHEST_CLOSE,
                SoundSource.BLOCKS, 0.5f, 0.95f + level.random.nextFloat() * 0.1f);
    }

    /** Un lot dédié à ce joueur (seed dérivé du seed de base et de son UUID). */
    private NonNullList<ItemStack> roll(ServerPlayer sp) {
        // Rolled into a temporary 27-slot container so extras and add-ons can be placed with
        // addItem before copying out.
        SimpleContainer tmp = new SimpleContainer(27);
        if (table != null && level instanceof ServerLevel sl) {
            LootTable loot = sl.getServer().reloadableRegistries().getLootTable(table);
            LootParams params = new LootParams.Builder(sl)
                    .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(worldPosition))
                    .withParameter(LootContextParams.THIS_ENTITY, sp).withLuck(sp.getLuck())
                    .create(LootContextParamSets.CHEST);
            // * binds tighter than ^, so the high UUID half is multiplied first; e.g. seed 0, low
            // half 5, high half 1 gives 0 ^ 5 ^ 31 = 26.
            loot.fill(tmp, params, seed ^ sp.getUUID().getLeastSignificantBits()
                    ^ sp.getUUID().getMostSignificantBits() * 31L);
        }
        // Extras ajoutés après la table ; on s'arrête dès qu'un ne rentre plus en entier.
        for (ItemStack ex : extras) if (!tmp.addItem(ex.copy()).isEmpty()) break;
        // Marque admin : appliquée avant gear et parchemin.
        if (!adminKey.isEmpty()) SurvieLoot.applyContainer(adminKey, tmp, sp.getRandom());
        // Gear : pièce roulée uniquement selon la proba du coffre, au centre (slot 13) si libre.
        if (gearChance > 0 && sp.getRandom().nextDouble() < gearChance) {
            ItemStack piece = GearLoot.pieceFor(sp, gearTier,
                    GearLoot.rollRarity(sp.getRandom(), gearRarity));
            if (!piece.isEmpty()) {
                if (tmp.getItem(13).isEmpty()) tmp.setItem(13, piece);
                else tmp.addItem(piece);
            }
        }
        // Cubee : parchemin au slot 4 si libre, sinon dans le premier slot disponible.
        if (cubeeScroll) {
            ItemStack hit = CubeeScrollItem.random(sp.getRandom());
            // Slot 4 is the middle of the top row.
            if (tmp.getItem(4).isEmpty()) tmp.setItem(4, hit);
            else tmp.addItem(hit);
        }
        // Copies into a fresh 27-slot list so the temporary container can be discarded.
        NonNullList<ItemStack> out = NonNullList.withSize(27, ItemStack.EMPTY);
        for (int i = 0; i < 27; i++) out.set(i, tmp.getItem(i));
        return out;
    }

    private void sync() {
        setChanged();
        // Flag 3 notifies neighbours and sends the change to clients, which use getUpdatePacket.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);
        // Written only when set; loading keeps the current table when the key is absent.
        if (table != null) tag.putString("LootTableId", table.location().toString());
        tag.putLong("LootSeed", seed);
        tag.putBoolean("CubeeScroll", cubeeScroll);
        tag.putBoolean("Final", fin);
        tag.putString("AdminKey", adminKey);
        tag.putString("Style", style);
        tag.putBoolean("Shared", shared);
        ListTag xl = new ListTag();
        for (ItemStack s : extras) xl.add(s.save(lookup));
        tag.put("Extras", xl);
        ListTag pl = new ListTag();
        for (var e : personal.entrySet()) {
            CompoundTag pt = new CompoundTag();
            pt.putUUID("Player", e.getKey());
            // true writes the Items list even for an empty lot, so a player who rolled nothing
            // keeps an entry and is not re-rolled after loading.
            ContainerHelper.saveAllItems(pt, e.getValue(), true, lookup);
            pl.add(pt);
        }
        tag.put("Personal", pl);
        // UUIDs are stored as int array tags, read back by readOpened.
        tag.put("Opened", openedTag());
        tag.putDouble("GearChance", gearChance);
        tag.putInt("GearTier", gearTier);
        for (int i = 0; i < 5; i++) tag.putDouble("GearR" + i, gearRarity[i]);
    }

    private ListTag openedTag() {
        ListTag ol = new ListTag();
        for (UUID u : opened) ol.add(NbtUtils.createUUID(u));
        return ol;
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        if (tag.contains("LootTableId"))
            table = ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.parse(tag.getString("LootTableId")));
        seed = tag.getLong("LootSeed");
        cubeeScroll = tag.getBoolean("CubeeScroll");
        fin = tag.getBoolean("Final");
        adminKey = tag.getString("AdminKey");
        style = tag.contains("Style") ? tag.getString("Style") : "default";
        shared = tag.getBoolean("Shared");
        extras.clear();
        // Type 10 asks for compound entries; stacks that fail to parse are skipped.
        for (Tag el : tag.getList("Extras", 10))
            ItemStack.parse(lookup, el).ifPresent(extras::add);
        personal.clear();
        for (Tag el : tag.getList("Personal", 10)) {
            CompoundTag pt = (CompoundTag) el;
            // Each lot is rebuilt at 27 slots to match the chest menu; slots missing from Items
            // stay empty.
            NonNullList<ItemStack> s = NonNullList.withSize(27, ItemStack.EMPTY);
            ContainerHelper.loadAllItems(pt, s, lookup);
            personal.put(pt.getUUID("Player"), s);
        }
        readOpened(tag);
        gearChance = tag.getDouble("GearChance");
        // Clamped to 1 so a save without GearTier keeps the default tier.
        gearTier = Math.max(1, tag.getInt("GearTier"));
        // Fills the existing five-slot array; missing keys read as 0.
        for (int i = 0; i < 5; i++) gearRarity[i] = tag.getDouble("GearR" + i);
    }

    private void readOpened(CompoundTag tag) {
        opened.clear();
        // Type 11 is the int array form NbtUtils.createUUID writes.
        for (Tag el : tag.getList("Opened", 11)) opened.add(NbtUtils.loadUUID(el));
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        // Only opened and style go to clients; lots, seed, extras and gear settings stay on the
        // server.
        CompoundTag tag = new CompoundTag();
        tag.put("Opened", openedTag());
        tag.putString("Style", style);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider lookup) {
        // Chunk-load data and later block-entity packets both go through readClient.
        readClient(tag);
    }

    @Override
    public void onDataPacket(Connection conn, ClientboundBlockEntityDataPacket packet,
                             HolderLookup.Provider lookup) {
        readClient(packet.getTag());
    }

    private void readClient(CompoundTag tag) {
        readOpened(tag);
        // Opened is always replaced, style only when present.
        if (tag.contains("Style")) style = tag.getString("Style");
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // create(this) builds the packet from getUpdateTag, so clients get the same two fields as
        // at chunk load.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
