/*
 * An empty final class with no fields or methods.
 */
package com.valvotia.effect;

public final class EffectMarker {
}
