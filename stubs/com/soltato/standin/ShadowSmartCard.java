// Stand-in for the native library's storage.SmartCard natives.
package com.soltato.standin;

import com.soltato.dstoolkit.storage.SmartCard;

import org.robolectric.annotation.Implements;

@Implements(SmartCard.class)
public class ShadowSmartCard {
}
