/*
 * Lists the fifteen kinds of layer, from HOTSPOT to ASSETAUDIO, with no parsing helper.
 */
package com.garsatro.apdk.models.enums;

/**
 * Layer Types
 */
public enum LayerType {
    HOTSPOT,
    TEXT,
    RECTANGLE,
    IMAGE,
    VIDEO,
    AUDIO,
    EMBED,
    LAYOUT,
    NATIVETEXT,
    LABEL,
    MAPBOX,
    BARCODE,
    GOOGLEMAPS,
    ASSETVIDEO,
    ASSETAUDIO
}
