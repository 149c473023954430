/*
 * Extracts a bundled native Windows library that matches the JRE's bitness into a folder under the
 * temp directory, loads it, and exposes its process and window functions as native methods.
 * Detection runs once at class load. getInstance creates one instance and runs init before
 * returning it. deinit deletes the extracted folder.
 */
package com.telledor.ts.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class PSUtils {
	public static boolean isWindows = false;
	public static boolean isX64 = false;
	public static boolean isJreX64 = false;
	private static PSUtils instance;
	private static final String libFolderPath = System.getProperty("java.io.tmpdir") + "/psutils";

	static {
		String osName = System.getProperty("os.name");
		String arch = System.getenv("PROCESSOR_ARCHITECTURE");
		String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");
		isWindows = osName.toLowerCase().contains("windows");
		// `&&` binds tighter than `||`, so either variable ending in "64" counts; for example,
		// "x86" with PROCESSOR_ARCHITEW6432 "AMD64" gives true.
		isX64 = arch != null && arch.endsWith("64") || wow64Arch != null && wow64Arch.endsWith("64");
		// The JRE's data model picks the DLL, because a 32-bit JVM cannot load a 64-bit library.
		isJreX64 = System.getProperty("sun.arch.data.model").contains("64");
	}

	public static PSUtils getInstance(){
		// Later calls return the same instance even if loading failed, since init is never
		// retried.
		if(instance == null){
			instance = new PSUtils();
			instance.init();
		}
		return instance;
	}


  
	private void init() {
		System.out.println("Initializing PSUtils...");
		System.out.println("System version: " + (isX64 ? "x64" : "x86") + ", JRE version: "
				+ (isJreX64 ? "x64" : "x86"));
		String dllFileName;
		if (isJreX64)
			dllFileName = "PSUtils_x64.dll";
		else
			dllFileName = "PSUtils.dll";
		
		try (InputStream in = PSUtils.class.getResourceAsStream("/libs/" + dllFileName)) {

			File folderFile = new File(libFolderPath);
			if (folderFile.exists() || folderFile.mkdirs()) {
				File fileOut = new File(libFolderPath + "/" + dllFileName);

				System.out.println("Writing dll to: " + fileOut.getAbsolutePath());
				try (FileOutputStream out = new FileOutputStream(fileOut)) {
					int len = 0;
					byte buffer[] = new byte[1024];
					// available() may undercount, so read to the end.
					while ((len = in.read(buffer)) > 0) {
						out.write(buffer, 0, len);
					}
				}

				// Loading happens after try-with-resources has closed the stream, so the file is
				// fully written.
				System.load(fileOut.toString());
			} else {
				System.err.println("Cannot create temp folder.");
			}
		} catch (Exception | UnsatisfiedLinkError e) {
			System.err.println("Failed to load PSUtils DLL." + e.getMessage());
		}

	}

	public void deinit() {
		System.out.println("Uninitializing PSUtils...");
		File libDir = new File(libFolderPath);
		deleteDir(libDir);
	}

	/**
	 * Children are deleted before their parent because File.delete fails on a non-empty directory;
	 * listFiles returns null for plain files, which ends the recursion.
	 */
	private void deleteDir(File file) {
		File contents[] = file.listFiles();
		if (contents != null) {
			for (File f : contents) {
				deleteDir(f);
			}
		}
		file.delete();
	}
  
  /**
   * If the library did not load, calls throw UnsatisfiedLinkError.
   */
  public native String[] checkProcess(String processName, boolean returnHWND, boolean isDebug);
  public native int startProcess2(String commandLine, String currentDirectory, boolean hidden, boolean wait, boolean runAs);
  public native int startProcess(String commandLine, String currentDirectory, boolean wait, boolean runAs);
  public native boolean postMsg(boolean allWindows, int threadID, int msg, int wParam, long lParam);
  public native boolean postMsgByPID(int processID, int msg, int wParam, long lParam);
  public native boolean swShowHideByPID(boolean isHide, int processID);
  public native boolean toggleWindowVisibilityByPID(int processID);
  public native boolean terminateApp(int processID, int maxWaitMS);
  public native int getHwndByPID(int processID);
}
