package com.talratia;

/**
 * This lets us know if the user as indicated they are
 * auto checkin or not and if the user auto checked in
 * with the location service or entering data
 */

public enum CheckInMode {
    // Physical address checkin
    MANUAL_ADDRESS,
    // Location based checkin
    MANUAL_LOCATION,
    // Auto physical address checkin
    AUTO_ADDRESS,
    // Auto location based checkin
    AUTO_LOCATION;

    /**
     * @return The appropriate automatic check in mode
     */
    public final CheckInMode toAuto() {
        // Auto modes fall to the default and map to themselves, so toAuto is idempotent.
        switch (this) {
            case MANUAL_ADDRESS:
                return AUTO_ADDRESS;
            case MANUAL_LOCATION:
                return AUTO_LOCATION;
            default:
                return this;
        }
    }

    /**
     * @return true if this check in mode represents an auto check in
     */
    public final boolean isAuto() {
        // True only because toAuto returns this for auto modes alone; a new constant left to the
        // default would count as auto.
        return this == toAuto();
    }

    /**
     * @return The appropriate manual check in mode
     */
    public final CheckInMode toManual() {
        switch (this) {
            case AUTO_ADDRESS:
                return MANUAL_ADDRESS;
            case AUTO_LOCATION:
                return MANUAL_LOCATION;
            default:
                return this;
        }
    }
}
