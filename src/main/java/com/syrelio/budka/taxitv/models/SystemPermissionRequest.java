package com.syrelio.budka.taxitv.models;

/**
 * Groups a permission name, an int title id and a PermissionChecker callback whose check method
 * returns a boolean. All three are final and set together by the constructor.
 */
public class SystemPermissionRequest {
    public final String permission;
    public final int titleStringId;
    public final PermissionChecker permissionChecker;

    public interface PermissionChecker {
        boolean check();
    }

    public SystemPermissionRequest(String permission, int titleStringId, PermissionChecker permissionChecker) {
        this.permission = permission;
        this.titleStringId = titleStringId;
        this.permissionChecker = permissionChecker;
    }
}
