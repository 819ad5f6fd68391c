/*
 * Lists the projects held by the services object and lets the player create, select, delete, bind
 * and unbind them against an opened container, and adjust the selected project's display offset,
 * rotation and layout. Every action calls into the services and then reload(), which swaps in a
 * fresh instance that keeps the same parent, container target and scroll, so widgets and data are
 * rebuilt. The container target captured at construction is pushed back into the services before
 * init, rendering and each container action. The project list is drawn by hand, and mouseClicked
 * hit-tests it with the same geometry.
 */
package com.torrato.minenet.client.ui;

import com.torrato.minenet.client.compat.ChestNetCompat;
import com.torrato.minenet.client.core.MineNetServices;
import com.torrato.minenet.client.core.PendingTarget;
import com.torrato.minenet.client.core.StorageModels;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class ProjectBindScreen extends Screen {
    /**
     * Row height in pixels, shared by drawing and click hit-testing; row fills use ROW_H-1 to
     * leave a one-pixel gap.
     */
    private static final int ROW_H = 22;
    private final Screen parent;
    private final MineNetServices services;
    /**
     * May be null, in which case restoreChestContext does nothing.
     */
    private final PendingTarget chestContext;
    private EditBox newProjectBox;
    /**
     * Index of the first visible project; reload copies it into the new instance.
     */
    private int scroll;

    public ProjectBindScreen(Screen parent, MineNetServices services) {
        // Captures the container target open when the screen chain starts; the private constructor
        // passes it on through every reload.
        this(parent, services, services.openedContainerTarget());
    }

    private ProjectBindScreen(Screen parent, MineNetServices services, PendingTarget chestContext) {
        super(Component.literal("ChestNet Projects"));
        this.parent = parent;
        this.services = services;
        this.chestContext = chestContext;
    }

    private void restoreChestContext() {
        // Re-registers the captured target so the openedContainer* calls act on it, not on
        // whatever the services hold at that moment.
        if (chestContext != null) services.rememberOpenedContainer(chestContext);
    }

    @Override
    protected void init() {
        restoreChestContext();
        int x=panelX(), y=panelY(), w=panelW();
        // The width w-128 leaves room for Create at w-112 and Back at w-58.
        newProjectBox = new EditBox(font, x+10, y+28, w-128, 18, Component.literal("New project"));
        newProjectBox.setHint(Component.literal("new project name"));
        addRenderableWidget(newProjectBox);
        addRenderableWidget(Button.builder(Component.literal("Create"), b -> {
            // The message goes out only when a player exists, but the box is cleared and the
            // screen rebuilt either way.
            if (minecraft != null && minecraft.player != null) minecraft.player.sendSystemMessage(services.createTodo(newProjectBox.getValue()));
            newProjectBox.setValue(""); reload();
        }).bounds(x+w-112, y+28, 48, 18).build());
        addRenderableWidget(Button.builder(Component.literal("Back"), b -> ChestNetCompat.setScreen(Minecraft.getInstance(), parent)).bounds(x+w-58, y+28, 48, 18).build());
        // Two control rows sit 50 and 28 pixels above the panel bottom, below listBottom at 58.
        int cfgY1 = y+panelH()-50, cfgY2 = y+panelH()-28;
        int bx=x+10;
        // Nudge buttons are 34 wide, stepped every 38 pixels.
        addRenderableWidget(Button.builder(Component.literal("X-"), b -> nudge(-1,0,0)).bounds(bx,cfgY1,34,18).build()); bx+=38;
        addRenderableWidget(Button.builder(Component.literal("X+"), b -> nudge(1,0,0)).bounds(bx,cfgY1,34,18).build()); bx+=38;
        addRenderableWidget(Button.builder(Component.literal("Z-"), b -> nudge(0,0,-1)).bounds(bx,cfgY1,34,18).build()); bx+=38;
        addRenderableWidget(Button.builder(Component.literal("Z+"), b -> nudge(0,0,1)).bounds(bx,cfgY1,34,18).build()); bx+=38;
        addRenderableWidget(Button.builder(Component.literal("Y-"), b -> nudge(0,-1,0)).bounds(bx,cfgY1,34,18).build()); bx+=38;
        addRenderableWidget(Button.builder(Component.literal("Y+"), b -> nudge(0,1,0)).bounds(bx,cfgY1,34,18).build());
        bx=x+10;
        // With no active project these buttons only rebuild the screen.
        addRenderableWidget(Button.builder(Component.literal("Rot"), b -> { var t=services.activeTodo(); if(t!=null) services.rotateProjectDisplay(t.id()); reload(); }).bounds(bx,cfgY2,42,18).build()); bx+=46;
        addRenderableWidget(Button.builder(Component.literal("Layout"), b -> { var t=services.activeTodo(); if(t!=null) services.cycleProjectDisplayLayout(t.id()); reload(); }).bounds(bx,cfgY2,58,18).build()); bx+=62;
        addRenderableWidget(Button.builder(Component.literal("Reset"), b -> { var t=services.activeTodo(); if(t!=null) services.resetProjectDisplay(t.id()); reload(); }).bounds(bx,cfgY2,54,18).build()); bx+=60;
        // Restores the target first so the unbind acts on the captured container.
        addRenderableWidget(Button.builder(Component.literal("Unbind"), b -> { restoreChestContext(); if(minecraft!=null&&minecraft.player!=null) minecraft.player.sendSystemMessage(services.unbindOpenedContainerFromProjects()); reload(); }).bounds(bx,cfgY2,62,18).build()); bx+=68;
        addRenderableWidget(Button.builder(Component.literal("Editor"), b -> ChestNetCompat.setScreen(Minecraft.getInstance(), new TodoScreen(this, services))).bounds(bx,cfgY2,58,18).build());
        // The scroll arrows sit in the list's header row, beside the hint text.
        addRenderableWidget(Button.builder(Component.literal("\u25B2"), b -> scrollBy(-1)).bounds(x+w-42, listTop(), 18, 18).build());
        addRenderableWidget(Button.builder(Component.literal("\u25BC"), b -> scrollBy(1)).bounds(x+w-22, listTop(), 18, 18).build());
        // Scroll may come from a previous instance with a different list size or window height, so
        // it is clamped to this one.
        clamp();
    }

    /**
     * Moves the active project's display one unit along a single axis, then rebuilds.
     */
    private void nudge(double dx, double dy, double dz) {
        var t=services.activeTodo(); if(t!=null) services.nudgeProjectDisplay(t.id(), dx, dy, dz); reload();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x=panelX(), y=panelY(), w=panelW(), h=panelH();
        g.fill(x,y,x+w,y+h,0xF0101018); g.outline(x,y,w,h,0xFF6EE7FF);
        g.centeredText(font, "Project binding", x+w/2, y+8, 0xFFFFFFFF);
        // Widgets are drawn over the panel fill; the status text and list are drawn after them.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        StorageModels.TodoList active = services.activeTodo();
        // Without an active project, default settings are shown.
        StorageModels.ProjectDisplayConfig cfg = active == null ? StorageModels.ProjectDisplayConfig.defaults("") : services.projectDisplayConfig(active.id());
        g.text(font, "Selected: " + trim(active == null ? "-" : active.title(), w-190), x+12, y+50, 0xFFFFF0A0, true);
        g.text(font, "Layout: " + cfg.layout() + "  Rot: " + cfg.rotationSteps() + "  Offset: " + fmt(cfg.offsetX())+","+fmt(cfg.offsetY())+","+fmt(cfg.offsetZ()), x+12, y+62, 0xFFBFC7D5, true);
        int lx=x+10, ly=listTop(), lw=w-20, lb=listBottom();
        g.fill(lx,ly,lx+lw,lb,0x80101018); g.outline(lx,ly,lw,lb-ly,0xFF44445A);
        g.text(font, "Click row = select project. Bind attaches this chest.", lx+6, ly+5, 0xFFAAAAAA, true);
        // Restored before openedContainerBoundToTodo is queried for each row.
        restoreChestContext();
        List<StorageModels.TodoList> todos = services.todoLists(); int rows=rows();
        // start is capped at the list size in case the list shrank; with scroll 5 and 3 projects,
        // start and end are both 3 and no row is drawn.
        int start=Math.min(scroll, Math.max(0,todos.size())), end=Math.min(todos.size(), start+rows);
        // Returning early also skips the scrollbar.
        if(todos.isEmpty()) { g.text(font, "No projects yet. Create one above.", lx+8, ly+32, 0xFFAAAAAA, true); return; }
        int rowTop=ly+22;
        for(int i=start, vis=0; i<end; i++, vis++) {
            var todo=todos.get(i); int rowY=rowTop+vis*ROW_H;
            boolean bound=services.openedContainerBoundToTodo(todo.id()); boolean selected=active!=null && active.id().equals(todo.id());
            boolean hover=mouseX>=lx+3 && mouseX<=lx+lw-3 && mouseY>=rowY && mouseY<=rowY+ROW_H-1;
            // Colour precedence: bound, then selected, then hover, then alternating stripes.
            int bg = bound ? 0x665EEA7A : selected ? 0x665E7AEA : hover ? 0x6636E7FF : (vis%2==0?0x3A22222A:0x2D1B1B22);
            g.fill(lx+3,rowY,lx+lw-3,rowY+ROW_H-1,bg);
            // These offsets from lx match the ones mouseClicked uses, so the drawn buttons line up
            // with their hit areas.
            int deleteX=lx+lw-50, bindX=lx+lw-102;
            g.text(font, (bound ? "✓ " : selected ? "▶ " : "  ") + trim(todo.title(), lw-170), lx+8, rowY+5, bound?0xFFFFF0A0:0xFFFFFFFF, true);
            g.text(font, todo.items().size()+" res", bindX-56, rowY+5, 0xFFBFC7D5, true);
            g.fill(bindX,rowY+2,bindX+46,rowY+ROW_H-3, bound?0x775EEA7A:0x77444455); g.outline(bindX,rowY+2,46,17,bound?0xFF9FFFAF:0xFF777788);
            g.text(font, bound?"Unbind":"Bind", bindX+5, rowY+6, 0xFFFFFFFF, true);
            g.fill(deleteX,rowY+2,deleteX+40,rowY+ROW_H-3,0x77553333); g.outline(deleteX,rowY+2,40,17,0xFFAA6666); g.text(font,"Del",deleteX+9,rowY+6,0xFFFFAAAA,true);
        }
        drawScrollbar(g, lx+lw-5, rowTop, lb-rowTop, todos.size(), rows);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        double mx=click.x(), my=click.y(); int lx=panelX()+10, lw=panelW()-20, rowTop=listTop()+22;
        if(mx>=lx+3 && mx<=lx+lw-3 && my>=rowTop && my<=listBottom()) {
            // Example: rowTop 100, click at y 150, scroll 2 gives 2 + 50/22 = 4.
            int idx=scroll + (int)((my-rowTop)/ROW_H); var todos=services.todoLists();
            // The scroll+rows check rejects clicks in the partial strip below the last drawn row.
            if(idx>=0&&idx<todos.size()&&idx<scroll+rows()) {
                // localX is measured from lx, so the same button offsets used in drawing apply
                // here.
                var todo=todos.get(idx); int localX=(int)(mx-lx); int deleteX=lw-50, bindX=lw-102;
                restoreChestContext();
                if(localX>=deleteX && localX<=deleteX+40) { if(minecraft!=null&&minecraft.player!=null) minecraft.player.sendSystemMessage(services.deleteTodoById(todo.id())); }
                else if(localX>=bindX && localX<=bindX+46) { if(services.openedContainerBoundToTodo(todo.id())) { if(minecraft!=null&&minecraft.player!=null) minecraft.player.sendSystemMessage(services.unbindOpenedContainerFromProjects()); } else if(minecraft!=null&&minecraft.player!=null) minecraft.player.sendSystemMessage(services.bindOpenedContainerToTodo(todo.id())); }
                else services.selectTodo(todo.id());
                reload(); return true;
            }
        }
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Each wheel notch moves two rows. Events outside the list return false without reaching
        // the superclass.
        if(mouseX>=panelX()&&mouseX<=panelX()+panelW()&&mouseY>=listTop()&&mouseY<=listBottom()) { scrollBy(verticalAmount>0?-2:verticalAmount<0?2:0); return true; }
        return false;
    }

    @Override public boolean isPauseScreen() { return false; }
    private void reload() { ProjectBindScreen next=new ProjectBindScreen(parent, services, chestContext); next.scroll=scroll; ChestNetCompat.setScreen(Minecraft.getInstance(), next); }
    private void scrollBy(int delta) { scroll += delta; clamp(); }
    /**
     * Keeps scroll within 0 to size-rows; with 10 projects and 6 rows the maximum is 4.
     */
    private void clamp() { scroll = Math.max(0, Math.min(Math.max(0,services.todoLists().size()-rows()), scroll)); }
    /**
     * The 330 floor wins over width-16 on narrow windows, so the panel can exceed the window.
     */
    private int panelW() { return Math.max(330, Math.min(500, width-16)); }
    private int panelH() { return Math.max(270, Math.min(380, height-16)); }
    /**
     * The 4-pixel floor keeps the panel's left edge on screen when it is wider than the window.
     */
    private int panelX() { return Math.max(4,(width-panelW())/2); }
    private int panelY() { return Math.max(4,(height-panelH())/2); }
    private int listTop() { return panelY()+78; }
    private int listBottom() { return panelY()+panelH()-58; }
    /**
     * Example: panel height 270 gives (270-58) - 78 - 22 = 112 pixels, and 112/22 = 5 rows; at
     * least one row is always reported.
     */
    private int rows() { return Math.max(1,(listBottom()-(listTop()+22))/ROW_H); }
    /**
     * Locale.ROOT keeps a dot as the decimal separator.
     */
    private String fmt(double v) { return String.format(Locale.ROOT, "%.1f", v); }
    /**
     * Drops one character at a time until text plus "..." fits; if nothing fits, the result is
     * just "...".
     */
    private String trim(String text, int maxWidth) { if(text==null) return ""; if(font.width(text)<=maxWidth) return text; String out=text; while(!out.isEmpty() && font.width(out+"...")>maxWidth) out=out.substring(0,out.length()-1); return out+"..."; }
    /**
     * Thumb height is proportional with a 14-pixel minimum, and it slides across the spare track
     * as scroll goes from 0 to total-rows; with h 110, rows 5 and total 10, the thumb is 55 high
     * and moves 11 pixels per row.
     */
    private void drawScrollbar(GuiGraphicsExtractor g, int x, int y, int h, int total, int rows) { if(total<=rows) return; g.fill(x,y,x+4,y+h,0x55333333); int thumbH=Math.max(14,h*rows/Math.max(1,total)); int thumbY=y+(h-thumbH)*scroll/Math.max(1,total-rows); g.fill(x,thumbY,x+4,thumbY+thumbH,0xFF6EE7FF); }
}
