// Stand-in for the native library's storage.Disk natives: plain file reads and writes.
package com.soltato.standin;

import com.soltato.dstoolkit.storage.Disk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(Disk.class)
public class ShadowDisk {

	@Implementation
	protected static int _read(String fileName) {
		try {
			ReflectionHelpers.setStaticField(Disk.class, "readBuff", Files.readAllBytes(Paths.get(fileName)));
			return 0;
		} catch (IOException | RuntimeException e) {
			return Natives.failStatic(Disk.class, 2500, "The file can't be read. " + Natives.text(e));
		}
	}

	@Implementation
	protected static int _write(String fileName, byte[] data) {
		try {
			Files.write(Paths.get(fileName), data);
			return 0;
		} catch (IOException | RuntimeException e) {
			return Natives.failStatic(Disk.class, 2501, "The file can't be written. " + Natives.text(e));
		}
	}
}
