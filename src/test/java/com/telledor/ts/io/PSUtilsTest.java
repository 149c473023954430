/*
 * Checks that PSUtils is a singleton whose creation leaves the DLL matching the JRE's bitness in a
 * psutils temp folder that deinit deletes, and that both bundled DLLs export a JNI symbol for
 * every native method.
 */
package com.telledor.ts.io;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.*;
import java.util.Scanner;
import org.junit.Test;

public class PSUtilsTest {
	@Test
	public void initWritesDllDeinitRemovesIt() {
		PSUtils ps = PSUtils.getInstance();
		assertSame(ps, PSUtils.getInstance());
		File dir = new File(System.getProperty("java.io.tmpdir"), "psutils");
		assertTrue(new File(dir, PSUtils.isJreX64 ? "PSUtils_x64.dll" : "PSUtils.dll").isFile());
		ps.deinit();
		// The whole folder must be gone, not just the DLL.
		assertFalse(dir.exists());
	}

	// Export names stand between NULs, so a missing one or one with @N fails.
	@Test
	public void dllsExportEveryNativeMethod() {
		for (String dll : new String[] { "PSUtils.dll", "PSUtils_x64.dll" }) {
			// ISO-8859-1 maps each byte to one char, and the \A delimiter reads the whole binary
			// as one token.
			String text = new Scanner(getClass().getResourceAsStream("/libs/" + dll), "ISO-8859-1").useDelimiter("\\A").next();
			for (Method m : PSUtils.class.getDeclaredMethods())
				if (Modifier.isNative(m.getModifiers()))
					assertTrue(dll + m, text.contains("\0Java_com_telledor_ts_io_PSUtils_" + m.getName() + "\0"));
		}
	}
}
