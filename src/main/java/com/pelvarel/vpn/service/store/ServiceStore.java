package com.pelvarel.vpn.service.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvarel.vpn.service.model.AccessControlMode;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Settings shared by the app and the VPN service, kept in the "service" preferences file.
 * A Java class with getter/setter pairs, so Kotlin callers may use either the property form
 * (store.nodes) or the method form (store.getNodes()).
 */
public class ServiceStore {
    private static final String FILE = "service";
    private static final String KEY_ACTIVE_PROFILE = "active_profile";
    private static final String KEY_NODES = "nodes";
    private static final String KEY_ACCESS_CONTROL_MODE = "access_control_mode";
    private static final String KEY_PACKAGES = "packages";
    private static final String KEY_ACCESS_CONTROL_PACKAGES = "access_control_packages";
    private static final String KEY_YM = "ym";

    private final SharedPreferences prefs;

    public ServiceStore(Context context) {
        // Uses the application context, so a store never keeps an Activity alive.
        prefs = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** The uuid of the active profile, or null when none is active. */
    public String getActiveProfile() {
        return prefs.getString(KEY_ACTIVE_PROFILE, null);
    }

    public void setActiveProfile(String uuid) {
        if (uuid == null) {
            // null removes the key, so getActiveProfile returns null again rather than an empty
            // string.
            prefs.edit().remove(KEY_ACTIVE_PROFILE).apply();
        } else {
            // apply writes to disk in the background; reads in this process see the new value at
            // once.
            prefs.edit().putString(KEY_ACTIVE_PROFILE, uuid).apply();
        }
    }

    /**
     * The proxy groups of the active profile: a JSON array holding one JSON string per group,
     * {"name":…,"type":…,"proxies":[…]}. Empty until a profile was loaded.
     */
    public String getNodes() {
        return prefs.getString(KEY_NODES, "");
    }

    public void setNodes(String nodes) {
        // null is stored as empty, the same as the getNodes default.
        prefs.edit().putString(KEY_NODES, nodes == null ? "" : nodes).apply();
    }

    public AccessControlMode getAccessControlMode() {
        // An unknown stored name falls back to AcceptAll instead of throwing.
        String name = prefs.getString(KEY_ACCESS_CONTROL_MODE, AccessControlMode.AcceptAll.name());
        try {
            return AccessControlMode.valueOf(name);
        } catch (IllegalArgumentException e) {
            return AccessControlMode.AcceptAll;
        }
    }

    public void setAccessControlMode(AccessControlMode mode) {
        // Stored by name, so reordering the enum keeps saved values, while renaming one resets it
        // to AcceptAll.
        prefs.edit().putString(KEY_ACCESS_CONTROL_MODE, mode.name()).apply();
    }

    public Set<String> getPackages() {
        // Returns a copy, because the set handed out by SharedPreferences must not be modified.
        return copy(prefs.getStringSet(KEY_PACKAGES, null));
    }

    public void setPackages(Set<String> packages) {
        // Copied before storing, so later changes to the caller's set do not reach the
        // preferences. A null set throws.
        prefs.edit().putStringSet(KEY_PACKAGES, new HashSet<>(packages)).apply();
    }

    public Set<String> getAccessControlPackages() {
        return copy(prefs.getStringSet(KEY_ACCESS_CONTROL_PACKAGES, null));
    }

    public void setAccessControlPackages(Set<String> packages) {
        prefs.edit().putStringSet(KEY_ACCESS_CONTROL_PACKAGES, new HashSet<>(packages)).apply();
    }

    public boolean getYM() {
        return prefs.getBoolean(KEY_YM, false);
    }

    public void setYM(boolean ym) {
        prefs.edit().putBoolean(KEY_YM, ym).apply();
    }

    private static Set<String> copy(Set<String> set) {
        // A missing key gives an empty set that cannot be changed; a stored one gives a fresh
        // mutable copy.
        return set == null ? Collections.<String>emptySet() : new HashSet<>(set);
    }
}
