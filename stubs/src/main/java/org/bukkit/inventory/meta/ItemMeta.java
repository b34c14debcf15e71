/* Stand-in for Bukkit's ItemMeta: an item's name, attribute modifiers and persistent data (the stand-in's are standin.Meta). */
package org.bukkit.inventory.meta;

import com.google.common.collect.Multimap;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta {
    boolean hasDisplayName();

    String getDisplayName();

    boolean hasAttributeModifiers();

    Multimap<Attribute, AttributeModifier> getAttributeModifiers();

    PersistentDataContainer getPersistentDataContainer();
}
