/*
 * Drives one PPVP session with a printer over a TCP socket on its own thread. run() first
 * connects, either by accepting on a local server socket that a helper thread services or by
 * dialing the job's address. It then loops, reading 8-byte headers plus payloads and answering
 * each one by its command byte. Outgoing frames are built by sendPPVPCommand into the shared
 * ppvpData buffer and flagged with ppvpCommandReady, and the run loop writes that buffer at the
 * top of each pass, so only one command can be queued at a time. Progress is copied into the
 * PrintJob and announced through the Handler with numeric messages, and fileSystemGet queues
 * directory or file requests that run() issues between messages.
 */
package com.calravio.pickit.print.ppvp;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class PrintController extends Thread
{
	/**
	 * Command codes carried in byte 0 of every 8-byte header; received headers are dispatched on
	 * this byte in run().
	 */
	public static final byte PPVP_CMD_ACK							= 1;
	public static final byte PPVP_CMD_HELLO							= 2;
	public static final byte PPVP_CMD_REQUEST_STATUS				= 3;
	public static final byte PPVP_CMD_STATUS						= 4;
	public static final byte PPVP_CMD_NEW_PRINT						= 5;
	public static final byte PPVP_CMD_READY_TO_SEND					= 7;
	public static final byte PPVP_CMD_REQUEST_PARTIAL_DATA			= 8;
	public static final byte PPVP_CMD_SEND_PARTIAL_DATA				= 9;
	public static final byte PPVP_CMD_CANCEL_PRINT					= 10;
	public static final byte PPVP_CMD_RESUME_PRINT					= 11;
	public static final byte PPVP_CMD_REQUEST_FIRMWARE_UPDATE		= 16;
	public static final byte PPVP_CMD_GET_FIRMWARE_CHUNK			= 17;
	public static final byte PPVP_CMD_SEND_FIRMWARE_CHUNK			= 18;
	public static final byte PPVP_CMD_FIRMWARE_UPDATE_STATUS		= 19;
	public static final byte PPVP_CMD_EASY_PRINT_PRESSED			= 20;
	public static final byte PPVP_CMD_GET_LOGS						= 32;
	public static final byte PPVP_CMD_SEND_LOGS						= 33;
	public static final byte PPVP_CMD_CHARGING_STATUS				= 49;
	public static final byte PPVP_CMD_SETTINGS_ACK_FAILED			= 64;
	public static final byte PPVP_CMD_SETTINGS_ACK					= 65;
	public static final byte PPVP_CMD_PREHEATING					= 50;
	public static final byte PPVP_CMD_RESET_PRINTER					= 48;
	
	public static final byte PPVP_CMD_FS_DIR_OPEN					= 81;
	public static final byte PPVP_CMD_FS_DIR_GET					= 82;
	public static final byte PPVP_CMD_FS_FILE_OPEN					= 83;
	public static final byte PPVP_CMD_FS_FILE_SEND_PARTIAL			= 84;
	public static final byte PPVP_CMD_FS_ERROR						= 85;
	
	/**
	 * State values the printer reports in arg0 of a STATUS header; run() acts only on
	 * WAITING_FOR_JOB, PRINT_SUCCESS and PRINTING.
	 */
	public static final byte PPVP_STATE_WAITING_FOR_DEVICE			= 0;
	public static final byte PPVP_STATE_WAITING_FOR_JOB				= 1;
	public static final byte PPVP_STATE_WAITING_FOR_DATA			= 2;
	public static final byte PPVP_STATE_PRINTING					= 3;
	public static final byte PPVP_STATE_RECOVERABLE_ERROR			= 4;
	public static final byte PPVP_STATE_UNRECOVERABLE_ERROR			= 5;
	public static final byte PPVP_STATE_PRINT_SUCCESS				= 6;
	public static final byte PPVP_STATE_UNKNOWN						= 7;
	public static final byte PPVP_STATE_CANCELLING					= 8;
	public static final byte PPVP_STATE_CARTRIDGE_OLD				= 9;
	public static final byte PPVP_STATE_STOP_PANORAMA				= 10;
	public static final byte PPVP_STATE_INSERT_CARTRIDGE			= 11;
	public static final byte PPVP_STATE_SETTING_WIFI				= 12;
	
	public static final byte PPVP_ERROR_UNSUPPORTED_CARTRIDGE		= 11;
	
	/**
	 * Version of the bundled image: a reported lower major, or an equal-or-lower major with a
	 * lower minor, counts as old firmware.
	 */
	public static int FIRMWARE_MAJOR_VERSION_MRVL = 1;
	public static int FIRMWARE_MINOR_VERSION_MRVL = 3;
	/**
	 * Sent split over arg0 and arg1 of REQUEST_FIRMWARE_UPDATE: 0x2fc7 >> 8 gives 0x2f, and the
	 * byte cast of 0x2fc7 gives 0xc7.
	 */
	public static int FIRMWARE_MRVL_CHECKSUM = 0x2fc7;

	/**
	 * Version from the last HELLO; static, so it outlives this controller and is rechecked when a
	 * WAITING_FOR_JOB status arrives.
	 */
	static byte firmwareMajorVersion = 1;
	static byte firmwareMinorVersion = 0;

	Context context;
	Handler handler;
	Thread serverThread;
	OutputStream ostream;
	InputStream istream;
	
	/**
	 * fileData is the print payload, or the settings bytes in wifiOnly mode; firmwareData replaces
	 * it as the source of data chunks while updateFirmware is true; ppvpData holds the one encoded
	 * outgoing frame.
	 */
	byte[] fileData;
	byte[] firmwareData;
	byte[] ppvpData;
	
	PrintJob currentJob;
	boolean updateFirmware;
	
	private Socket clientSocket = null;
	
	/**
	 * Handshake between sendPPVPCommand, which sets it after filling ppvpData, and the run loop,
	 * which clears it after writing the frame.
	 */
	boolean ppvpCommandReady = false;
	/**
	 * Set by forceStop, by replies that end the session, by repeated timeouts and by any
	 * exception; the loop exits at its next check.
	 */
	boolean stopThread = false;
	
	boolean isFirmware_1_0 = false;
    boolean isFirmware_1_0_finalChunk = false;
    
    public boolean sendResume = false;
    
    /**
     * A nonzero panoramaMode makes NEW_PRINT carry the three 32-bit panorama sizes instead of the
     * data length.
     */
    int panoramaMode = 0;
    int panoramaSize1, panoramaSize2, panoramaSize3;
    boolean idphotoMode = false;
    boolean resumePrintAfterInsertCartridge = false;
    
    /**
     * Consecutive read timeouts, reset to zero whenever a full message arrives.
     */
    int timeoutCount = 0;

    boolean wifiOnly = false;
    /**
     * While true the loop still writes a queued frame but skips reading, polling every 500 ms
     * until resumeFirmwareUpdate clears it.
     */
    boolean waitingForConfirmation = false;
    boolean ignoreFirmware = false;
    
    ServerSocket server = null;
    
    /**
     * Printer type from byte 3 of the last HELLO, compared with P2PService.printerType to decide
     * whether the bundled firmware applies.
     */
    static byte printerType;
    
    
    public boolean fileSystemMode = false;
    
    /**
     * One directory entry decoded from an FS_DIR_GET payload; toString yields only the file name.
     */
    public class CalravioFile
    {
    	public String filename;
    	public int size;
    	public int date;
    	public int time;
    	public byte attributes;
    	public Bitmap bitmap = null;
    	
    	@Override
    	public String toString()
    	{
    		return filename;
    	}
    }
    
    /**
     * A null file makes the next file-system request a listing of dir; otherwise dir/file.filename
     * is downloaded into usbFileData, with currentFilePtr as the write offset.
     */
    CalravioFile file = null;
    public byte[] usbFileData;
    String dir = "0:";
    int currentFilePtr = 0;
    /**
     * Filled across several FS_DIR_GET replies and cleared by fileSystemGet before each new
     * request.
     */
    public List<CalravioFile> files = new ArrayList<PrintController.CalravioFile>();
    /**
     * Reset when a file open is queued, so the logged transfer time covers only the download.
     */
    long startTime = System.currentTimeMillis();
    
    
	/**
	 * Only stores state; no socket is opened until the thread is started and run() executes.
	 */
	public PrintController(Context context, PrintJob currentJob, Handler handler, byte[] fileData)
	{
		this.context = context;
		this.handler = handler;
		this.fileData = fileData;
		this.currentJob = currentJob;
		
		this.wifiOnly = false;
	}
	
	public boolean isRunning()
	{
		return !stopThread;
	}
	
	/**
	 * Closing the streams and the socket makes a blocked read on the run thread fail, which ends
	 * the loop; each close is guarded because the streams or socket may not exist yet.
	 */
	public void forceStop()
	{
		stopThread = true;
		
		try
		{
			ostream.close();
		}
		catch (Exception ex)
		{
			
		}
		
		try
		{
			istream.close();
		}
		catch (Exception ex)
		{
			
		}
		
		try
		{
			clientSocket.close();
		}
		catch (Exception ex)
		{
			
		}
	}
	
	public void setWiFiOnly()
	{
		wifiOnly = true;
	}
	
	/**
	 * Reads the bundled asset into firmwareData and sets updateFirmware only when printerType
	 * matches P2PService.printerType. On a mismatch or a read error nothing changes. The buffer is
	 * sized from available(), and readFully then fills exactly that many bytes.
	 */
	public void prepareUpdateFirmware(byte printerType)
	{
		AssetManager assetManager = context.getAssets();
		
		try
		{
			if (printerType == P2PService.printerType)
			{
				InputStream iis = assetManager.open("firmware_mrvl.png");
				
				int size = iis.available();
				
				firmwareData = new byte[size];
				new DataInputStream(iis).readFully(firmwareData);
				iis.close();
				updateFirmware = true;
			}
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
		}
	}
	
	/**
	 * Decodes four bytes at offset as a big-endian int, e.g. 00 00 01 02 gives 258; a top byte
	 * with its high bit set gives a negative result.
	 */
	public static int toInt(byte[] b, int offset)
	{
		int x = 0;
		
		for (int i = 0; i < 4; i++)
		{
			int shift = (3 - i) * 8;
			x += (b[i + offset] & 0xFF) << shift;
		}

		return x;
	}
	
    /**
     * Widens a signed byte to 0..255, e.g. (byte)0xC8 gives 200 rather than -56.
     */
    int toUnsigned(byte c)
    {
        return c & 0xff;
    }
    
    /**
     * Reads exactly size bytes, looping because read may return fewer, in chunks of at most 8192
     * so the buffers stay small for large sizes. A size of 0 returns an empty array without
     * reading; a negative size or the end of the stream throws, which ends the session.
     */
    private byte[] readPayload(int size) throws IOException
    {
        if (size < 0)
        {
            throw new IOException("Invalid payload size: " + size);
        }
        
        ByteArrayOutputStream payload = new ByteArrayOutputStream(Math.min(size, 8192));
        byte[] chunk = new byte[Math.min(size, 8192)];
        int remaining = size;
        
        while (remaining > 0)
        {
            int r = istream.read(chunk, 0, Math.min(remaining, chunk.length));
            
            if (r < 0)
            {
                throw new IOException("Connection closed");
            }
            
            payload.write(chunk, 0, r);
            remaining -= r;
        }
        
        return payload.toByteArray();
    }
	
	/**
	 * Convenience overload: each int argument is cut to its low byte before encoding.
	 */
	void sendPPVPCommand(byte command, int arg0, int arg1, int arg2, int size, byte[] data)
	{
		sendPPVPCommand(command, (byte)arg0, (byte)arg1, (byte)arg2, size, data);
	}
	
	/**
	 * Encodes a frame of command, three argument bytes, a big-endian 32-bit size and size payload
	 * bytes copied from data; with size 5 the frame is 13 bytes and bytes 4..7 are 00 00 00 05.
	 * The frame is only queued, and run() writes it. With null data the payload stays zero-filled;
	 * otherwise data must hold at least size bytes.
	 */
	void sendPPVPCommand(byte command, byte arg0, byte arg1, byte arg2, int size, byte[] data)
	{
		// Wait until the previous command has been written by the run loop
		while (ppvpCommandReady);
		
		ppvpData = new byte[8 + size];
		ppvpData[0] = command;
		ppvpData[1] = arg0;
		ppvpData[2] = arg1;
		ppvpData[3] = arg2;
		
		ppvpData[4] = (byte)(size >> 24);
		ppvpData[5] = (byte)(size >> 16);
		ppvpData[6] = (byte)(size >> 8);
		ppvpData[7] = (byte)(size);
		
		if (data != null)
		{
			for (int i = 0; i < size; i++)
			{
				ppvpData[i + 8] = data[i];
			}
		}
		
		// Set only after ppvpData is complete, because the run loop writes the buffer as soon as
		// it sees this flag.
		ppvpCommandReady = true;
	}
	
	/**
	 * Loads the firmware for the type that HELLO reported and lets the loop read again; the update
	 * request itself goes out at the next WAITING_FOR_JOB status.
	 */
	public void resumeFirmwareUpdate()
	{
		prepareUpdateFirmware(printerType);
		waitingForConfirmation = false;
	}
	
	/**
	 * Accepts one client on server in a background thread, with up to three tries; with the 1000
	 * ms accept timeout set in run() that is about three seconds. The server socket is closed
	 * afterwards either way, and if no client came, clientSocket stays null, so run() fails at
	 * getInputStream and ends.
	 */
	public void startServerThread()
	{
		serverThread = new Thread(new Runnable()
	    {
	    	public void run()
	    	{
		        try
		        {
		        	int tries = 3;
		        	clientSocket = null;
		        	
		        	while (tries > 0)
		        	{
		        		tries--;
		        		
		        		try
		        		{
		        			clientSocket = server.accept();
		        			
		       		        // Linger 0 makes close reset the connection at once; the 2000 ms read
		       		        // timeout paces the status polling in run().
		       		        clientSocket.setSoLinger(true, 0);
			 		        clientSocket.setKeepAlive(true);
			 		        clientSocket.setTcpNoDelay(true);
			 		        clientSocket.setSoTimeout(2000);
			 		        
			 		        Log.d("test", "Client connected!");
		        			
		        			break;
		        		}
		        		catch (Exception ex)
		        		{
		        			ex.printStackTrace();
		        		}
		        	}
		        	
		        	server.close();
		        }
		        catch (Exception ex)
		        {
		        	ex.printStackTrace();
		        	clientSocket = null;
		        }
		        catch (Error err)
		        {
		        	err.printStackTrace();
		        	clientSocket = null;
		        }
	    	}
	    });
		
		serverThread.start();
	}
	
	/**
	 * Queues a listing (null file) or the download of dir/file.filename; run() sends the open
	 * command after the next received message, once no frame is pending. getThumbnail sets arg0 to
	 * 0x01 on the file open and changes the completion message from 1 to 5.
	 */
	public void fileSystemGet(String dir, CalravioFile file, boolean getThumbnail)
	{
		this.dir = dir;
		this.file = file;
		
		this.usbFileData = null;
		this.currentFilePtr = 0;
		
		files.clear();
		
		doGetFileSystem = true;
		fileSystemGetThumbnail = getThumbnail;
	}
	
	/**
	 * Set by fileSystemGet on the caller's thread and read by the run loop.
	 */
	boolean doGetFileSystem = false;
	boolean fileSystemGetThumbnail = false;
	/**
	 * Receives message 1 when a listing or a full download completes, or 5 when a thumbnail
	 * download completes.
	 */
	public Handler fileSystemHandler = null;
	
	/**
	 * Connects, then loops until stopThread: it writes any queued frame, reads one header and
	 * payload, records them in currentJob, dispatches on the command byte and may issue a queued
	 * file-system request. Read timeouts lead to status requests. After the loop everything is
	 * closed and message 0 is always sent.
	 */
	@Override
	public void run()
	{
		try
		{
			// connectionType 2 waits for the peer to connect in; any other value dials
			// currentJob.address.
			if (currentJob.connectionType == 2)
			{
				server = new ServerSocket(56065);
		        server.setSoTimeout(1000);
		        
		        startServerThread();
		        
		        // Gives the accept thread time to start before connectToServer; join then blocks
		        // until a client connects or the three tries run out.
		        Thread.sleep(100);
		        
		        AccessoryHandler.connectToServer();
		        
		        serverThread.join();
			}
			else
			{
				clientSocket = new Socket();
		        SocketAddress sockaddr = new InetSocketAddress(currentJob.address, 56067);
		        clientSocket.connect(sockaddr, 5000);
		        clientSocket.setSoLinger(true, 0); 
		        clientSocket.setKeepAlive(true);
		        clientSocket.setTcpNoDelay(true);
		        // A 10 s read timeout here, against 2 s for accepted connections, sets how often
		        // status is polled.
		        clientSocket.setSoTimeout(10000);
			}
			
			istream = clientSocket.getInputStream();
			ostream = clientSocket.getOutputStream();
	        
	        byte[] buf = new byte[8];
			
	        while (stopThread == false)
	        {
	        	// The resume is queued only when no frame is pending, because sendPPVPCommand on
	        	// this thread would otherwise wait forever: only this loop clears the flag.
	        	if (sendResume && ppvpCommandReady == false)
	        	{
	        		sendResume = false;
	        		
	        		sendPPVPCommand(PPVP_CMD_RESUME_PRINT, 0, 0, 0, 0, null);
					Log.d("test", "resume sent");
	        	}
	        	
	        	// Writing before reading makes replies queued by the previous dispatch go out
	        	// before the next blocking read.
	        	if (ppvpCommandReady)
	        	{
	        		ostream.write(ppvpData);
	        		ostream.flush();
	

	        		ppvpCommandReady = false;
	        	}
	        	
	        	if (waitingForConfirmation)
	        	{
	        		Thread.sleep(500);
	        		
	        		continue;
	        	}
	        	
	        	try
	        	{
		        	int readSize = 0;
		        	int r;
		        	
		        	// Loops because read may return fewer than 8 bytes: byte 0 is the command,
		        	// 1..3 the arguments, 4..7 the payload size.
		        	while (readSize < 8)
		        	{
		        		r = istream.read(buf, readSize, 8 - readSize);
		        		
		        		if (r < 0)
		        		{
		        			throw new IOException("Connection closed");
		        		}
		        		
		        		readSize += r;
		        	}
		        	
		        	// Big-endian size, e.g. 00 00 01 00 gives 256; a size with the top bit set
		        	// comes out negative and readPayload rejects it.
		        	int size = (toUnsigned(buf[4]) << 24) | (toUnsigned(buf[5]) << 16) | (toUnsigned(buf[6]) << 8) | toUnsigned(buf[7]);

		        	byte[] data = readPayload(size);

		        	timeoutCount = 0;
		        	
					// Every received header and payload is mirrored into currentJob before
					// dispatch, even for commands the switch ignores.
					currentJob.currentStatus = buf[0];
					currentJob.statusParam1 = buf[1];
					currentJob.statusParam2 = buf[2];
					currentJob.statusParam3 = buf[3];
					
					currentJob.currentData = data;

					switch (buf[0])
					{
						// Records the printer type and version, may pause reading for an update
						// confirmation, and always answers with its own HELLO.
						case PPVP_CMD_HELLO:
							Log.d("test", "Firmware type and version: " + buf[3] + ", " + buf[1] + ", " + buf[2]);
							
							printerType = buf[3];
							
							firmwareMajorVersion = buf[1];
							firmwareMinorVersion = buf[2];
							
							if (buf[3] == P2PService.printerType && ignoreFirmware == false)
							{
								// E.g. 1.2 against 1.3: equal major and lower minor, so old; 2.0
								// is not old, because 2 < 1 and 2 <= 1 both fail.
								if (buf[1] < FIRMWARE_MAJOR_VERSION_MRVL || (buf[1] <= FIRMWARE_MAJOR_VERSION_MRVL && buf[2] < FIRMWARE_MINOR_VERSION_MRVL))
								{
									Log.d("test", "Old firmware found!");
									
									currentJob.extraInfo = "(" + buf[1] + "." + buf[2] + " -> " + FIRMWARE_MAJOR_VERSION_MRVL + "." + FIRMWARE_MINOR_VERSION_MRVL + ")";
									
									handler.sendEmptyMessage(2);
									// Reading stops until resumeFirmwareUpdate, but the HELLO
									// reply below is still queued and written.
									waitingForConfirmation = true;
								}
							}
							
							sendPPVPCommand(PPVP_CMD_HELLO, 1, 37, 0, 0, null);
							
     		        		handler.sendEmptyMessage(0);
							
							break;
						case PPVP_CMD_ACK:
							// Ack of NEW_PRINT: buf[3] is echoed back as arg0 of READY_TO_SEND.
							if (buf[1] == PPVP_CMD_NEW_PRINT)
							{
								sendPPVPCommand(PPVP_CMD_READY_TO_SEND, buf[3], 0, 0, 0, null);
				        		
	     		        		handler.sendEmptyMessage(0);
							}
							
							if (buf[1] == PPVP_CMD_FS_DIR_OPEN)
							{
								// An arg1 of zero means the open succeeded; any other value ends
								// the session with message 2.
								if (buf[2] == 0)
								{
									sendPPVPCommand(PPVP_CMD_FS_DIR_GET, 0, 0, 0, 0, null);
								}
								else
								{
									Log.d("test", "Failed to open dir: " + buf[2]);
									
									stopThread = true;
									
									handler.sendEmptyMessage(2);
								}
							}
							else if (buf[1] == PPVP_CMD_FS_FILE_OPEN)
							{
								if (buf[2] == 0)
								{
									sendPPVPCommand(PPVP_CMD_FS_FILE_SEND_PARTIAL, 0, 0, 0, 0, null);
								}
								else
								{
									Log.d("test", "Failed to open file: " + buf[2]);
									
									stopThread = true;
									
									handler.sendEmptyMessage(2);
								}
							}
							else
							{
								handler.sendEmptyMessage(0);
							}
							break;
						// Each entry holds a 2-byte name length, the name bytes, a 4-byte size, a
						// 2-byte date, a 2-byte time and 1 attribute byte, all big-endian; an
						// 11-byte name makes a 2+11+4+2+2+1 = 22-byte entry.
						case PPVP_CMD_FS_DIR_GET:
						{
							int i = 0;
							
							while (i < size)
							{
								CalravioFile file = new CalravioFile();
							
								int nameLength = (toUnsigned(data[i]) << 8) | toUnsigned(data[i + 1]);
								
								i += 2;
								
								file.filename = new String(data, i, nameLength);
								i += nameLength;
								
								file.size = (toUnsigned(data[i]) << 24) | (toUnsigned(data[i + 1]) << 16) | (toUnsigned(data[i + 2]) << 8) | toUnsigned(data[i + 3]);
								i += 4;
								
								file.date = (toUnsigned(data[i]) << 8) | toUnsigned(data[i + 1]);
								i += 2;
								
								file.time = (toUnsigned(data[i]) << 8) | toUnsigned(data[i + 1]);
								i += 2;
								
								file.attributes = data[i];
								i++;
								
								// Entries with attribute bit 0x02, 0x04 or 0x08 are dropped; of
								// the rest, only those with bit 0x10 or a name ending in jpg or
								// jpeg are kept.
								if ((file.attributes & 0x02) == 0x02 ||
									(file.attributes & 0x04) == 0x04 ||
									(file.attributes & 0x08) == 0x08)
								{
									
								}
								else
								{
									if ((file.attributes & 0x10) == 0x10 ||
										file.filename.endsWith("jpg") ||
										file.filename.endsWith("jpeg"))
									{
										files.add(file);
									}
								}
								
								Log.d("test", "Entry: " + nameLength + ": " + file.filename + "," + file.size + "," + file.date + "," + file.time + "," + file.attributes);
							}
							
							// A non-empty batch asks for the next one; an empty payload ends the
							// listing and notifies fileSystemHandler.
							if (size != 0)
							{
								sendPPVPCommand(PPVP_CMD_FS_DIR_GET, 0, 0, 0, 0, null);
							}
							else
							{
								if (fileSystemHandler != null)
								{
									fileSystemHandler.sendEmptyMessage(1);
								}
							}
							
							break;
						}
						case PPVP_CMD_FS_FILE_SEND_PARTIAL:
							// Each non-empty chunk is appended at currentFilePtr and the next one
							// is requested; usbFileData was sized from file.size, so the chunks
							// must not exceed it in total. An empty chunk ends the download.
							if (size != 0)
							{
								System.arraycopy(data, 0, usbFileData, currentFilePtr, size);
								currentFilePtr += size;
								
								Log.d("test", "Received " + size + " bytes. Total: " + currentFilePtr);
								
								sendPPVPCommand(PPVP_CMD_FS_FILE_SEND_PARTIAL, 0, 0, 0, 0, null);
							}
							else
							{
								Log.d("test", "File transfer time: " + (System.currentTimeMillis() - startTime) + "ms");
								
								if (fileSystemHandler != null)
								{
									if (!fileSystemGetThumbnail)
									{
										fileSystemHandler.sendEmptyMessage(1);
									}
									else
									{
										fileSystemHandler.sendEmptyMessage(5);
									}
								}
							}
							break;
						case PPVP_CMD_STATUS:
							// WAITING_FOR_JOB starts work only when there is data and no
							// file-system session: a firmware update if the version is old,
							// otherwise a print or, in wifiOnly mode, a settings upload.
							if (buf[1] == PPVP_STATE_WAITING_FOR_JOB)
							{
								if (fileData != null && fileSystemMode == false)
								{
									// Firmware is checked only on connectionType 2 and for the
									// matching printer type; prepareUpdateFirmware sets
									// updateFirmware, which switches everything below to
									// firmwareData.
									if (currentJob.connectionType == 2 && printerType == P2PService.printerType && ignoreFirmware == false)
									{
										Log.d("test", "Checking firmware, " + firmwareMajorVersion + "." + firmwareMinorVersion + " with " + FIRMWARE_MAJOR_VERSION_MRVL + "." + FIRMWARE_MINOR_VERSION_MRVL);
										
										if (firmwareMajorVersion < FIRMWARE_MAJOR_VERSION_MRVL || (firmwareMajorVersion <= FIRMWARE_MAJOR_VERSION_MRVL && firmwareMinorVersion < FIRMWARE_MINOR_VERSION_MRVL))
										{
											Log.d("test", "Old firmware found!");
											
											currentJob.extraInfo = "(" + firmwareMajorVersion + "." + firmwareMinorVersion + " -> " + FIRMWARE_MAJOR_VERSION_MRVL + "." + FIRMWARE_MINOR_VERSION_MRVL + ")";
											
											prepareUpdateFirmware(printerType);
										}
									}
									
									byte[] tempData = fileData;
									
									if (updateFirmware)
									{
										tempData = firmwareData;
									}
									
							        currentJob.dataTotalSize = tempData.length;

									// The first four bytes hold the big-endian data length; for a
									// plain print the other eight stay zero, giving a 12-byte
									// NEW_PRINT payload.
									byte[] sendData = new byte[12];
									sendData[0] = (byte)(tempData.length >> 24);
									sendData[1] = (byte)(tempData.length >> 16);
									sendData[2] = (byte)(tempData.length >> 8);
									sendData[3] = (byte)(tempData.length);
									
									if (!updateFirmware)
									{
										if (wifiOnly == false)
										{
							        		if (panoramaMode != 0)
							        		{
							        			// Panorama replaces the whole payload with three
							        			// big-endian sizes, so the data length is not sent.
							        			sendData = new byte[]{(byte)(panoramaSize1 >> 24), (byte)(panoramaSize1 >> 16), (byte)(panoramaSize1 >> 8), (byte)(panoramaSize1),
							        					(byte)(panoramaSize2 >> 24), (byte)(panoramaSize2 >> 16), (byte)(panoramaSize2 >> 8), (byte)(panoramaSize2),
							        					(byte)(panoramaSize3 >> 24), (byte)(panoramaSize3 >> 16), (byte)(panoramaSize3 >> 8), (byte)(panoramaSize3)};
							        		}
							        		
				
											// arg0 carries the copy count, arg1 panoramaMode, and
											// arg2 is 0x01 in idphotoMode.
											if (idphotoMode)
											{
												sendPPVPCommand(PPVP_CMD_NEW_PRINT, currentJob.numCopies, panoramaMode, 0x01, sendData.length, sendData);
											}
											else
											{
												sendPPVPCommand(PPVP_CMD_NEW_PRINT, currentJob.numCopies, panoramaMode, 0x00, sendData.length, sendData);
											}
										}
										else
										{
							        		Log.d("test", fileData.length + "......" + fileData[0] + ", " + fileData[1] + "," + fileData[2]);
											
											sendPPVPCommand(PPVP_CMD_SETTINGS_ACK, 0, 0, 0, fileData.length, fileData);
										}
									}
									else
									{
										// Only the first four bytes, the firmware length, are
										// sent.
										sendPPVPCommand(PPVP_CMD_REQUEST_FIRMWARE_UPDATE, FIRMWARE_MRVL_CHECKSUM >> 8, FIRMWARE_MRVL_CHECKSUM, 0, 4, sendData);
									}
								}
							}
							else if (buf[1] == PPVP_STATE_PRINT_SUCCESS)
							{
								// The ACK is written here directly, because stopThread is set
								// below and the loop would exit before writing it; the thread then
								// sleeps 1 s before ending.
								sendPPVPCommand(PPVP_CMD_ACK, 0, 0, 0, 0, null);
								ostream.write(ppvpData);
								ostream.flush();
								ppvpCommandReady = false;
								
								Thread.sleep(1000);
								
								Log.d("test", "PPVP_STATE_PRINT_SUCCESS received!");
	     		        		stopThread = true;
							}
							else if (buf[1] == PPVP_STATE_PRINTING)
							{
								// Payload: bytes 0..3 are paperValue, 4 paperCountCalculated, 5
								// paperCountCounted and 6 cartridgeType; byte 6 is read inside a
								// try, so a 6-byte payload still updates the rest.
								if (size > 0)
								{
									currentJob.numCopiesPrinted = buf[2];
									currentJob.paperCountCounted = data[5];
									currentJob.paperCountCalculated = data[4];
									currentJob.paperValue = toInt(data, 0);
									
									try
									{
										currentJob.cartridgeType = data[6];
									}
									catch (Exception ex)
									{}
								}
							}
							 
                            handler.sendEmptyMessage(0);
							break;
						// Both requests carry a 4-byte offset and a 4-byte length; the slice comes
						// from firmwareData while updating, otherwise from fileData, and goes back
						// with arg0 and arg1 echoed. E.g. offset 4096 and length 1024 on 8000
						// bytes pass, since 4096 <= 8000 - 1024 = 6976, and dataTransferred
						// becomes 5120.
						case PPVP_CMD_REQUEST_PARTIAL_DATA:
						case PPVP_CMD_GET_FIRMWARE_CHUNK:
							int offset = toInt(data, 0);
							int len = toInt(data, 4);
							
							byte[] tempData = fileData;
							
							if (updateFirmware)
							{
								tempData = firmwareData;
							}
							
							// Comparing offset with length minus len keeps offset + len from
							// overflowing; a bad request throws and ends the session through the
							// outer catch.
							if (tempData == null || offset < 0 || len < 0 || offset > tempData.length - len)
							{
								throw new IOException("Invalid data request: offset " + offset + ", length " + len);
							}
							
							byte[] d = new byte[len];
							
							for (int i = 0; i < len; i++)
							{
								d[i] = tempData[i + offset];
							}

	        				byte command = PPVP_CMD_SEND_PARTIAL_DATA;
	        				
	        				if (updateFirmware)
	        				{
	        					command = PPVP_CMD_SEND_FIRMWARE_CHUNK;
	        				}

							sendPPVPCommand(command, buf[1], buf[2], 0, len, d);

				        	currentJob.dataTransferred = offset + len;
                            handler.sendEmptyMessage(0);
							break;
						case PPVP_CMD_FIRMWARE_UPDATE_STATUS:
							// An arg0 of 1 ends the update: data requests go back to fileData and
							// the image is released, so a later WAITING_FOR_JOB sends the print
							// data.
							if (buf[1] == 1)
							{
								updateFirmware = false;
								handler.sendEmptyMessage(1);
								
								firmwareData = null;
								System.gc();
							}
							else
							{
								handler.sendEmptyMessage(0);
							}
							
							break;
						case PPVP_CMD_CANCEL_PRINT:
							handler.sendEmptyMessage(0);
							break;
							
						case PPVP_CMD_EASY_PRINT_PRESSED:
							Log.d("test", "Easy print button presss event!");

							DeviceButtonListener.notifyEasyButtonPressed();
							break;
							
						// Either settings reply notifies the handler and ends the session.
						case PPVP_CMD_SETTINGS_ACK:
							
							handler.sendEmptyMessage(0);
							stopThread = true;
							
							break;
						
						case PPVP_CMD_SETTINGS_ACK_FAILED:
							
							handler.sendEmptyMessage(0);
							stopThread = true;
							
							break;
							
						case PPVP_CMD_PREHEATING:
							
							// Message 0 is sent only when arg0 exceeds arg1, compared as signed
							// bytes.
							if (buf[1] > buf[2])
							{
	            				handler.sendEmptyMessage(0);
							}
							
							break;
					}
					
					// A file-system request is queued only after a received message and only when
					// no reply is pending, since sendPPVPCommand on this thread would otherwise
					// wait forever.
					if (!ppvpCommandReady && doGetFileSystem)
					{
						try
						{
			        		if (file == null)
			        		{
			        			byte[] sendData = dir.getBytes("US-ASCII");
			        			Log.d("test", "Getting dir: " + sendData.length);
			        			sendPPVPCommand(PPVP_CMD_FS_DIR_OPEN, 0, 0, 0, sendData.length, sendData);
			        		}
			        		else
			        		{
			        			String path = dir + "/" + file.filename;
			        			byte[] sendData = path.getBytes("US-ASCII");

			        			// Buffer sized from the listed file size; FS_FILE_SEND_PARTIAL
			        			// chunks are copied into it.
			        			this.usbFileData = new byte[file.size];
			        			Log.d("test", "Opening file " + path + " (" + file.size + " bytes)");
			        			startTime = System.currentTimeMillis();
			        			if (fileSystemGetThumbnail)
			        			{
			        				sendPPVPCommand(PPVP_CMD_FS_FILE_OPEN, 0x01, 0, 0, sendData.length, sendData);
			        			}
			        			else
			        			{
				        			sendPPVPCommand(PPVP_CMD_FS_FILE_OPEN, 0, 0, 0, sendData.length, sendData);
			        			}
			        		}
	        				
	        				// Cleared only after a frame is queued; if getBytes throws, the
	        				// request stays pending and is retried after the next message.
	        				doGetFileSystem = false;
						}
				        catch (Exception ex)
				        {
				        	ex.printStackTrace();
				        }
					}
					
					Thread.sleep(1);
		        }
	        	catch (SocketTimeoutException ex)
				{
	        		// Normal sessions answer each of three timeouts in a row with REQUEST_STATUS
	        		// and end on the fourth; during a firmware update, 30 silent timeouts are
	        		// allowed. At the 2 s accept-mode timeout that is about 8 s against 62 s.
	        		timeoutCount++;	
	        		
	        		if (updateFirmware == false)
	        		{
		        		if (timeoutCount > 3)
		        		{
		        			stopThread = true;
		        		}
		        		else
		        		{
							Log.d("test", "Rquesting status");
		        			
		        			sendPPVPCommand(PPVP_CMD_REQUEST_STATUS, 0, 0, 0, 0, null);
		        		}
	        		}
	        		else
	        		{
	        			if (timeoutCount > 30)
	        			{
	        				stopThread = true;
	        			}
	        		}
				}
	        }
	        
		}
		catch (Exception exception)
		{
			// Any failure, including a closed connection or an invalid data request, ends the
			// session through the same cleanup below.
			stopThread = true;
			exception.printStackTrace();
		}
		
		Log.d("test", "Joining output thread");
		
    	stopThread = true;
    	
		try
		{
			ostream.close();
		}
		catch (Exception ex)
		{
			
		}
		
		try
		{
			istream.close();
		}
		catch (Exception ex)
		{
			
		}
		
		try
		{
			clientSocket.close();
		}
		catch (Exception ex)
		{
			
		}
		
		// The accessory link is closed only when P2PService.useAccessoryMode is set.
		if (P2PService.useAccessoryMode)
		{
			AccessoryHandler.close();
		}
		
        // Sent on every exit, after isRunning() already returns false.
        handler.sendEmptyMessage(0);
	}
}
