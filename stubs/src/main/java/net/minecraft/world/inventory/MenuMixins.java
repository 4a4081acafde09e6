// Stand-in for the mixin runtime, for the mod's two menu mixins listed in foxdeathmod.mixins.json
// (StorageMenuMixin, StationMenuMixin): the stand-in applies no mixin, so the game's menus call
// these at the points where the mixins inject.
package net.minecraft.world.inventory;

import com.dornetor.mod.inventory.StorageExtras;
import com.dornetor.mod.mixin.StorageMenuMixin;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

final class MenuMixins {
    private MenuMixins() {}

    /**
     * StorageMenuMixin's {@code <init>} TAIL injection: the chest, shulker box, hopper and dispenser
     * menus are built on the mixin class (its members merged in, as the mixin does), so its own
     * handler appends the StorageExtras slots.
     */
    static void storageInit(StorageMenuMixin menu) {
        run(menu, "dornetor$addExtras", new Class<?>[] {CallbackInfo.class}, new CallbackInfo("<init>", false));
    }

    /** StorageMenuMixin's {@code quickMoveStack} HEAD injection: its answer, or null when it lets the menu's own run. */
    static ItemStack storageQuickMove(StorageMenuMixin menu, Player player, int index) {
        CallbackInfoReturnable<ItemStack> cir = new CallbackInfoReturnable<>("quickMoveStack", true);
        run(menu, "dornetor$quickMove", new Class<?>[] {Player.class, int.class, CallbackInfoReturnable.class},
                player, index, cir);
        return cir.isCancelled() ? cir.getReturnValue() : null;
    }

    /**
     * StationMenuMixin's {@code <init>} TAIL injection, done by hand (a station menu cannot be built on
     * that mixin class, which is no menu): the StorageExtras slots of the player whose inventory the
     * menu shows are appended, once.
     */
    static void stationInit(AbstractContainerMenu menu) {
        for (Slot s : menu.slots) {
            if (s.container instanceof Inventory inv) {
                StorageExtras.add(inv.player, menu::addSlot);
                return;
            }
        }
    }

    private static void run(Object target, String name, Class<?>[] types, Object... args) {
        try {
            Method m = StorageMenuMixin.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            m.invoke(target, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("StorageMenuMixin." + name, e);
        }
    }
}
