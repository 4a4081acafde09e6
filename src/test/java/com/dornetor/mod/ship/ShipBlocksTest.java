package com.dornetor.mod.ship;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.FoxItems;
import com.dornetor.mod.client.story.StoryClient;
import com.google.gson.JsonObject;

import host.Booted;
import host.Start;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tests the blocks that work on a ship or beside one: the ship barrel's storage, the helm's facing
 * and boarding at the wheel, the anchor toggle, the bailing bucket, a ship door's open state
 * across a change of wood, and the wreck that spills deck cargo into barrels. boat builds a hollow
 * 5×5 hull afloat, with a helm and an anchor on its deck. click sends the client's ship.use
 * message for a ship-local cell and returns what was recorded in one tick. stand moves the player
 * to a ship-local point, turned into world coordinates. ready runs before each test: it ticks,
 * closes any screen and empties the main hand.
 */
class ShipBlocksTest {
    private final Start s = Booted.get();
    private final net.minecraft.server.level.ServerLevel level = s.server.overworld();

    /**
     * With an empty hand, a use click in one test cannot place or use an item left over from
     * another.
     */
    @BeforeEach
    void ready() {
        s.input("tick 35");
        s.client.setScreen(null);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    /** A 5×5 boat afloat at 300 63 z: hold floor at 0, deck at 4, helm and anchor on the deck. */
    private ShipEntity boat(int z) {
        // Water fills x 294..306, y 56..63 and z±6 around the hull so it floats.
        for (BlockPos p : BlockPos.betweenClosed(294, 56, z - 6, 306, 63, z + 6)) level.setBlock(p, Blocks.WATER.defaultBlockState(), 2);
        Map<BlockPos, BlockState> blocks = new HashMap<>();
        // Over x and z -2..2 and y 0..4, only the floor (y 0), the deck (y 4) and the walls (|x|
        // or |z| equal to 2) get planks; (1,2,0) stays empty while (2,2,0) is wall, which leaves a
        // 3×3×3 hold inside.
        for (BlockPos p : BlockPos.betweenClosed(-2, 0, -2, 2, 4, 2)) {
            boolean wall = Math.abs(p.getX()) == 2 || Math.abs(p.getZ()) == 2;
            if (p.getY() == 0 || p.getY() == 4 || wall) blocks.put(p.immutable(), Blocks.OAK_PLANKS.defaultBlockState());
        }
        // The helm and the anchor stand at y 5, on top of the deck.
        blocks.put(new BlockPos(0, 5, -1), FoxBlocks.SHIP_HELM.get().defaultBlockState());
        blocks.put(new BlockPos(1, 5, 1), FoxBlocks.SHIP_ANCHOR.get().defaultBlockState());
        ShipEntity ship = new ShipEntity(FoxEntities.SHIP.get(), level);
        ship.setStructure(blocks);
        // The ship is placed at the centre of block 300 63 z.
        ship.moveTo(300.5, 63, z + 0.5, 0, 0);
        level.addFreshEntity(ship);
        return ship;
    }

    /** A right-click on a ship cell, as the client reports it. */
    private List<String> click(ShipEntity ship, int x, int y, int z) {
        JsonObject o = new JsonObject();
        // The entity id picks the ship, and x, y, z are ship-local cell coordinates.
        o.addProperty("id", ship.getId());
        o.addProperty("x", x);
        o.addProperty("y", y);
        o.addProperty("z", z);
        int from = s.seen.size();
        // Sent from the test's thread, which is also the server's: the server handles it at once.
        StoryClient.send("ship.use", o);
        // One tick lets the replies be recorded.
        s.input("tick 1");
        return List.copyOf(s.seen.subList(from, s.seen.size()));
    }

    private void stand(ShipEntity ship, double x, double y, double z) {
        // toWorld turns ship-local coordinates into world coordinates through the ship's
        // placement.
        Vec3 w = ship.toWorld(x, y, z);
        s.player.moveTo(w.x, w.y, w.z, 0, 0);
    }

    @Test
    void aShipBarrelKeepsWhatIsPutInItAndDropsItWhenBroken() {
        BlockPos barrel = new BlockPos(290, 64, 280);
        level.setBlock(barrel, FoxBlocks.SHIP_BARREL.get().defaultBlockState(), 3);
        s.player.moveTo(290.5, 64, 282.5, 180, 0);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.COAL, 5));
        // The use opens the barrel's menu, titled Tonneau de navire.
        assertTrue(s.input("use 290 64 280").contains("[packet] open screen Tonneau de navire"));
        // Shift-click on the held stack (hotbar slot 0, after the barrel's 9 and the 27 of the inventory).
        s.player.containerMenu.clicked(9 + 27, 0, ClickType.QUICK_MOVE, s.player);
        // Closing and reopening shows that the coal stays in the barrel, not only in the open
        // menu.
        s.player.closeContainer();
        s.input("use 290 64 280");
        // Slot 0 of the reopened menu is the barrel's first slot.
        assertEquals(5, s.player.containerMenu.getSlot(0).getItem().getCount());
        s.player.closeContainer();
        // The block is broken on the server thread, and one tick lets the drops appear.
        s.server.execute(() -> s.player.gameMode.destroyBlock(barrel));
        s.input("tick 1");
        // The drops are searched for within one block of the barrel.
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, new AABB(barrel).inflate(1))
                .stream().anyMatch(e -> e.getItem().is(Items.COAL) && e.getItem().getCount() == 5));
    }

    @Test
    void theHelmFacesWhoPlacesItAndAboardTakesThePlayerToTheWheel() {
        // A yaw of 180 faces north, and the helm placed below comes out facing SOUTH, toward the
        // player.
        s.player.moveTo(290.5, 64, 292.5, 180, 0);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FoxItems.SHIP_HELM.get()));
        // Using the item on top of 290 63 290 places the helm at 290 64 290.
        s.input("use 290 63 290");
        BlockState helm = level.getBlockState(new BlockPos(290, 64, 290));
        assertEquals(Direction.SOUTH, helm.getValue(ShipHelmBlock.FACING));
        // The placed helm carries a ShipClothBlockEntity.
        assertTrue(level.getBlockEntity(new BlockPos(290, 64, 290)) instanceof ShipClothBlockEntity);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        ShipEntity ship = boat(300);
        // The player stands at the deck centre, next to the helm at 0 5 -1.
        stand(ship, 0, 5, 0);
        assertTrue(click(ship, 0, 5, -1).stream().anyMatch(l -> l.startsWith("[action bar] §6Barre")));
        // Clicking the helm makes the player ride the ship.
        assertEquals(ship, s.player.getVehicle());
        // The player stops riding before the ship is discarded.
        s.player.stopRiding();
        ship.discard();
    }

    @Test
    void theAnchorAboardIsDroppedThenRaised() {
        ShipEntity ship = boat(320);
        stand(ship, 0, 5, 0);
        // The first click drops the anchor and the second raises it.
        assertTrue(click(ship, 1, 5, 1).contains("[action bar] §6Ancre jetée §7— le navire s'arrête"));
        assertTrue(ship.anchored());
        click(ship, 1, 5, 1);
        assertFalse(ship.anchored());
        ship.discard();
    }

    @Test
    void theBailingBucketFillsInTheHoldAndIsEmptiedOverboard() {
        ShipEntity ship = boat(340);
        // The player stands in the hold, just above the floor cell.
        stand(ship, 0, 1, 0);
        // /navire eau 50 puts water in the hold for the bucket to take.
        s.input("/navire eau 50");
        float before = ship.damage().water();
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FoxItems.BAILING_BUCKET.get()));
        // Clicking the floor cell 0 0 0 with the empty bucket fills it and lowers the ship's
        // water.
        click(ship, 0, 0, 0);
        assertTrue(s.player.getMainHandItem().is(FoxItems.BAILING_BUCKET_FULL.get()));
        assertTrue(ship.damage().water() < before);
        s.input("tick 10");
        // The player moves to the deck, where a plain use empties the full bucket.
        stand(ship, 0, 5, 1);
        s.input("use");
        assertTrue(s.player.getMainHandItem().is(FoxItems.BAILING_BUCKET.get()));
        // Emptying puts the full bucket on cooldown.
        assertTrue(s.player.getCooldowns().isOnCooldown(FoxItems.BAILING_BUCKET_FULL.get()));
        ship.discard();
    }

    @Test
    void aShipDoorLeftOpenStaysOpenWhenTheHullChangesWood() {
        ShipEntity ship = boat(360);
        // A 3×3 ship door across the deck, its master cell at 0 5 0.
        Map<BlockPos, BlockState> blocks = new HashMap<>(ship.blocks());
        // Nine cells are placed: the master at col 1, row 0, and SHIP_DOOR_PART for the rest, with
        // CELL = col + 3 * row, so col 2, row 1 gives 5.
        for (int row = 0; row < 3; row++) for (int col = 0; col < 3; col++)
            blocks.put(ShipDoorBlock.cell(new BlockPos(0, 5, 0), Direction.NORTH, col, row), col == 1 && row == 0
                    ? FoxBlocks.SHIP_DOOR.get().defaultBlockState().setValue(ShipDoorBlock.FACING, Direction.NORTH)
                    : FoxBlocks.SHIP_DOOR_PART.get().defaultBlockState().setValue(ShipDoorBlock.Part.FACING, Direction.NORTH)
                            .setValue(ShipDoorBlock.CELL, col + 3 * row));
        ship.setStructure(blocks);
        // The player stands just north of the door, at 0 5 -1.5.
        stand(ship, 0, 5, -1.5);
        click(ship, 0, 5, 0);
        assertTrue(ship.blocks().get(new BlockPos(0, 5, 0)).getValue(ShipDoorBlock.OPEN));
        // After the hull's wood changes, the master cell's OPEN must still be true.
        ship.setWood("oak/rest", "spruce");
        assertTrue(ship.blocks().get(new BlockPos(0, 5, 0)).getValue(ShipDoorBlock.OPEN));
        ship.discard();
    }

    @Test
    void theDeckCargoOfASunkShipComesUpInBarrelsEvenPastOneHold() {
        ShipEntity ship = boat(380);
        AABB around = ship.getBoundingBox().inflate(16);
        // 30 stacks lie on the deck, more than the 27 slots of one hold.
        for (int i = 0; i < 30; i++) ship.deck().items.add(new ShipDeck.Item(new Vec3(0, 5, 0), new ItemStack(Items.OAK_PLANKS, 64), 0));
        // After the wreck, the barrels together must hold 30 × 64 = 1920 planks, so the three
        // stacks past the 27 slots are counted too.
        ShipWreck.finish(ship);
        // Barrels are searched for within 16 blocks of the ship's box.
        List<WreckBarrelEntity> barrels = level.getEntitiesOfClass(WreckBarrelEntity.class, around);
        assertEquals(30 * 64, barrels.stream().flatMap(b -> b.items().getItems().stream()).mapToInt(ItemStack::getCount).sum());
        barrels.forEach(WreckBarrelEntity::discard);
    }
}
