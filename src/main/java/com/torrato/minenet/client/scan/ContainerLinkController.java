package com.torrato.minenet.client.scan;

import com.torrato.minenet.client.core.MineNetServices;
import com.torrato.minenet.client.core.PendingTarget;

import java.util.List;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

/**
 * Tells the services which container the player is opening, so its screen can offer the ChestNet panel.
 */
public final class ContainerLinkController {
    private final MineNetServices services;

    public ContainerLinkController(final MineNetServices services) {
        this.services = services;
    }

    public void register() {
        // Every path returns PASS, so the click goes on as usual and this only records the target.
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            // The callback also fires on the integrated server's side, which is skipped here.
            if (!world.isClientSide() || !services.enabled() || hitResult == null) {
                return InteractionResult.PASS;
            }

            final BlockPos pos = hitResult.getBlockPos();
            // Ender chests have no container block entity: their contents belong to each player.
            if (!(world.getBlockEntity(pos) instanceof Container)) {
                return InteractionResult.PASS;
            }

            final BlockState state = world.getBlockState(pos);
            // A single container is keyed and linked by its own position alone.
            List<BlockPos> linkedPositions = List.of(pos);
            if (state.getBlock() instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
                // Both halves are one entry, keyed by the left half whichever half was clicked.
                final BlockPos other = pos.relative(ChestBlock.getConnectedDirection(state));
                // Clicking the RIGHT half gives [other, pos], so index 0 is always the LEFT half.
                linkedPositions = state.getValue(ChestBlock.TYPE) == ChestType.LEFT ? List.of(pos, other) : List.of(other, pos);
            }

            // The key is the dimension id, the first linked position and the block's registry id.
            services.rememberOpenedContainer(new PendingTarget(
                    world.dimension().identifier().toString(),
                    linkedPositions.get(0),
                    BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(),
                    linkedPositions
            ));
            return InteractionResult.PASS;
        });
    }
}
