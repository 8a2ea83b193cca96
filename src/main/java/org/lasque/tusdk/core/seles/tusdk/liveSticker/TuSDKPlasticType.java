/*
 * Lists the adjustment kinds that a TuSDKPlasticArg selects, ending with a count entry.
 */
package org.lasque.tusdk.core.seles.tusdk.liveSticker;

enum TuSDKPlasticType {
    TuSDK_FOREHEAD_HEIGHT,
    TuSDK_FACE_SMALL,
    TuSDK_CHEEK_THIN,
    TuSDK_CHEEK_NARROW,
    TuSDK_CHEEKBONE_NARROW,
    TuSDK_CHEEKLOWERBONE_NARROW,
    TuSDK_BROW_THICKNESS,
    TuSDK_BROW_HEIGHT,
    TuSDK_EYE_ENLARGE,
    TuSDK_EYE_ANGLE,
    TuSDK_EYE_DISTANCE,
    TuSDK_EYE_HEIGHT,
    TuSDK_EYE_INNER_CONER,
    TuSDK_EYE_OUTER_CONER,
    TuSDK_NOSE_WIDTH,
    TuSDK_NOSE_HEIGHT,
    TuSDK_PHILTRUM_THICKNESS,
    TuSDK_MOUTH_WIDTH,
    TuSDK_MOUTH_SIZE,
    TuSDK_LIPS_THICKNESS,
    TuSDK_CHIN_THICKNESS,
    /**
     * Sits last, so its ordinal, 21, equals the number of constants above it; new constants added
     * above it keep that true.
     */
    TuSDK_PLASTIC_PARS_COUNT,
}
