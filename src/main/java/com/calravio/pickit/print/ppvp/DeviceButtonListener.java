/*
 * Holds one app-wide PrintController, started by listen with an empty PrintJob and no file data.
 * Screens look it up through getPrintController, which counts it only while it runs. Its messages
 * reach the USB drive browser through ListenerHandler, and a press of the easy print button runs
 * whatever action the screen in front last registered.
 */
package com.calravio.pickit.print.ppvp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Keeps one PrintController without a print job connected to the printer, so that the printer's
 * easy print button reaches the app and the USB drive browser has a connection to use.
 */
public class DeviceButtonListener
{
	static PrintController printController = null;
	static Runnable easyPrintAction = null;
	
	/**
	 * Passes the controller's messages on to the USB drive browser while file-system mode is on.
	 */
	static class ListenerHandler extends Handler
	{
		PrintController controller;
		
		ListenerHandler()
		{
			super(Looper.getMainLooper());
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			// Messages are dropped unless the controller is in file-system mode with a browser
			// handler; code 0 from a stopped controller becomes 3, and other codes pass on
			// unchanged.
			if (controller == null || controller.fileSystemMode == false || controller.fileSystemHandler == null)
			{
				return;
			}
			
			if (msg.what == 0 && !controller.isRunning())
			{
				// The connection ended
				controller.fileSystemHandler.sendEmptyMessage(3);
			}
			else
			{
				controller.fileSystemHandler.sendEmptyMessage(msg.what);
			}
		}
	}
	
	public static void listen(Context context)
	{
		// A stopped controller counts as none, so a failed or ended connection is replaced on the
		// next call.
		if (getPrintController() != null)
		{
			return;
		}
		
		ListenerHandler handler = new ListenerHandler();
		printController = P2PService.startPrintController(context.getApplicationContext(), new PrintJob(), handler, null);
		handler.controller = printController;
	}
	
	/**
	 * The connected controller, or null when none runs.
	 */
	public static PrintController getPrintController()
	{
		if (printController != null && printController.isRunning())
		{
			return printController;
		}
		
		return null;
	}
	
	/**
	 * The print that the easy print button starts, or null for none.
	 */
	public static void setEasyPrintAction(Runnable action)
	{
		easyPrintAction = action;
	}
	
	public static void notifyEasyButtonPressed()
	{
		// The action runs on the main thread and is read only when the post runs, so a screen that
		// was paused in between no longer prints.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (easyPrintAction != null)
				{
					easyPrintAction.run();
				}
			}
		});
	}
}
