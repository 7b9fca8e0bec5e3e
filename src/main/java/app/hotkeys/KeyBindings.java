/*
 * Maps hotkey slots to key codes, fires a slot when its key arrives, and mirrors the bindings into
 * interface labels. boundKeys holds, per slot, a code from defaultKeys or -1 for unbound. bindKey
 * keeps a code in one slot and saves settings, triggerKey looks codes up, and refreshLabels
 * redraws them once widgets exist.
 */
package app.hotkeys;

import app.Client;
import app.Config;
import app.render.Widget;
import settings.SettingsIO;

public final class KeyBindings {

    public static final String[] keyLabels = new String[]{
        "None", "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10", "F11", "F12", "Esc"
    };

    /**
     * Parallel to keyLabels: option i holds the code for label i, and -1 means no key.
     */
    private static int[] defaultKeys = {-1, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121,
        122, 123, 27};

    public static int[] boundKeys;

    static {
        initDefaults();
    }

    public static void initDefaults() {
        boundKeys = new int[] {
            116, -1, -1, 112, 113, 114, 115, 117, 118, 119, 120,
            121, 122, 123
        };
        Config.hotkeysEnabled = true;
    }

    public static void bindKey(int index, int keyIndex) {
        int slot = index;
        int option = keyIndex;

        // A key can only be bound to one slot, so clear it from any other slot first
        for (int i = 0; i < boundKeys.length; ++i) {
            // Unbound slots are skipped, so choosing None never clears others. With the defaults,
            // binding F1 (option 1, code 112) to slot 0 clears slot 3 and sets widget 53018 to
            // None.
            if (defaultKeys[option] != boundKeys[i] || i == slot || boundKeys[i] == -1) {
                continue;
            }
            boundKeys[i] = -1;
            (Widget.widgets[53009 + 3 * i]).label.setText("None");
        }
        boundKeys[index] = defaultKeys[keyIndex];
        SettingsIO.saveSettings();
    }

    public static boolean triggerKey(int key) {
        // Fires only the lowest slot holding this code.
        for (int i = 0; i < boundKeys.length; ++i) {
            if (key != boundKeys[i]) {
                continue;
            }
            Client.fireHotkey(i);
            return true;
        }
        return false;
    }

    /**
     * Writes the bindings into the keybinding interface once the interfaces are loaded.
     */
    public static void refreshLabels() {
        if (Widget.widgets == null) {
            return;
        }
        for (int i = 0; i < keyLabels.length; ++i) {
            int key = boundKeys[i];
            String s = "None";
            if (key == 27) {
                s = "Esc";
            } else if (key >= 0) {
                // Key codes 112..123 are F1..F12
                int j = key - 111;
                if (j >= 0) {
                    s = keyLabels[j];
                }
            }
            (Widget.widgets[53009 + 3 * i]).label.setText(s);
        }
        (Widget.widgets[53006]).selected = Config.hotkeysEnabled;
    }
}
