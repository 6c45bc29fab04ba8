package mapping;

import com.bellarex.customgamepad.common.mapping.GamepadMappingInput;

import java.util.List;

/**
 * One input of a mapping profile with the key codes bound to it (two codes for a pair held
 * together).
 */
public final class MappingEntry {
    public final List<Integer> codes;
    public final GamepadMappingInput input;

    public MappingEntry(List<Integer> codes, GamepadMappingInput input) {
        this.codes = codes;
        this.input = input;
    }
}
