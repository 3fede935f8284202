/*
 * Guesses whether the user chose "Never ask again" for runtime permissions. It compares a flag
 * that setPermissionShown stores in a private SharedPreferences file with the activity's rationale
 * check. The array overload returns true as soon as any single permission is flagged.
 */
package com.alnolin.modules.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class PermissionUtil
{
    public static boolean isNeverAskAgainSelected(Activity activity, String[] requestedPermissions)
    {
        for (String requestedPermission : requestedPermissions)
        {
            if (isNeverAskAgainSelected(activity, requestedPermission))
            {
                return true;
            }
        }

        return false;
    }

    public static boolean isNeverAskAgainSelected(Activity activity, String requestedPermission)
    {
        boolean permissionHasBeenShown = getPermissionShown(activity, requestedPermission);
        // The inequality also yields true when the stored flag is unset but a rationale is due.
        // Shown with rationale false gives true, and shown with rationale true gives false.
        boolean shouldShowRationale = activity.shouldShowRequestPermissionRationale(requestedPermission);

        // If first time shown and permission not allowed, user has NOT selected "Never ask again".
        // Or if permission shown, and not allowed, user has selected "Never ask again".
        return permissionHasBeenShown != shouldShowRationale;
    }

    public static void setPermissionShown(Context context, String permission)
    {
        SharedPreferences prefs = context.getSharedPreferences("PERMISSIONS_SHOWN", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(permission, true);
        // commit writes synchronously, so the flag is stored before the next
        // isNeverAskAgainSelected call reads it.
        editor.commit();
    }

    private static boolean getPermissionShown(Context context, String permission)
    {
        SharedPreferences prefs = context.getSharedPreferences("PERMISSIONS_SHOWN", Context.MODE_PRIVATE);
        return prefs.getBoolean(permission, false);
    }

}
