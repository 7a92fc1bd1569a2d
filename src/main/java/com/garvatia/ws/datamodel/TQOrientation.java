package com.garvatia.ws.datamodel;

/**
 * Constant definitions for supported device orientations
 *
 */
public enum TQOrientation {
    Portrait, Landscape, Undefined;
}
