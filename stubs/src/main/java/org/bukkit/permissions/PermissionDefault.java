// Stand-in for Paper's API: only what zChat and bStats call.
package org.bukkit.permissions;

/** Who holds a permission by default: everyone, no one, operators, or everyone but operators. */
public enum PermissionDefault {
    TRUE,
    FALSE,
    OP,
    NOT_OP;

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }
}
