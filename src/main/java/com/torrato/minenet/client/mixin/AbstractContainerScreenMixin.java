/*
 * Adds an overlay to container screens with two panels. The left panel lists the opened
 * container's items, with a pinned-item card and buttons to request that item. The right panel
 * holds controls to link the container and to set its groups, tags, colour and project. Widgets
 * are built once, at the end of init; those passed through registeredOnly are shown and enabled by
 * syncButtons only while MineNetServices reports the container as registered, and syncButtons runs
 * again after each action. The render, click and scroll hooks each build a fresh preview snapshot
 * from the menu and the player inventory, and they hit-test with the same layout helpers used for
 * drawing, so geometry changes must be made in both. The item and group scroll offsets are
 * per-screen state, clamped against the current snapshot or group list; closing the screen
 * refreshes a registered container and drops the opened target.
 */
package com.torrato.minenet.client.mixin;

import com.torrato.minenet.client.compat.ChestNetCompat;
import com.torrato.minenet.client.core.MineNetI18n;
import com.torrato.minenet.client.core.MineNetServices;
import com.torrato.minenet.client.core.StorageModels;
import com.torrato.minenet.client.ui.ProjectBindScreen;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A Mixin class is never instantiated on its own; extending Screen only lets the code reach font,
 * width, height and addRenderableWidget of the target screen, and the constructor exists just to
 * satisfy the compiler.
 */
@Mixin(AbstractContainerScreen.class)
public abstract class AbstractContainerScreenMixin extends Screen {
    /**
     * Shadowed from the target screen. leftPos and topPos are the screen-space origin of the
     * container background, and they are added to slot-relative coordinates when highlighting
     * slots.
     */
    @Shadow @Final protected AbstractContainerMenu menu;
    @Shadow protected int leftPos;
    @Shadow protected int topPos;

    /**
     * Label switches between the link text and the update text through buttonText. This is the
     * only control kept out of registeredOnly, so an unregistered container can still be linked.
     */
    @Unique private Button minenet$registerButton;
    @Unique private Button minenet$unlinkButton;
    @Unique private Button minenet$groupButton;
    @Unique private Button minenet$colorButton;
    /**
     * The four fixed-amount buttons and the custom button are enabled by syncButtons only when a
     * pinned item id is set on a registered container.
     */
    @Unique private Button minenet$request32Button;
    @Unique private Button minenet$request64Button;
    @Unique private Button minenet$request128Button;
    @Unique private Button minenet$requestAllButton;
    @Unique private Button minenet$requestCustomButton;
    @Unique private EditBox minenet$tagBox;
    @Unique private EditBox minenet$groupBox;
    @Unique private EditBox minenet$requestAmountBox;
    /**
     * Index of the first item row shown in the list. clampScroll and scrollItems keep it between 0
     * and items.size() - visibleRows.
     */
    @Unique private int minenet$itemScrollOffset = 0;
    /**
     * When true, the controls panel draws the group list in place of the project or group/tags
     * summary, and clicks and scrolls inside the group menu area are consumed.
     */
    @Unique private boolean minenet$groupMenuOpen = false;
    /**
     * Index of the first visible group row. It is clamped while drawing and while scrolling.
     */
    @Unique private int minenet$groupScrollOffset = 0;
    /**
     * Every widget whose visible and active flags follow the registration state; syncButtons walks
     * this list.
     */
    @Unique private final List<AbstractWidget> minenet$registeredOnlyWidgets = new ArrayList<>();

    protected AbstractContainerScreenMixin(Component title) {
        super(title);
    }

    /**
     * Injected at the tail so the vanilla layout and the screen width and height are already set.
     * It returns without adding anything for the player's own inventory menu, when the mod is
     * disabled, or when no container target has been recorded.
     */
    @Inject(method = "init", at = @At("TAIL"))
    private void minenet$addRegisterButton(CallbackInfo ci) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) return;
        AbstractContainerMenu currentMenu = client.player.containerMenu;
        if (currentMenu == null || currentMenu == client.player.inventoryMenu) return;

        MineNetServices services = MineNetServices.get();
        if (!services.config().enabled()) return;
        if (!services.hasOpenedContainerTarget()) return;
        // A registered container gets its stored contents refreshed from the live menu as soon as
        // the screen opens.
        if (services.isOpenedContainerRegistered()) {
            services.refreshOpenedContainer(this.menu, client.player.getInventory(), true);
        }

        // Controls are stacked down the right column at fixed offsets from y: register at 18,
        // unlink at 38, groups at 58, group box at 78, group/colour row at 96, tag box at 116, tag
        // buttons at 134 and projects at 176.
        int x = minenet$controlsX();
        int y = minenet$controlsY();
        int w = minenet$controlsW();

        minenet$registerButton = Button.builder(minenet$buttonText(services), button -> {
            // Uses client.player.containerMenu rather than the shadowed menu, and refreshes the
            // label through syncButtons so it reads as update once linked.
            var result = MineNetServices.get().registerOpenedContainer(client.player.containerMenu, client.player.getInventory());
            client.player.sendSystemMessage(result);
            minenet$syncButtons();
        }).bounds(x, y + 18, w, 18).build();
        this.addRenderableWidget(minenet$registerButton);

        minenet$unlinkButton = Button.builder(Component.literal(MineNetI18n.t(services.config(), "chest.unlink")), button -> {
            var result = MineNetServices.get().removeOpenedContainer();
            client.player.sendSystemMessage(result);
            minenet$syncButtons();
        }).bounds(x, y + 38, w, 18).build();
        // These initial active flags are set again by the syncButtons call at the end of init.
        minenet$unlinkButton.active = services.isOpenedContainerRegistered();
        this.addRenderableWidget(minenet$registeredOnly(minenet$unlinkButton));

        // Only flips the group menu flag; syncButtons then relabels this button to the close text.
        minenet$groupButton = Button.builder(Component.literal("Groups..."), button -> {
            minenet$groupMenuOpen = !minenet$groupMenuOpen;
            minenet$syncButtons();
        }).bounds(x, y + 58, w, 18).build();
        minenet$groupButton.active = services.isOpenedContainerRegistered();
        this.addRenderableWidget(minenet$registeredOnly(minenet$groupButton));

        minenet$groupBox = new EditBox(this.font, x, y + 78, w, 16, Component.literal("ChestNet group"));
        minenet$groupBox.setHint(Component.literal(MineNetI18n.t(services.config(), "chest.newGroup")));
        this.addRenderableWidget(minenet$registeredOnly(minenet$groupBox));

        Button setGroup = Button.builder(Component.literal("Add/toggle"), button -> {
            // Sends the raw typed group name and clears the box afterwards, so the next entry
            // starts empty.
            var result = MineNetServices.get().setOpenedContainerGroup(minenet$groupBox.getValue());
            client.player.sendSystemMessage(result);
            minenet$groupBox.setValue("");
            minenet$syncButtons();
        }).bounds(x, y + 96, 72, 16).build();
        setGroup.active = services.isOpenedContainerRegistered();
        this.addRenderableWidget(minenet$registeredOnly(setGroup));

        minenet$colorButton = Button.builder(Component.literal(MineNetI18n.t(services.config(), "chest.color")), button -> {
            // Each press moves the container's group colour to the next one; the result message is
            // shown in chat.
            var result = MineNetServices.get().setOpenedContainerGroupColorNext();
            client.player.sendSystemMessage(result);
            minenet$syncButtons();
        }).bounds(x + 76, y + 96, w - 76, 16).build();
        minenet$colorButton.active = services.isOpenedContainerRegistered();
        this.addRenderableWidget(minenet$registeredOnly(minenet$colorButton));

        minenet$tagBox = new EditBox(this.font, x, y + 116, w, 16, Component.literal("ChestNet tag"));
        minenet$tagBox.setHint(Component.literal(MineNetI18n.t(services.config(), "chest.tagHint")));
        this.addRenderableWidget(minenet$registeredOnly(minenet$tagBox));

        Button addTag = Button.builder(Component.literal(MineNetI18n.t(services.config(), "chest.addTag")), button -> {
            // Adds the typed tag, then clears the box whatever the result.
            var result = MineNetServices.get().addOpenedContainerTag(minenet$tagBox.getValue());
            client.player.sendSystemMessage(result);
            minenet$tagBox.setValue("");
            minenet$syncButtons();
        }).bounds(x, y + 134, 50, 16).build();
        addTag.active = services.isOpenedContainerRegistered();
        this.addRenderableWidget(minenet$registeredOnly(addTag));

        Button clearTags = Button.builder(Component.literal(MineNetI18n.t(services.config(), "chest.clearTags")), button -> {
            var result = MineNetServices.get().clearOpenedContainerTags();
            client.player.sendSystemMessage(result);
            minenet$syncButtons();
        }).bounds(x + 54, y + 134, 48, 16).build();
        clearTags.active = services.isOpenedContainerRegistered();
        this.addRenderableWidget(minenet$registeredOnly(clearTags));

        Button highlightGroup = Button.builder(Component.literal(MineNetI18n.t(services.config(), "chest.show")), button -> {
            // Only reports the result, so no resync follows, unlike the other buttons.
            var result = MineNetServices.get().highlightOpenedContainerGroup();
            client.player.sendSystemMessage(result);
        }).bounds(x + 106, y + 134, w - 106, 16).build();
        highlightGroup.active = services.isOpenedContainerRegistered();
        this.addRenderableWidget(minenet$registeredOnly(highlightGroup));

        Button todoButton = Button.builder(Component.literal("Projects"), button ->
                ChestNetCompat.setScreen(Minecraft.getInstance(), new ProjectBindScreen(this, MineNetServices.get()))
        ).bounds(x, y + 176, w, 16).build();
        todoButton.active = services.isOpenedContainerRegistered();
        this.addRenderableWidget(minenet$registeredOnly(todoButton));

        // The request row fits the panel width. For example, at rw = 136 the buttons sit at
        // offsets 0, 34, 68 and 108, and the all button gets 136 - 108 = 28 px; at rw = 156 it
        // gets 48 px.
        int rx = minenet$panelX();
        int rw = minenet$panelW();
        int ry = minenet$requestControlsY();
        minenet$request32Button = Button.builder(Component.literal("32"), b -> minenet$requestPinned(32)).bounds(rx, ry, 30, 16).build();
        minenet$request64Button = Button.builder(Component.literal("64"), b -> minenet$requestPinned(64)).bounds(rx + 34, ry, 30, 16).build();
        minenet$request128Button = Button.builder(Component.literal("128"), b -> minenet$requestPinned(128)).bounds(rx + 68, ry, 36, 16).build();
        // The all button passes -1 to requestPinned in place of a count.
        minenet$requestAllButton = Button.builder(Component.literal("all"), b -> minenet$requestPinned(-1)).bounds(rx + 108, ry, rw - 108, 16).build();
        this.addRenderableWidget(minenet$registeredOnly(minenet$request32Button));
        this.addRenderableWidget(minenet$registeredOnly(minenet$request64Button));
        this.addRenderableWidget(minenet$registeredOnly(minenet$request128Button));
        this.addRenderableWidget(minenet$registeredOnly(minenet$requestAllButton));

        // The custom amount is read only when the request button is pressed, through customAmount.
        minenet$requestAmountBox = new EditBox(this.font, rx, ry + 19, 62, 16, Component.literal("ChestNet request amount"));
        minenet$requestAmountBox.setHint(Component.literal(MineNetI18n.t(services.config(), "chest.custom")));
        this.addRenderableWidget(minenet$registeredOnly(minenet$requestAmountBox));
        minenet$requestCustomButton = Button.builder(Component.literal(MineNetI18n.t(services.config(), "chest.request")), b -> minenet$requestPinned(minenet$customAmount())).bounds(rx + 66, ry + 19, rw - 66, 16).build();
        this.addRenderableWidget(minenet$registeredOnly(minenet$requestCustomButton));

        // The arrow buttons sit at the right end of the list header and scroll one row per click;
        // the mouse wheel scrolls two.
        this.addRenderableWidget(minenet$registeredOnly(Button.builder(Component.literal("▲"), b -> minenet$scrollItems(-1)).bounds(rx + rw - 36, minenet$listY(), 16, 16).build()));
        this.addRenderableWidget(minenet$registeredOnly(Button.builder(Component.literal("▼"), b -> minenet$scrollItems(1)).bounds(rx + rw - 18, minenet$listY(), 16, 16).build()));

        // Applies the registration-dependent visibility and the pinned-item enabling to everything
        // created above.
        minenet$syncButtons();
    }

    /**
     * Draws after the vanilla screen content. An unregistered container gets only the small
     * not-linked panel; a registered one gets a preview snapshot rebuilt every frame.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void minenet$renderContainerMiniList(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) return;
        MineNetServices services = MineNetServices.get();
        if (!services.config().enabled()) return;
        if (!services.hasOpenedContainerTarget()) return;
        if (!services.isOpenedContainerRegistered()) {
            minenet$renderUnregisteredPanel(g);
            return;
        }
        StorageModels.ContainerSnapshot snapshot = services.createOpenedContainerPreview(this.menu, client.player.getInventory());
        if (snapshot == null) return;
        // The item count can shrink between frames, for example after a request, so the offset is
        // clamped before any row is drawn.
        minenet$clampScroll(snapshot);

        int x = minenet$panelX();
        int y = minenet$panelY();
        int w = minenet$panelW();
        int panelH = minenet$panelH();
        int color = services.openedContainerGroupColor();

        // The frame colour follows the container's group colour. The panel spans from panelY to
        // panelY + panelH, with a 2 px margin on three sides.
        g.fill(x - 2, y - 2, x + w + 2, y + panelH, 0x30101018);
        g.outline(x - 2, y - 2, w + 4, panelH + 2, color);
        g.text(this.font, MineNetI18n.t(services.config(), "chest.items"), x + 6, y + 4, 0xFF9FDFFF, true);
        minenet$renderPinnedItem(g, snapshot, x, minenet$pinnedY(), w, color);
        // List height example: at screen height 240, panelH = 232 and listY = 116, so h = 4 + 232
        // - 116 - 4 = 116, which gives (116 - 20) / 17 = 5 visible rows.
        minenet$renderMiniItems(g, snapshot, mouseX, mouseY, x, minenet$listY(), w, Math.max(42, y + panelH - minenet$listY() - 4), color);
        minenet$renderSearchedItemSlots(g, services, client);
        // The controls panel is drawn last, so it lies over anything it overlaps.
        minenet$renderControlsPanel(g, services);
    }


    /**
     * Runs before vanilla click handling; setting the return value to true stops the vanilla slot
     * and widget handling for that click. The checks go in order: group menu, then item rows, then
     * the pinned card; any other click falls through.
     */
    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void minenet$mouseClicked(MouseButtonEvent click, boolean doubleClick, CallbackInfoReturnable<Boolean> cir) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) return;
        MineNetServices services = MineNetServices.get();
        if (!services.config().enabled()) return;
        if (!services.hasOpenedContainerTarget()) return;
        if (!services.isOpenedContainerRegistered()) return;

        double mouseX = click.x();
        double mouseY = click.y();
        // handleGroupMenuClick returns true for every click inside the menu bounds, so the widgets
        // beneath the open menu do not receive those clicks.
        if (minenet$groupMenuOpen && minenet$handleGroupMenuClick(mouseX, mouseY)) {
            minenet$syncButtons();
            cir.setReturnValue(true);
            return;
        }
        StorageModels.ContainerSnapshot snapshot = services.createOpenedContainerPreview(this.menu, client.player.getInventory());
        if (snapshot == null) return;
        StorageModels.ItemEntry clickedItem = minenet$itemAt(snapshot, mouseX, mouseY);
        // Clicking a row pins that item; the request buttons are enabled through syncButtons.
        if (clickedItem != null) {
            Component result = services.setOpenedContainerPinnedItem(clickedItem.id());
            client.player.sendSystemMessage(result);
            minenet$syncButtons();
            cir.setReturnValue(true);
            return;
        }
        // Clicking the pinned card is a shortcut for requesting 64 of the pinned item. With
        // nothing pinned, the click is not consumed.
        if (minenet$isInsidePinnedCard(mouseX, mouseY)) {
            String pinned = services.openedContainerPinnedItem();
            if (pinned != null && !pinned.isBlank()) {
                minenet$requestPinned(64);
                cir.setReturnValue(true);
            }
        }
    }

    /**
     * While the group menu is open, wheel movement over it scrolls the groups; otherwise only
     * movement over the item list is consumed. Each notch moves two rows, and positive vertical
     * amounts move toward the top.
     */
    @Inject(method = "mouseScrolled", at = @At("HEAD"), cancellable = true)
    private void minenet$mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount, CallbackInfoReturnable<Boolean> cir) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) return;
        MineNetServices services = MineNetServices.get();
        if (!services.config().enabled()) return;
        if (!services.hasOpenedContainerTarget()) return;
        if (!services.isOpenedContainerRegistered()) return;
        if (minenet$groupMenuOpen) {
            int gx = minenet$controlsX();
            int gy = minenet$groupMenuY();
            int gw = minenet$controlsW();
            int gh = minenet$groupMenuH();
            if (mouseX >= gx && mouseX <= gx + gw && mouseY >= gy && mouseY <= gy + gh) {
                minenet$scrollGroups(verticalAmount > 0 ? -2 : verticalAmount < 0 ? 2 : 0);
                cir.setReturnValue(true);
                return;
            }
        }
        int x = minenet$panelX();
        int y = minenet$listY();
        int w = minenet$panelW();
        // Same list-height formula as the render and itemAt, so the scroll area matches the drawn
        // list.
        int h = Math.max(42, minenet$panelY() + minenet$panelH() - y - 4);
        if (mouseX < x || mouseX > x + w || mouseY < y || mouseY > y + h) return;
        minenet$scrollItems(verticalAmount > 0 ? -2 : verticalAmount < 0 ? 2 : 0);
        cir.setReturnValue(true);
    }

    /**
     * Runs at the head of removed, while the menu still holds the final contents, so a registered
     * container's last state is stored before the target is cleared.
     */
    @Inject(method = "removed", at = @At("HEAD"))
    private void minenet$refreshWhenClosed(CallbackInfo ci) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) return;
        MineNetServices services = MineNetServices.get();
        boolean hadTarget = services.hasOpenedContainerTarget();
        if (hadTarget && services.isOpenedContainerRegistered()) {
            services.refreshOpenedContainer(this.menu, client.player.getInventory(), true);
        }
        // Drop the target so it does not carry over to the next opened container.
        if (hadTarget) services.clearOpenedContainerTarget();
    }


    /**
     * Returns its argument so a widget can be registered and tracked in one inline expression.
     */
    @Unique
    private <T extends AbstractWidget> T minenet$registeredOnly(T widget) {
        minenet$registeredOnlyWidgets.add(widget);
        return widget;
    }

    /**
     * The not-linked panel is a fixed 64 px tall box at the top of the controls column. The
     * vanilla style option swaps the dark translucent look for a grey, white-bordered one.
     */
    @Unique
    private void minenet$renderUnregisteredPanel(GuiGraphicsExtractor g) {
        MineNetServices services = MineNetServices.get();
        boolean vanillaStyle = services.config().vanillaMenuStyle();
        int x = minenet$controlsX();
        int y = minenet$controlsY();
        int w = minenet$controlsW();
        g.fill(x - 2, y - 2, x + w + 2, y + 62, vanillaStyle ? 0xE0C6C6C6 : 0x70101018);
        g.outline(x - 2, y - 2, w + 4, 64, vanillaStyle ? 0xFF2F2F2F : 0xFF6EE7FF);
        if (vanillaStyle) g.outline(x - 1, y - 1, w + 2, 62, 0xFFFFFFFF);
        g.text(this.font, "ChestNet", x + 6, y + 4, vanillaStyle ? 0xFF404040 : 0xFF9FDFFF, !vanillaStyle);
        g.text(this.font, MineNetI18n.t(services.config(), "chest.notLinked"), x + 6, y + 40, vanillaStyle ? 0xFF555555 : 0xFFBFC7D5, !vanillaStyle);
    }

    /**
     * Height comes from controlsH. The info area at y + 152 shows project title and progress when
     * a project is bound; otherwise it shows groups and tags. An open group menu replaces that
     * area entirely.
     */
    @Unique
    private void minenet$renderControlsPanel(GuiGraphicsExtractor g, MineNetServices services) {
        int x = minenet$controlsX();
        int y = minenet$controlsY();
        int w = minenet$controlsW();
        int h = minenet$controlsH();
        int color = services.openedContainerGroupColor();
        boolean vanillaStyle = services.config().vanillaMenuStyle();
        g.fill(x - 2, y - 2, x + w + 2, y + h, vanillaStyle ? 0xE0C6C6C6 : 0x30101018);
        g.outline(x - 2, y - 2, w + 4, h + 2, vanillaStyle ? 0xFF2F2F2F : color);
        if (vanillaStyle) g.outline(x - 1, y - 1, w + 2, h, 0xFFFFFFFF);
        g.text(this.font, MineNetI18n.t(services.config(), "chest.controls"), x + 6, y + 4, vanillaStyle ? 0xFF404040 : 0xFF9FDFFF, !vanillaStyle);
        if (minenet$groupMenuOpen) {
            minenet$renderGroupMenu(g, services, x, minenet$groupMenuY(), w, minenet$groupMenuH());
            return;
        }

        g.fill(x + 3, y + 152, x + w - 3, y + h - 4, vanillaStyle ? 0xFFE0E0E0 : 0x80101018);
        String project = services.openedContainerProjectTitle();
        if (!project.isBlank()) {
            g.text(this.font, "Project: " + minenet$trimToWidth(project, Math.max(42, w - 62)), x + 6, y + 156, vanillaStyle ? 0xFF305030 : 0xFF9FFF9F, !vanillaStyle);
            g.text(this.font, "Progress: " + services.openedContainerProjectProgressText(), x + 6, y + 168, vanillaStyle ? 0xFF5A4A20 : 0xFFFFF0A0, !vanillaStyle);
            int barX = x + 6;
            int barY = y + 181;
            int barW = Math.max(20, w - 12);
            // The percentage is clamped to 0..100 before it sizes the bar. For example, w = 164
            // gives barW = 152, and 50% fills 76 px; at 100% and above the fill turns green.
            int percent = Math.max(0, Math.min(100, services.openedContainerProjectPercent()));
            g.fill(barX, barY, barX + barW, barY + 5, 0xFF24242C);
            g.fill(barX, barY, barX + (barW * percent / 100), barY + 5, percent >= 100 ? 0xFF40D060 : 0xFFE0C040);
            g.outline(barX, barY, barW, 5, 0xFF555566);
            return;
        }

        g.text(this.font, MineNetI18n.t(services.config(), "chest.group") + ": " + minenet$trimToWidth(services.openedContainerGroupsText(), Math.max(42, w - 62)), x + 6, y + 156, vanillaStyle ? 0xFF5A4A20 : 0xFFFFF0A0, !vanillaStyle);
        Set<String> tags = services.openedContainerTags();
        // An empty tag set is shown as "-"; otherwise the tags are joined with commas and trimmed
        // to the panel width.
        String tagText = tags.isEmpty() ? "-" : String.join(", ", tags);
        g.text(this.font, "Tags: " + minenet$trimToWidth(tagText, Math.max(42, w - 52)), x + 6, y + 168, vanillaStyle ? 0xFF555555 : 0xFFBFC7D5, !vanillaStyle);
    }


    /**
     * Outlines slots whose item id is in the highlighter's set for this container's key. Slots
     * belonging to the player inventory are skipped, so only the container's own slots are marked.
     */
    @Unique
    private void minenet$renderSearchedItemSlots(GuiGraphicsExtractor g, MineNetServices services, Minecraft client) {
        if (client == null || client.player == null || this.menu == null) return;
        if (services.openedContainerTarget() == null) return;
        String containerKey = services.openedContainerTarget().key();
        Set<String> highlightedIds = services.highlighter().itemIdsForContainer(containerKey);
        if (highlightedIds.isEmpty()) return;

        for (Slot slot : this.menu.slots) {
            if (slot == null) continue;
            // Any exception thrown by the container comparison is ignored, and the slot is still
            // considered.
            try {
                if (slot.container == client.player.getInventory()) continue;
            } catch (Throwable ignored) {
            }
            if (!slot.hasItem()) continue;
            String id = minenet$stackId(slot.getItem());
            if (!highlightedIds.contains(id)) continue;

            // Slot coordinates are relative to the container background and are read by
            // reflection; an unreadable field gives 0.
            int sx = this.leftPos + minenet$slotX(slot);
            int sy = this.topPos + minenet$slotY(slot);
            boolean vanillaStyle = services.config().vanillaMenuStyle();
            // The clean style draws an 18x18 outline exactly on the slot. The other style draws a
            // filled glow 2 px beyond the slot plus an extra outer ring 3 px beyond.
            if (services.config().cleanSlotHighlight()) {
                g.fill(sx + 1, sy + 1, sx + 17, sy + 17, vanillaStyle ? 0x18404040 : 0x22FFF060);
                g.outline(sx, sy, 18, 18, vanillaStyle ? 0xFF2F2F2F : 0xFFFFF060);
                if (vanillaStyle) g.outline(sx + 1, sy + 1, 16, 16, 0xFFFFFFFF);
                continue;
            }
            g.fill(sx - 2, sy - 2, sx + 18, sy + 18, 0x88FFF060);
            g.outline(sx - 2, sy - 2, 20, 20, 0xFFFFF060);
            g.outline(sx - 3, sy - 3, 22, 22, 0xAA40FF80);
        }
    }

    /**
     * Gives the item's registry key as a string such as minecraft:stone, the same form as the
     * highlighted ids. An empty stack or a failed lookup gives an empty string, which does not
     * match real ids.
     */
    @Unique
    private String minenet$stackId(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return "";
        try {
            return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    @Unique
    private int minenet$slotX(Slot slot) {
        // Each name is tried in order, and the first one holding a number wins.
        Integer value = minenet$intField(slot, "x", "xPos", "field_7871");
        return value == null ? 0 : value;
    }

    @Unique
    private int minenet$slotY(Slot slot) {
        Integer value = minenet$intField(slot, "y", "yPos", "field_7872");
        return value == null ? 0 : value;
    }

    /**
     * For each name, first tries a public field, inherited ones included, then a field declared on
     * the runtime class itself. Every failure is swallowed, and null is returned only when no name
     * yields a Number.
     */
    @Unique
    private Integer minenet$intField(Object target, String... names) {
        if (target == null) return null;
        Class<?> cls = target.getClass();
        for (String name : names) {
            try {
                Field field = cls.getField(name);
                field.setAccessible(true);
                Object value = field.get(target);
                if (value instanceof Number number) return number.intValue();
            } catch (Throwable ignored) {
            }
            try {
                Field field = cls.getDeclaredField(name);
                field.setAccessible(true);
                Object value = field.get(target);
                if (value instanceof Number number) return number.intValue();
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * The card is 42 px tall; isInsidePinnedCard uses the same height for clicks.
     */
    @Unique
    private void minenet$renderPinnedItem(GuiGraphicsExtractor g, StorageModels.ContainerSnapshot snapshot, int x, int y, int w, int color) {
        MineNetServices services = MineNetServices.get();
        String pinned = services.openedContainerPinnedItem();
        StorageModels.ItemEntry item = minenet$itemById(snapshot, pinned);
        boolean vanillaStyle = services.config().vanillaMenuStyle();
        g.fill(x, y, x + w, y + 42, vanillaStyle ? 0xFFE0E0E0 : 0xA014141C);
        g.outline(x, y, w, 42, vanillaStyle ? 0xFF707070 : color);
        g.text(this.font, MineNetI18n.t(services.config(), "chest.displayed"), x + 6, y + 4, vanillaStyle ? 0xFF505050 : 0xFFBFC7D5, !vanillaStyle);
        // The hint is shown both when nothing is pinned and when the pinned id is absent from the
        // current snapshot.
        if (item == null) {
            g.text(this.font, MineNetI18n.t(services.config(), "chest.clickItem"), x + 8, y + 22, vanillaStyle ? 0xFF666666 : 0xFFAAAAAA, !vanillaStyle);
            return;
        }

        if (!item.stack().isEmpty()) {
            g.item(item.stack(), x + 7, y + 19);
            g.itemDecorations(this.font, item.stack(), x + 7, y + 19);
        }
        g.text(this.font, minenet$trimToWidth(item.name(), w - 50), x + 29, y + 17, vanillaStyle ? 0xFF303030 : 0xFFFFFFFF, !vanillaStyle);
        g.text(this.font, "x" + item.count(), x + 29, y + 29, vanillaStyle ? 0xFF5A4A20 : 0xFFFFF0A0, !vanillaStyle);
    }

    /**
     * The header takes 18 px, then come 17 px rows from the scroll offset. Row stripes alternate
     * by visible position rather than by item index, so they stay put while scrolling.
     */
    @Unique
    private void minenet$renderMiniItems(GuiGraphicsExtractor g, StorageModels.ContainerSnapshot snapshot, int mouseX, int mouseY, int x, int y, int w, int h, int color) {
        List<StorageModels.ItemEntry> items = snapshot.items();
        int headerH = 18;
        int rowH = minenet$rowH();
        int rows = minenet$visibleRows(h);
        int listTop = y + headerH;
        MineNetServices services = MineNetServices.get();
        boolean vanillaStyle = services.config().vanillaMenuStyle();
        g.fill(x, y, x + w, y + h, vanillaStyle ? 0xFFE0E0E0 : 0xA0101018);
        g.outline(x, y, w, h, vanillaStyle ? 0xFF707070 : color);
        g.text(this.font, MineNetI18n.t(services.config(), "chest.items"), x + 6, y + 5, vanillaStyle ? 0xFF404040 : 0xFF9FDFFF, !vanillaStyle);
        if (minenet$containerUnregistered()) {
            g.text(this.font, MineNetI18n.t(services.config(), "chest.notLinked"), x + 8, listTop + 6, vanillaStyle ? 0xFF666666 : 0xFFAAAAAA, !vanillaStyle);
        } else if (items.isEmpty()) {
            g.text(this.font, MineNetI18n.t(services.config(), "chest.empty"), x + 8, listTop + 6, vanillaStyle ? 0xFF666666 : 0xFFAAAAAA, !vanillaStyle);
        }

        // For example, with offset 3, 5 rows and 7 items, end = 7, so items 3 to 6 are drawn in
        // visible slots 0 to 3.
        int end = Math.min(items.size(), minenet$itemScrollOffset + rows);
        int visible = 0;
        String pinned = MineNetServices.get().openedContainerPinnedItem();
        for (int i = minenet$itemScrollOffset; i < end; i++, visible++) {
            StorageModels.ItemEntry item = items.get(i);
            int rowY = listTop + visible * rowH;
            boolean hover = mouseX >= x + 3 && mouseX <= x + w - 3 && mouseY >= rowY && mouseY <= rowY + rowH - 1;
            boolean selected = item.id().equals(pinned);
            // Background priority: the pinned row first, then the hovered row, then the
            // alternating stripe.
            int rowBg = vanillaStyle ? (selected ? 0xFFFFFFFF : hover ? 0xFFF3F3F3 : visible % 2 == 0 ? 0xFFD7D7D7 : 0xFFE6E6E6) : (selected ? 0x665EEA7A : hover ? 0x6636E7FF : visible % 2 == 0 ? 0x3A22222A : 0x2D1B1B22);
            g.fill(x + 3, rowY, x + w - 3, rowY + rowH - 1, rowBg);
            if (!item.stack().isEmpty()) {
                g.item(item.stack(), x + 6, rowY + 1);
                g.itemDecorations(this.font, item.stack(), x + 6, rowY + 1);
            }
            // Width w - 76 leaves room for the 16 px icon on the left and the count text at w - 44
            // on the right; the pinned row gets a star prefix.
            String text = minenet$trimToWidth((selected ? "★ " : "") + item.name(), w - 76);
            g.text(this.font, text, x + 27, rowY + 4, vanillaStyle ? (selected ? 0xFF5A4A20 : 0xFF303030) : (selected ? 0xFFFFF0A0 : 0xFFE8E8E8), !vanillaStyle);
            g.text(this.font, "x" + item.count(), x + w - 44, rowY + 4, vanillaStyle ? 0xFF5A4A20 : 0xFFFFF0A0, !vanillaStyle);
        }

        // The scrollbar appears only when items overflow. With 20 items and 5 rows: barH = 85,
        // thumbH = max(12, 85 * 5 / 20) = 21, max = 15, and at offset 15 thumbY = barY + 64 * 15 /
        // 15, so the thumb ends at the bar bottom. The counter reads 16-20/20.
        if (items.size() > rows) {
            int max = Math.max(1, items.size() - rows);
            int barX = x + w - 5;
            int barY = listTop;
            int barH = rows * rowH;
            int thumbH = Math.max(12, barH * rows / Math.max(rows, items.size()));
            int thumbY = barY + ((barH - thumbH) * minenet$itemScrollOffset / max);
            g.fill(barX, barY, barX + 3, barY + barH, vanillaStyle ? 0xFFB0B0B0 : 0x5522222A);
            g.fill(barX, thumbY, barX + 3, thumbY + thumbH, vanillaStyle ? 0xFF707070 : 0xAA6EE7FF);
            g.text(this.font, (minenet$itemScrollOffset + 1) + "-" + end + "/" + items.size(), x + 6, y + h - 10, vanillaStyle ? 0xFF606060 : 0xFFAAAAAA, !vanillaStyle);
        }
    }

    @Unique
    private boolean minenet$containerUnregistered() {
        return !MineNetServices.get().isOpenedContainerRegistered();
    }

    /**
     * Mirrors the geometry of renderMiniItems: the header is 18 px, rows are 17 px, and the same
     * height formula is used. For example, mouseY = listTop + 40 gives row 2, so the index is the
     * offset plus 2. Outside the rows, or past the last item, the result is null.
     */
    @Unique
    private StorageModels.ItemEntry minenet$itemAt(StorageModels.ContainerSnapshot snapshot, double mouseX, double mouseY) {
        int x = minenet$panelX();
        int y = minenet$listY();
        int w = minenet$panelW();
        int h = Math.max(42, minenet$panelY() + minenet$panelH() - y - 4);
        int listTop = y + 18;
        int rowH = minenet$rowH();
        int rows = minenet$visibleRows(h);
        if (mouseX < x + 3 || mouseX > x + w - 3 || mouseY < listTop || mouseY > listTop + rows * rowH) return null;
        int index = minenet$itemScrollOffset + (int) ((mouseY - listTop) / rowH);
        if (index < 0 || index >= snapshot.items().size()) return null;
        return snapshot.items().get(index);
    }

    @Unique
    private boolean minenet$isInsidePinnedCard(double mouseX, double mouseY) {
        int x = minenet$panelX();
        int y = minenet$pinnedY();
        int w = minenet$panelW();
        return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + 42;
    }

    /**
     * Linear search by exact id; a null or blank id gives null without scanning.
     */
    @Unique
    private StorageModels.ItemEntry minenet$itemById(StorageModels.ContainerSnapshot snapshot, String id) {
        if (id == null || id.isBlank()) return null;
        for (StorageModels.ItemEntry item : snapshot.items()) {
            if (item.id().equals(id)) return item;
        }
        return null;
    }

    /**
     * Always requests the currently pinned id, whatever row the user last hovered, then resyncs
     * the buttons, since the contents may have changed.
     */
    @Unique
    private void minenet$requestPinned(int amount) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) return;
        String itemId = MineNetServices.get().openedContainerPinnedItem();
        var result = MineNetServices.get().requestOpenedItem(this.menu, client.player.getInventory(), itemId, amount);
        client.player.sendSystemMessage(result);
        minenet$syncButtons();
    }

    /**
     * Text that is blank or not a number falls back to 64, and anything below 1 is raised to 1.
     * For example, "-5" gives 1 and "abc" gives 64.
     */
    @Unique
    private int minenet$customAmount() {
        if (minenet$requestAmountBox == null) return 64;
        try {
            return Math.max(1, Integer.parseInt(minenet$requestAmountBox.getValue().trim()));
        } catch (Exception ignored) {
            return 64;
        }
    }

    /**
     * Rebuilds the snapshot to learn the item count. Without a player the bound is 0, so the
     * offset resets to the top.
     */
    @Unique
    private void minenet$scrollItems(int delta) {
        Minecraft client = Minecraft.getInstance();
        StorageModels.ContainerSnapshot snapshot = client.player == null ? null : MineNetServices.get().createOpenedContainerPreview(this.menu, client.player.getInventory());
        int rows = snapshot == null ? 1 : minenet$visibleRows(Math.max(42, minenet$panelY() + minenet$panelH() - minenet$listY() - 4));
        int max = snapshot == null ? 0 : Math.max(0, snapshot.items().size() - rows);
        minenet$itemScrollOffset = Math.max(0, Math.min(max, minenet$itemScrollOffset + delta));
    }

    /**
     * Pulls the offset back into 0..items - rows. For example, with 3 items and 5 visible rows,
     * max is 0 and the list is pinned to the top.
     */
    @Unique
    private void minenet$clampScroll(StorageModels.ContainerSnapshot snapshot) {
        int rows = minenet$visibleRows(Math.max(42, minenet$panelY() + minenet$panelH() - minenet$listY() - 4));
        int max = Math.max(0, snapshot.items().size() - rows);
        if (minenet$itemScrollOffset < 0) minenet$itemScrollOffset = 0;
        if (minenet$itemScrollOffset > max) minenet$itemScrollOffset = max;
    }

    /**
     * hasPinned requires registration, so the request buttons stay off on unregistered containers
     * even if a pinned id is stored.
     */
    @Unique
    private void minenet$syncButtons() {
        MineNetServices services = MineNetServices.get();
        boolean registered = services.isOpenedContainerRegistered();
        boolean hasPinned = registered && services.openedContainerPinnedItem() != null && !services.openedContainerPinnedItem().isBlank();
        if (minenet$registerButton != null) minenet$registerButton.setMessage(minenet$buttonText(services));
        for (AbstractWidget widget : minenet$registeredOnlyWidgets) {
            widget.visible = registered;
            widget.active = registered;
        }
        if (minenet$unlinkButton != null) minenet$unlinkButton.active = registered;
        if (minenet$groupButton != null) {
            minenet$groupButton.active = registered;
            minenet$groupButton.setMessage(Component.literal(minenet$groupMenuOpen ? "Close groups" : "Groups..."));
        }
        if (minenet$colorButton != null) minenet$colorButton.active = registered;
        if (minenet$request32Button != null) minenet$request32Button.active = hasPinned;
        if (minenet$request64Button != null) minenet$request64Button.active = hasPinned;
        if (minenet$request128Button != null) minenet$request128Button.active = hasPinned;
        if (minenet$requestAllButton != null) minenet$requestAllButton.active = hasPinned;
        if (minenet$requestCustomButton != null) minenet$requestCustomButton.active = hasPinned;
    }

    /**
     * Static, since it reads only the services state; it is used both at creation and on every
     * resync.
     */
    @Unique
    private static Component minenet$buttonText(MineNetServices services) {
        return Component.literal(services.isOpenedContainerRegistered() ? MineNetI18n.t(services.config(), "chest.update") : MineNetI18n.t(services.config(), "chest.link"));
    }

    @Unique
    private static String minenet$groupText(MineNetServices services) {
        return MineNetI18n.t(services.config(), "chest.group") + ": " + services.openedContainerGroupsText();
    }


    /**
     * Lists all known groups. A typed name matching none of them, ignoring case, is prepended, so
     * a new group can be attached by clicking. Rows whose group already holds the container are
     * tinted and ticked.
     */
    @Unique
    private void minenet$renderGroupMenu(GuiGraphicsExtractor g, MineNetServices services, int x, int y, int w, int h) {
        g.fill(x + 3, y, x + w - 3, y + h, 0xB0101018);
        g.outline(x + 3, y, w - 6, h, 0xFF6EE7FF);
        g.text(this.font, "Chest groups", x + 8, y + 5, 0xFF9FDFFF, true);
        g.text(this.font, "Click = attach/detach", x + 8, y + 17, 0xFFAAAAAA, true);
        List<String> groups = new ArrayList<>(services.allGroups());
        String typed = minenet$groupBox == null ? "" : minenet$groupBox.getValue().trim();
        if (!typed.isBlank() && groups.stream().noneMatch(gp -> gp.equalsIgnoreCase(typed))) groups.add(0, typed);

        int rowTop = y + 32;
        int rowH = 17;
        // Example: controlsH 232 gives groupMenuH = max(72, 232 - 84) = 148, so (148 - 36) / 17 =
        // 6 rows.
        int rows = Math.max(1, (h - 36) / rowH);
        int max = Math.max(0, groups.size() - rows);
        // Clamped while drawing because the group list can shrink between frames.
        if (minenet$groupScrollOffset > max) minenet$groupScrollOffset = max;
        int end = Math.min(groups.size(), minenet$groupScrollOffset + rows);
        int visible = 0;
        for (int i = minenet$groupScrollOffset; i < end; i++, visible++) {
            String group = groups.get(i);
            int rowY = rowTop + visible * rowH;
            boolean in = services.openedContainerInGroup(group);
            int color = services.storageIndex().groupColor(group);
            g.fill(x + 7, rowY, x + w - 7, rowY + rowH - 1, in ? 0x665EEA7A : 0x3322222A);
            g.fill(x + 9, rowY + 3, x + 18, rowY + 12, color);
            g.outline(x + 9, rowY + 3, 9, 9, 0xFF222222);
            g.text(this.font, (in ? "✓ " : "+ ") + minenet$trimToWidth(group, w - 42), x + 22, rowY + 4, in ? 0xFFFFF0A0 : 0xFFFFFFFF, true);
        }
    }

    /**
     * Rebuilds the same list as renderGroupMenu, typed entry included, so each row index maps to
     * the group drawn there. Any click inside the bounds returns true, so it is consumed even when
     * it hits no row.
     */
    @Unique
    private boolean minenet$handleGroupMenuClick(double mouseX, double mouseY) {
        MineNetServices services = MineNetServices.get();
        int x = minenet$controlsX();
        int y = minenet$groupMenuY();
        int w = minenet$controlsW();
        int h = minenet$groupMenuH();
        if (mouseX < x + 3 || mouseX > x + w - 3 || mouseY < y || mouseY > y + h) return false;
        List<String> groups = new ArrayList<>(services.allGroups());
        String typed = minenet$groupBox == null ? "" : minenet$groupBox.getValue().trim();
        if (!typed.isBlank() && groups.stream().noneMatch(gp -> gp.equalsIgnoreCase(typed))) groups.add(0, typed);
        int rowTop = y + 32;
        int rowH = 17;
        // Clicks on the header above the first row select nothing.
        int row = mouseY < rowTop ? -1 : (int) ((mouseY - rowTop) / rowH);
        if (row < 0) return true;
        int idx = minenet$groupScrollOffset + row;
        if (idx >= 0 && idx < groups.size()) {
            // The same service call as the Add/toggle button, so clicking a row it already belongs
            // to toggles it off.
            var result = services.setOpenedContainerGroup(groups.get(idx));
            if (Minecraft.getInstance().player != null) Minecraft.getInstance().player.sendSystemMessage(result);
            return true;
        }
        return true;
    }

    /**
     * Uses the same row count formula as renderGroupMenu, but bounds the offset by the allGroups
     * size alone.
     */
    @Unique
    private void minenet$scrollGroups(int delta) {
        int rows = Math.max(1, (minenet$groupMenuH() - 36) / 17);
        int max = Math.max(0, MineNetServices.get().allGroups().size() - rows);
        minenet$groupScrollOffset = Math.max(0, Math.min(max, minenet$groupScrollOffset + delta));
    }

    /**
     * The menu starts at the group text box's row, covering the controls below it while open.
     */
    @Unique
    private int minenet$groupMenuY() { return minenet$controlsY() + 78; }

    /**
     * At least 72 px tall, enough for the 32 px header and two rows.
     */
    @Unique
    private int minenet$groupMenuH() { return Math.max(72, minenet$controlsH() - 84); }

    @Unique
    private static String minenet$nextGroup(String current) {
        List<String> groups = new ArrayList<>(MineNetServices.get().storageIndex().groups());
        if (!groups.contains("No group")) groups.add(0, "No group");
        int index = groups.indexOf(current);
        return groups.get((index + 1) % groups.size());
    }

    /**
     * One fifth of the screen width, clamped to 136..156. For example, width 640 gives 128, so
     * 136; width 960 gives 192, so 156.
     */
    @Unique
    private int minenet$panelW() {
        return Math.min(156, Math.max(136, this.width / 5));
    }

    @Unique
    private int minenet$panelX() {
        return 4;
    }

    @Unique
    private int minenet$panelY() {
        return 4;
    }

    @Unique
    private int minenet$panelH() {
        // At least 210 px, so on short screens the panel can run past the bottom edge rather than
        // squash the list.
        return Math.max(210, this.height - 8);
    }

    /**
     * Starts just below the panel's 22 px header line.
     */
    @Unique
    private int minenet$pinnedY() {
        return minenet$panelY() + 22;
    }

    /**
     * The pinned card ends at panelY + 64, so the request rows start 6 px below it and take two 16
     * px rows, at +70 and +89.
     */
    @Unique
    private int minenet$requestControlsY() {
        return minenet$panelY() + 70;
    }

    /**
     * Starts after the custom request row, which ends at panelY + 105.
     */
    @Unique
    private int minenet$listY() {
        return minenet$panelY() + 112;
    }

    /**
     * One sixth of the width, at least 140, capped at 164 below width 760 and at 176 otherwise.
     * For example, 900 gives 150, and 600 gives 100, raised to 140.
     */
    @Unique
    private int minenet$controlsW() {
        int max = this.width < 760 ? 164 : 176;
        return Math.min(max, Math.max(140, this.width / 6));
    }

    /**
     * For example, width 400: the left panel needs x >= 4 + 136 + 6 = 146, and the right edge
     * gives 400 - 140 - 4 = 256, so x = 256.
     */
    @Unique
    private int minenet$controlsX() {
        // Right edge of the screen, but never overlapping the left item panel.
        return Math.max(minenet$panelX() + minenet$panelW() + 6, this.width - minenet$controlsW() - 4);
    }

    @Unique
    private int minenet$controlsY() {
        return 4;
    }

    /**
     * Screen height minus margins, kept between 214 and 260. 214 leaves room below the projects
     * button at y + 176 for the progress bar.
     */
    @Unique
    private int minenet$controlsH() {
        return Math.min(Math.max(214, this.height - 8), 260);
    }

    @Unique
    private int minenet$rowH() {
        return 17;
    }

    /**
     * Subtracts the 18 px header plus a 2 px margin, and never returns less than one row, so
     * scroll bounds stay non-negative.
     */
    @Unique
    private int minenet$visibleRows(int listH) {
        return Math.max(1, (listH - 20) / minenet$rowH());
    }

    /**
     * Drops one character at a time until text plus "..." fits. If nothing fits, only "..." is
     * returned.
     */
    @Unique
    private String minenet$trimToWidth(String text, int maxWidth) {
        if (text == null) return "";
        if (this.font.width(text) <= maxWidth) return text;
        String out = text;
        while (!out.isEmpty() && this.font.width(out + "...") > maxWidth) out = out.substring(0, out.length() - 1);
        return out + "...";
    }
}
