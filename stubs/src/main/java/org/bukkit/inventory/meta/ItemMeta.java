/* Stand-in for Bukkit's ItemMeta: an item's display name, attribute modifiers and persistent data. */
package org.bukkit.inventory.meta;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import java.io.Serializable;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Serializable {
    private final Multimap<Attribute, AttributeModifier> modifiers = ArrayListMultimap.create();
    private final PersistentDataContainer data = new PersistentDataContainer();
    private String displayName;

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        displayName = name;
    }

    public boolean hasAttributeModifiers() {
        return !modifiers.isEmpty();
    }

    public Multimap<Attribute, AttributeModifier> getAttributeModifiers() {
        return modifiers;
    }

    public boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier) {
        return modifiers.put(attribute, modifier);
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }
}
