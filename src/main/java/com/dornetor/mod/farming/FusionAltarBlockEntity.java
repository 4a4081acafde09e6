/*
 * Runs a two-seed fusion on a block: seeds are placed with addSeed, startFusion arms a 60-tick
 * countdown, and serverTick counts it down and calls resolve on the last tick. resolve rolls
 * success from the seed level and the fuser's farming level, stores one result seed, clears both
 * inputs and rewards the fuser. Every mutation goes through changed(), which marks the chunk dirty
 * and pushes the full saved state to clients. Clients never count down fusingTicks themselves;
 * they only see it change through those sync packets, and they run their own clientElapsed counter
 * for the particle effect.
 */
package com.dornetor.mod.farming;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.bridge.ServerBridge;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Autel de fusion. On place deux graines sur l'autel et on lance la fusion : en cas de réussite,
 *  le résultat est une graine de niveau+1 ; la chance dépend du niveau de la graine et du niveau de
 *  farming du joueur. En cas d'échec, on ne récupère qu'une seule graine du même niveau. */
public class FusionAltarBlockEntity extends BlockEntity {
    private static final int FUSE_TICKS = 60;
    /**
     * Slots are never null: empty means ItemStack.EMPTY, which is what every isEmpty() check
     * relies on.
     */
    private ItemStack seedA = ItemStack.EMPTY, seedB = ItemStack.EMPTY, result = ItemStack.EMPTY;
    /**
     * Remaining ticks; greater than zero means a fusion is running. Saved and synced, so it
     * survives reloads and drives isFusing() on the client.
     */
    private int fusingTicks = 0;
    /**
     * Player who started the fusion; null before a start, after resolve, or when none was saved.
     */
    private UUID fuser;
    /** Progression de l'effet côté client (synchronisée en même temps que l'état de fusion). */
    private int clientElapsed = 0;

    public FusionAltarBlockEntity(BlockPos pos, BlockState state) {
        super(FoxBlocks.FUSION_ALTAR_BE.get(), pos, state);
    }

    public ItemStack seedA() { return seedA; }
    public ItemStack seedB() { return seedB; }
    public ItemStack result() { return result; }
    public boolean isFusing() { return fusingTicks > 0; }
    public int seedCount() { return (seedA.isEmpty() ? 0 : 1) + (seedB.isEmpty() ? 0 : 1); }

    /** Progression 0..1 de la fusion en cours, interpolée avec le tick partiel pour un rendu fluide. */
    public float clientProgress(float partialTick) {
        // Example: clientElapsed 30 and partialTick 0.5 give 30.5 / 60, about 0.51. The min caps
        // it at 1 when the client counter runs past the server's countdown.
        return isFusing() ? Math.min(1f, (clientElapsed + partialTick) / (float) FUSE_TICKS) : 0f;
    }

    /** Type de graine de la paire posée (TOMATO par défaut). */
    public CropKind seedKind() {
        // The kind is read from seedA, or from seedB when A is empty, so only one seed decides the
        // kind.
        CropKind k = FarmingData.seedKind(seedA.isEmpty() ? seedB : seedA);
        return k != null ? k : CropKind.TOMATO;
    }

    public int seedLevel() {
        ItemStack s = seedA.isEmpty() ? seedB : seedA;
        // Zero when both slots are empty, which resolve treats as an automatic failure.
        return s.isEmpty() ? 0 : FarmingData.seedLevel(s);
    }

    public void addSeed(ItemStack one) {
        // Fills seedA first, then seedB; when both are occupied, seedB is replaced.
        if (seedA.isEmpty()) seedA = one; else seedB = one;
        changed();
    }

    /** Retourne les graines (les 2 d'entrée + le résultat éventuel) et vide l'autel. */
    public ItemStack[] takeAll() {
        // Always three entries in the order A, B, result; any of them may be ItemStack.EMPTY.
        ItemStack[] out = new ItemStack[]{ seedA, seedB, result };
        seedA = ItemStack.EMPTY; seedB = ItemStack.EMPTY; result = ItemStack.EMPTY;
        changed();
        return out;
    }

    public ItemStack takeResult() { ItemStack r = result; result = ItemStack.EMPTY; changed(); return r; }

    public void startFusion(UUID player) {
        // Resets the countdown to the full duration, even if a fusion is already running.
        fusingTicks = FUSE_TICKS; fuser = player;
        changed();
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, FusionAltarBlockEntity be) {
        if (be.fusingTicks <= 0) return;
        // The pre-decrement makes resolve run exactly once, on the tick the counter reaches zero.
        // The ServerLevel check keeps the reward and particle code off the client.
        if (--be.fusingTicks == 0 && level instanceof ServerLevel sl) be.resolve(sl);
    }

    /** Effet d'autel : spores et étincelles au-dessus de l'autel pendant la fusion, plus nombreuses vers la fin. */
    public static void clientTick(Level level, BlockPos pos, BlockState state, FusionAltarBlockEntity be) {
        // Resetting to zero while idle means the next fusion's effect starts from the beginning.
        if (!be.isFusing()) { be.clientElapsed = 0; return; }
        be.clientElapsed++;
        net.minecraft.util.RandomSource rnd = level.getRandom();
        double cx = pos.getX() + 0.5, cy = pos.getY() + 1.2, cz = pos.getZ() + 0.5;
        // Uses no partial tick, so p moves in steps of 1/60 per tick.
        float p = be.clientProgress(0f);

        // Spores au-dessus de l'autel, plus nombreuses en fin de fusion.
        if (rnd.nextFloat() < 0.35f + p * 0.5f) {
            level.addParticle(net.minecraft.core.particles.ParticleTypes.SPORE_BLOSSOM_AIR,
                    cx + (rnd.nextDouble() - 0.5) * 0.7, cy + rnd.nextDouble() * 0.3,
                    cz + (rnd.nextDouble() - 0.5) * 0.7, 0, 0, 0);
        }
        // Sparks are rarer: 6% per tick at the start, rising to 31%.
        if (rnd.nextFloat() < 0.06f + p * 0.25f) {
            level.addParticle(net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER,
                    cx + (rnd.nextDouble() - 0.5) * 0.5, cy + rnd.nextDouble() * 0.3,
                    cz + (rnd.nextDouble() - 0.5) * 0.5, 0, 0.02, 0);
        }
    }

    private void resolve(ServerLevel level) {
        int lvl = seedLevel();
        int farming = fuser == null ? 0 : ServerBridge.farmingLevel(fuser);
        // An empty altar (lvl 0) always fails, without rolling the random number.
        boolean ok = lvl > 0 && level.getRandom().nextFloat() < FarmingData.fusionChance(lvl, farming);
        double cx = worldPosition.getX() + 0.5, cy = worldPosition.getY() + 1.25, cz = worldPosition.getZ() + 0.5;
        if (ok) {
            result = FarmingData.seeds(seedKind(), lvl + 1, 1);
            // Éclosion verte : fusion réussie.
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER, cx, cy, cz, 22, 0.3, 0.2, 0.3, 0.02);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.CHERRY_LEAVES, cx, cy + 0.2, cz, 10, 0.3, 0.1, 0.3, 0.01);
            level.sendParticles(new net.minecraft.core.particles.DustParticleOptions(
                    new org.joml.Vector3f(0.66f, 0.88f, 0.48f), 1f), cx, cy, cz, 16, 0.3, 0.25, 0.3, 0.02);
            level.playSound(null, worldPosition, SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 0.6f, 1.4f);
            level.playSound(null, worldPosition, SoundEvents.CROP_PLANTED, SoundSource.BLOCKS, 1.2f, 0.9f);
        } else {
            // Math.max keeps the failure result at level 1 or higher even when lvl is 0, so an
            // empty altar still produces a level-1 seed.
            result = FarmingData.seeds(this.seedKind(), Math.max(1, lvl), 1); // ratée : une graine du même niveau
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.SMOKE, cx, cy, cz, 14, 0.12, 0.1, 0.12, 0.01);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF, cx, cy, cz, 4, 0.08, 0.05, 0.08, 0.01);
            level.playSound(null, worldPosition, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.8f, 1.0f);
        }
        // XP reward: a success on a level-3 pair gives 20 + 15 = 35, and any failure gives 5.
        if (fuser != null) ServerBridge.notifyFarming(fuser, ok ? "fusion" : "fusion_ratee", ok ? 20 + 5 * lvl : 5);
        if (fuser != null && ok) com.dornetor.mod.server.survie.SurvieQuests.progress(fuser, "fuse", "", 1);
        // The inputs are consumed only here; result stays until takeResult or takeAll removes it.
        seedA = ItemStack.EMPTY; seedB = ItemStack.EMPTY;
        fuser = null;
        changed();
    }

    private void changed() {
        setChanged();
        // Flag 3 both notifies neighbours and sends the block update to clients, which then
        // receive getUpdatePacket.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);
        // Keys that were never saved (empty slots) read as an empty compound, which parses back to
        // ItemStack.EMPTY.
        seedA = ItemStack.parseOptional(reg, tag.getCompound("seedA"));
        seedB = ItemStack.parseOptional(reg, tag.getCompound("seedB"));
        result = ItemStack.parseOptional(reg, tag.getCompound("result"));
        int loadedTicks = tag.getInt("fusing");
        // Reprise d'une fusion à (re)charger : on resynchronise la progression affichée sans la
        // remettre à zéro quand elle avance normalement.
        if (loadedTicks > 0 && fusingTicks == 0) clientElapsed = FUSE_TICKS - loadedTicks;
        fusingTicks = loadedTicks;
        fuser = tag.hasUUID("fuser") ? tag.getUUID("fuser") : null;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);
        if (!seedA.isEmpty()) tag.put("seedA", seedA.save(reg));
        if (!seedB.isEmpty()) tag.put("seedB", seedB.save(reg));
        if (!result.isEmpty()) tag.put("result", result.save(reg));
        // Always written, even when zero, so clients learn that a fusion has ended.
        tag.putInt("fusing", fusingTicks);
        if (fuser != null) tag.putUUID("fuser", fuser);
    }
    /**
     * The initial chunk sync sends the same fields as a save, including fusing and fuser.
     */
    @Override public net.minecraft.nbt.CompoundTag getUpdateTag(HolderLookup.Provider reg) { return saveWithoutMetadata(reg); }
    @Override public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}
