// Stand-in for the Java side of the Unity permission plugin: the permissions it asks for and
// whether each is granted, which the plugin fills in when Unity requests them.
package net.nuna;

import java.util.HashMap;
import java.util.Map;

public class PermissionManager {

    public static String[] mPermissionStr = new String[0];

    public static Map<String, Boolean> perms = new HashMap<>();
}
