/*
 * The start (stubs/, host side only): boots the stand-in client, which loads the mod through its
 * fabric.mod.json entrypoints with its mixins applied, and plays a short session as a player would, in a new
 * temporary game directory.
 */
package example;

import java.io.IOException;
import java.nio.file.Files;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.phys.BlockHitResult;

public final class ExampleSession {
    private ExampleSession() {
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("fabric.gameDir", Files.createTempDirectory("chestnet-example").toString());
        Minecraft mc = new Minecraft(FabricLoader.getInstance().getGameDir().toFile());
        mc.joinWorld("Example World", null, new ClientLevel("minecraft:overworld"));

        BlockPos chestPos = new BlockPos(2, 64, 0);
        BaseContainerBlockEntity chest = new BaseContainerBlockEntity(chestPos);
        chest.setItem(0, new ItemStack(Items.DIAMOND, 12));
        chest.setItem(1, new ItemStack(Items.IRON_INGOT, 40));
        chest.setItem(2, new ItemStack(Items.DIAMOND, 3));
        mc.level.setBlock(chestPos, Blocks.CHEST.defaultBlockState());
        mc.level.setBlockEntity(chest);
        ItemStack phone = new ItemStack(Items.BOOK);
        phone.set(DataComponents.CUSTOM_NAME, Component.literal("phone"));
        mc.player.getInventory().setItem(0, phone);

        System.out.println("> right-click the chest");
        mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND, new BlockHitResult(chestPos));
        show(mc);
        System.out.println("> press \"ChestNet: link\"");
        press(mc.gui.screen(), "ChestNet: link");
        mc.tick();
        System.out.println("> close the chest");
        mc.gui.screen().onClose();
        System.out.println("> right-click holding the book named phone");
        mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
        mc.tick();
        show(mc);
        System.out.println("Chat:");
        mc.player.chatLog().forEach(line -> System.out.println("  " + line));
        System.exit(0);
    }

    private static void show(Minecraft mc) {
        Screen screen = mc.gui.screen();
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        screen.extractRenderState(g, 0, 0, 0f);
        System.out.println("Screen " + screen.getClass().getSimpleName() + " drew:");
        for (GuiGraphicsExtractor.Drawn drawn : g.drawn()) {
            if (drawn.text() != null && !drawn.text().isBlank()) {
                System.out.println("  " + drawn.text());
            }
        }
    }

    private static void press(Screen screen, String label) {
        for (AbstractWidget widget : screen.children()) {
            if (widget.getMessage().getString().equals(label)) {
                screen.mouseClicked(new MouseButtonEvent(widget.getX() + 1, widget.getY() + 1, 0), false);
                return;
            }
        }
    }
}
