/* Stand-in for Minecraft's GizmoProperties (stubs/): how an emitted gizmo is shown. */
package net.minecraft.gizmos;

public final class GizmoProperties {
    private boolean alwaysOnTop;

    public GizmoProperties setAlwaysOnTop() {
        alwaysOnTop = true;
        return this;
    }

    public GizmoProperties persistForMillis(int millis) {
        return this;
    }

    public boolean alwaysOnTop() {
        return alwaysOnTop;
    }
}
