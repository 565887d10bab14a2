/*
 * Stand-in for the photo printer, a device that is not at hand: it speaks PPVP over TCP on
 * localhost:56067, as PrintController expects a printer to, so that the app can be tried and
 * tested without one. It prints into a folder, and serves a local folder as its USB drive.
 *
 *   java stubs/PrinterStandIn.java USB_FOLDER OUT_FOLDER [--old-firmware]
 *
 * A line on standard input presses the printer's easy print button. With --old-firmware it reports
 * firmware 1.0, so that the app offers to update it to 1.3.
 */
package stubs;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

public class PrinterStandIn implements Closeable {

    // Commands and states, numbered as in PrintController
    static final int ACK = 1, HELLO = 2, REQUEST_STATUS = 3, STATUS = 4, NEW_PRINT = 5, READY_TO_SEND = 7,
            REQUEST_PARTIAL_DATA = 8, SEND_PARTIAL_DATA = 9, RESUME_PRINT = 11, REQUEST_FIRMWARE_UPDATE = 16,
            GET_FIRMWARE_CHUNK = 17, SEND_FIRMWARE_CHUNK = 18, FIRMWARE_UPDATE_STATUS = 19,
            EASY_PRINT_PRESSED = 20, SETTINGS_ACK = 65, FS_DIR_OPEN = 81, FS_DIR_GET = 82, FS_FILE_OPEN = 83,
            FS_FILE_SEND_PARTIAL = 84;
    static final int WAITING_FOR_DEVICE = 0, WAITING_FOR_JOB = 1, WAITING_FOR_DATA = 2, PRINTING = 3,
            PRINT_SUCCESS = 6;
    // FAT error codes
    static final int NO_FILE = 4, NO_PATH = 5;

    static final int PORT = 56067;
    static final int PRINTER_TYPE = 1;
    static final int CHUNK = 4096;
    static final int THUMBNAIL_SIZE = 160;

    final File usbFolder;
    final File outFolder;
    final ServerSocket server;
    final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
    final AtomicInteger jobs = new AtomicInteger();

    volatile int firmwareMajor = 1;
    volatile int firmwareMinor;
    int paperLeft = 50;

    public PrinterStandIn(File usbFolder, File outFolder, boolean oldFirmware) throws IOException {
        this.usbFolder = usbFolder.getCanonicalFile();
        this.outFolder = outFolder;
        firmwareMinor = oldFirmware ? 0 : 3;
        outFolder.mkdirs();

        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        daemon(new Runnable() {
            public void run() {
                acceptConnections();
            }
        });
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/PrinterStandIn.java USB_FOLDER OUT_FOLDER [--old-firmware]");
            System.exit(2);
        }
        PrinterStandIn printer = new PrinterStandIn(new File(args[0]), new File(args[1]),
                args.length > 2 && args[2].equals("--old-firmware"));
        System.out.println("Printer stand-in on localhost:" + PORT + "; press Enter for the easy print button");

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        while (input.readLine() != null) {
            printer.pressEasyPrintButton();
        }
        printer.close();
    }

    /** Sends EASY_PRINT_PRESSED to every connected app. */
    public void pressEasyPrintButton() {
        for (Connection connection : connections) {
            try {
                connection.send(EASY_PRINT_PRESSED, 0, 0, 0, null);
            } catch (IOException ex) {
                connection.close();
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Connection connection : connections) {
            connection.close();
        }
    }

    void acceptConnections() {
        while (!server.isClosed()) {
            try {
                final Connection connection = new Connection(server.accept());
                connections.add(connection);
                daemon(connection);
            } catch (IOException ex) {
                // closed
            }
        }
    }

    static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    static int readInt(byte[] b, int offset) {
        return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16) | ((b[offset + 2] & 0xff) << 8)
                | (b[offset + 3] & 0xff);
    }

    static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = bytes - 1; i >= 0; i--) {
            out.write(value >> (8 * i));
        }
    }

    /** The folder or file for a drive path such as "0:/a/b", or null when it lies outside the drive. */
    File resolve(String path) throws IOException {
        if (!path.startsWith("0:")) {
            return null;
        }
        File file = new File(usbFolder, path.substring(2)).getCanonicalFile();
        return file.toPath().startsWith(usbFolder.toPath()) ? file : null;
    }

    /** A scaled JPEG of the image, or the file itself when that is not larger or no image. */
    static byte[] thumbnail(File file) throws IOException {
        byte[] original = Files.readAllBytes(file.toPath());
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            return original;
        }
        double scale = Math.min(1.0, (double) THUMBNAIL_SIZE / Math.max(image.getWidth(), image.getHeight()));
        int width = Math.max(1, (int) (image.getWidth() * scale));
        int height = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(small, "jpg", jpeg);
        return jpeg.size() < original.length ? jpeg.toByteArray() : original;
    }

    /** One app connected to the printer. */
    class Connection implements Runnable {
        final Socket socket;
        final OutputStream out;
        int state = WAITING_FOR_DEVICE;

        byte[] printData;
        int copies;
        byte[] firmware;
        int requestedOffset;
        List<File> dirEntries;
        byte[] usbFile;
        int usbFileSent;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                send(HELLO, firmwareMajor, firmwareMinor, PRINTER_TYPE, null);
                daemon(new Runnable() {
                    public void run() {
                        reportStatusWhileIdle();
                    }
                });

                byte[] header = new byte[8];
                while (true) {
                    in.readFully(header);
                    byte[] payload = new byte[readInt(header, 4)];
                    in.readFully(payload);
                    handle(header[0], header[1], payload);
                }
            } catch (IOException ex) {
                // the app went away
            } finally {
                close();
            }
        }

        void close() {
            connections.remove(this);
            try {
                socket.close();
            } catch (IOException ex) {
                // already closed
            }
        }

        synchronized void send(int command, int arg0, int arg1, int arg2, byte[] payload) throws IOException {
            int size = payload == null ? 0 : payload.length;
            out.write(new byte[] { (byte) command, (byte) arg0, (byte) arg1, (byte) arg2,
                    (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size });
            if (size > 0) {
                out.write(payload);
            }
            out.flush();
        }

        void reportStatusWhileIdle() {
            while (!socket.isClosed()) {
                try {
                    Thread.sleep(1000);
                    synchronized (this) {
                        if (printData == null && firmware == null && dirEntries == null && usbFile == null) {
                            send(STATUS, state, 0, 0, null);
                        }
                    }
                } catch (Exception ex) {
                    return;
                }
            }
        }

        synchronized void handle(int command, int arg0, byte[] payload) throws IOException {
            switch (command) {
                case HELLO:
                    state = WAITING_FOR_JOB;
                    send(STATUS, state, 0, 0, null);
                    break;
                case REQUEST_STATUS:
                case RESUME_PRINT:
                    send(STATUS, state, 0, 0, null);
                    break;
                case NEW_PRINT:
                    if (state == WAITING_FOR_JOB && firmware == null) {
                        copies = arg0;
                        printData = new byte[readInt(payload, 0)];
                        state = WAITING_FOR_DATA;
                        send(ACK, NEW_PRINT, 0, jobs.incrementAndGet(), null);
                    }
                    break;
                case READY_TO_SEND:
                    if (printData != null) {
                        requestChunk(REQUEST_PARTIAL_DATA, printData, 0);
                    }
                    break;
                case SEND_PARTIAL_DATA:
                    if (printData != null && receiveChunk(REQUEST_PARTIAL_DATA, printData, payload)) {
                        finishPrint();
                    }
                    break;
                case REQUEST_FIRMWARE_UPDATE:
                    if (firmware == null) {
                        firmware = new byte[readInt(payload, 0)];
                        requestChunk(GET_FIRMWARE_CHUNK, firmware, 0);
                    }
                    break;
                case SEND_FIRMWARE_CHUNK:
                    if (firmware != null && receiveChunk(GET_FIRMWARE_CHUNK, firmware, payload)) {
                        Files.write(new File(outFolder, "firmware-" + jobs.incrementAndGet() + ".bin").toPath(), firmware);
                        firmware = null;
                        firmwareMinor = 3;
                        send(FIRMWARE_UPDATE_STATUS, 1, 0, 0, null);
                        send(STATUS, state, 0, 0, null);
                    }
                    break;
                case SETTINGS_ACK:
                    if (payload.length > 0) {
                        Files.write(new File(outFolder, "settings.bin").toPath(), payload);
                        send(SETTINGS_ACK, 0, 0, 0, null);
                    }
                    break;
                case FS_DIR_OPEN:
                    openDirectory(new String(payload, StandardCharsets.US_ASCII));
                    break;
                case FS_DIR_GET:
                    sendDirectoryEntries();
                    break;
                case FS_FILE_OPEN:
                    openFile(new String(payload, StandardCharsets.US_ASCII), arg0 == 1);
                    break;
                case FS_FILE_SEND_PARTIAL:
                    sendFileChunk();
                    break;
                default:
                    break;
            }
        }

        void requestChunk(int command, byte[] data, int offset) throws IOException {
            requestedOffset = offset;
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            writeInt(request, offset, 4);
            writeInt(request, Math.min(CHUNK, data.length - offset), 4);
            send(command, jobs.get(), 0, 0, request.toByteArray());
        }

        /** Stores a chunk and asks for the next one; true once all the data is in. */
        boolean receiveChunk(int command, byte[] data, byte[] chunk) throws IOException {
            System.arraycopy(chunk, 0, data, requestedOffset, Math.min(chunk.length, data.length - requestedOffset));
            int received = requestedOffset + chunk.length;
            if (received < data.length) {
                requestChunk(command, data, received);
                return false;
            }
            return true;
        }

        void finishPrint() throws IOException {
            int job = jobs.get();
            Files.write(new File(outFolder, "print-" + job + ".jpg").toPath(), printData);
            System.out.println("Printed job " + job + ": " + printData.length + " bytes, " + copies + " copies");
            printData = null;

            paperLeft = Math.max(0, paperLeft - copies);
            ByteArrayOutputStream paper = new ByteArrayOutputStream();
            writeInt(paper, paperLeft, 4);
            paper.write(paperLeft);
            paper.write(paperLeft);
            paper.write(0);
            state = PRINTING;
            send(STATUS, state, copies, 0, paper.toByteArray());
            state = WAITING_FOR_JOB;
            send(STATUS, PRINT_SUCCESS, copies, 0, null);
        }

        void openDirectory(String path) throws IOException {
            File folder = resolve(path);
            File[] entries = folder == null ? null : folder.listFiles();
            if (entries == null) {
                send(ACK, FS_DIR_OPEN, NO_PATH, 0, null);
                return;
            }
            Arrays.sort(entries);
            dirEntries = new ArrayList<File>(Arrays.asList(entries));
            send(ACK, FS_DIR_OPEN, 0, 0, null);
        }

        /** The next few entries, or an empty FS_DIR_GET once all are sent. */
        void sendDirectoryEntries() throws IOException {
            ByteArrayOutputStream entries = new ByteArrayOutputStream();
            Calendar time = Calendar.getInstance();
            while (dirEntries != null && !dirEntries.isEmpty() && entries.size() < 512) {
                File entry = dirEntries.remove(0);
                byte[] name = entry.getName().getBytes(StandardCharsets.UTF_8);
                time.setTimeInMillis(entry.lastModified());
                writeInt(entries, name.length, 2);
                entries.write(name);
                writeInt(entries, entry.isDirectory() ? 0 : (int) entry.length(), 4);
                writeInt(entries, ((time.get(Calendar.YEAR) - 1980) << 9) | ((time.get(Calendar.MONTH) + 1) << 5)
                        | time.get(Calendar.DAY_OF_MONTH), 2);
                writeInt(entries, (time.get(Calendar.HOUR_OF_DAY) << 11) | (time.get(Calendar.MINUTE) << 5)
                        | (time.get(Calendar.SECOND) / 2), 2);
                entries.write((entry.isDirectory() ? 0x10 : 0x20) | (entry.isHidden() ? 0x02 : 0));
            }
            if (entries.size() == 0) {
                dirEntries = null;
            }
            send(FS_DIR_GET, 0, 0, 0, entries.toByteArray());
        }

        void openFile(String path, boolean thumbnail) throws IOException {
            File file = resolve(path);
            if (file == null || !file.isFile()) {
                send(ACK, FS_FILE_OPEN, NO_FILE, 0, null);
                return;
            }
            usbFile = thumbnail ? thumbnail(file) : Files.readAllBytes(file.toPath());
            usbFileSent = 0;
            send(ACK, FS_FILE_OPEN, 0, 0, null);
        }

        /** The next chunk of the open file, or an empty one once all is sent. */
        void sendFileChunk() throws IOException {
            int size = usbFile == null ? 0 : Math.min(CHUNK, usbFile.length - usbFileSent);
            if (size == 0) {
                usbFile = null;
                send(FS_FILE_SEND_PARTIAL, 0, 0, 0, null);
                return;
            }
            send(FS_FILE_SEND_PARTIAL, 0, 0, 0, Arrays.copyOfRange(usbFile, usbFileSent, usbFileSent + size));
            usbFileSent += size;
        }
    }
}
