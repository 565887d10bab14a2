/*
 * Relays bytes both ways between the docked printer's USB accessory and a TCP socket on the
 * loopback address, using one thread per direction. findAccessory must run first: it stores the
 * UsbManager and the accessory that connectToServer opens. close releases the socket and
 * descriptor kept in the same shared static fields.
 */
package com.calravio.pickit.print.ppvp;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Joins the printer's USB accessory to the local server socket of a PrintController, so that the
 * controller talks to a docked printer as it does over Wi-Fi.
 */
public class AccessoryHandler
{
	static UsbManager usbManager;
	static UsbAccessory accessory;
	static ParcelFileDescriptor fileDescriptor;
	static Socket socket;
	
	/**
	 * Looks for the attached accessory, and tells whether there is one.
	 */
	public static boolean findAccessory(Context context)
	{
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		UsbAccessory[] accessories = usbManager.getAccessoryList();
		
		accessory = (accessories == null || accessories.length == 0) ? null : accessories[0];
		
		return accessory != null;
	}
	
	public static void connectToServer()
	{
		try
		{
			fileDescriptor = usbManager.openAccessory(accessory);
			FileDescriptor fd = fileDescriptor.getFileDescriptor();
			
			// Connects to the controller's local server socket; TCP_NODELAY sends each small
			// protocol write at once instead of batching it.
			socket = new Socket(InetAddress.getLoopbackAddress(), 56065);
			socket.setTcpNoDelay(true);
			
			copy(new FileInputStream(fd), socket.getOutputStream());
			copy(socket.getInputStream(), new FileOutputStream(fd));
			
			Log.d("test", "Accessory connected");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	static void copy(final InputStream in, final OutputStream out)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				byte[] buffer = new byte[16384];
				
				try
				{
					int r;
					
					// The loop ends at end of stream (-1); a socket or descriptor closed by close
					// ends it through an IOException instead, which is only logged.
					while ((r = in.read(buffer)) >= 0)
					{
						out.write(buffer, 0, r);
						out.flush();
					}
				}
				catch (IOException ex)
				{
					Log.d("test", "Accessory copy ended: " + ex.getMessage());
				}
			}
		}).start();
	}
	
	public static void close()
	{
		try
		{
			socket.close();
		}
		catch (Exception ex)
		{
			
		}
		
		try
		{
			// Each close has its own try, so a failure or null socket still lets the descriptor
			// close.
			fileDescriptor.close();
		}
		catch (Exception ex)
		{
			
		}
	}
}
