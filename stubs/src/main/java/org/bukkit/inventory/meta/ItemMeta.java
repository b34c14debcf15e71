/* Stand-in for Bukkit's ItemMeta: an item's persistent data; nothing on the stand-in server names an item or gives it attribute modifiers. */
package org.bukkit.inventory.meta;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.io.Serializable;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Serializable {
    private final PersistentDataContainer data = new PersistentDataContainer();

    public boolean hasDisplayName() {
        return false;
    }

    public String getDisplayName() {
        return null;
    }

    public boolean hasAttributeModifiers() {
        return false;
    }

    public Multimap<Attribute, AttributeModifier> getAttributeModifiers() {
        return ImmutableMultimap.of();
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }
}
