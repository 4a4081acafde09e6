/*
 * Seed item that places the crop block of its kind and records the seed level and a rolled rarity
 * on the placed block entity. useOn first checks placement by growth form on both sides. Then, on
 * the server only, it checks the player's farming level, rolls rarity, builds and places the block
 * state, initializes the block entity, takes one seed and reports progress. It ends by calling
 * talents, which may replay useOn on a neighbouring soil block; the static semis flag stops that
 * replay from chaining further. Herb seeds are always refused here.
 */
package com.dornetor.mod.farming;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.bridge.ServerBridge;
import com.dornetor.mod.mining.MachineRecipes;
import com.dornetor.mod.talent.JobTalents;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Graines : clic sur la terre labourée — niveau de plant = niveau du sachet,
 *  rareté tirée selon le niveau/bonus Agriculture de celui qui plante. */
public class CropSeedsItem extends Item {
    private final CropKind kind;

    public CropSeedsItem(Properties properties, CropKind kind) {
        super(properties);
        this.kind = kind;
    }

    public CropKind kind() { return kind; }

    /** Vrai pour les HERBES : jamais au champ, seulement à la serre. */
    public boolean herb() {
        // Scans the herb list linearly, comparing each registered seed with this item instance;
        // this runs on every useOn.
        for (var h : MachineRecipes.HERBS) if (h.seed().get() == this) return true;
        return false;
    }

    // ---- talents post-plantation (boucle anti-récursion : le semis auto
    // rejoue useOn, qui rejoue ces talents) ----
    private static boolean semis;

    /**
     * Runs after a successful placement, when the stack has already lost one seed, and vines get
     * no talents at all. The first talent may advance the new plant. The second replants this item
     * on one random horizontal neighbour whose soil is accepted and whose block above is air, by
     * calling useOn with a hit on that block's top face. semis stays true during that inner call
     * so its own talents skip the replant, and the finally block clears it even if the call
     * throws.
     */
    private void talents(Level level, Player player, UseOnContext ctx, BlockPos soil,
                         BlockPos pos, boolean stacked, net.minecraft.world.item.ItemStack stack) {
        if (stacked || kind.form == CropKind.Form.VINE) return;
        // NOURRICIÈRE NATURELLE : la jeune pousse gagne un cran tout de suite.
        if (level.getBlockState(pos).getBlock() instanceof ElvaniaCropBlock cb
                && JobTalents.nourriciereRoll(player)) {
            cb.growTo(level, pos, 1);
        }
        if (semis || kind.form == CropKind.Form.AQUATIC) return;
        // SEMIS DE FORTUNE : il faut encore une graine en main (sauf en créa).
        if (!player.isCreative() && stack.isEmpty()) return;
        if (!JobTalents.semisRoll(player)) return;
        // voisin horizontal de terre nue : on y rejoue la plantation.
        java.util.List<Direction> dirs = new java.util.ArrayList<>(
                Direction.Plane.HORIZONTAL.stream().toList());
        // Shuffled so that no side is favoured when several neighbours qualify.
        java.util.Collections.shuffle(dirs);
        for (Direction d : dirs) {
            BlockPos s2 = soil.relative(d);
            if (kind.acceptsSoil(level.getBlockState(s2)) && level.getBlockState(s2.above()).isAir()) {
                semis = true;
                try {
                    // The hit point is the top surface of s2, so the non-vine branch of useOn
                    // takes s2 as soil and the block above it as the plant position. The inner
                    // call runs the full gate, spends its own seed and grants its own farming
                    // points.
                    var r = useOn(new UseOnContext(player, ctx.getHand(),
                            new BlockHitResult(Vec3.atCenterOf(s2).add(0, 0.5, 0),
                                    Direction.UP, s2, false)));
                    // Stops at the first neighbour where planting went through; a refused attempt
                    // moves on to the next direction.
                    if (r.consumesAction()) return;
                } finally {
                    semis = false;
                }
            }
        }
    }

    @Override
    public Component getName(net.minecraft.world.item.ItemStack stack) {
        // For a level-3 seed this appends " · niv. 3" to the translated name.
        return Component.translatable(getDescriptionId(stack))
                .append(" · niv. " + FarmingData.seedLevel(stack));
    }

    @Override
    public void appendHoverText(net.minecraft.world.item.ItemStack stack, net.minecraft.world.item.Item.TooltipContext context,
                                java.util.List<Component> lines, TooltipFlag flag) {
        int lvl = FarmingData.seedLevel(stack);
        lines.add(Component.literal("Niveau " + lvl + " / 5")
                .withStyle(ChatFormatting.GOLD));
        String soil = switch (kind.form) {
            case AQUATIC -> "À planter dans 1 bloc d'eau, sur de la terre.";
            case SHADOW -> "À planter sur de l'humus, dans le noir.";
            case VINE -> "À planter sur une treille, sur de la terre labourée.";
            case CACTUS -> "À planter sur du sable (ou de la terre labourée), sans eau.";
            default -> "À planter sur de la terre labourée et hydratée.";
        };
        lines.add(Component.literal(soil).withStyle(ChatFormatting.GRAY));
        // CLIMAT de la culture : les biomes où elle pousse (paliers du métier).
        lines.add(Component.literal("Climat : " + CropClimate.label(kind))
                .withStyle(ChatFormatting.DARK_AQUA));
        // La RARETÉ du plant se joue à la plantation.
        lines.add(Component.literal("Plus le niveau est haut, plus la récolte est grosse.")
                .withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("La rareté du plant dépend de ton Agriculture.")
                .withStyle(ChatFormatting.DARK_GRAY));
        // La PROGRESSION par palier : signaler AVANT le refus de la plantation.
        if (kind.unlockLevel() > 1) {
            // Uses the same unlockLevel() value that useOn enforces, so the tooltip and the
            // refusal always agree.
            lines.add(Component.literal("Agriculture " + kind.unlockLevel() + " requise pour planter")
                    .withStyle(ChatFormatting.GOLD));
        }
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        // Herbs fail on both sides, but the message is sent only from the server, so it appears
        // once in the action bar.
        if (herb()) {
            // Pas d'erreur muette : les herbes ne se sèment qu'à la serre.
            if (!level.isClientSide && ctx.getPlayer() != null) {
                ctx.getPlayer().displayClientMessage(
                        Component.literal("Ces graines ne se plantent pas au champ : fais-les pousser à la serre de l'herboriste")
                                .withStyle(ChatFormatting.RED), true);
            }
            return InteractionResult.FAIL;
        }
        // où et sur quoi la pousse naît (selon la forme de la culture)
        BlockPos pos;
        BlockPos soil;
        boolean stacked = false;
        if (kind.form == CropKind.Form.VINE) {
            // Le clic vise la treille OU le bloc juste en dessous d'elle.
            pos = ctx.getClickedPos();
            // If the clicked block is not a trellis but the one above it is, the click was on the
            // block under a trellis, and pos moves up to the trellis.
            if (!level.getBlockState(pos).is(FoxBlocks.TRELLIS.get())
                    && level.getBlockState(pos.above()).is(FoxBlocks.TRELLIS.get())) pos = pos.above();
            soil = pos.below();
            var under = level.getBlockState(soil);
            var crop = (com.dornetor.mod.farming.ElvaniaCropBlock) kind.block();
            // stacked means the block under the trellis is already this vine, so the new plant
            // becomes an upper segment.
            stacked = under.is(crop);
            // Placement is valid when pos holds a trellis and the block under it is soil, or is
            // this vine with a height below 3. For example, a vine 3 high under the trellis fails,
            // and the message states the three-trellis limit.
            boolean ok = level.getBlockState(pos).is(FoxBlocks.TRELLIS.get())
                    && (ElvaniaCropBlock.isSoil(under) || stacked && crop.vineHeight(level, soil) < 3);
            // Cleared when pos has no trellis, so the failure message gives the trellis-and-soil
            // rule instead of the height limit.
            stacked &= level.getBlockState(pos).is(FoxBlocks.TRELLIS.get());
            if (!ok) {
                if (!level.isClientSide && ctx.getPlayer() != null) {
                    ctx.getPlayer().displayClientMessage(Component.literal(stacked
                            ? "Une vigne monte à 3 treilles au plus."
                            : "Plante la vigne sur une treille posée sur de la terre labourée, ou au-dessus d'une vigne.")
                            .withStyle(ChatFormatting.YELLOW), true);
                }
                return InteractionResult.FAIL;
            }
        } else {
            // Other forms plant only through the top face; PASS leaves clicks on the sides to
            // other interactions.
            if (ctx.getClickedFace() != Direction.UP) return InteractionResult.PASS;
            soil = ctx.getClickedPos();
            pos = soil.above();
            BlockState at = level.getBlockState(pos);
            boolean ok = kind.acceptsSoil(level.getBlockState(soil));
            // Aquatic kinds need pos to be a water source with air above it, so the water is
            // exactly one block deep. Other forms need a replaceable block with no fluid.
            if (kind.form == CropKind.Form.AQUATIC) {
                // UN bloc d'eau source juste sous le plant (pas plus profond).
                ok &= at.is(Blocks.WATER) && level.getFluidState(pos).isSource()
                        && level.getBlockState(pos.above()).isAir();
            } else {
                ok &= at.canBeReplaced() && at.getFluidState().isEmpty();
            }
            if (!ok) {
                // NORMAL kinds fail silently; other forms explain their soil rule, from the server
                // only.
                if (!level.isClientSide && ctx.getPlayer() != null
                        && kind.form != CropKind.Form.NORMAL) {
                    String why = switch (kind.form) {
                        case AQUATIC -> "Le riz se plante dans 1 bloc d'eau (pas plus profond), sur de la terre.";
                        case SHADOW -> "Plante-le sur de l'humus, du podzol ou du mycélium.";
                        case CACTUS -> "Un cactus se plante sur du sable (ou de la terre labourée).";
                        default -> "Il faut de la terre labourée.";
                    };
                    ctx.getPlayer().displayClientMessage(
                            Component.literal(why).withStyle(ChatFormatting.YELLOW), true);
                }
                return InteractionResult.FAIL;
            }
        }
        // The client stops here with SUCCESS once placement looks valid. The level gate, placement
        // and rewards run only on the server, so a client SUCCESS can still end in a server FAIL.
        if (level.isClientSide) return InteractionResult.SUCCESS;

        Player player = ctx.getPlayer();
        var stack = ctx.getItemInHand();
        int lvl = FarmingData.seedLevel(stack);
        // PALIER DE MÉTIER : une espèce s'apprend à un niveau d'Agriculture,
        // pas à la crafte. (En créa, tout s'offre.)
        int farming = player == null ? 0 : ServerBridge.farmingLevel(player.getUUID());
        if (player != null && !player.isCreative() && farming < kind.unlockLevel()) {
            player.displayClientMessage(Component.literal("Il te faut Agriculture "
                            + kind.unlockLevel() + " pour planter : " + kind.plantName.toLowerCase()
                            + " (tu es niveau " + farming + ").")
                    .withStyle(ChatFormatting.YELLOW), true);
            return InteractionResult.FAIL;
        }
        // CUEILLEUR — le Sort de Récolte plante plus HAUT (bonus effectif).
        if (player != null && player.hasEffect(
                com.dornetor.mod.potion.FoxEffects.HARVEST)) farming += 50;
        int rarity = FarmingData.rollRarity(level.random, farming);
        // rotation au hasard (4 variantes) ; la vigne ne prend que 0 ou 2.
        int rot = kind.form == CropKind.Form.VINE
                ? 2 * level.random.nextInt(2) : level.random.nextInt(4);
        BlockState state = kind.block().defaultBlockState()
                .setValue(ElvaniaCropBlock.ROT, rot)
                .setValue(ElvaniaCropBlock.WATERLOGGED, kind.form == CropKind.Form.AQUATIC)
                .setValue(ElvaniaCropBlock.PLANTS, lvl);
        // An upper vine segment copies ROT from the segment below, replacing the random value, so
        // a stacked vine keeps one orientation.
        if (stacked) state = state.setValue(ElvaniaCropBlock.HALF, DoubleBlockHalf.UPPER)
                .setValue(ElvaniaCropBlock.ROT,
                        level.getBlockState(soil).getValue(ElvaniaCropBlock.ROT));
        // Flag 3 notifies neighbours and sends the change to clients; the block entity is read
        // only after this call, so it belongs to the new state.
        level.setBlock(pos, state, 3);
        if (level.getBlockEntity(pos) instanceof ElvaniaCropBlockEntity be) {
            // init clamps the level to 1..5 and the rarity to 0..4, then pushes a block update;
            // setBoost clamps to 0..1.
            be.init(lvl, rarity);
            if (player != null) be.setBoost(com.dornetor.mod.talent.JobTalents.growBoost(player));
        }
        level.playSound(null, pos, SoundEvents.CROP_PLANTED, SoundSource.BLOCKS, 1f, 1f);
        if (player != null && !player.isCreative()) stack.shrink(1);
        if (player != null) {
            // planter = 2 points d'Agriculture
            ServerBridge.notifyFarming(player.getUUID(), "plant", 2);
            com.dornetor.mod.server.survie.SurvieQuests.progress(player.getUUID(), "plant", kind.id, 1);
            // Le PREMIER plant remet l'Établi de fusion (idempotent, flag persistant).
            var pd = player.getPersistentData();
            // The persistent flag is set before the item is handed out, so each player gets the
            // altar only once. With a full inventory, the altar drops at the player's feet.
            if (!pd.getBoolean("elvania_fusion_altar")) {
                pd.putBoolean("elvania_fusion_altar", true);
                var altar = new net.minecraft.world.item.ItemStack(
                        com.dornetor.mod.FoxItems.FUSION_ALTAR.get());
                if (!player.getInventory().add(altar)) player.drop(altar, false);
                player.displayClientMessage(Component.literal("Tu as reçu un Établi de fusion des graines : pose deux graines du même niveau dessus.")
                        .withStyle(s -> s.withColor(0xF5BF7A)), true);
            }
            // Only rarity 2 and above gets a message; the colour is masked to its RGB bits,
            // dropping any alpha byte.
            if (rarity >= 2) {
                player.displayClientMessage(Component.literal("Plant "
                                + FarmingData.RARITY_NAMES[rarity].toLowerCase() + " !")
                        .withStyle(s -> s.withColor(FarmingData.RARITY_COLORS[rarity] & 0xFFFFFF)), true);
            }
            // Called last, after the seed was taken, and only when there is a player, so the
            // talent rolls always have someone to roll for.
            talents(level, player, ctx, soil, pos, stacked, stack);
        }
        // talents relies on this result through consumesAction() to know a replant went through.
        return InteractionResult.CONSUME;
    }
}
