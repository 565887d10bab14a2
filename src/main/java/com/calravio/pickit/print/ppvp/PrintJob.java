/*
 * Holds one print job's settings and the latest printer state mirrored by PrintController: the raw
 * last header and payload, transfer progress, copy and paper counters, and cartridge type.
 */
package com.calravio.pickit.print.ppvp;

import java.net.InetAddress;

public class PrintJob
{
	public String fileName;
	public int currentStatus = -1;
	public int statusParam1;
	public int statusParam2;
	public int statusParam3;
	public int numCopies;
	public int dataTotalSize;
	public int dataTransferred;
	public int numCopiesPrinted;
	public byte[] currentData;
	int connectionType;
	
	public String extraInfo;	

	public byte paperCountCounted;
	public byte paperCountCalculated;
	public int paperValue;
	public int cartridgeType;
	
	public InetAddress address;
}
