/*
 * Binds every block entity and entity type of the mod to the renderer that draws it on the client,
 * and adds an extra layer to the player renderers. `register` is meant to handle the
 * renderer-registration event; it first installs a resource loader for NPC model streams, then
 * registers block entity and entity renderer factories. `registerLayers` handles the later layer
 * event and decorates the renderers the game has already built for each player skin. Each factory
 * receives a context from the event and returns a new renderer, so a factory that adds a layer
 * attaches it to every instance it builds.
 */
package com.dornetor.mod.client.vfx;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.client.decor.QuartierBannerRenderer;
import com.dornetor.mod.client.drakonin.DrakoninRenderers;
import com.dornetor.mod.client.entity.AuctionNpcModel;
import com.dornetor.mod.client.entity.BabyDeerModel;
import com.dornetor.mod.client.entity.BoarRenderer;
import com.dornetor.mod.client.entity.CrateModel;
import com.dornetor.mod.client.entity.DeerModel;
import com.dornetor.mod.client.entity.CritterRenderers;
import com.dornetor.mod.client.entity.CrystalGolemRenderer;
import com.dornetor.mod.client.entity.CubeeManeLayer;
import com.dornetor.mod.client.entity.CubeeModel;
import com.dornetor.mod.client.entity.CubikRenderer;
import com.dornetor.mod.client.entity.CubossRenderers;
import com.dornetor.mod.client.entity.CustomMobRenderer;
import com.dornetor.mod.client.entity.EliteRenderers;
import com.dornetor.mod.client.entity.ElvaniaBoatRenderer;
import com.dornetor.mod.client.entity.EntRenderer;
import com.dornetor.mod.client.entity.FaunaRenderers;
import com.dornetor.mod.client.entity.ForgeRenderers;
import com.dornetor.mod.client.entity.GoblinRenderer;
import com.dornetor.mod.client.entity.GolemStoneRenderer;
import com.dornetor.mod.client.entity.IronOreGlowLayer;
import com.dornetor.mod.client.entity.IronOreNodeRenderer;
import com.dornetor.mod.client.entity.LogNodeRenderer;
import com.dornetor.mod.client.entity.MimiqueRenderer;
import com.dornetor.mod.client.entity.MossSentinelRenderer;
import com.dornetor.mod.client.entity.RootQueenRenderer;
import com.dornetor.mod.client.entity.SeaRenderer;
import com.dornetor.mod.client.entity.SmokeCloudModel;
import com.dornetor.mod.client.entity.SpellVfxModel;
import com.dornetor.mod.client.entity.SummonCircleModel;
import com.dornetor.mod.client.entity.ThornRenderers;
import com.dornetor.mod.client.entity.WeaponBackLayer;
import com.dornetor.mod.client.entity.WildlifeRenderers;
import com.dornetor.mod.client.faille.FailleRenderers;
import com.dornetor.mod.client.faille.RiftFx;
import com.dornetor.mod.client.farming.BoilingStandRenderer;
import com.dornetor.mod.client.farming.CookingTableRenderer;
import com.dornetor.mod.client.farming.FusionAltarRenderer;
import com.dornetor.mod.client.loot.LootChestRenderer;
import com.dornetor.mod.client.mining.MachineRenderer;
import com.dornetor.mod.client.npc.EstateAgentRenderer;
import com.dornetor.mod.client.npc.FoxNpcRenderer;
import com.dornetor.mod.client.npc.PlayerDoubleRenderer;
import com.dornetor.mod.client.parcel.ParcelPostRenderer;
import com.dornetor.mod.client.ship.DryDockRenderer;
import com.dornetor.mod.client.ship.MapTable;
import com.dornetor.mod.client.ship.ShipClothRenderer;
import com.dornetor.mod.client.ship.ShipDockRenderer;
import com.dornetor.mod.client.ship.ShipDoorRenderer;
import com.dornetor.mod.client.ship.ShipRenderer;
import com.dornetor.mod.client.ship.WreckBarrelRenderer;
import com.dornetor.mod.client.shop.PlayerShopRenderer;
import com.dornetor.mod.client.steam.SteamRenderers;
import com.dornetor.mod.client.yokibird.YokibirdRenderers;
import com.dornetor.mod.entity.CubeeEntity;
import com.dornetor.mod.entity.WildKind;

import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.entity.SkeletonRenderer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.entity.ZombieRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Couche PRÉSENTATION (client uniquement) : enregistrement des renderers
 * d'entités et de block entities, ainsi que des layers qui s'y rattachent.
 */
public final class ClientVfxRenderers {

    /**
     * Only static registration methods live here, so the class is never instantiated.
     */
    private ClientVfxRenderers() {}

    /**
     * Expected to be called with the event before any of these entities or block entities are
     * drawn, since the game looks up these factories when it creates renderers; every holder's
     * `get()` needs its type already registered.
     */
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        // Charge les flux de modèles des PNJ via le resource manager du client.
        com.dornetor.mod.entity.npc.FoxNpcEntity.MODEL_STREAM =
            key -> {
                // Each call resolves the key fresh against the client resource manager, so it sees
                // whatever resource packs are loaded at that moment. The lambda keeps no state.
                try {
                    // `ResourceLocation.parse` splits on the colon, so a key
                    // "foxdeathmod:npc/a.json" gives namespace "foxdeathmod" and path
                    // "npc/a.json". A key without a colon falls back to the "minecraft" namespace.
                    java.util.Optional<net.minecraft.server.packs.resources.Resource> res =
                        net.minecraft.client.Minecraft.getInstance().getResourceManager()
                            .getResource(ResourceLocation.parse(key));
                    // A missing resource gives null, and so does any failure, including a
                    // malformed key rejected by `parse` or an I/O error from `open`. Callers must
                    // therefore treat null as "no model". When the resource exists, the caller
                    // receives a freshly opened stream and is responsible for closing it.
                    return res.isPresent() ? res.get().open() : null;
                } catch (Exception e) { return null; }
            };
        // Block entity renderers start here. Each method reference stands for a constructor taking
        // the block entity renderer context the event supplies.
        event.registerBlockEntityRenderer(FoxBlocks.SHIP_DOCK_BE.get(), ShipDockRenderer::new);
        event.registerBlockEntityRenderer(FoxBlocks.PARCEL_POST_BE.get(), ParcelPostRenderer::new);
        event.registerBlockEntityRenderer(FoxBlocks.PLAYER_SHOP_BE.get(), PlayerShopRenderer::new);
        event.registerBlockEntityRenderer(FoxBlocks.DRY_DOCK_BE.get(), DryDockRenderer::new);
        // The nested `LandRenderer` class is the renderer used for the map table.
        event.registerBlockEntityRenderer(FoxBlocks.SHIP_MAP_TABLE_BE.get(),
            MapTable.LandRenderer::new);
        event.registerBlockEntityRenderer(FoxBlocks.SHIP_DOOR_BE.get(),
            ShipDoorRenderer::new);
        // The four steam transmission block entities each get their own nested renderer class from
        // `SteamRenderers`.
        event.registerBlockEntityRenderer(FoxBlocks.SHAFT_BE.get(),
            SteamRenderers.Shaft::new);
        event.registerBlockEntityRenderer(FoxBlocks.BELT_BE.get(),
            SteamRenderers.Belt::new);
        event.registerBlockEntityRenderer(FoxBlocks.CORNER_BE.get(),
            SteamRenderers.Corner::new);
        event.registerBlockEntityRenderer(FoxBlocks.GEARBOX_BE.get(),
            SteamRenderers.Gearbox::new);
        event.registerBlockEntityRenderer(FoxBlocks.SHIP_CLOTH_BE.get(),
            ShipClothRenderer::new);
        event.registerBlockEntityRenderer(FoxBlocks.QUARTIER_BANNER_BE.get(),
            QuartierBannerRenderer::new);
        event.registerBlockEntityRenderer(FoxBlocks.COOKING_TABLE_BE.get(),
            CookingTableRenderer::new);
        event.registerBlockEntityRenderer(FoxBlocks.BOILING_STAND_BE.get(),
            BoilingStandRenderer::new);
        event.registerBlockEntityRenderer(FoxBlocks.FUSION_ALTAR_BE.get(),
            FusionAltarRenderer::new);
        // GeckoLib renders this entity from the geometry, texture and animations that
        // `SummonVfxModel` resolves. No extra layers are attached.
        event.registerEntityRenderer(FoxEntities.SUMMON_VFX.get(),
            ctx -> new GeoEntityRenderer<>(ctx, new SummonVfxModel()));

        // --- Entités ---
        event.registerEntityRenderer(FoxEntities.CUBEE.get(),
            ctx -> {
                // The renderer is built first so it can be passed to the layer, which renders as
                // part of this same renderer.
                GeoEntityRenderer<CubeeEntity> renderer =
                    new GeoEntityRenderer<>(ctx, new CubeeModel());
                // The mane layer is added inside the factory, so every renderer instance created
                // from a context carries it. Adding it elsewhere would leave new instances without
                // it.
                renderer.addRenderLayer(new CubeeManeLayer(renderer));
                return renderer;
            });
        // `CUSTOM_MOB`, the fox NPC, the estate agent and the player double each use a dedicated
        // renderer class constructed from the context.
        event.registerEntityRenderer(FoxEntities.CUSTOM_MOB.get(), CustomMobRenderer::new);
        event.registerEntityRenderer(FoxEntities.FOX_NPC.get(), FoxNpcRenderer::new);
        event.registerEntityRenderer(FoxEntities.ESTATE_AGENT.get(),
            EstateAgentRenderer::new);

        event.registerEntityRenderer(FoxEntities.PLAYER_DOUBLE.get(),
            PlayerDoubleRenderer::new);

        // The auction NPC and the crate are drawn directly by a GeckoLib renderer over their own
        // model classes.
        event.registerEntityRenderer(FoxEntities.AUCTION_NPC.get(),
            ctx -> new GeoEntityRenderer<>(ctx, new AuctionNpcModel()));

        event.registerEntityRenderer(FoxEntities.CRATE.get(),
            ctx -> new GeoEntityRenderer<>(ctx, new CrateModel()));
        event.registerEntityRenderer(FoxEntities.LOG_NODE.get(), LogNodeRenderer::new);

        // Drakonin and yokibird life stages (egg, baby, adult, plus the drakonin spell) are built
        // by separate factory methods, so each stage gets its own renderer.
        event.registerEntityRenderer(FoxEntities.DRAKONIN_EGG.get(), DrakoninRenderers::egg);
        event.registerEntityRenderer(FoxEntities.DRAKONIN_BABY.get(), DrakoninRenderers::baby);
        event.registerEntityRenderer(FoxEntities.DRAKONIN_SPELL.get(), DrakoninRenderers::spell);
        event.registerEntityRenderer(FoxEntities.DRAKONIN.get(), DrakoninRenderers::adult);
        event.registerEntityRenderer(FoxEntities.YOKIBIRD_EGG.get(), YokibirdRenderers::egg);
        event.registerEntityRenderer(FoxEntities.YOKIBIRD_BABY.get(), YokibirdRenderers::baby);
        event.registerEntityRenderer(FoxEntities.YOKIBIRD.get(), YokibirdRenderers::adult);
        event.registerEntityRenderer(FoxEntities.GOBLIN.get(), GoblinRenderer::new);
        event.registerEntityRenderer(FoxEntities.MIMIQUE.get(), MimiqueRenderer::new);

        // — Faune sauvage —
        event.registerEntityRenderer(FoxEntities.BOAR.get(), BoarRenderer::new);
        event.registerEntityRenderer(FoxEntities.DEER.get(),
            ctx -> new GeoEntityRenderer<>(ctx, new DeerModel()));
        event.registerEntityRenderer(FoxEntities.BABY_DEER.get(),
            ctx -> new GeoEntityRenderer<>(ctx, new BabyDeerModel()));
        // These four wildlife types each map to a nested renderer class in `WildlifeRenderers`.
        event.registerEntityRenderer(FoxEntities.BEAR.get(), WildlifeRenderers.Bear::new);
        event.registerEntityRenderer(FoxEntities.HARE.get(), WildlifeRenderers.Hare::new);
        event.registerEntityRenderer(FoxEntities.GREY_WOLF.get(), WildlifeRenderers.GreyWolf::new);
        event.registerEntityRenderer(FoxEntities.PEACOCK.get(), WildlifeRenderers.Peacock::new);
        // One registration per entry of the `WILD` map, so adding a kind to that map is enough to
        // give it a renderer here.
        for (var w : FoxEntities.WILD.entrySet()) {
            // The key is copied into a local per iteration so each lambda captures its own kind.
            // For two entries, two factories are registered, each building a `FaunaRenderers.Wild`
            // for its own key.
            WildKind k = w.getKey();
            event.registerEntityRenderer(w.getValue().get(),
                ctx -> new FaunaRenderers.Wild(ctx, k));
        }
        // The cold-climate and warthog variants use dedicated `FaunaRenderers` classes rather than
        // the map-driven `Wild` renderer.
        event.registerEntityRenderer(FoxEntities.ICE_BEAR.get(), FaunaRenderers.IceBear::new);
        event.registerEntityRenderer(FoxEntities.WHITE_WOLF.get(), FaunaRenderers.WhiteWolf::new);
        event.registerEntityRenderer(FoxEntities.SNOW_HARE.get(), FaunaRenderers.SnowHare::new);
        event.registerEntityRenderer(FoxEntities.WARTHOG.get(), FaunaRenderers.Warthog::new);
        event.registerEntityRenderer(FoxEntities.SQUIRREL.get(), CritterRenderers.Squirrel::new);
        // The songbird reuses the generic `Critter` renderer, which takes a name string and a
        // float. The duck below reuses it too, with "duck" and 0.3f.
        event.registerEntityRenderer(FoxEntities.SONGBIRD.get(), ctx -> new CritterRenderers.Critter<>(ctx, "songbird", 0.15f));

        // — Vie aquatique —
        event.registerEntityRenderer(FoxEntities.SHARK.get(), ctx -> new SeaRenderer<>(ctx, 0.8f, false));
        // All sea creatures share `SeaRenderer`, which differs only in the float and flag
        // arguments passed here. Shark, tuna, turtle and others use the three-argument form.
        event.registerEntityRenderer(FoxEntities.TUNA.get(), ctx -> new SeaRenderer<>(ctx, 0.3f, false));
        // The anglerfish, kraken and kraken tentacle use the four-argument form with `true` as the
        // last argument.
        event.registerEntityRenderer(FoxEntities.ANGLERFISH.get(), ctx -> new SeaRenderer<>(ctx, 0.3f, false, true));
        event.registerEntityRenderer(FoxEntities.SEA_TURTLE.get(), ctx -> new SeaRenderer<>(ctx, 1.0f, false));
        event.registerEntityRenderer(FoxEntities.CRAB.get(), ctx -> new SeaRenderer<>(ctx, 0.3f, false));
        event.registerEntityRenderer(FoxEntities.HERMIT_CRAB.get(), ctx -> new SeaRenderer<>(ctx, 0.2f, false));
        event.registerEntityRenderer(FoxEntities.STARFISH.get(), ctx -> new SeaRenderer<>(ctx, 0.25f, false));
        event.registerEntityRenderer(FoxEntities.SEA_LION.get(), ctx -> new SeaRenderer<>(ctx, 0.6f, false));
        // The whale, kraken, tentacle and jellyfish pass 0f as the float, unlike the other sea
        // creatures. The jellyfish alone passes `true` as the first boolean.
        event.registerEntityRenderer(FoxEntities.WHALE.get(), ctx -> new SeaRenderer<>(ctx, 0f, false));
        event.registerEntityRenderer(FoxEntities.BARRACUDA.get(), ctx -> new SeaRenderer<>(ctx, 0.3f, false));
        event.registerEntityRenderer(FoxEntities.MORAY.get(), ctx -> new SeaRenderer<>(ctx, 0.3f, false));
        event.registerEntityRenderer(FoxEntities.ELECTRIC_EEL.get(), ctx -> new SeaRenderer<>(ctx, 0.3f, false));
        event.registerEntityRenderer(FoxEntities.GIANT_CRAB.get(), ctx -> new SeaRenderer<>(ctx, 1.4f, false));
        // The vanilla thrown-item renderer draws the cannonball as its item, scaled by 1.4 and
        // without full-bright lighting.
        event.registerEntityRenderer(FoxEntities.CANNONBALL.get(),
            ctx -> new ThrownItemRenderer<>(ctx, 1.4f, false));
        event.registerEntityRenderer(FoxEntities.KRAKEN.get(), ctx -> new SeaRenderer<>(ctx, 0f, false, true));
        // Vanilla renderers such as this one reuse the game's own model and texture, so the entity
        // type must be compatible with the entity class that renderer expects.
        event.registerEntityRenderer(FoxEntities.PIRATE_SKELETON.get(), SkeletonRenderer::new);
        event.registerEntityRenderer(FoxEntities.KRAKEN_TENTACLE.get(), ctx -> new SeaRenderer<>(ctx, 0f, false, true));
        event.registerEntityRenderer(FoxEntities.SARDINE.get(), ctx -> new SeaRenderer<>(ctx, 0.15f, false));
        event.registerEntityRenderer(FoxEntities.MANTA.get(), ctx -> new SeaRenderer<>(ctx, 0.8f, false));
        event.registerEntityRenderer(FoxEntities.JELLYFISH.get(), ctx -> new SeaRenderer<>(ctx, 0f, true));
        event.registerEntityRenderer(FoxEntities.DUCK.get(), ctx -> new CritterRenderers.Critter<>(ctx, "duck", 0.3f));
        event.registerEntityRenderer(FoxEntities.HEDGEHOG.get(), CritterRenderers.Hedgehog::new);
        event.registerEntityRenderer(FoxEntities.BUTTERFLY.get(), CritterRenderers.Butterfly::new);

        // Like the pirate skeleton, the level zombie is drawn by a vanilla renderer.
        event.registerEntityRenderer(FoxEntities.LEVEL_ZOMBIE.get(), ZombieRenderer::new);
        // With one id, `DefaultedEntityGeoModel` looks up the geometry, texture and animation
        // files under GeckoLib's default entity folders. Renaming the id means moving those files
        // too.
        event.registerEntityRenderer(FoxEntities.TRAINING_DUMMY.get(),
            ctx -> new GeoEntityRenderer<>(ctx,
                new DefaultedEntityGeoModel<>(ResourceLocation.fromNamespaceAndPath("foxdeathmod",
                    "training_dummy"))));

        event.registerEntityRenderer(FoxEntities.CUBIK.get(), CubikRenderer::new);
        // The machine block entity renderer is registered among entities here; order inside this
        // method does not matter, since each call is keyed by its type.
        event.registerBlockEntityRenderer(FoxBlocks.MACHINE_BE.get(), MachineRenderer::new);

        // — Faille : porte, coffre de butin et pièges —
        event.registerBlockEntityRenderer(FoxBlocks.LOCK_DOOR_BE.get(), ctx -> new FailleRenderers.LockDoor());
        // The loot chest renderer takes the context. The lock door, pendulum and spike renderers
        // are built by lambdas that ignore it.
        event.registerBlockEntityRenderer(FoxBlocks.LOOT_CHEST_BE.get(), LootChestRenderer::new);
        event.registerBlockEntityRenderer(FoxBlocks.PENDULUM_TRAP_BE.get(), ctx -> new FailleRenderers.Pendulum());
        event.registerBlockEntityRenderer(FoxBlocks.SPIKE_TRAP_BE.get(), ctx -> new FailleRenderers.Spikes());

        // — Faille : bloc de la faille —
        event.registerBlockEntityRenderer(FoxBlocks.FAILLE_BE.get(), RiftFx.Renderer::new);

        // — Cuboss —
        event.registerEntityRenderer(FoxEntities.HABITAT.get(), CubossRenderers::habitat);
        // Both Cuboss bosses use the same `boss` factory with 1.5f, and the three frosty minions
        // below share `frostyMinion` with 1.0f.
        event.registerEntityRenderer(FoxEntities.CUBOSS_SLIME.get(), ctx -> CubossRenderers.boss(ctx, 1.5f));
        event.registerEntityRenderer(FoxEntities.CUBOSS_FROSTY.get(), ctx -> CubossRenderers.boss(ctx, 1.5f));
        event.registerEntityRenderer(FoxEntities.FROSTY_SNGOME.get(), ctx -> CubossRenderers.frostyMinion(ctx, 1.0f));
        event.registerEntityRenderer(FoxEntities.FROSTY_SNOW_BLOB.get(), ctx -> CubossRenderers.frostyMinion(ctx, 1.0f));
        event.registerEntityRenderer(FoxEntities.FROSTY_SNOW_SHARD.get(), ctx -> CubossRenderers.frostyMinion(ctx, 1.0f));
        // The pillar, slime minion, bullet and VFX entities each get their own `CubossRenderers`
        // factory.
        event.registerEntityRenderer(FoxEntities.FROST_PILLAR.get(), CubossRenderers::pillar);
        event.registerEntityRenderer(FoxEntities.SLIME_MINION.get(), CubossRenderers::minion);
        event.registerEntityRenderer(FoxEntities.SLIME_BULLET.get(), CubossRenderers::bullet);
        event.registerEntityRenderer(FoxEntities.CUBOSS_VFX.get(), CubossRenderers::vfx);
        event.registerEntityRenderer(FoxEntities.ENT.get(), EntRenderer::new);
        event.registerEntityRenderer(FoxEntities.ROOT_QUEEN.get(), RootQueenRenderer::new);
        event.registerEntityRenderer(FoxEntities.THORN_VINE.get(), ThornRenderers.Vine::new);
        event.registerEntityRenderer(FoxEntities.THORNLING.get(), ThornRenderers.Thornling::new);
        event.registerEntityRenderer(FoxEntities.GUARDIAN_STATUE.get(), ThornRenderers.GuardianStatue::new);
        // The game expects a renderer for every entity type it tracks on the client, so the swarm
        // gets one that draws nothing.
        event.registerEntityRenderer(FoxEntities.DARK_SWARM.get(), NoopRenderer::new);
        // Elite projectiles and flyers come from two factory methods of `EliteRenderers`.
        event.registerEntityRenderer(FoxEntities.ELITE_PROJECTILE.get(), EliteRenderers::projectile);
        event.registerEntityRenderer(FoxEntities.ELITE_FLYER.get(), EliteRenderers::flyer);
        // The spore toad and vine lurker share `ThornRenderers.simple`, told apart only by their
        // name string and float.
        event.registerEntityRenderer(FoxEntities.SPORE_TOAD.get(), ctx -> ThornRenderers.simple(ctx, "spore_toad", 0.6f));
        event.registerEntityRenderer(FoxEntities.VINE_LURKER.get(), ctx -> ThornRenderers.simple(ctx, "vine_lurker", 0.4f));
        event.registerEntityRenderer(FoxEntities.FORGE_AUTOMATON.get(), ForgeRenderers.Automaton::new);
        event.registerEntityRenderer(FoxEntities.FORGE_MASTER.get(), ForgeRenderers.Master::new);
        // The roots entity is drawn by a renderer nested in the ent's renderer class.
        event.registerEntityRenderer(FoxEntities.ENT_ROOTS.get(), EntRenderer.Roots::new);
        event.registerEntityRenderer(FoxEntities.CRYSTAL_GOLEM.get(), CrystalGolemRenderer::new);
        event.registerEntityRenderer(FoxEntities.CRYSTAL_SPIKE.get(), CrystalGolemRenderer.Spike::new);
        event.registerEntityRenderer(FoxEntities.GOLEM_STONE.get(), GolemStoneRenderer::new);
        event.registerEntityRenderer(FoxEntities.MOSS_SENTINEL.get(), MossSentinelRenderer::new);
        event.registerEntityRenderer(FoxEntities.ELVANIA_BOAT.get(), ElvaniaBoatRenderer::new);
        // The shipwright is drawn by the vanilla villager renderer, so it must be compatible with
        // the villager entity class.
        event.registerEntityRenderer(FoxEntities.SHIPWRIGHT.get(), net.minecraft.client.renderer.entity.VillagerRenderer::new);
        event.registerEntityRenderer(FoxEntities.SHIP.get(), ShipRenderer::new);
        event.registerEntityRenderer(FoxEntities.WRECK_BARREL.get(), WreckBarrelRenderer::new);
        // Same pattern as the Cubee: the glow layer is attached to each newly built renderer so
        // every instance draws it.
        event.registerEntityRenderer(FoxEntities.IRON_ORE_NODE.get(), ctx -> {
            IronOreNodeRenderer renderer = new IronOreNodeRenderer(ctx);
            renderer.addRenderLayer(new IronOreGlowLayer(renderer));
            return renderer;
        });
        // The summon circle, smoke cloud and spell VFX are drawn as plain GeckoLib renderers, each
        // over its own model class.
        event.registerEntityRenderer(FoxEntities.SUMMON_CIRCLE.get(),
            ctx -> new GeoEntityRenderer<>(ctx, new SummonCircleModel()));
        event.registerEntityRenderer(FoxEntities.SMOKE_CLOUD.get(),
            ctx -> new GeoEntityRenderer<>(ctx, new SmokeCloudModel()));
        event.registerEntityRenderer(FoxEntities.SPELL_VFX.get(),
            ctx -> new GeoEntityRenderer<>(ctx, new SpellVfxModel()));
    }

    /** Ajoute la couche d'arme portée dans le dos au renderer de chaque skin de joueur. */
    public static void registerLayers(EntityRenderersEvent.AddLayers event) {
        // The event exposes one player renderer per skin model, such as wide and slim arms.
        // Looping over all of them gives every player the layer whichever skin they use.
        for (PlayerSkin.Model skin : event.getSkins()) {
            // The cast assumes each skin renderer is a `PlayerRenderer`. A lookup that returns
            // null is skipped by the check below.
            PlayerRenderer renderer = (PlayerRenderer) event.getSkin(skin);
            if (renderer != null) {
                // Each layer gets the renderer it belongs to and the item-in-hand renderer shared
                // through the event context.
                renderer.addLayer(new WeaponBackLayer(renderer, event.getContext().getItemInHandRenderer()));
            }
        }
    }
}
