/*
 * Declares a final class with only an empty public constructor, so it holds no state.
 */
package com.google.android.gms.measurement.internal;

public final class StaticInterfaceCallHelper
{
    public StaticInterfaceCallHelper()
    {
    }
}
