/*
 * Drives up to two cash drawers through a native library loaded with JNA, keeping the library
 * handle and the per-drawer inversion flags in static fields shared by every instance. A caller
 * sets the library name, then calls isLoaded, which loads the library and runs Init whenever the
 * handle is null. openDrawer and getDrawerStatus throw if no handle exists. Drawer 0 maps to the A
 * functions and any other number to the B functions.
 */
package com.belnonex.jpos.cashdrawer.TP8;

import com.belnonex.jpos.cashdrawer.FujLogger;
import com.belnonex.jpos.cashdrawer.NativeCashDrawer;
import com.sun.jna.Library;
import com.sun.jna.Native;

public class WindowsNativeCashDrawerImpl implements NativeCashDrawer
{
	/**
	 * Stays null when loading or initialization fails, so the next isLoaded call tries both again.
	 */
	private static WindowsLibrary nativeInstance;
	private static String nativeLibName = "";
	/**
	 * Indexed by drawer number, so getDrawerStatus and setDrawerStatusInverted work only for 0 or
	 * 1; any other number throws ArrayIndexOutOfBoundsException.
	 */
	private static boolean[] drawerStatusInverted = new boolean[2];

	private static final int EAPI_STATUS_SUCCESS = 0;
	private static final int EAPI_STATUS_INITIALIZED = -2;

	public static WindowsNativeCashDrawerImpl getInstance()
	{
		return new WindowsNativeCashDrawerImpl();
	}

	private WindowsNativeCashDrawerImpl()
	{
		// Because the flags are static, creating any new instance resets inversion settings made
		// through earlier instances.
		drawerStatusInverted[1] = false;
		drawerStatusInverted[0] = false;
	}

	private static void loadNativeLib()
	{
		FujLogger.LogInfo("Native: Loading native library: " + nativeLibName);

		try
		{
			// Failures are logged and leave nativeInstance null instead of propagating to the
			// caller.
			nativeInstance = Native.loadLibrary(nativeLibName, WindowsLibrary.class);
		}
		catch (UnsatisfiedLinkError e)
		{
			FujLogger.LogError(e.getMessage());
			return;
		}
		catch (Exception e)
		{
			FujLogger.LogError("Native: Error loading native library.");
			return;
		}
		FujLogger.LogInfo("Native: Loading native library successful.");
	}

	public void setNativeLibName(String libName)
	{
		nativeLibName = libName;
	}

	public boolean isLoaded()
	{
		if (nativeInstance == null)
		{
			loadNativeLib();
			// Init skips its work when loading failed and clears the handle if initialization
			// fails, so the return value reflects both steps.
			Init();
		}
		return nativeInstance != null;
	}

	public static void Init()
	{
		try
		{
			if (nativeInstance != null)
			{
				FujLogger.LogInfo("Native: Initializing EAPI Library ...");

				int initVal = nativeInstance.EApiLibInitialize();
				// EAPI_STATUS_INITIALIZED is accepted along with EAPI_STATUS_SUCCESS, so
				// initializing an already initialized library does not count as a failure.
				if ((initVal != EAPI_STATUS_SUCCESS) && (initVal != EAPI_STATUS_INITIALIZED))
				{
					FujLogger.LogError("Native: EAPI initialize failed! Error code = " + initVal);
					throw new RuntimeException("EAPI initialize failed");
				}
				FujLogger.LogInfo("Native: Initializing EAPI successful.");

				FujLogger.LogInfo("Native: Initializing cash drawer...");
				// The result is only logged; any return value is treated as success.
				initVal = nativeInstance.Xcare_CashDrawer_Init();
				FujLogger.LogInfo("Native: Xcare_CashDrawer_Init result :  " + initVal);
				FujLogger.LogInfo("Native: Initializing cash drawer successful.");
			}
		}
		catch (Exception e)
		{
			nativeInstance = null;
			FujLogger.LogError("Native: Error Initializing cash drawer.");
		}
	}

	public void openDrawer(int drawerNumber)
		throws Exception
	{
		if (nativeInstance == null)
		{
			throw new Exception("Native library not loaded!");
		}
		FujLogger.LogInfo("Native: Calling native function to open drawer #" + drawerNumber);

		int openDrawerResult = 0;
		if (drawerNumber == 0) {
			openDrawerResult = nativeInstance.Xcare_CashDrawerA_Open();
		} else {
			openDrawerResult = nativeInstance.Xcare_CashDrawerB_Open();
		}

		FujLogger.LogInfo("Native: Open drawer returned value: " + openDrawerResult);

		// Poll until the drawer reports open, giving up after 10 retries.
		int retryCount = 0;
		// Polls at most 11 times with 50 ms sleeps between them, about 500 ms in all; a timeout
		// only logs and does not throw.
		while (!getDrawerStatus(drawerNumber))
		{
			if (retryCount >= 10)
			{
				FujLogger.LogInfo("Native: Open status not detected yet. stop retrying after 500 milliseconds.");
				break;
			}
			retryCount++;
			FujLogger.LogInfo("Native: Open status not detected yet. trying again...");
			Thread.sleep(50L);
		}
		// Runs after every open attempt, whether or not the open status was detected.
		nativeInstance.Xcare_CashDrawer_Init();
	}

	public boolean getDrawerStatus(int drawerNumber)
		throws Exception
	{
		FujLogger.LogDebug("Native: Calling native function to get drawer status.");

		if (nativeInstance == null) {
			throw new Exception("Native library not loaded!");
		}
		boolean status = false;
		if (drawerNumber == 0) {
			status = nativeInstance.Xcare_CashDrawerA_Status();
		} else {
			status = nativeInstance.Xcare_CashDrawerB_Status();
		}
		// Inversion is applied after the native read, so a drawer whose sensor reports the
		// opposite sense still yields the status openDrawer waits for.
		if (drawerStatusInverted[drawerNumber]) {
			status = !status;
		}
		FujLogger.LogDebug("Native: drawer " + drawerNumber + " status " + status);

		return status;
	}

	public void setDrawerStatusInverted(int drawerNumber, boolean inverted)
	{
		drawerStatusInverted[drawerNumber] = inverted;
		if (inverted) {
			FujLogger.LogInfo("Native: drawer " + drawerNumber + " status is INVERTED.");
		}
	}

	private interface WindowsLibrary
		extends Library
	{
		boolean Xcare_CashDrawerA_Status();

		boolean Xcare_CashDrawerB_Status();

		int Xcare_CashDrawerA_Open();

		int Xcare_CashDrawerB_Open();

		int Xcare_CashDrawer_Init();

		int EApiLibInitialize();
	}
}
