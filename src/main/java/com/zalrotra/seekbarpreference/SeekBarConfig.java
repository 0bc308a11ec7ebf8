/*
 * Declares no methods; SeekBarPreference keeps a field of this type.
 */
package com.zalrotra.seekbarpreference;

public interface SeekBarConfig  {
}
