// Stand-in for Minecraft (net.minecraft.commands.arguments.coordinates.Coordinates): a parsed "x y z", plain or "~" relative.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public record Coordinates(double x, boolean relX, double y, boolean relY, double z, boolean relZ) {
    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 o = source.getPosition();
        return new Vec3(relX ? o.x + x : x, relY ? o.y + y : y, relZ ? o.z + z : z);
    }

    public BlockPos getBlockPos(CommandSourceStack source) { return BlockPos.containing(getPosition(source)); }

    /** Reads three coordinates; blocks=true reads whole numbers, centered=true adds 0.5 to plain x and z. */
    static Coordinates parse(StringReader r, boolean blocks, boolean centered) throws CommandSyntaxException {
        double[] v = new double[3];
        boolean[] rel = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!r.canRead() || r.peek() != ' ') throw CommandSyntaxException.at(r, "Incomplete (expected 3 coordinates)");
                r.skip();
            }
            // Only plain and ~ values are read; Minecraft also takes ^ local coordinates, which
            // fail here as a bad number.
            if (r.canRead() && r.peek() == '~') {
                r.skip();
                rel[i] = true;
                v[i] = r.canRead() && r.peek() != ' ' ? r.readDouble() : 0;
            } else if (blocks) {
                v[i] = r.readInt();
            } else {
                int start = r.getCursor();
                v[i] = r.readDouble();
                boolean whole = !r.getString().substring(start, r.getCursor()).contains(".");
                if (centered && whole && i != 1) v[i] += 0.5;
            }
        }
        return new Coordinates(v[0], rel[0], v[1], rel[1], v[2], rel[2]);
    }
}
