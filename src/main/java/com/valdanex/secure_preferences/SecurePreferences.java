/*
 * Implements SharedPreferences over a private preferences file whose entry names and values are
 * both passed through CryptoUtils with one key. That key is derived from ANDROID_ID when the
 * object is built. Reads find an entry by decrypting every stored name and comparing it with the
 * plain key, so one plain key can match several stored names. Writes are buffered in plain text by
 * SecureEditor and turned into encrypted removes and puts only on commit or apply. A second file
 * written under a device-id-based key is read by needsPermissionToMigrate and moved across by
 * migrate. Only string reads and writes are supported; every other typed accessor and the listener
 * methods throw UnsupportedOperationException.
 */
package com.valdanex.secure_preferences;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.draradex.crypto.CryptoUtils;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SharedPreferences of strings whose keys and values are stored encrypted with CryptoUtils, under a
 * key made from the device's ANDROID_ID. Entries left by older versions under a key made from the
 * phone's device id (which needs READ_PHONE_STATE) are moved to the current key by migrate().
 */
public class SecurePreferences implements SharedPreferences {

    /**
     * The legacy file is only ever read and cleared by this class, never written.
     */
    private static final String PREFS_FILE = "secure_preferences";
    private static final String LEGACY_PREFS_FILE = "secure_preferences_device_id";

    private final Context context;
    private final SharedPreferences store;
    private final String key;

    @SuppressLint("HardwareIds")
    public SecurePreferences(Context context) {
        // Holding the application context rather than the caller's means an instance kept for a
        // long time does not keep an Activity alive.
        this.context = context.getApplicationContext();
        store = this.context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // The key is derived once here and used by every encrypt and decrypt call in this
        // instance. Entries that no longer decrypt with it are skipped by getAll and
        // storedNamesOf, so reads fall back to defaults for them.
        key = keyFrom(Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    /**
     * Turns the checked NoSuchAlgorithmException into an unchecked one, so construction or migrate
     * fails loudly instead of running without a key.
     */
    private static String keyFrom(String id) {
        try {
            return CryptoUtils.generateKey(id);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A failed encryption throws. Decryption, below, instead returns null, because reads must be
     * able to pass over entries that are not theirs.
     */
    private static String encrypt(String text, String key) {
        try {
            return CryptoUtils.encrypt(text, key);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decrypt(String text, String key) {
        try {
            return CryptoUtils.decrypt(text, key);
        } catch (UnsupportedEncodingException | RuntimeException e) {
            return null;
        }
    }

    private SharedPreferences legacyStore() {
        return context.getSharedPreferences(LEGACY_PREFS_FILE, Context.MODE_PRIVATE);
    }

    /** The stored (encrypted) names whose plain name is the given key. */
    private List<String> storedNamesOf(String plainKey) {
        List<String> names = new ArrayList<>();
        // Every call decrypts every stored name, so each lookup takes time that grows with the
        // number of entries.
        for (String storedName : store.getAll().keySet()) {
            if (plainKey.equals(decrypt(storedName, key))) {
                names.add(storedName);
            }
        }
        return names;
    }

    /**
     * True while entries written under the device-id key exist and READ_PHONE_STATE is not granted.
     */
    public boolean needsPermissionToMigrate() {
        // The result is false whenever the legacy file is empty, whether or not the permission is
        // granted.
        return !legacyStore().getAll().isEmpty()
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Re-encrypts the entries written under the device-id key with the current key; a value already
     * stored under the current key is kept. Without the device id nothing changes.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    @SuppressWarnings("deprecation")
    public void migrate() {
        SharedPreferences legacy = legacyStore();
        // Returning early means the device id is never read when there is nothing to move.
        if (legacy.getAll().isEmpty()) {
            return;
        }
        String legacyKey;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Reading the device id needs READ_PHONE_STATE. Without it a SecurityException is
            // caught and the legacy file stays untouched, so a later call can finish the move once
            // the permission is granted.
            legacyKey = keyFrom(telephonyManager.getDeviceId());
        } catch (SecurityException e) {
            Log.e("myValdanexMobile", "Cannot read the device id to migrate preferences: " + e.getMessage());
            return;
        }
        // All moved entries go through one SecureEditor, so they reach the store in a single
        // commit.
        Editor editor = edit();
        for (Map.Entry<String, ?> entry : legacy.getAll().entrySet()) {
            String name = decrypt(entry.getKey(), legacyKey);
            String value = decrypt(String.valueOf(entry.getValue()), legacyKey);
            // An entry whose name or value fails to decrypt is skipped. contains checks the store
            // as committed, so a value already under the current key wins over the legacy one.
            if (name != null && value != null && !contains(name)) {
                editor.putString(name, value);
            }
        }
        // The new entries are committed before the legacy file is cleared. Skipped entries are
        // discarded along with it.
        editor.commit();
        legacy.edit().clear().commit();
    }

    @Override
    public Map<String, ?> getAll() {
        // Names that do not decrypt are left out; a name that decrypts but whose value does not is
        // mapped to null.
        Map<String, String> all = new HashMap<>();
        for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
            String name = decrypt(entry.getKey(), key);
            if (name != null) {
                all.put(name, decrypt(String.valueOf(entry.getValue()), key));
            }
        }
        return all;
    }

    @Override
    public String getString(String plainKey, String defValue) {
        // When several stored names decrypt to the same plain key, the first one whose value
        // decrypts is returned, in the order of the underlying map's keys.
        for (String storedName : storedNamesOf(plainKey)) {
            String value = decrypt(store.getString(storedName, null), key);
            if (value != null) {
                return value;
            }
        }
        return defValue;
    }

    @Override
    public boolean contains(String plainKey) {
        // This is true even when the value does not decrypt, in which case getString still returns
        // the default.
        return !storedNamesOf(plainKey).isEmpty();
    }

    @Override
    public Editor edit() {
        // Each call starts an empty buffer, so nothing changes until commit or apply is called on
        // it.
        return new SecureEditor();
    }

    @Override
    public Set<String> getStringSet(String plainKey, Set<String> defValues) {
        throw new UnsupportedOperationException("SecurePreferences holds strings only");
    }

    @Override
    public int getInt(String plainKey, int defValue) {
        throw new UnsupportedOperationException("SecurePreferences holds strings only");
    }

    @Override
    public long getLong(String plainKey, long defValue) {
        throw new UnsupportedOperationException("SecurePreferences holds strings only");
    }

    @Override
    public float getFloat(String plainKey, float defValue) {
        throw new UnsupportedOperationException("SecurePreferences holds strings only");
    }

    @Override
    public boolean getBoolean(String plainKey, boolean defValue) {
        throw new UnsupportedOperationException("SecurePreferences holds strings only");
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        throw new UnsupportedOperationException("SecurePreferences has no change listeners");
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        throw new UnsupportedOperationException("SecurePreferences has no change listeners");
    }

    /**
     * Holds edits as plain keys and values. storeEditor translates them into encrypted operations
     * against the current store contents.
     */
    private class SecureEditor implements Editor {
        private final Map<String, String> puts = new HashMap<>();
        private final List<String> removes = new ArrayList<>();
        private boolean clear;

        @Override
        public Editor putString(String plainKey, String value) {
            // A later put cancels an earlier remove of the same key. A null value is handled like
            // remove, as SharedPreferences does.
            removes.remove(plainKey);
            if (value == null) {
                puts.remove(plainKey);
                removes.add(plainKey);
            } else {
                puts.put(plainKey, value);
            }
            return this;
        }

        @Override
        public Editor remove(String plainKey) {
            // Dropping any pending put makes the last of put and remove for a key win.
            puts.remove(plainKey);
            removes.add(plainKey);
            return this;
        }

        @Override
        public Editor clear() {
            clear = true;
            return this;
        }

        private Editor storeEditor() {
            Editor editor = store.edit();
            // The underlying editor runs clear before its other edits regardless of call order, so
            // puts from this same batch survive it.
            if (clear) {
                editor.clear();
            }
            // Every stored name that decrypts to a removed or written key is deleted before the
            // new pair is added. A put therefore replaces the entry: a key held under two stored
            // names ends up under one.
            List<String> changed = new ArrayList<>(removes);
            changed.addAll(puts.keySet());
            for (String plainKey : changed) {
                for (String storedName : storedNamesOf(plainKey)) {
                    editor.remove(storedName);
                }
            }
            for (Map.Entry<String, String> entry : puts.entrySet()) {
                // Both name and value are encrypted with the instance key, which makes them
                // readable by storedNamesOf and getAll.
                editor.putString(encrypt(entry.getKey(), key), encrypt(entry.getValue(), key));
            }
            return editor;
        }

        @Override
        public boolean commit() {
            // The buffers are not reset afterwards, so committing the same editor again re-applies
            // the same changes against the store as it is then.
            return storeEditor().commit();
        }

        @Override
        public void apply() {
            // This builds the same edits as commit but writes them asynchronously and returns no
            // result.
            storeEditor().apply();
        }

        @Override
        public Editor putStringSet(String plainKey, Set<String> values) {
            // The remaining typed puts throw like their getters, so no non-string value can reach
            // the store.
            throw new UnsupportedOperationException("SecurePreferences holds strings only");
        }

        @Override
        public Editor putInt(String plainKey, int value) {
            throw new UnsupportedOperationException("SecurePreferences holds strings only");
        }

        @Override
        public Editor putLong(String plainKey, long value) {
            throw new UnsupportedOperationException("SecurePreferences holds strings only");
        }

        @Override
        public Editor putFloat(String plainKey, float value) {
            throw new UnsupportedOperationException("SecurePreferences holds strings only");
        }

        @Override
        public Editor putBoolean(String plainKey, boolean value) {
            throw new UnsupportedOperationException("SecurePreferences holds strings only");
        }
    }
}
