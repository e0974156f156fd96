/*
 * Holds one EffectMarker reference, which starts as null.
 */
package com.valvotia.effect;

public final class EffectHolder {
    EffectMarker marker = null;
}
