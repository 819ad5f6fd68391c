/*
 * Decides whether an item stack counts as a ChestNet phone: it must be a plain, writable or
 * written book that carries a custom name of phone, chestnet or chestnet phone.
 */
package com.torrato.minenet.client.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class PhoneBook {
    private PhoneBook() {
    }

    public static boolean isPhone(ItemStack stack) {
        if (!(stack.is(Items.BOOK) || stack.is(Items.WRITABLE_BOOK) || stack.is(Items.WRITTEN_BOOK))) {
            return false;
        }
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        // A book with no custom name never qualifies.
        if (name == null) {
            return false;
        }
        // The name is trimmed and compared without regard to case, so " Phone " qualifies.
        String raw = name.getString().trim();
        return raw.equalsIgnoreCase("phone")
                || raw.equalsIgnoreCase("chestnet")
                || raw.equalsIgnoreCase("chestnet phone");
    }
}
