/* Stand-in for Minecraft's MapItemSavedData (stubs/): the 128x128 colour bytes of one map. */
package net.minecraft.world.level.saveddata.maps;

public final class MapItemSavedData {
    public final byte[] colors = new byte[128 * 128];
    public byte scale;
    private boolean dirty;

    public void setDirty() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }
}
