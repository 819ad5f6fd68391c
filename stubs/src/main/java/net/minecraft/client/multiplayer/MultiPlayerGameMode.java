/*
 * Stand-in for Minecraft's MultiPlayerGameMode (stubs/): the player's use and click actions. Each use fires
 * its Fabric callback first; when that passes, using a container block opens its menu and screen, as the game
 * does. Clicks in a menu are performed at once.
 */
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.BlockHitResult;

public final class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private int nextContainerId = 1;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType clickType, Player player) {
        if (player.containerMenu.containerId == containerId) {
            // The game also sends the click to the server; this stub only runs it locally.
            player.containerMenu.clicked(slotId, button, clickType, player);
        }
    }

    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult result = UseBlockCallback.EVENT.invoker().interact(player, minecraft.level, hand, hit);
        BlockPos pos = hit.getBlockPos();
        if (result != InteractionResult.PASS || !(minecraft.level.getBlockEntity(pos) instanceof Container container)) {
            return result;
        }
        BlockState state = minecraft.level.getBlockState(pos);
        if (state.getBlock() instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE
                && minecraft.level.getBlockEntity(pos.relative(ChestBlock.getConnectedDirection(state))) instanceof Container other) {
            container = state.getValue(ChestBlock.TYPE) == ChestType.LEFT ? new CompoundContainer(container, other) : new CompoundContainer(other, container);
        }
        // The game takes the menu and its id from the server's open-screen packet; this stub
        // numbers ids locally from 1.
        ChestMenu menu = new ChestMenu(nextContainerId++, player.getInventory(), container, container.getContainerSize() / 9);
        player.containerMenu = menu;
        // The title is the block's registry id, not the container name the game shows.
        minecraft.gui.setScreen(new ContainerScreen(menu, player.getInventory(), Component.literal(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString())));
        return InteractionResult.SUCCESS;
    }

    public InteractionResult useItem(Player player, InteractionHand hand) {
        return UseItemCallback.EVENT.invoker().interact(player, minecraft.level, hand);
    }

    public InteractionResult interact(Player player, Entity target, InteractionHand hand) {
        return UseEntityCallback.EVENT.invoker().interact(player, minecraft.level, hand, target, null);
    }
}
