// Stand-in for Paper's API: only what zChat and bStats call.
package org.bukkit.persistence;

/**
 * The type of a value in a {@link PersistentDataContainer}: primitive {@code P} as stored,
 * complex {@code C} as used.
 */
public interface PersistentDataType<P, C> {

    PersistentDataType<Byte, Boolean> BOOLEAN = new PersistentDataType<>() {
    };
}
