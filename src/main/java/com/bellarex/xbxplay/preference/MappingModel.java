/*
 * Snapshot of one controller mapping profile: a descriptor, a profile name and three maps from
 * GamepadMappingInput to integer codes. The constructor copies each map, so later changes to the
 * caller's maps do not reach the model.
 */
package com.bellarex.xbxplay.preference;

import com.bellarex.customgamepad.common.mapping.GamepadMappingInput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MappingModel {
    private final String descriptor;
    private final String mappingProfileName;
    private final Map<GamepadMappingInput, List<Integer>> buttonMappings;
    private final Map<GamepadMappingInput, Integer> dPadMappingsGenericMotion;
    private final Map<GamepadMappingInput, Integer> joystickMappingsGenericMotion;

    public MappingModel(String descriptor, String mappingProfileName, Map<GamepadMappingInput, List<Integer>> buttonMappings, Map<GamepadMappingInput, Integer> dPadMappingsGenericMotion, Map<GamepadMappingInput, Integer> joystickMappingsGenericMotion) {
        // A null descriptor becomes the empty string. The profile name is kept as given, null
        // included.
        this.descriptor = descriptor != null ? descriptor : "";
        this.mappingProfileName = mappingProfileName;
        // Null maps are not handled. Each copy helper calls entrySet on its argument and throws
        // NullPointerException.
        this.buttonMappings = deepCopyListHasMap(buttonMappings);
        this.dPadMappingsGenericMotion = deepCopyHasMap(dPadMappingsGenericMotion);
        this.joystickMappingsGenericMotion = deepCopyHasMap(joystickMappingsGenericMotion);
    }

    /**
     * Copies the entries into a new HashMap. Keys are shared, and Integer values are immutable, so
     * a one-level copy is enough.
     */
    private static HashMap<GamepadMappingInput, Integer> deepCopyHasMap(Map<GamepadMappingInput, Integer> it) {
        HashMap<GamepadMappingInput, Integer> result = new HashMap<>();

        for (Map.Entry<GamepadMappingInput, Integer> input : it.entrySet()) {
            result.put(input.getKey(), input.getValue());
        }

        return result;
    }

    /**
     * Copies each list into a new ArrayList, so the button lists are independent of the caller's.
     * For example, a key mapped to [96, 97] gets its own list holding the same two values. A null
     * list throws NullPointerException.
     */
    private static HashMap<GamepadMappingInput, List<Integer>> deepCopyListHasMap(Map<GamepadMappingInput, List<Integer>> it) {
        HashMap<GamepadMappingInput, List<Integer>> result = new HashMap<>();

        for (Map.Entry<GamepadMappingInput, List<Integer>> input : it.entrySet()) {
            result.put(input.getKey(), new ArrayList<>(input.getValue()));
        }

        return result;
    }

    /**
     * Returns the stored map itself, not a copy, so changes made through it show up in this model.
     */
    public Map<GamepadMappingInput, List<Integer>> getButtonMappings() {
        return buttonMappings;
    }

    public Map<GamepadMappingInput, Integer> getDPadMappingsGenericMotion() { return dPadMappingsGenericMotion; }

    public String getDescriptor() {
        return descriptor;
    }

    public Map<GamepadMappingInput, Integer> getJoystickMappingsGenericMotion() { return joystickMappingsGenericMotion; }

    public String getMappingProfileName() {
        return mappingProfileName;
    }
}
