package net.minecraft.gizmos;

/** Stand-in for Minecraft's GizmoProperties (stubs/): how an emitted gizmo is shown. */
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
