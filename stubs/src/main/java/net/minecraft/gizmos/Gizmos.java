/* Stand-in for Minecraft's Gizmos (stubs/): records the cuboids emitted since the host's last tick began. */
package net.minecraft.gizmos;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

public final class Gizmos {
    public record Cuboid(BlockPos pos, GizmoStyle style, GizmoProperties properties) {
    }

    private static final List<Cuboid> EMITTED = new ArrayList<>();

    private Gizmos() {
    }

    public static GizmoProperties cuboid(BlockPos pos, GizmoStyle style) {
        GizmoProperties properties = new GizmoProperties();
        EMITTED.add(new Cuboid(pos, style, properties));
        return properties;
    }

    public static List<Cuboid> emitted() {
        return List.copyOf(EMITTED);
    }

    public static void clear() {
        EMITTED.clear();
    }
}
