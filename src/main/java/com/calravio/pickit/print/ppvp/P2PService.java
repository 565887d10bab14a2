/*
 * Keeps in static fields how the printer is reached. findPrinters fills availableDevices with the
 * loopback address when an accessory is attached, or else with the address from the
 * printer_address resource. startPrintController reads both later to set up each job, so
 * findPrinters must run first; when the list is empty, no controller starts.
 */
package com.calravio.pickit.print.ppvp;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.skymall.mobileprinter.R;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the printer and starts the PrintControllers that talk to it. A phone docked on the printer
 * reaches it through the USB accessory, otherwise it is reached over Wi-Fi at the address in the
 * setting printer_address.
 */
public class P2PService
{
	public static String brandName = "Photo Printer";
	public static byte printerType = 1;
	public static boolean useAccessoryMode = false;
	public static List<InetAddress> availableDevices = new ArrayList<InetAddress>();
	
	public static void findPrinters(Context context)
	{
		// The list is cleared first, so each search replaces the earlier result instead of adding
		// to it.
		availableDevices.clear();
		
		useAccessoryMode = AccessoryHandler.findAccessory(context);
		
		if (useAccessoryMode)
		{
			// The accessory is joined to a local server socket
			availableDevices.add(InetAddress.getLoopbackAddress());
		}
		else
		{
			try
			{
				availableDevices.add(InetAddress.getByName(context.getString(R.string.printer_address)));
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		Log.d("test", "Printers found: " + availableDevices.size() + (useAccessoryMode ? " (docked)" : ""));
	}
	
	/**
	 * Starts a controller for the job on the printer found, or returns null when there is none.
	 */
	public static PrintController startPrintController(Context context, PrintJob job, Handler handler, byte[] fileData)
	{
		if (availableDevices.size() == 0)
		{
			return null;
		}
		
		if (useAccessoryMode)
		{
			// connectionType 2, for the accessory, leaves job.address unset; 1, for Wi-Fi, uses
			// the first address found.
			job.connectionType = 2;
		}
		else
		{
			job.connectionType = 1;
			job.address = availableDevices.get(0);
		}
		
		PrintController printController = new PrintController(context, job, handler, fileData);
		printController.start();
		
		return printController;
	}
}
