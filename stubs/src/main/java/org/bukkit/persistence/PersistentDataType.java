/* Stand-in for Bukkit's PersistentDataType: the type of a value kept in a PersistentDataContainer. */
package org.bukkit.persistence;

public final class PersistentDataType<P, C> {
    public static final PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>(Byte.class);

    final Class<C> type;

    private PersistentDataType(Class<C> type) {
        this.type = type;
    }
}
