/*
 * Posts a RegisterRenderers event on the mod bus and builds the providers it collected for the
 * custom mob, the iron ore node and the quartier banner block entity, plus the GeckoLib renderer
 * of the mage grimoire, checking each one's class. The contexts carry only the entity render
 * dispatcher, with null everywhere else, so the test depends on these constructors needing nothing
 * more.
 */
package com.dornetor.mod.entity;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.FoxItems;
import com.dornetor.mod.client.decor.QuartierBannerRenderer;
import com.dornetor.mod.client.entity.CustomMobRenderer;
import com.dornetor.mod.client.entity.IronOreGlowLayer;
import com.dornetor.mod.client.entity.IronOreNodeRenderer;
import com.dornetor.mod.client.item.GrimoireRenderer;

import host.Booted;
import host.Start;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.junit.jupiter.api.Test;

import software.bernie.geckolib.animatable.client.GeoRenderProvider;

class PartRenderersTest {
    @Test
    void theRenderersRegisteredForTheseTypesAreBuilt() {
        Start s = Booted.get();
        // A fresh event collects every provider registered on the mod bus, and the test reads them
        // back through its getters.
        var event = new EntityRenderersEvent.RegisterRenderers();
        s.modBus.post(event);
        var d = s.client.getEntityRenderDispatcher();
        // Only the dispatcher is real; the six other context parts are null.
        var ctx = new EntityRendererProvider.Context(d, null, null, null, null, null, null);
        assertInstanceOf(CustomMobRenderer.class, event.getEntityRenderers().get(FoxEntities.CUSTOM_MOB.get()).create(ctx));
        var node = (IronOreNodeRenderer) event.getEntityRenderers().get(FoxEntities.IRON_ORE_NODE.get()).create(ctx);
        // The glow layer must be the last render layer the node renderer added.
        assertInstanceOf(IronOreGlowLayer.class, node.getRenderLayers().get(node.getRenderLayers().size() - 1));
        // Block entity context with the dispatcher as its third argument and null for the rest.
        var bctx = new BlockEntityRendererProvider.Context(null, null, d, null, null);
        assertInstanceOf(QuartierBannerRenderer.class, event.getBlockEntityRenderers().get(FoxBlocks.QUARTIER_BANNER_BE.get()).create(bctx));
        // Reads the render provider attached to the grimoire item and builds its GeckoLib item
        // renderer.
        assertInstanceOf(GrimoireRenderer.class, GeoRenderProvider.of(FoxItems.MAGE_GRIMOIRE.get()).getGeoItemRenderer());
    }
}
