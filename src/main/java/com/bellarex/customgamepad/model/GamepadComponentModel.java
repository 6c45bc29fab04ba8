/*
 * Counts how many of one component type are still available. decreaseAvailability and
 * increaseAvailability move the count, which always stays between zero and the initial count, and
 * the dock icon switches once the count reaches zero.
 */
package com.bellarex.customgamepad.model;

import com.bellarex.customgamepad.enumeration.GamepadComponentType;

/**
 * A component offered by the dock: how many more can be placed, its dock icons (available and
 * used up) and the scale range its view may be resized within.
 */
public class GamepadComponentModel {

    private final GamepadComponentType componentType;
    private final int initialAvailability;
    /**
     * The only mutable field; all the others are fixed at construction.
     */
    private int componentAvailability;
    private final int resourceId;
    private final int unavailableResourceId;
    private final float maxScale;
    private final float minScale;

    public GamepadComponentModel(GamepadComponentType componentType, int availability, int resourceId, int unavailableResourceId, float maxScale, float minScale) {
        this.componentType = componentType;
        this.initialAvailability = availability;
        this.componentAvailability = availability;
        this.resourceId = resourceId;
        this.unavailableResourceId = unavailableResourceId;
        this.maxScale = maxScale;
        this.minScale = minScale;
    }

    public GamepadComponentType getComponentType() {
        return componentType;
    }

    public int getComponentAvailability() {
        return componentAvailability;
    }

    public int getResourceId() {
        // With an initial count of 2, two decreases give 0 and the unavailable icon; one increase
        // brings the normal icon back.
        return componentAvailability > 0 ? resourceId : unavailableResourceId;
    }

    public float getMaxScale() {
        return maxScale;
    }

    public float getMinScale() {
        return minScale;
    }

    public void decreaseAvailability() {
        if (componentAvailability > 0) {
            componentAvailability--;
        }
    }

    public void increaseAvailability() {
        if (componentAvailability < initialAvailability) {
            componentAvailability++;
        }
    }

    public void resetAvailability() {
        componentAvailability = initialAvailability;
    }

    public boolean isPlacedOnLayout() {
        // True once at least one is taken: initial 2 with current 1 gives true, and an initial
        // count of 0 always gives false.
        return componentAvailability < initialAvailability;
    }
}
