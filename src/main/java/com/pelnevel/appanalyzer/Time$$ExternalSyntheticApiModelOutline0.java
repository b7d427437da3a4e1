/*
 * Declares an empty public final class with no fields or methods.
 */
package com.pelnevel.appanalyzer;

public final class Time$$ExternalSyntheticApiModelOutline0 {
}
