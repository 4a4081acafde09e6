/*
 * Wires the whole mod into NeoForge at load time: the constructor hands the mod event bus to
 * content registries, attaches gameplay listeners to the global NeoForge event bus, and, only on a
 * physical client, adds rendering, input, tooltip, screen and client-setup hooks. Network payloads
 * are declared later, when the mod bus fires the payload registration event that `registerPackets`
 * is bound to. Every payload handler defers its body through `enqueueWork`, so game state is only
 * touched on the main thread. The constructor also installs two cooking-level suppliers on
 * `RecipeBook`: the server one reads the COOKING job level, and the client one reads the "cooking"
 * skill with a floor of 1. A built-in, always-active server data pack under
 * `datapacks/elvania_talents` is added at the top of the pack order, so its files win over lower
 * packs.
 */
package com.dornetor.mod;

import com.dornetor.mod.arcanes.Arcanes;
import com.dornetor.mod.attachment.ModAttachments;
import com.dornetor.mod.bridge.ServerBridge;
import com.dornetor.mod.building.VerticalSlabs;
import com.dornetor.mod.building.WoodBuilder;
import com.dornetor.mod.catastrophe.Catastrophes;
import com.dornetor.mod.client.KeyBindings;
import com.dornetor.mod.client.KeyGuard;
import com.dornetor.mod.client.LoadWatchdog;
import com.dornetor.mod.client.NodeClickBypass;
import com.dornetor.mod.client.QuietErrorStream;
import com.dornetor.mod.client.TooltipStyle;
import com.dornetor.mod.client.animation.PlayerMovementAnimation;
import com.dornetor.mod.client.animation.SpellAnimManager;
import com.dornetor.mod.client.auction.AuctionListingCache;
import com.dornetor.mod.client.camera.RpgCameraHandler;
import com.dornetor.mod.client.chat.ChatTabsOverlay;
import com.dornetor.mod.client.chat.ChatTabsState;
import com.dornetor.mod.client.claude.ClaudeLink;
import com.dornetor.mod.client.combat.DamageNumberOverlay;
import com.dornetor.mod.client.combat.MobGibsOverlay;
import com.dornetor.mod.client.cubees.AltarView;
import com.dornetor.mod.client.cubees.CubeeInstanceCache;
import com.dornetor.mod.client.dungeon.LootPreviewHud;
import com.dornetor.mod.client.faille.FailleBossBar;
import com.dornetor.mod.client.faille.FailleObjectiveHud;
import com.dornetor.mod.client.farming.CropInspectHud;
import com.dornetor.mod.client.farming.QualityClient;
import com.dornetor.mod.client.gear.GearSheet;
import com.dornetor.mod.client.gear.GearTooltip;
import com.dornetor.mod.client.hologram.HologramRenderer;
import com.dornetor.mod.client.hologram.HologramState;
import com.dornetor.mod.client.hologram.HologramTextures;
import com.dornetor.mod.client.hud.EffectsHud;
import com.dornetor.mod.client.hud.HudState;
import com.dornetor.mod.client.hud.IslandTitleHud;
import com.dornetor.mod.client.hud.LookInfoHud;
import com.dornetor.mod.client.hud.PocketHudState;
import com.dornetor.mod.client.hud.QuestTrackerOverlay;
import com.dornetor.mod.client.hud.SuccesToastHud;
import com.dornetor.mod.client.map.BakedTiles;
import com.dornetor.mod.client.map.ClientWaypointState;
import com.dornetor.mod.client.map.ClientWorldMarkers;
import com.dornetor.mod.client.map.DungeonMapDraw;
import com.dornetor.mod.client.mining.CableSight;
import com.dornetor.mod.client.mining.MachineHighlight;
import com.dornetor.mod.client.mining.MachineHud;
import com.dornetor.mod.client.mount.RiderBob;
import com.dornetor.mod.client.nameplate.MobEffectsState;
import com.dornetor.mod.client.nameplate.MobNameplateOverlay;
import com.dornetor.mod.client.nameplate.TeammateNameTagHider;
import com.dornetor.mod.client.party.PartyHud;
import com.dornetor.mod.client.party.PartyState;
import com.dornetor.mod.client.portal.PortalTransition;
import com.dornetor.mod.client.rarity.GroundItemGlow;
import com.dornetor.mod.client.screen.AuctionScreen;
import com.dornetor.mod.client.screen.FoxDisconnectedScreen;
import com.dornetor.mod.client.screen.FoxPauseScreen;
import com.dornetor.mod.client.screen.LastPanorama;
import com.dornetor.mod.client.screen.MMOInventoryScreen;
import com.dornetor.mod.client.screen.StorageScreen;
import com.dornetor.mod.client.screen.tab.AdminTabRenderer;
import com.dornetor.mod.client.skills.LevelUpHud;
import com.dornetor.mod.client.skills.SkillXpHud;
import com.dornetor.mod.client.skills.SkillsClientState;
import com.dornetor.mod.client.skills.TalentsClient;
import com.dornetor.mod.client.spell.ClientSpellCooldowns;
import com.dornetor.mod.client.spell.ClientSpellLoadout;
import com.dornetor.mod.client.spell.SpellHud;
import com.dornetor.mod.client.spell.SpellKeyHandler;
import com.dornetor.mod.client.stats.EquipmentStatsState;
import com.dornetor.mod.client.story.CinematicController;
import com.dornetor.mod.client.story.QuestToastHud;
import com.dornetor.mod.client.story.RouteRenderer;
import com.dornetor.mod.client.story.StoryClient;
import com.dornetor.mod.client.tooltip.BagContentsTooltipComponent;
import com.dornetor.mod.client.tooltip.FoxStatsTooltipTrim;
import com.dornetor.mod.client.tooltip.TooltipGap;
import com.dornetor.mod.client.vfx.RecallVfx;
import com.dornetor.mod.client.vfx.VfxEntityManager;
import com.dornetor.mod.client.voice.MicMuteCache;
import com.dornetor.mod.client.voice.MicMuteTicker;
import com.dornetor.mod.client.yokibird.YokibirdClientInput;
import com.dornetor.mod.debug.SpellAnimTest;
import com.dornetor.mod.farming.CookingMenu;
import com.dornetor.mod.farming.ScrollLootModifier;
import com.dornetor.mod.farming.SeedSources;
import com.dornetor.mod.farming.VanillaFood;
import com.dornetor.mod.inventory.BarrelLinks;
import com.dornetor.mod.loot.ButinFunctions;
import com.dornetor.mod.mining.MachineMenu;
import com.dornetor.mod.network.AdminCommandPacket;
import com.dornetor.mod.network.AdminDungeonsPacket;
import com.dornetor.mod.network.AuctionBuyPacket;
import com.dornetor.mod.network.AuctionCancelPacket;
import com.dornetor.mod.network.AuctionSellPacket;
import com.dornetor.mod.network.AuctionSyncPacket;
import com.dornetor.mod.network.BecomeShopPacket;
import com.dornetor.mod.network.BossBarPacket;
import com.dornetor.mod.network.CannonAimPacket;
import com.dornetor.mod.network.CookingStartPacket;
import com.dornetor.mod.network.CorpseStatePacket;
import com.dornetor.mod.network.CreativeCarryPacket;
import com.dornetor.mod.network.CubeeAltarPackets;
import com.dornetor.mod.network.CubeeEquipPacket;
import com.dornetor.mod.network.CubeeGivePacket;
import com.dornetor.mod.network.CubeeInstancesSyncPacket;
import com.dornetor.mod.network.DungeonMapPacket;
import com.dornetor.mod.network.DungeonTilePacket;
import com.dornetor.mod.network.EntityVfxPacket;
import com.dornetor.mod.network.EquipmentStatsPacket;
import com.dornetor.mod.network.ExploredChunksPacket;
import com.dornetor.mod.network.FailleObjectivePacket;
import com.dornetor.mod.network.HabitatActionPacket;
import com.dornetor.mod.network.HabitatScreenPacket;
import com.dornetor.mod.network.HoloClickPacket;
import com.dornetor.mod.network.HoloCursorEchoPacket;
import com.dornetor.mod.network.HoloCursorPacket;
import com.dornetor.mod.network.HologramSyncPacket;
import com.dornetor.mod.network.ItemPickupPacket;
import com.dornetor.mod.network.LeaveShopPacket;
import com.dornetor.mod.network.MachineOrderPacket;
import com.dornetor.mod.network.MapBakedPackets;
import com.dornetor.mod.network.MapOthersPacket;
import com.dornetor.mod.network.MapTeleportPacket;
import com.dornetor.mod.network.MaxHealthSyncPacket;
import com.dornetor.mod.network.MicMuteReportPacket;
import com.dornetor.mod.network.MicMuteSyncPacket;
import com.dornetor.mod.network.MobEffectsPacket;
import com.dornetor.mod.network.OpenAuctionScreenPacket;
import com.dornetor.mod.network.OpenCubeeGiveScreenPacket;
import com.dornetor.mod.network.OpenPlayerShopPacket;
import com.dornetor.mod.network.PartyStatsPacket;
import com.dornetor.mod.network.PlayerInspectPacket;
import com.dornetor.mod.network.PocketSyncPacket;
import com.dornetor.mod.network.PortalFlashPacket;
import com.dornetor.mod.network.SatietyPacket;
import com.dornetor.mod.network.SeamlessTransitionPacket;
import com.dornetor.mod.network.ShipDamagePacket;
import com.dornetor.mod.network.ShipDeckItemsPacket;
import com.dornetor.mod.network.ShipDeckPackets;
import com.dornetor.mod.network.ShipDeckPickupPacket;
import com.dornetor.mod.network.ShipPosePackets;
import com.dornetor.mod.network.ShopModePacket;
import com.dornetor.mod.network.SpellAnimPacket;
import com.dornetor.mod.network.SpellSlotAssignPacket;
import com.dornetor.mod.network.SpellSlotCastPacket;
import com.dornetor.mod.network.SpellSlotCooldownPacket;
import com.dornetor.mod.network.SpellSlotSyncPacket;
import com.dornetor.mod.network.StoryPacket;
import com.dornetor.mod.network.TeamChatPacket;
import com.dornetor.mod.network.TeamChatSubmitPacket;
import com.dornetor.mod.network.TrashCarriedPacket;
import com.dornetor.mod.network.TriggerAnimPacket;
import com.dornetor.mod.network.WaypointPacket;
import com.dornetor.mod.network.WaypointSetPacket;
import com.dornetor.mod.network.WorldMarkersPacket;
import com.dornetor.mod.noel.Noel;
import com.dornetor.mod.panneau.PanneauQuetes;
import com.dornetor.mod.potion.FoxEffects;
import com.dornetor.mod.saison.Saisons;
import com.dornetor.mod.server.AttributeCapPatch;
import com.dornetor.mod.server.Remise;
import com.dornetor.mod.server.map.Waypoints;
import com.dornetor.mod.server.map.bake.BakedMap;
import com.dornetor.mod.server.survie.SurvieLoot;
import com.dornetor.mod.server.survie.SurvieQuests;
import com.dornetor.mod.ship.ShipWoods;
import com.dornetor.mod.succes.Succes;
import com.dornetor.mod.upgrade.UpgradeAltarMenu;
import com.dornetor.mod.voice.MicMuteRelay;
import com.dornetor.mod.world.RadialDensity;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * The loader finds this class by the mod id in the annotation, constructs it once and passes in
 * the mod-specific event bus as the constructor argument.
 */
@Mod(DorneTorMod.MODID)
public class DorneTorMod {
    /**
     * Mod id that also names the payload registrar in `registerPackets` and is the namespace of
     * the built-in talents pack, so changing it changes every payload id, and client and server
     * must then agree on the new value.
     */
    public static final String MODID = "foxdeathmod";

    /**
     * Runs once during mod loading, before any world exists. Listeners added to `modEventBus` fire
     * during loading phases such as setup, registration and menu-screen registration. Listeners
     * added to `NeoForge.EVENT_BUS` fire during play for as long as the game runs.
     */
    public DorneTorMod(IEventBus modEventBus) {
        // Tests the physical side, not the logical one, so in single-player this block runs even
        // though an integrated server also exists. On a dedicated server it is skipped, and the
        // client-only classes it names are never executed there.
        if (FMLEnvironment.dist == net.neoforged.api.distmarker.Dist.CLIENT) {
            // Flux d'erreur filtré côté client.
            System.setErr(new QuietErrorStream(System.err));
            // Clés : instantané des touches au démarrage.
            KeyGuard.snapshot();
            // Surveillance du chargement du client.
            LoadWatchdog.start();
            // The key snapshot is taken just above, before this tick listener is added, so the
            // first `onClientTick` call always has a snapshot to compare against.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(KeyGuard::onClientTick);
        }
        // Each content holder is handed the mod bus here, during construction. Items, armor
        // materials, entities, particles and blocks come first. The menu holders further down
        // (`CookingMenu`, `UpgradeAltarMenu`, `MachineMenu`, `BarrelLinks`) expose a `TYPE` that
        // the client block reads with `get()` only later, when `RegisterMenuScreensEvent` fires.
        FoxItems.register(modEventBus);
        FoxArmorMaterials.register(modEventBus);
        FoxEntities.register(modEventBus);
        FoxParticles.register(modEventBus);
        FoxBlocks.register(modEventBus);
        Noel.register(modEventBus);
        PanneauQuetes.register(modEventBus);
        WoodBuilder.init(modEventBus);
        // Unlike `WoodBuilder.init` on the line above, this init takes no bus, so whatever it sets
        // up does not depend on a registration event.
        ShipWoods.init();
        VerticalSlabs.init(modEventBus);
        FoxEffects.register(modEventBus);
        ModAttachments.register(modEventBus);
        // Loot-related holders (scroll loot modifier, survival loot, loot functions, seed sources)
        // are handed the mod bus in a row. `SurvieLoot` also appears again further down with
        // game-bus listeners for server start, tick, drops and commands.
        ScrollLootModifier.register(modEventBus);
        SurvieLoot.register(modEventBus);
        ButinFunctions.register(modEventBus);
        SeedSources.register(modEventBus);
        CookingMenu.register(modEventBus);
        UpgradeAltarMenu.register(modEventBus);
        MachineMenu.register(modEventBus);
        BarrelLinks.register(modEventBus);
        RadialDensity.register(modEventBus);
        // NeoForge works out the event type from the method's parameter, so `registerPackets` only
        // runs when `RegisterPayloadHandlersEvent` fires, after this constructor has returned.
        modEventBus.addListener(DorneTorMod::registerPackets);
        modEventBus.addListener(AttributeCapPatch::onCommonSetup);
        // Both this line and `VanillaFood::onDefaultComponents` listen on the mod bus for the
        // default-components event, so they adjust item components at load, not per item stack.
        modEventBus.addListener(com.dornetor.mod.gear.CraftedSets::onDefaultComponents);
        modEventBus.addListener(VanillaFood::onDefaultComponents);
        // These five systems register without receiving the mod bus. Any listeners they need must
        // be attached by their own code.
        Arcanes.register();
        Saisons.register();
        Catastrophes.register();
        Remise.register();
        Succes.register();
        // Datapack intégré des talents par tier (resources/datapacks/elvania_talents)
        modEventBus.addListener(net.neoforged.neoforge.event.AddPackFindersEvent.class,
            e -> e.addPackFinders(ResourceLocation.fromNamespaceAndPath(MODID, "datapacks/elvania_talents"),
                net.minecraft.server.packs.PackType.SERVER_DATA,
                net.minecraft.network.chat.Component.literal("Elvania : talents par tier"),
                net.minecraft.server.packs.repository.PackSource.BUILT_IN, true,
                net.minecraft.server.packs.repository.Pack.Position.TOP));

        // Effets de potion
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
            com.dornetor.mod.potion.PotionEvents::onDamage);
        // Default (NORMAL) priority, so for the same event this runs before
        // `HerboEffects::onEffectApplicable`, which is added below at LOW.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
            com.dornetor.mod.potion.PotionEvents::onEffectApplicable);

        // Effets d'herboristerie
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.potion.HerboEffects::onHeal);
        // LOW priority places this after the NORMAL-priority applicability listener above. Like
        // every listener added through this `addListener` overload, it does not receive events
        // that an earlier listener has already cancelled.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.LOW,
            com.dornetor.mod.potion.HerboEffects::onEffectApplicable);
        // Each method reference's parameter type decides which game event it hears, so one class
        // such as `HerboEffects` can react to healing, visibility, crits, death, fishing and hook
        // ticks by adding one listener per method.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.potion.HerboEffects::onVisibility);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.potion.HerboEffects::onCrit);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.potion.HerboEffects::onDeath);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.potion.HerboEffects::onFished);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.potion.HerboEffects::onHookTick);
        // Spawns d'élites dans le monde (au FinalizeSpawn)
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
            com.dornetor.mod.server.survie.WorldEliteSpawns::onFinalizeSpawn);
        // `PotionEvents` follows an effect through its whole life: applicability and damage above,
        // then fall, per-player tick, and the added, removed and expired notifications below.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
            com.dornetor.mod.potion.PotionEvents::onFall);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
            com.dornetor.mod.potion.PotionEvents::onPlayerTick);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
            com.dornetor.mod.potion.PotionEvents::onEffectAdded);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
            com.dornetor.mod.potion.PotionEvents::onEffectRemoved);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
            com.dornetor.mod.potion.PotionEvents::onEffectExpired);
        // Outils évolutifs · ramassage, clone, enclume
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
            net.neoforged.bus.api.EventPriority.HIGH,
            com.dornetor.mod.item.EvolutiveTools::onPickup);
        // The pickup listener just above runs at HIGH priority, ahead of NORMAL listeners for the
        // same event. The clone and anvil listeners here use the default priority.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.item.EvolutiveTools::onClone);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.item.EvolutiveTools::onAnvil);
        // Among listeners of the same event and priority, NeoForge calls them in the order they
        // were added. Several server-tick listeners follow, so this one is called before
        // `FailleManager`, `CaveNodes`, `DungeonDiscovery` and the rest for the same tick phase.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.Later::onServerTick);
        // `FailleManager` listens to tick, death, dart hit and respawn, so one set of state sees a
        // faille from its running ticks through a player's death and return.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.faille.FailleManager::onServerTick);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.faille.FailleManager::onDeath);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.faille.FailleManager::onDartHit);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.faille.FailleManager::onRespawn);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.faille.FailleCommands::register);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.world.WorldTravel::registerCommands);
        // Runs on chunk load instead of on a tick, so it reacts to every chunk the server brings
        // into memory.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.world.TierResources::onChunkLoad);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.world.CaveNodes::onServerTick);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.dungeon.DungeonDiscovery::onServerTick);
        // Balises (waypoints)
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.map.Waypoints::onServerTick);
        // Waypoints get both a tick listener and a login listener. Client updates to a waypoint
        // arrive separately through `WaypointSetPacket` in `registerPackets`, and are passed to
        // `Waypoints.fromClient`.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.map.Waypoints::onLogin);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.dungeon.DungeonDiscovery::onGameMode);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.world.MapleLogs::onServerTick);
        // Listens to command execution rather than registering a command, so it sees commands that
        // are already parsed.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.world.TimeCommandRedirect::onCommand);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.world.VillageCrops::onServerTick);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.farming.WildCrops::onServerTick);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.world.WorldTravel::onServerTick);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.world.WorldTravel::onLogin);
        // `WorldTravel` also registers commands, a tick, login and server start. The border sync
        // lambdas below call its `syncBorder` on respawn and dimension change.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.world.WorldTravel::onServerStarted);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.world.WindowPortals::onServerTick);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.world.WindowPortals::onLogin);
        // `WindowPortals` reacts to login and dimension changes as well as ticks. The client draws
        // its portals through `WindowPortalRenderer::render` and shaders registered in the client
        // block.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.world.WindowPortals::onChangedDimension);
        // Effets d'enchantement des Cubees
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
            com.dornetor.mod.server.survie.CubeeEnchantEffects::onIncoming);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
            com.dornetor.mod.server.survie.CubeeEnchantEffects::onDamaged);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
            com.dornetor.mod.server.survie.CubeeEnchantEffects::onBlockDrops);
        // Lambdas must declare their event parameter type, such as `ServerStartedEvent` here,
        // because NeoForge resolves the event class from it. A lambda with an untyped parameter
        // could not be bound.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
            (net.neoforged.neoforge.event.server.ServerStartedEvent e) ->
                com.dornetor.mod.server.survie.CubeeEnchantEffects.logAttributes());
        // `syncBorder` is called on respawn here and on dimension change just below. Together with
        // `WorldTravel::onLogin`, this pushes border state whenever the player's level may have
        // changed.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
            (net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent e) ->
                com.dornetor.mod.world.WorldTravel.syncBorder(e.getEntity()));
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
            (net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent e) ->
                com.dornetor.mod.world.WorldTravel.syncBorder(e.getEntity()));
        // Entity interaction for failles. `NpcRegistry`, `TestArena`, `ZrikonShowcase`,
        // `CubossArena` and `VanillaCarcass` also add interact listeners, all at default priority,
        // so they run in the order they were added.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
            com.dornetor.mod.faille.FailleInteract::onEntityInteract);
        // `NaturalDungeons` covers every way a block can change: break, place, explosion and
        // piston (further down), plus a tick.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.dungeon.NaturalDungeons::onBreak);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.dungeon.NaturalDungeons::onPlace);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.dungeon.NaturalDungeons::onServerTick);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.dungeon.NaturalDungeons::onExplosion);
        // Dungeon mobs are followed on death and on leaving the level.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.dungeon.DungeonMobs::onDeath);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.dungeon.DungeonMobs::onLeave);
        // The same class provides the interaction trigger and a command on the server, and its
        // payload is opened client-side as `InspectScreen` in `registerPackets`.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
            com.dornetor.mod.network.PlayerInspectPacket::onInteract);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
            com.dornetor.mod.network.PlayerInspectPacket::registerCommand);
        // Server-start order follows priority, then the order listeners were added. First comes
        // `SurvieSocial` (HIGH), then the NORMAL listeners (`WorldTravel`, the logging lambdas, `SurviePocket`,
        // `SurvieAuction`, `SurvieShops`, `SurvieLoot`, `SurvieCubees`, `SurvieJobs`). Then come
        // the LOW ones in this order: `SurvieDungeons`, `SurvieQuests`, `StoryServer`,
        // `SmpMapExporter`. `BakedMap` runs last at LOWEST.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.LOW,
            com.dornetor.mod.server.survie.SurvieDungeons::onServerStarted);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurvieDungeons::onServerTick);
        // Added apart from the other `NaturalDungeons` listeners, but it still runs at default
        // priority for its own event.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.dungeon.NaturalDungeons::onPiston);
        // Carte de donjon · le suivi du joueur est oublié
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.player.PlayerEvent.Clone e) ->
            com.dornetor.mod.dungeon.DungeonMapTracker.forget(e.getEntity().getUUID()));
        // Quêtes
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.LOW,
            com.dornetor.mod.server.survie.SurvieQuests::onServerStarted);
        // `SurvieQuests` also receives story packets: its `onClient` is the third handler tried in
        // the server-bound `StoryPacket` chain.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurvieQuests::onServerTick);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurvieQuests::onLogin);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurvieQuests::onCommands);
        // LOWEST, and with no request for cancelled events, so this only counts breaks that no
        // earlier listener (such as `NaturalDungeons::onBreak` at NORMAL) has cancelled.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.LOWEST,
            com.dornetor.mod.server.survie.SurvieQuests::onBreak);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurvieQuests::onDeath);
        // Compagnon Drakonin · déconnexion/clone
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.drakonin.DrakoninCompanion::onLogout);
        // The companion listens to logout and clone, and its `onClient` is the second handler
        // tried for server-bound story messages.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.drakonin.DrakoninCompanion::onClone);
        // Friandises du Drakonin
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.drakonin.DrakoninTreats::onPlayerTick);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.drakonin.DrakoninTreats::onClone);
        // `NoEnchanting` acts on right-clicking a block at default priority.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.NoEnchanting::onRightClickBlock);
        // Each showcase or arena class adds an interact and an attack listener. `TestArena` also
        // has a respawn listener further down.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.TestArena::onInteract);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.TestArena::onAttack);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.ZrikonShowcase::onInteract);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.ZrikonShowcase::onAttack);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.CubossArena::onInteract);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.CubossArena::onAttack);
        // HIGH priority puts node mining ahead of every NORMAL attack listener of the same event,
        // including the arenas above and `WeaponSlotRules`/`NpcRegistry` below.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
            net.neoforged.bus.api.EventPriority.HIGH, com.dornetor.mod.entity.NodeMining::onAttack);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.entity.NodeMining::registerCommands);
        // `GearRules` has a player-tick listener here and a login listener further down.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.gear.GearRules::onPlayerTick);
        // Satiété
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.Satiety::onUseStart);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.Satiety::onConsume);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.Satiety::onPlayerTick);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.Satiety::onLogin);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.Satiety::onClone);
        // Armor damage goes to `GearDurability`, while `CraftedSets` gets a per-player tick here
        // and a default-components listener on the mod bus above.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
            com.dornetor.mod.gear.GearDurability::onArmorHurt);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
            com.dornetor.mod.gear.CraftedSets::onPlayerTick);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.gear.GearRules::onLogin);
        // `SpellTreeTabs` listens to tick, logout and kill.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.gear.SpellTreeTabs::onPlayerTick);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.gear.SpellTreeTabs::onLogout);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.gear.SpellTreeTabs::onKill);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.mining.ForgeCrafting::onCrafted);
        // Three NORMAL drop listeners (`GearLoot`, `CraftDrops`, `JobTalents`) run before
        // `SurvieLoot::onDrops`, which is added at LOW further down.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.gear.GearLoot::onDrops);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.CraftDrops::onDrops);
        // `VanillaCarcass` hears death, damage, interaction, start of tracking and ticks, so its
        // state follows an entity from death until players see and use it.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.entity.VanillaCarcass::onDeath);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.entity.VanillaCarcass::onDamage);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.entity.VanillaCarcass::onInteract);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.entity.VanillaCarcass::onStartTracking);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.entity.VanillaCarcass::onTick);
        // Incoming damage is also heard by `CubeeEnchantEffects::onIncoming` above, and both run
        // at default priority in the order they were added.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
            com.dornetor.mod.item.MagicWardItem::onIncomingDamage);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.gear.Mastery::onClone);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.gear.GearCommands::register);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.ObjetsMenu::register);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.ZombieCommands::register);
        // Histoire
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.LOW,
            com.dornetor.mod.story.server.StoryServer::onServerStarted);
        // `StoryServer` starts at LOW priority (just above) and also stops, ticks, follows login,
        // logout and death, and registers commands.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.story.server.StoryServer::onServerStopping);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.story.server.StoryServer::onServerTick);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.story.server.StoryServer::onLogin);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.story.server.StoryServer::onLogout);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.story.server.StoryServer::onDeath);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.story.server.StoryServer::registerCommands);
        // Déclencheurs de l'histoire · LOWEST
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.LOWEST,
            com.dornetor.mod.story.server.StoryTriggers::onPlace);
        // All story triggers are LOWEST, so they see an action only after every other listener and
        // only if none cancelled it. The break trigger runs after `SurvieQuests::onBreak`, which
        // was added earlier at the same priority.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.LOWEST,
            com.dornetor.mod.story.server.StoryTriggers::onBreak);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.LOWEST,
            com.dornetor.mod.story.server.StoryTriggers::onFish);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.LOWEST,
            com.dornetor.mod.story.server.StoryTriggers::onBreed);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.LOWEST,
            com.dornetor.mod.story.server.StoryTriggers::onTame);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.LOWEST,
            com.dornetor.mod.story.server.StoryTriggers::onCraft);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.LOWEST,
            com.dornetor.mod.story.server.StoryTriggers::onSmelt);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.LOWEST,
            com.dornetor.mod.story.server.StoryTriggers::onConsume);
        // Pièces et armes absentes du jeu signalées au démarrage
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
            (net.neoforged.neoforge.event.server.ServerStartedEvent e) -> {
                // Both tables are checked every time the server starts. Missing gear and missing
                // weapons are logged separately, so one list being empty does not hide the other.
                java.util.List<String> missing = com.dornetor.mod.gear.GearTable.missingItems();
                if (!missing.isEmpty()) {
                    LogUtils.getLogger().warn(
                        "[Gear] pièces absentes du jeu : {}", missing);
                }
                // The count of lootable weapons is only logged when no weapon is missing. For
                // example, if two weapons are missing, the warning lists them and no count line
                // appears.
                java.util.List<String> missingW = com.dornetor.mod.gear.WeaponTable.missingItems();
                if (!missingW.isEmpty()) {
                    LogUtils.getLogger().warn(
                        "[Gear] armes absentes du jeu : {}", missingW);
                } else {
                    LogUtils.getLogger().info(
                        "[Gear] {} armes lootables chargées", com.dornetor.mod.gear.WeaponTable.all().size());
                }
            });
        // Respawn handling for the test arena.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.TestArena::onRespawn);
        // The pre-pickup and pickup listeners are separate methods, so this class sees a pickup
        // both before and after it happens.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.InventorySyncEvents::onItemPickupPre);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.InventorySyncEvents::onItemPickup);
        // `WeaponSlotGuard` runs every player tick, while `WeaponSlotRules` below reacts only to
        // attack and use events.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.WeaponSlotGuard::onPlayerTick);
        // Protection des boutiques de joueurs
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
            com.dornetor.mod.block.PlayerShopProtection::onBlockBreak);
        // Equipment drops on death are decided by this class. `SurviePocket::onDeath` and
        // `StoryServer::onDeath` react to deaths separately.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
            com.dornetor.mod.server.EquipmentDeathDropEvents::onLivingDrops);
        // Right-clicking with an item is seen here at default priority.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
            com.dornetor.mod.server.CombatStanceEvents::onRightClickItem);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.WeaponSlotRules::onAttack);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.WeaponSlotRules::onUse);
        // Canal "mod.stamp" reçu du client
        com.dornetor.mod.story.StoryNet.HANDLERS.put("mod.stamp", com.dornetor.mod.server.ModStamp::onClient);
        // `WeaponBackSync` listens to ticks, start of tracking and logout, so a player who starts
        // seeing another player can be brought up to date.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.WeaponBackSync::onPlayerTick);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.WeaponBackSync::onStartTracking);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.WeaponBackSync::onLogout);
        // Relais vocal inter-serveurs
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
            (net.neoforged.neoforge.event.server.ServerStartedEvent e) ->
                com.dornetor.mod.voice.CrossServerVoiceRelay.ensureStarted());
        // Gel
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.FreezeManager::onServerTick);
        // Explored chunks follow tick, login, logout, dimension change and server stopping. The
        // client receives them through `ExploredChunksPacket` into `ClientExplored`.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.map.ExploredChunks::onServerTick);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.map.ExploredChunks::onLogin);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.map.ExploredChunks::onLogout);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.map.ExploredChunks::onChangedDimension);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.map.ExploredChunks::onServerStopping);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.map.ExploredChunks::registerCommands);
        // HIGH priority: it loads config/survie-api.properties (`SurvieApi.start`), so the settings
        // are there before any other server-start listener reads them (`Saisons`, the maps).
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.HIGH,
            com.dornetor.mod.server.survie.SurvieSocial::onServerStarted);
        // Export de la carte-monde SMP
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.LOW,
            com.dornetor.mod.server.map.SmpMapExporter::onServerStarted);
        // `SmpMapExporter` starts at LOW and then runs each tick and registers commands.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.map.SmpMapExporter::onServerTick);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.map.SmpMapExporter::registerCommands);
        // Carte-monde baked
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.LOWEST,
            com.dornetor.mod.server.map.bake.BakedMap::onServerStarted);
        // `BakedMap` starts at LOWEST, last of all server-start listeners. It also answers tile
        // requests that `MapBakedPackets.Request` sends through `BakedMap.request`.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.map.bake.BakedMap::onServerStopping);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.map.bake.BakedMap::registerCommands);
        // Further `SurvieSocial` listeners. Its client state arrives through `SocialSyncPacket`,
        // and screen actions leave through `ServerBridge.forwardSocialAction`.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurvieSocial::registerCommands);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurvieSocial::onLogin);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurvieSocial::onLogout);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurvieSocial::onDamage);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurvieSocial::onServerTick);
        // Player positions for the map are followed per tick and on damage. Other players reach
        // the client through `MapOthersPacket`.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.map.MapPresence::onServerTick);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.map.MapPresence::onDamage);
        // Chat styling listens to login, logout, chat, ticks and tab-name requests.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurvieChatStyle::onLogin);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurvieChatStyle::onLogout);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurvieChatStyle::onChat);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurvieChatStyle::onServerTick);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurvieChatStyle::onTabName);
        // The pocket keeps its state from server start to stop. Its amount is pushed to the client
        // through `PocketSyncPacket` into `PocketHudState`.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurviePocket::onServerStarted);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurviePocket::onServerStopping);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurviePocket::onServerTick);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurviePocket::onLogin);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurviePocket::onDeath);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurviePocket::registerCommands);
        // Auction state starts with the server and is refreshed on login. Buy, sell and cancel
        // come from clients as payloads forwarded to `ServerBridge`.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurvieAuction::onServerStarted);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurvieAuction::onLogin);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurvieAuction::registerCommands);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurvieShops::onServerStarted);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurvieShops::onLogin);
        // `SurvieLoot` was already handed the mod bus above. These are its game-bus listeners.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurvieLoot::onServerStarted);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurvieLoot::onServerTick);
        // LOW priority: this drop listener runs after the NORMAL ones (`GearLoot`, `CraftDrops`,
        // `JobTalents`) and sees the drop list they leave.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.LOW,
            com.dornetor.mod.server.survie.SurvieLoot::onDrops);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurvieLoot::registerCommands);
        // Cubee listeners cover login, logout, dimension change, respawn and damage. The altar
        // screen's actions arrive through `CubeeAltarPackets.Action` into
        // `SurvieCubees.altarAction`.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurvieCubees::onServerStarted);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurvieCubees::onLogin);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurvieCubees::onLogout);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
            com.dornetor.mod.server.survie.SurvieCubees::onChangedDimension);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurvieCubees::onRespawn);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurvieCubees::onDamage);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurvieCubees::registerCommands);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
            com.dornetor.mod.server.survie.SurvieCubees::registerCubikCommands);
        // Habitat screens are opened with `HabitatScreenPacket`, and their actions return through
        // `HabitatActionPacket` into `SurvieHabitats.action`.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurvieHabitats::onInteract);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
            com.dornetor.mod.server.survie.SurvieHabitats::registerCommands);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.mining.MachineCommands::register);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.dungeon.DungeonCommands::register);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.lieux.LieuxCommands::register);
        // The job state starts and ticks here. The job break and place listeners are added at
        // LOWEST further down.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurvieJobs::onServerStarted);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurvieJobs::onLogin);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurvieJobs::onServerTick);
        // Break speed is adjusted by talents at default priority.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.talent.TalentSpeed::onBreakSpeed);
        // The LOWEST break listeners run in the order they were added: `SurvieQuests`, the story
        // trigger, this `JobTalents` listener, then `SurvieJobs`. Each sees only breaks that no
        // listener cancelled.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.LOWEST,
            com.dornetor.mod.talent.JobTalents::onBreak);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.talent.JobTalents::onDrops);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.talent.JobTalents::onLeftClick);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.talent.JobTalents::onToolModify);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.talent.JobTalents::onServerTick);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.talent.JobTalents::registerCommands);
        // Métiers · LOWEST
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.LOWEST,
            com.dornetor.mod.server.survie.SurvieJobs::onBreak);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.LOWEST,
            com.dornetor.mod.server.survie.SurvieJobs::onPlace);
        // The job commands are added on a different line from the job's other listeners, but they
        // still land on the same game bus.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.server.survie.SurvieJobs::registerCommands);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.drakonin.DrakoninCommands::register);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.yokibird.YokibirdCommands::register);
        // Niveau de Cuisine côté serveur, lu depuis le métier COOKING
        com.dornetor.mod.farming.RecipeBook.serverCookingLevel =
            p -> com.dornetor.mod.server.survie.SurvieJobs.level(p.getUUID(), com.dornetor.mod.server.survie.SurvieJobs.Job.COOKING);
        // Parchemins
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.farming.ScrollCommand::register);
        // NPC custom · routines + interaction + attaque
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.entity.npc.NpcRegistry::onServerTick);
        // Server-side NPCs are handled here: routines each tick, interaction, and attack at
        // default priority, after the HIGH `NodeMining` attack listener.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.entity.npc.NpcRegistry::onEntityInteract);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.entity.npc.NpcRegistry::onAttack);

        // Second client-only block. Everything below is either a client event listener or a
        // mod-bus client registration, and none of it exists on a dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // Typed `ClientTickEvent.Post`, so it runs once after every client tick. Spell
            // animations also react to the CAST and STRIKE phases received in `SpellAnimPacket`.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.ClientTickEvent.Post e) -> SpellAnimManager.tick());
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(SpellAnimTest::onClientTick);
            // Animation de déplacement côté client
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(PlayerMovementAnimation::onClientTick);
            // Hand rendering is hooked in addition to the per-tick updates.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(SpellAnimManager::onRenderHand);
            // Inventaire MMO
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(MMOInventoryScreen::onScreenOpening);
            // The MMO inventory screen also receives mouse input aimed at other screens, on top of
            // its screen-opening hook.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(MMOInventoryScreen::onForeignMouse);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(StorageScreen::onOpening);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(CableSight::onClientTick);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(MachineHighlight::onHighlight);
            // Per-tick input for `YokibirdClientInput`, next to the server-side
            // `YokibirdCommands`.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(YokibirdClientInput::onClientTick);
            // Name-tag rendering is filtered here for teammates.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(TeammateNameTagHider::onRenderNameTag);
            // Sorts · touches
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.ClientTickEvent.Post e) -> SpellKeyHandler.tick());
            // Talents
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.ClientTickEvent.Post e) -> TalentsClient.tick());
            // `TalentsClient` ticks, renders, and is cleared on logout, so talent data does not
            // carry over into another server session.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(TalentsClient::render);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut e) -> TalentsClient.clear());
            // Caméra RPG
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.ClientTickEvent.Post e) -> RpgCameraHandler.tick());
            // HIGHEST priority: the spell HUD runs before any other listener of its render event.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                net.neoforged.bus.api.EventPriority.HIGHEST,
                SpellHud::render);
            // HUD de groupe
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(PartyHud::render);
            // Onglets de chat · rendu en LOWEST
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                net.neoforged.bus.api.EventPriority.LOWEST,
                ChatTabsOverlay::render);
            // The chat tab overlay renders at LOWEST (just above) and also reacts to clicks and
            // scrolls on screens.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(ChatTabsOverlay::onScreenClick);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(ChatTabsOverlay::onScreenScroll);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                net.neoforged.bus.api.EventPriority.HIGH,
                com.dornetor.mod.client.chat.ChatTabsOverlay::onClientChat);
            // Partage d'item dans le chat
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.HIGH,
                com.dornetor.mod.client.chat.ChatItemShare::onMouse);
            // Chat item sharing takes mouse input at HIGH priority and also listens for screen
            // closing and rendering.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.client.chat.ChatItemShare::onClosing);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.client.chat.ChatItemShare::onRender);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.client.chat.ChatItemIcon::onScreenRender);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.client.chat.ChatItemIcon::onGather);
            // Monture · mouvement du cavalier
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                net.neoforged.bus.api.EventPriority.LOWEST,
                RiderBob::onRenderPre);
            // The rider pre-render hook runs at LOWEST, after other pre-render listeners, and only
            // when none has cancelled the render. The post hook runs at default priority.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(RiderBob::onRenderPost);
            // Onglet général · tous les messages reçus sauf les overlays système
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.ClientChatReceivedEvent e) -> {
                    // Overlay system messages, the ones shown above the hotbar, are skipped. Any
                    // other received message, system or player, is copied into the general tab.
                    // For example, a System message with `isOverlay()` true returns here, while a
                    // non-overlay one reaches `addGeneral`.
                    if (e instanceof net.neoforged.neoforge.client.event.ClientChatReceivedEvent.System sys
                            && sys.isOverlay()) return;
                    com.dornetor.mod.client.chat.ChatTabsState.addGeneral(e.getMessage());
                });
            // Onglet Team actif · le message part en chat d'équipe (les commandes /... restent normales)
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.ClientChatEvent e) -> {
                    // Does nothing unless the Team tab is active, so typing in other tabs sends
                    // chat as usual.
                    if (com.dornetor.mod.client.chat.ChatTabsState.getActiveTab()
                            != com.dornetor.mod.client.chat.ChatTabsState.Tab.TEAM) return;
                    // Commands pass through untouched even in the Team tab. For example, "/home"
                    // is still run as a command, while "hello" goes on to the lines below.
                    if (e.getMessage().startsWith("/")) return;
                    // Cancelling stops the normal chat send, so the text only reaches the server
                    // as a `TeamChatSubmitPacket`. The server hands it to
                    // `ServerBridge.forwardTeamChatSubmit`, and team lines come back through
                    // `TeamChatPacket` into `ChatTabsState.addTeam`.
                    e.setCanceled(true);
                    net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                        new TeamChatSubmitPacket(e.getMessage()));
                });
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(MobNameplateOverlay::render);
            // The microphone-mute ticker runs each client tick. Reports go to the server through
            // `MicMuteReportPacket`, and other players' states come back through
            // `MicMuteSyncPacket` into `MicMuteCache`.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(MicMuteTicker::onClientTick);
            // Chiffres de dégâts
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(DamageNumberOverlay::onClientTick);
            // Damage numbers are advanced each tick and drawn by a separate render listener.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(DamageNumberOverlay::render);
            // Hologrammes
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(HologramRenderer::render);
            // Lueur des items au sol
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(GroundItemGlow::render);
            // Ground-item glow has a tick listener next to its render listener.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(GroundItemGlow::tick);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(CropInspectHud::render);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(LookInfoHud::render);
            // `LookInfoHud` renders, and also hooks a pre-render event and boss-bar rendering.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(LookInfoHud::onPre);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(LookInfoHud::onBossBar);
            // Draws the boss bar whose data `BossBarPacket` feeds into `FailleBossBar.receive`.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(FailleBossBar::render);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(LootPreviewHud::render);
            // XP des compétences
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(SkillXpHud::render);
            // Level-up, effects, shortcuts and roll HUDs each draw from their own render listener.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(LevelUpHud::render);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(EffectsHud::render);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.client.hud.ShortcutsHud::render);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.client.hud.RollHud::render);
            // Recall · VFX
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(RecallVfx::render);
            // `RecallVfx` ticks, renders in the world and renders on the HUD. Its trigger arrives
            // through `RecallVfxPacket`.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(RecallVfx::tick);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(RecallVfx::renderHud);
            // Mob gib effects are advanced per tick and drawn by their own render listener.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(MobGibsOverlay::onClientTick);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(MobGibsOverlay::render);
            // Transition de monde seamless
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                com.dornetor.mod.client.screen.SeamlessTransitionClientState::onLoggingIn);
            // The quest tracker and the other HUD elements below each add a render listener at
            // default priority.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(QuestTrackerOverlay::render);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(IslandTitleHud::render);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(SuccesToastHud::render);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(MachineHud::render);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(QuestToastHud::render);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(RouteRenderer::render);
            // Story client state is cleared on logout, next to the party and dungeon-map clears
            // below.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(StoryClient::onLoggingOut);
            // Déconnexion · l'état local du groupe est vidé
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut e) ->
                    PartyState.sync(java.util.Collections.emptyList()));
            // The pause screen, the disconnected screen and `PortalTransition` all hook screen
            // opening at default priority, so they are called in that order.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(FoxPauseScreen::onScreenOpening);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(FoxDisconnectedScreen::onScreenOpening);
            // Cinematics hook both frame rendering and player rendering.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(CinematicController::onRenderFrame);
            // `LastPanorama` listens to frames, the level and ticks.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(LastPanorama::onFrame);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(LastPanorama::onLevel);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(LastPanorama::onTick);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(CinematicController::onRenderPlayer);
            // Minimap HUD drawing.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.dornetor.mod.client.map.MinimapHud::render);
            // Carte de donjon vidée à la déconnexion
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut e) -> DungeonMapDraw.clear());
            // The waypoint beam is drawn from `ClientWaypointState`, which `WaypointPacket` sets
            // or clears.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                com.dornetor.mod.client.map.WaypointBeamOverlay::render);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                com.dornetor.mod.client.portal.WindowPortalRenderer::render);
            // Portal transitions are started by `PortalFlashPacket` through
            // `PortalTransition::start` and drawn here.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(PortalTransition::onScreenOpening);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(PortalTransition::render);
            // Vue de l'autel des Cubees
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(AltarView::onClientTick);
            // The Cubee altar view ticks and hooks hand rendering. It is opened and given effects
            // by `CubeeAltarPackets.Open` and `Fx`.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(AltarView::onRenderHand);
            // Tooltip colours are set here.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(TooltipStyle::onColor);
            // Rich Presence
            com.dornetor.mod.client.DiscordPresence.start();
            // Tooltip gathering runs in priority order: the NORMAL gather listeners
            // (`ChatItemIcon::onGather`, added earlier, then this one), then `GearSheet` at LOW,
            // then `TooltipGap` at LOWEST, which runs last and sees what the others added.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(BagContentsTooltipComponent::onGather);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                net.neoforged.bus.api.EventPriority.LOW,
                GearSheet::onGather);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                net.neoforged.bus.api.EventPriority.LOWEST,
                TooltipGap::onGather);
            // `FoxStatsTooltipTrim` acts on the tooltip itself, unlike the gather listeners above.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(FoxStatsTooltipTrim::onTooltip);
            // Cache les couches vanilla du HUD remplacées par le mod
            // (XP, hotbar, chat, vie/armure/faim/air, effets, vie de la monture).
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.RenderGuiLayerEvent.Pre e) -> {
                    // Called once per vanilla GUI layer before it is drawn. Both experience layers
                    // count as XP.
                    boolean isXp = e.getName().equals(net.neoforged.neoforge.client.gui.VanillaGuiLayers.EXPERIENCE_BAR)
                            || e.getName().equals(net.neoforged.neoforge.client.gui.VanillaGuiLayers.EXPERIENCE_LEVEL);
                    boolean isHotbar = e.getName().equals(net.neoforged.neoforge.client.gui.VanillaGuiLayers.HOTBAR);
                    boolean isChat = e.getName().equals(net.neoforged.neoforge.client.gui.VanillaGuiLayers.CHAT);
                    // Health, armor, food and air share one flag, so all four bars are hidden
                    // together.
                    boolean isHealthBar = e.getName().equals(net.neoforged.neoforge.client.gui.VanillaGuiLayers.PLAYER_HEALTH)
                            || e.getName().equals(net.neoforged.neoforge.client.gui.VanillaGuiLayers.ARMOR_LEVEL)
                            || e.getName().equals(net.neoforged.neoforge.client.gui.VanillaGuiLayers.FOOD_LEVEL)
                            || e.getName().equals(net.neoforged.neoforge.client.gui.VanillaGuiLayers.AIR_LEVEL);
                    boolean isEffects = e.getName().equals(net.neoforged.neoforge.client.gui.VanillaGuiLayers.EFFECTS);
                    boolean isMountHealth = e.getName().equals(net.neoforged.neoforge.client.gui.VanillaGuiLayers.VEHICLE_HEALTH);
                    // Cancelling the Pre event skips that vanilla layer for this frame. For
                    // example, HOTBAR sets `isHotbar` and is hidden, while a layer such as
                    // CROSSHAIR matches no flag and is still drawn.
                    if (isXp || isHotbar || isChat || isHealthBar || isEffects || isMountHealth) {
                        e.setCanceled(true);
                    }
                });
            // From here the client block also adds mod-bus listeners for renderer, particle and
            // client-setup registration. These fire during loading, not during play.
            modEventBus.addListener(com.dornetor.mod.client.vfx.ClientVfxRenderers::register);
            modEventBus.addListener(com.dornetor.mod.client.particle.FrostParticles::register);
            modEventBus.addListener(com.dornetor.mod.client.claude.ClaudeLink::onClientSetup);
            modEventBus.addListener(com.dornetor.mod.client.farming.FarmingClientSetup::onClientSetup);
            modEventBus.addListener(com.dornetor.mod.client.item.ZrikonsItemsClient::onClientSetup);
            // Quality and vanilla food tooltips both add to item tooltips at default priority.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(QualityClient::onTooltip);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                com.dornetor.mod.farming.VanillaFood::onTooltip);
            // Each of these client helpers is handed the mod bus to attach its own registrations.
            com.dornetor.mod.client.arcanes.ArcanesVfx.registerClient(modEventBus);
            com.dornetor.mod.client.faille.RiftFx.registerClient(modEventBus);
            com.dornetor.mod.client.cartes.TableCartes3D.registerClient(modEventBus);
            com.dornetor.mod.client.faille.GouffreFx.registerClient(modEventBus);
            com.dornetor.mod.client.catastrophe.CatastropheVfx.registerClient(modEventBus);
            com.dornetor.mod.client.noel.NoelClient.registerClient(modEventBus);
            com.dornetor.mod.client.saison.NeigeEscaliers.register();
            // Gear tooltips add lines, and a second listener for skipping attributes controls what
            // is left out.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(GearTooltip::onTooltip);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(GearTooltip::onSkipAttributes);
            // `QualityClient` also has a mod-bus listener for item decorators, next to its tooltip
            // listener.
            modEventBus.addListener(QualityClient::onDecorators);
            // Niveau de Cuisine côté client, lu depuis SkillsClientState (1 au minimum)
            com.dornetor.mod.farming.RecipeBook.clientCookingLevel = (net.minecraft.world.entity.player.Player p) -> {
                // The client cooking level is read from synced skill state, not from the server's
                // job table.
                SkillsClientState.Skill sk = SkillsClientState.get("cooking");
                // The result is never below 1. For example, with no "cooking" skill it returns 1,
                // a level of 0 returns 1, and a level of 5 returns 5.
                return sk == null ? 1 : Math.max(1, sk.level);
            };
            // Écrans de menus
            modEventBus.addListener((net.neoforged.neoforge.client.event.RegisterMenuScreensEvent e) ->
                e.register(
                    com.dornetor.mod.farming.CookingMenu.TYPE.get(),
                    (menu, inv, title) -> new com.dornetor.mod.client.farming.CookingMenuScreen(menu, inv, title)));
            // Each menu type gets its own `RegisterMenuScreensEvent` listener. `TYPE.get()` is
            // only called when that event fires, after the menu types were registered through the
            // mod bus above.
            modEventBus.addListener((net.neoforged.neoforge.client.event.RegisterMenuScreensEvent e) ->
                e.register(
                    com.dornetor.mod.mining.MachineMenu.TYPE.get(),
                    (menu, inv, title) -> new com.dornetor.mod.client.mining.MachineMenuScreen(menu, inv, title)));
            // The upgrade altar and barrel storage screens use constructor references, which need
            // the same (menu, inventory, title) constructor shape as the lambdas above.
            modEventBus.addListener((net.neoforged.neoforge.client.event.RegisterMenuScreensEvent e) ->
                e.register(com.dornetor.mod.upgrade.UpgradeAltarMenu.TYPE.get(),
                    com.dornetor.mod.client.screen.UpgradeAltarScreen::new));
            modEventBus.addListener((net.neoforged.neoforge.client.event.RegisterMenuScreensEvent e) ->
                e.register(com.dornetor.mod.inventory.BarrelLinks.TYPE.get(),
                    com.dornetor.mod.client.screen.BigStorageScreen::new));
            // `PotionClient` adds item colours, client setup and client extensions on the mod bus,
            // plus a player-render listener on the game bus.
            modEventBus.addListener(com.dornetor.mod.client.potion.PotionClient::onItemColors);
            modEventBus.addListener(com.dornetor.mod.client.potion.PotionClient::onClientSetup);
            modEventBus.addListener(com.dornetor.mod.client.survie.PuffishBridge::onClientSetup);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                com.dornetor.mod.client.potion.PotionClient::onRenderPlayer);
            modEventBus.addListener(com.dornetor.mod.client.potion.PotionClient::onClientExtensions);
            // Client extensions for `BailClient`.
            modEventBus.addListener(com.dornetor.mod.client.ship.BailClient::onClientExtensions);
            // Tick hook for `ClaudeLink`, whose client setup is added on the mod bus above.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(ClaudeLink::onTick);
            // `NodeClickBypass` listens to both ticks and mouse input.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(NodeClickBypass::onTick);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(NodeClickBypass::onMouse);
            // Layer registration runs with the renderer registration added earlier for
            // `ClientVfxRenderers`.
            modEventBus.addListener(com.dornetor.mod.client.vfx.ClientVfxRenderers::registerLayers);
            // Key bindings are registered on the mod bus.
            modEventBus.addListener(KeyBindings::register);
            // Shaders for the window portal renderer are registered here, separately from its
            // render listener.
            modEventBus.addListener(com.dornetor.mod.client.portal.WindowPortalRenderer::registerShaders);
            // Tooltip component factories for `FoxStatsTooltipComponent`.
            modEventBus.addListener(com.dornetor.mod.client.tooltip.FoxStatsTooltipComponent::onRegisterFactories);
            // Called last in the client block, after every client listener above has been added.
            com.dornetor.mod.overlay.OverlayBridgeServer.start();
        }
    }

    /**
     * Declares every payload with its type, stream codec and handler. `playToClient` handlers run
     * where the client receives them, and `playToServer` handlers run on the server, where
     * `ctx.player()` is the sender. Every handler moves its work onto the main thread with
     * `enqueueWork`.
     */
    private static void registerPackets(RegisterPayloadHandlersEvent event) {
        // `optional()` marks these payloads as not required on the other side, so a connection is
        // not refused just because the remote end lacks one of them.
        var registrar = event.registrar(MODID).optional();

        // Faille · objectif -> client
        registrar.playToClient(FailleObjectivePacket.TYPE, FailleObjectivePacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() -> FailleObjectiveHud.set(pkt)));

        // Barre de boss -> client
        registrar.playToClient(BossBarPacket.TYPE, BossBarPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() -> FailleBossBar.receive(pkt)));

        // Histoire · tunnel S2C + C2S. Les messages C2S arrivent en fragments
        // réassemblés avant le dispatch par canal.
        registrar.playToClient(StoryPacket.ToClient.TYPE,
            StoryPacket.ToClient.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() -> StoryClient.receive(pkt)));

        // Server-bound story messages carry a channel name plus a text fragment. The handler
        // rebuilds the whole text, then offers it to a fixed chain of handlers. The first one that
        // claims the channel stops the chain.
        registrar.playToServer(StoryPacket.ToServer.TYPE,
            StoryPacket.ToServer.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() -> {
                // The sender's UUID keys the reassembly buffer and is passed to `giveUp` and the
                // fallback forwarder.
                java.util.UUID uuid = ctx.player().getUUID();
                // Pieces are stored per player and per `msgId`. The assembler returns null until
                // every piece of that message has arrived. For example, a message sent as three
                // fragments stops at the next line twice, and the third packet returns the whole
                // text.
                String full = com.dornetor.mod.story.StoryNet.SERVER_ASSEMBLER
                    .accept(uuid.toString(), pkt.msgId(), pkt.part(), pkt.parts(), pkt.data());
                if (full == null) return; // message incomplet · on attend la suite
                // Checked before the `ServerPlayer` tests and needs only the UUID. The reassembled
                // text is not used for this channel.
                if ("downed.giveup".equals(pkt.channel())) {
                    com.dornetor.mod.revive.DownedService.giveUp(uuid);
                    return;
                }
                // Each `onClient` returns true when it handled the channel, which ends the chain.
                // The order is `PowerProbe`, `DrakoninCompanion`, `SurvieQuests`, the
                // `StoryNet.HANDLERS` map, `AdminWand`, `MusicZones`, `MusicLibrary`, `ShipNet`,
                // and finally `ServerBridge`. Moving one changes which handler wins a channel that
                // two of them accept.
                if (ctx.player() instanceof net.minecraft.server.level.ServerPlayer psp
                        && com.dornetor.mod.mining.PowerProbe.onClient(psp, pkt.channel(), full)) return;
                if (ctx.player() instanceof net.minecraft.server.level.ServerPlayer msp
                        && com.dornetor.mod.drakonin.DrakoninCompanion.onClient(msp, pkt.channel(), full)) return;
                if (ctx.player() instanceof net.minecraft.server.level.ServerPlayer sp
                        && SurvieQuests.onClient(sp, pkt.channel(), full)) return;
                // Canaux enregistrés dans StoryNet.HANDLERS
                java.util.function.BiConsumer<net.minecraft.server.level.ServerPlayer, String> hdl =
                    com.dornetor.mod.story.StoryNet.HANDLERS.get(pkt.channel());
                // `HANDLERS` is looked up by exact channel name, for example the "mod.stamp" entry
                // put in the constructor. A match always returns here, so later handlers never see
                // that channel.
                if (hdl != null && ctx.player() instanceof net.minecraft.server.level.ServerPlayer ehp) {
                    try {
                        // An exception from a map handler is logged with its channel and
                        // swallowed, so a failing handler neither falls through to the rest of the
                        // chain nor stops the handling of later packets.
                        hdl.accept(ehp, full);
                    } catch (Exception ex) {
                        LogUtils.getLogger().warn(
                            "[StoryNet] canal {} : {}", pkt.channel(), ex.toString());
                    }
                    return;
                }
                // Only reached when neither the earlier handlers nor the map claimed the channel.
                if (ctx.player() instanceof net.minecraft.server.level.ServerPlayer awp
                        && com.dornetor.mod.admin.AdminWand.onClient(awp, pkt.channel(), full)) return;
                if (ctx.player() instanceof net.minecraft.server.level.ServerPlayer mzp
                        && com.dornetor.mod.music.MusicZones.onClient(mzp, pkt.channel(), full)) return;
                if (ctx.player() instanceof net.minecraft.server.level.ServerPlayer mlp
                        && com.dornetor.mod.music.MusicLibrary.onClient(mlp, pkt.channel(), full)) return;
                if (ctx.player() instanceof net.minecraft.server.level.ServerPlayer shp
                        && com.dornetor.mod.ship.ShipNet.onClient(shp, pkt.channel(), full)) return;
                // Channels that no handler claimed reach `ServerBridge.forwardStory` with the
                // sender, channel and full text. This also happens when `ctx.player()` is not a
                // `ServerPlayer`, except for "downed.giveup".
                ServerBridge.forwardStory(uuid, pkt.channel(), full);
            }));

        // Animations de sort · server -> client
        registrar.playToClient(
            SpellAnimPacket.TYPE,
            SpellAnimPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() -> {
                // The phase is matched exactly. Any value other than "CAST" or "STRIKE", including
                // null, has no effect.
                if ("CAST".equals(pkt.phase())) SpellAnimManager.onCast(pkt.casterId());
                if ("STRIKE".equals(pkt.phase())) SpellAnimManager.onStrike(pkt.casterId());
            })
        );

        // VFX d'entité · server -> client
        registrar.playToClient(
            EntityVfxPacket.TYPE,
            EntityVfxPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() -> VfxEntityManager.spawn(pkt))
        );

        // Déclenche une animation GeckoLib · server -> client
        registrar.playToClient(
            TriggerAnimPacket.TYPE,
            TriggerAnimPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() -> {
                // The packet carries a numeric entity id, which is resolved in the client's
                // current level. With no level loaded, the packet is dropped.
                Minecraft mc = Minecraft.getInstance();
                if (mc.level == null) return;
                Entity entity = mc.level.getEntity(pkt.entityId());
                if (entity instanceof software.bernie.geckolib.animatable.GeoEntity geo) {
                    // Contrôleur trouvé : reset puis déclenchement ; sinon triggerAnim
                    var cache = geo.getAnimatableInstanceCache();
                    // The animation manager is looked up under the entity's numeric id, and the
                    // named controller is then searched in it.
                    var mgr = cache.getManagerForId(entity.getId());
                    var ctrl = mgr.getAnimationControllers()
                            .get(pkt.controllerName());
                    // When the controller exists, it is reset first, so the animation starts from
                    // the beginning even if it is already playing. Otherwise `triggerAnim` is
                    // asked to trigger it by controller name.
                    if (ctrl != null) {
                        ctrl.forceAnimationReset();
                        ctrl.tryTriggerAnimation(pkt.animName());
                    } else {
                        geo.triggerAnim(pkt.controllerName(), pkt.animName());
                    }
                    // Effet d'impact sur les nœuds de fer / de bois
                    if ("hit".equals(pkt.animName())
                            && (entity instanceof com.dornetor.mod.entity.IronOreNodeEntity
                                || entity instanceof com.dornetor.mod.entity.LogNodeEntity)) {
                        // Only "hit" animations on iron-ore or log nodes add this impact effect,
                        // whichever trigger path was taken above. Entities that are not
                        // `GeoEntity` never reach it.
                        com.dornetor.mod.client.entity.NodeHitFx.hit(entity.getId());
                    }
                }
            })
        );

        // Notification de ramassage · server -> client
        registrar.playToClient(
            ItemPickupPacket.TYPE,
            ItemPickupPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                com.dornetor.mod.client.hud.PickupNotificationHud.push(
                    pkt.itemId(), pkt.count(), pkt.rarityColor()))
        );

        // Bourse · server -> client
        registrar.playToClient(
            PocketSyncPacket.TYPE,
            PocketSyncPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                PocketHudState.set(pkt.amount()))
        );

        // Slots de sorts · client -> server
        registrar.playToServer(
            SpellSlotAssignPacket.TYPE,
            SpellSlotAssignPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                ServerBridge.forwardSpellSlotAssign(ctx.player().getUUID(), pkt.slot(), pkt.spellId()))
        );

        // Only the slot index is sent when casting. The spell is not named, so the server side is
        // responsible for finding the spell.
        registrar.playToServer(
            SpellSlotCastPacket.TYPE,
            SpellSlotCastPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                ServerBridge.forwardSpellSlotCast(ctx.player().getUUID(), pkt.slot()))
        );

        // Slots de sorts · server -> client
        registrar.playToClient(
            SpellSlotSyncPacket.TYPE,
            SpellSlotSyncPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                ClientSpellLoadout.syncAll(pkt.spellIds()))
        );

        // Recall · VFX server -> client
        registrar.playToClient(
            com.dornetor.mod.network.RecallVfxPacket.TYPE,
            com.dornetor.mod.network.RecallVfxPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                com.dornetor.mod.client.vfx.RecallVfx.handle(pkt))
        );

        // Catastrophe · server -> client
        registrar.playToClient(
            com.dornetor.mod.network.CatastrophePacket.TYPE,
            com.dornetor.mod.network.CatastrophePacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                com.dornetor.mod.client.catastrophe.CatastropheVfx.handle(pkt))
        );

        // Arcanes · VFX server -> client
        registrar.playToClient(
            com.dornetor.mod.network.ArcanesPacket.TYPE,
            com.dornetor.mod.network.ArcanesPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                com.dornetor.mod.client.arcanes.ArcanesVfx.handle(pkt))
        );

        // Cuisine · file de recettes de la table
        registrar.playToServer(
            CookingStartPacket.TYPE,
            CookingStartPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() -> {
                // Cooking queue requests are ignored unless the sender is a `ServerPlayer`.
                // Position, recipe and count are passed unchanged to the block entity's
                // `handleQueue`.
                var p = ctx.player();
                if (p instanceof net.minecraft.server.level.ServerPlayer sp) {
                    com.dornetor.mod.farming.CookingTableBlockEntity
                        .handleQueue(sp, pkt.pos(), pkt.recipe(), pkt.count());
                }
            })
        );

        // Machines · file de recettes
        registrar.playToServer(
            MachineOrderPacket.TYPE,
            MachineOrderPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() -> {
                // Same pattern as cooking: the machine at `pkt.pos()` receives the recipe and
                // count only from a `ServerPlayer`.
                var p = ctx.player();
                if (p instanceof net.minecraft.server.level.ServerPlayer sp) {
                    com.dornetor.mod.mining.MachineBlockEntity
                        .handleQueue(sp, pkt.pos(), pkt.recipe(), pkt.count());
                }
            })
        );

        // Panneau holographique · clic
        registrar.playToServer(
            HoloClickPacket.TYPE,
            HoloClickPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() -> {
                // Holographic panel clicks carry position, element id and the sneak and attack
                // flags. `HoloPanel.click` receives them all with the sender.
                var p = ctx.player();
                if (p instanceof net.minecraft.server.level.ServerPlayer sp) {
                    com.dornetor.mod.mining.HoloPanel.click(sp, pkt.pos(), pkt.id(), pkt.sneak(), pkt.attack());
                }
            })
        );

        // Panneau holographique · curseur
        registrar.playToServer(
            HoloCursorPacket.TYPE,
            HoloCursorPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() -> {
                // Cursor moves send panel coordinates. The client later gets
                // `HoloCursorEchoPacket`, which `HoloPanelClient.echo` applies.
                var p = ctx.player();
                if (p instanceof net.minecraft.server.level.ServerPlayer sp) {
                    com.dornetor.mod.mining.HoloPanel.cursor(sp, pkt.pos(), pkt.x(), pkt.y());
                }
            })
        );

        // Panneau holographique · écho du curseur
        registrar.playToClient(
            HoloCursorEchoPacket.TYPE,
            HoloCursorEchoPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                com.dornetor.mod.client.mining.HoloPanelClient.echo(pkt))
        );

        // Carte · demande de téléportation
        registrar.playToServer(
            MapTeleportPacket.TYPE,
            MapTeleportPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() -> {
                // The whole packet is passed to `MapTeleportHandler.handle`, so checking the
                // requested target happens there.
                var p = ctx.player();
                if (p instanceof net.minecraft.server.level.ServerPlayer sp) {
                    com.dornetor.mod.server.map.MapTeleportHandler.handle(sp, pkt);
                }
            })
        );

        // Cubees · équipement d'un slot
        registrar.playToServer(
            CubeeEquipPacket.TYPE,
            CubeeEquipPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                ServerBridge.forwardCubeeEquip(ctx.player().getUUID(), pkt.slot(), pkt.instanceId()))
        );

        // Cubees · ouvre l'écran de don
        registrar.playToClient(
            OpenCubeeGiveScreenPacket.TYPE,
            OpenCubeeGiveScreenPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(com.dornetor.mod.client.screen.CubeeGiveScreen::open)
        );

        // Inspection d'un joueur
        registrar.playToClient(
            PlayerInspectPacket.TYPE,
            PlayerInspectPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                com.dornetor.mod.client.screen.InspectScreen.open(pkt))
        );

        // Commande admin
        registrar.playToServer(
            AdminCommandPacket.TYPE,
            AdminCommandPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() -> {
                // The whole packet and the sender go to `AdminCommandPacket.handle`. This handler
                // only checks that the sender is a `ServerPlayer`.
                var p = ctx.player();
                if (p instanceof net.minecraft.server.level.ServerPlayer sp) {
                    AdminCommandPacket.handle(sp, pkt);
                }
            })
        );

        // Carte de donjon
        registrar.playToClient(
            DungeonMapPacket.TYPE,
            DungeonMapPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() -> DungeonMapDraw.set(pkt))
        );

        // Carte de donjon · tuile
        registrar.playToClient(
            DungeonTilePacket.TYPE,
            DungeonTilePacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() -> DungeonMapDraw.tile(pkt))
        );

        // Autel des Cubees · ouverture
        registrar.playToClient(
            CubeeAltarPackets.Open.TYPE,
            CubeeAltarPackets.Open.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                com.dornetor.mod.client.cubees.AltarView.open(pkt))
        );
        // Autel des Cubees · effet visuel
        registrar.playToClient(
            CubeeAltarPackets.Fx.TYPE,
            CubeeAltarPackets.Fx.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                com.dornetor.mod.client.cubees.AltarView.fx(pkt))
        );
        // Autel des Cubees · action
        registrar.playToServer(
            CubeeAltarPackets.Action.TYPE,
            CubeeAltarPackets.Action.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() -> {
                // An altar action carries an action, an instance id and an argument, passed to
                // `SurvieCubees.altarAction`.
                var p = ctx.player();
                if (p instanceof net.minecraft.server.level.ServerPlayer sp) {
                    com.dornetor.mod.server.survie.SurvieCubees
                        .altarAction(sp, pkt.action(), pkt.instanceId(), pkt.arg());
                }
            })
        );

        // Portail · flash de transition
        registrar.playToClient(
            PortalFlashPacket.TYPE,
            PortalFlashPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(PortalTransition::start)
        );

        // Balise · server -> client
        registrar.playToClient(
            WaypointPacket.TYPE,
            WaypointPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() -> {
                // With `set` true, the target x, z, dimension and origin are stored. With `set`
                // false, the waypoint is cleared, so one payload both places and removes it.
                if (pkt.set()) ClientWaypointState.set(pkt.x(), pkt.z(), pkt.dim(), pkt.from());
                else ClientWaypointState.clear();
            })
        );

        // Balise · client -> server
        registrar.playToServer(
            WaypointSetPacket.TYPE,
            WaypointSetPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() -> {
                // The client sends the same set/clear flag with x and z, and no dimension, to
                // `Waypoints.fromClient`.
                var p = ctx.player();
                if (p instanceof net.minecraft.server.level.ServerPlayer sp) {
                    Waypoints.fromClient(sp, pkt.set(), pkt.x(), pkt.z());
                }
            })
        );

        // Marqueurs du monde
        registrar.playToClient(
            WorldMarkersPacket.TYPE,
            WorldMarkersPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() -> ClientWorldMarkers.set(pkt))
        );

        // Onglet admin · liste des donjons
        registrar.playToClient(
            AdminDungeonsPacket.TYPE,
            AdminDungeonsPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() -> AdminTabRenderer.setDungeons(pkt.dungeons()))
        );

        // Inventaire créatif · objet porté
        registrar.playToServer(
            CreativeCarryPacket.TYPE,
            CreativeCarryPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() -> {
                // Creative carried-item changes go to `CreativeCarryPacket.handle` with the
                // sender.
                var p = ctx.player();
                if (p instanceof net.minecraft.server.level.ServerPlayer sp) {
                    CreativeCarryPacket.handle(sp, pkt);
                }
            })
        );

        // Inventaire · objet porté jeté à la corbeille
        registrar.playToServer(
            TrashCarriedPacket.TYPE,
            TrashCarriedPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() -> {
                // Trashing the carried item sends no data beyond the sender.
                var p = ctx.player();
                if (p instanceof net.minecraft.server.level.ServerPlayer sp) {
                    TrashCarriedPacket.handle(sp);
                }
            })
        );

        // Cubees · don
        registrar.playToServer(
            CubeeGivePacket.TYPE,
            CubeeGivePacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                ServerBridge.forwardCubeeGive(ctx.player().getUUID(), pkt.cubeeId()))
        );

        // Cubees · sync des instances
        registrar.playToClient(
            CubeeInstancesSyncPacket.TYPE,
            CubeeInstancesSyncPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                CubeeInstanceCache.set(pkt.instances()))
        );

        // Hôtel des ventes · sync des annonces
        registrar.playToClient(
            AuctionSyncPacket.TYPE,
            AuctionSyncPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                AuctionListingCache.set(pkt.listings()))
        );

        // Hologrammes · sync complète
        registrar.playToClient(
            HologramSyncPacket.TYPE, HologramSyncPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() -> {
                // A full hologram sync first drops every cached texture, so no texture from the
                // previous state survives into the new one received on the next line.
                HologramTextures.forgetAll();
                HologramState.receive(pkt);
            }));

        // Social · sync de l'état
        registrar.playToClient(
            com.dornetor.mod.network.SocialSyncPacket.TYPE,
            com.dornetor.mod.network.SocialSyncPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                com.dornetor.mod.client.social.SocialState.set(pkt))
        );

        // Social · le serveur ouvre l'écran sur un onglet
        registrar.playToClient(
            com.dornetor.mod.network.OpenSocialScreenPacket.TYPE,
            com.dornetor.mod.network.OpenSocialScreenPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                com.dornetor.mod.client.screen.SocialScreen.open(pkt.tab()))
        );

        // Social · action de l'écran
        registrar.playToServer(
            com.dornetor.mod.network.SocialActionPacket.TYPE,
            com.dornetor.mod.network.SocialActionPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                ServerBridge.forwardSocialAction(ctx.player().getUUID(),
                    pkt.action(), pkt.target(), pkt.name()))
        );

        // Hôtel des ventes · achat
        registrar.playToServer(
            AuctionBuyPacket.TYPE,
            AuctionBuyPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                ServerBridge.forwardAuctionBuy(ctx.player().getUUID(), pkt.id()))
        );

        // Hôtel des ventes · mise en vente
        registrar.playToServer(
            AuctionSellPacket.TYPE,
            AuctionSellPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                ServerBridge.forwardAuctionSell(ctx.player().getUUID(),
                    pkt.slot(), pkt.quantity(), pkt.price()))
        );
        // Hôtel des ventes · retrait d'une annonce
        registrar.playToServer(
            AuctionCancelPacket.TYPE,
            AuctionCancelPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                ServerBridge.forwardAuctionCancel(ctx.player().getUUID(), pkt.id()))
        );

        // Boutique de joueur · entrée / sortie du mode boutique
        registrar.playToServer(
            BecomeShopPacket.TYPE,
            BecomeShopPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                ServerBridge.forwardBecomeShop(ctx.player().getUUID()))
        );
        // Leaving shop mode needs only the sender's UUID, like becoming a shop. The result comes
        // back as `ShopModePacket`.
        registrar.playToServer(
            LeaveShopPacket.TYPE,
            LeaveShopPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                ServerBridge.forwardLeaveShop(ctx.player().getUUID()))
        );
        // Boutique de joueur · écran du mode boutique
        registrar.playToClient(
            ShopModePacket.TYPE,
            ShopModePacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() -> {
                // The `active` flag picks the direction: true enters shop mode on the client,
                // false leaves it.
                if (pkt.active()) com.dornetor.mod.client.screen.ShopModeScreen.enter();
                else com.dornetor.mod.client.screen.ShopModeScreen.leave();
            })
        );
        // Boutique de joueur · ouvre l'écran d'achat d'un vendeur
        registrar.playToClient(
            OpenPlayerShopPacket.TYPE,
            OpenPlayerShopPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                AuctionScreen.openSeller(pkt.sellerUuid(), pkt.sellerName()))
        );

        // Hôtel des ventes · le serveur ouvre l'écran
        registrar.playToClient(
            OpenAuctionScreenPacket.TYPE,
            OpenAuctionScreenPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(AuctionScreen::open)
        );

        // Sorts · cooldown d'un slot
        registrar.playToClient(
            SpellSlotCooldownPacket.TYPE,
            SpellSlotCooldownPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                ClientSpellCooldowns.start(pkt.slot(), pkt.cooldownTicks()))
        );

        // Groupe · stats des membres
        registrar.playToClient(
            PartyStatsPacket.TYPE,
            PartyStatsPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                PartyState.sync(pkt.members()))
        );

        // Effets des mobs · server -> client
        registrar.playToClient(
            MobEffectsPacket.TYPE,
            MobEffectsPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                MobEffectsState.sync(pkt.entries()))
        );

        // Micro coupé · client -> server -> diffusion
        registrar.playToServer(
            MicMuteReportPacket.TYPE,
            MicMuteReportPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                MicMuteRelay.broadcast(ctx.player().getUUID(), pkt.muted()))
        );
        // Micro coupé · server -> client
        registrar.playToClient(
            MicMuteSyncPacket.TYPE,
            MicMuteSyncPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                MicMuteCache.set(pkt.uuid(), pkt.muted()))
        );

        // Transition seamless · server -> client
        registrar.playToClient(
            SeamlessTransitionPacket.TYPE,
            SeamlessTransitionPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(
                com.dornetor.mod.client.screen.SeamlessTransitionClientState::arm)
        );

        // Stats d'équipement · server -> client
        registrar.playToClient(
            EquipmentStatsPacket.TYPE,
            EquipmentStatsPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                EquipmentStatsState.sync(pkt))
        );

        // Corps · server -> client
        registrar.playToClient(
            CorpseStatePacket.TYPE,
            CorpseStatePacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                com.dornetor.mod.client.ClientCorpses.apply(pkt))
        );
        // Chat d'équipe · server -> client
        registrar.playToClient(
            TeamChatPacket.TYPE,
            TeamChatPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                ChatTabsState.addTeam(pkt.senderName(), pkt.message()))
        );
        // Chat d'équipe · message tapé dans l'onglet Team -> serveur
        registrar.playToServer(
            TeamChatSubmitPacket.TYPE,
            TeamChatSubmitPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                ServerBridge.forwardTeamChatSubmit(ctx.player().getUUID(), pkt.message()))
        );
        // Satiété · server -> client
        registrar.playToClient(
            SatietyPacket.TYPE,
            SatietyPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() -> HudState.setSatiety(pkt))
        );
        // Vie maximale · server -> client
        registrar.playToClient(
            MaxHealthSyncPacket.TYPE,
            MaxHealthSyncPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() -> HudState.setMaxHealthTrue(pkt.maxHealth()))
        );
        // Habitats · le serveur ouvre l'écran
        registrar.playToClient(
            HabitatScreenPacket.TYPE,
            HabitatScreenPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                com.dornetor.mod.client.screen.HabitatScreen.open(pkt))
        );
        // Habitats · action de l'écran
        registrar.playToServer(
            HabitatActionPacket.TYPE,
            HabitatActionPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() -> {
                // Habitat actions are passed whole to `SurvieHabitats.action` for `ServerPlayer`
                // senders only.
                var p = ctx.player();
                if (p instanceof net.minecraft.server.level.ServerPlayer sp) {
                    com.dornetor.mod.server.survie.SurvieHabitats.action(sp, pkt);
                }
            })
        );
        // Carte baked · demande de tuile
        registrar.playToServer(
            MapBakedPackets.Request.TYPE,
            MapBakedPackets.Request.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() -> {
                // Tile requests go to `BakedMap.request`. Tiles are returned as
                // `MapBakedPackets.Tile` and stored by `BakedTiles.received`.
                var p = ctx.player();
                if (p instanceof net.minecraft.server.level.ServerPlayer sp) {
                    BakedMap.request(sp, pkt);
                }
            })
        );
        // Carte baked · tuile reçue
        registrar.playToClient(
            MapBakedPackets.Tile.TYPE,
            MapBakedPackets.Tile.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() -> BakedTiles.received(pkt))
        );
        // Carte · positions des autres joueurs
        registrar.playToClient(
            MapOthersPacket.TYPE,
            MapOthersPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                com.dornetor.mod.client.map.ClientMapOthers.apply(pkt))
        );
        // Vaisseau · dégâts
        registrar.playToClient(
            ShipDamagePacket.TYPE,
            ShipDamagePacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                com.dornetor.mod.client.ship.ShipDamageClient.apply(pkt))
        );
        // Vaisseau · ramassage sur le pont
        registrar.playToServer(
            ShipDeckPickupPacket.TYPE,
            ShipDeckPickupPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() -> {
                // The ship is looked up by entity id only in the sender's own level. An unknown id
                // or a non-ship entity makes the request do nothing.
                var p = ctx.player();
                if (p instanceof net.minecraft.server.level.ServerPlayer sp) {
                    var ent = sp.level().getEntity(pkt.ship());
                    if (ent instanceof com.dornetor.mod.ship.ShipEntity ship) {
                        // The pickup point is rebuilt as a `Vec3` from the three sent coordinates
                        // and passed to the ship's deck with the sender.
                        ship.deck().requestPickup(sp, new net.minecraft.world.phys.Vec3(pkt.x(), pkt.y(), pkt.z()));
                    }
                }
            })
        );
        // Vaisseau · objets du pont
        registrar.playToClient(
            ShipDeckItemsPacket.TYPE,
            ShipDeckItemsPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                com.dornetor.mod.client.ship.ShipDamageClient.applyDeck(pkt))
        );
        // Vaisseau · visée du canon
        registrar.playToClient(
            CannonAimPacket.TYPE,
            CannonAimPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                com.dornetor.mod.client.ship.CannonAimClient.apply(pkt))
        );
        // Vaisseau · pose · server -> client
        registrar.playToClient(
            ShipPosePackets.Down.TYPE,
            ShipPosePackets.Down.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                com.dornetor.mod.client.ship.ShipDeckRiders.pose(pkt))
        );
        // Vaisseau · pose envoyée par le pilote
        registrar.playToServer(
            ShipPosePackets.Up.TYPE,
            ShipPosePackets.Up.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() -> {
                // Pose updates from the driver are resolved the same way, then handed to the ship
                // itself with the sender.
                var p = ctx.player();
                if (p instanceof net.minecraft.server.level.ServerPlayer sp) {
                    var ent = sp.level().getEntity(pkt.ship());
                    if (ent instanceof com.dornetor.mod.ship.ShipEntity ship) {
                        // `poseFromDriver` receives the sending player. The client-bound
                        // `ShipPosePackets.Down` handler applies poses through
                        // `ShipDeckRiders.pose`.
                        ship.poseFromDriver(sp, pkt);
                    }
                }
            })
        );
        // Client deck updates go to `ShipCollisions.relayDeck` without a ship lookup here.
        registrar.playToServer(
            ShipDeckPackets.Up.TYPE,
            ShipDeckPackets.Up.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() -> {
                var p = ctx.player();
                if (p instanceof net.minecraft.server.level.ServerPlayer sp) {
                    com.dornetor.mod.ship.ShipCollisions.relayDeck(sp, pkt);
                }
            })
        );
        // Deck updates coming down from the server are applied by `ShipDeckRiders.apply`, next to
        // the pose updates.
        registrar.playToClient(
            ShipDeckPackets.Down.TYPE,
            ShipDeckPackets.Down.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                com.dornetor.mod.client.ship.ShipDeckRiders.apply(pkt))
        );
        // Carte · chunks explorés
        registrar.playToClient(
            ExploredChunksPacket.TYPE,
            ExploredChunksPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                com.dornetor.mod.client.map.ClientExplored.apply(pkt))
        );
    }
}
