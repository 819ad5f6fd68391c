/*
 * Draws a box around each storage highlight target in the player's current dimension through the
 * gizmo API, with the target's colour as the stroke and a translucent copy as the fill. Boxes
 * render on top of the world and expire after 80 ms unless emitted again.
 */
package com.torrato.minenet.client.highlight;

import com.torrato.minenet.client.core.MineNetServices;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;

public final class WorldHighlightRenderer
{
    private static final float STROKE_WIDTH = 1.0F;
    /**
     * Boxes drawn in one call last 80 ms, so they vanish shortly after emission stops.
     */
    private static final int KEEP_ALIVE_MS = 80;

    private WorldHighlightRenderer()
    {
    }

    public static void emitGizmos(MineNetServices services)
    {
        Minecraft client = Minecraft.getInstance();
        // Returns early with no world, no player, the feature off, or no targets at all.
        if (client.level == null || client.player == null || !services.config().enabled() || !services.config().chestHighlight() || !services.highlighter().hasTargets())
        {
            return;
        }

        String dimension = client.level.dimension().identifier().toString();
        Set<StorageHighlighter.HighlightTarget> targets = services.highlighter().targetsForDimension(dimension);
        for (StorageHighlighter.HighlightTarget target : targets)
        {
            int stroke = target.color();
            // Keeps the target's RGB and replaces its alpha with 0x33 for a faint fill.
            int fill = withAlpha(target.color(), 0x33);
            GizmoStyle style = GizmoStyle.strokeAndFill(stroke, STROKE_WIDTH, fill);
            Gizmos.cuboid(target.pos(), style)
                    .setAlwaysOnTop()
                    .persistForMillis(KEEP_ALIVE_MS);
        }
    }

    /**
     * Example: 0xFF00FF00 with alpha 0x33 gives 0x3300FF00; only the low eight bits of alpha are
     * used.
     */
    private static int withAlpha(int argb, int alpha)
    {
        return (argb & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }
}
