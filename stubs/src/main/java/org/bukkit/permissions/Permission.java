// Stand-in for Paper's API: only what zChat and bStats call.
package org.bukkit.permissions;

/** A permission a plug-in declares, with who has it when nothing is set for them. */
public class Permission {

    private final String name;
    private final PermissionDefault def;

    public Permission(String name, PermissionDefault def) {
        this.name = name;
        this.def = def;
    }

    public String getName() {
        return name;
    }

    public PermissionDefault getDefault() {
        return def;
    }
}
