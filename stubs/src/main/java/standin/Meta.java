/* An item's meta on the stand-in server (Bukkit's ItemMeta and its kinds): its persistent data; nothing here names an item or gives it attribute modifiers or potion effects. */
package standin;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;

/**
 * Item meta that keeps only persistent data: names and attribute modifiers are always absent, and
 * the nested kinds hold book pages, stored enchantments, or no potion effects at all.
 */
public class Meta implements ItemMeta, Serializable {
    private final Data data = new Data();

    @Override
    public boolean hasDisplayName() {
        return false;
    }

    @Override
    public String getDisplayName() {
        return null;
    }

    @Override
    public boolean hasAttributeModifiers() {
        return false;
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers() {
        return ImmutableMultimap.of();
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** A book's pages. */
    public static final class Book extends Meta implements BookMeta {
        private final List<String> pages = new ArrayList<>();

        @Override
        public List<String> getPages() {
            return List.copyOf(pages);
        }

        @Override
        public void setPages(List<String> pages) {
            this.pages.clear();
            this.pages.addAll(pages);
        }
    }

    /** The enchantments an enchanted book holds. */
    public static final class StoredEnchants extends Meta implements EnchantmentStorageMeta {
        private final Map<Enchantment, Integer> stored = new LinkedHashMap<>();

        @Override
        public Map<Enchantment, Integer> getStoredEnchants() {
            return Map.copyOf(stored);
        }

        @Override
        public boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
            if (!ignoreLevelRestriction && level > enchantment.getMaxLevel()) {
                return false;
            }
            return !Integer.valueOf(level).equals(stored.put(enchantment, level));
        }
    }

    /** A potion's custom effects. */
    public static final class Potion extends Meta implements PotionMeta {
        @Override
        public List<PotionEffect> getCustomEffects() {
            return List.of();
        }
    }

    /** Values a plug-in keeps on the item, by key. */
    private static final class Data implements PersistentDataContainer, Serializable {
        private final Map<NamespacedKey, Object> values = new HashMap<>();

        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            // The type argument is ignored and the value is stored as given, whereas Bukkit
            // converts it to the type's primitive form.
            values.put(key, value);
        }

        @Override
        public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
            return type.getComplexType().isInstance(values.get(key));
        }
    }
}
