/*
 * Chooses which hand or hands a touchless capture uses.
 */
package com.drateria.mobilesdk.model.data.domain.datamodel;

public enum TouchlessIDHandSettings {
    LEFT_HAND_ONLY,
    RIGHT_HAND_ONLY,
    BOTH_HANDS
}
