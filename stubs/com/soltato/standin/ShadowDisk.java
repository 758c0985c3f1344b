// Stand-in for the native library's storage.Disk natives.
package com.soltato.standin;

import com.soltato.dstoolkit.storage.Disk;

import org.robolectric.annotation.Implements;

@Implements(Disk.class)
public class ShadowDisk {
}
