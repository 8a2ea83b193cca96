/*
 * Plain data holder that pairs a plastic type with an intensity and an enabled flag, with no logic
 * of its own.
 */
package org.lasque.tusdk.core.seles.tusdk.liveSticker;

class TuSDKPlasticArg {
    TuSDKPlasticType plasticType;
    float intensity;
    boolean enabled;
}
