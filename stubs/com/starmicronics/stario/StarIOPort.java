/*
 * Stand-in for the receipt printer port library (not served by any registry): a port to a
 * printer. The run plays the printer: attach(portName) attaches one under that name, the run sets
 * the fields of its status, reads what was written to it with received() and queues the bytes it
 * answers with reply(). detach(portName) takes it away; getPort on a name with no printer throws.
 */
package com.starmicronics.stario;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class StarIOPort
{
    /** A printer the run attached under a port name. */
    public static class Printer
    {
        /** What the printer reports; rawLength is the number of status bytes it answers (0: none). */
        public final StarPrinterStatus status = new StarPrinterStatus();

        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private final ByteArrayOutputStream replies = new ByteArrayOutputStream();

        Printer()
        {
            status.rawLength = 1;
        }

        /** Every byte written to the printer so far. */
        public synchronized byte[] received()
        {
            return received.toByteArray();
        }

        /** Queues bytes the printer sends back; readPort hands them out. */
        public synchronized void reply(byte[] data)
        {
            replies.write(data, 0, data.length);
        }

        synchronized StarPrinterStatus copyStatus()
        {
            StarPrinterStatus copy = new StarPrinterStatus();
            copy.offline = status.offline;
            copy.coverOpen = status.coverOpen;
            copy.receiptPaperEmpty = status.receiptPaperEmpty;
            copy.receiptPaperNearEmptyInner = status.receiptPaperNearEmptyInner;
            copy.receiptPaperNearEmptyOuter = status.receiptPaperNearEmptyOuter;
            copy.compulsionSwitch = status.compulsionSwitch;
            copy.rawLength = status.rawLength;
            return copy;
        }

        synchronized void write(byte[] data, int offset, int size)
        {
            received.write(data, offset, size);
        }

        synchronized int read(byte[] data, int offset, int size)
        {
            byte[] pending = replies.toByteArray();
            int count = Math.min(size, pending.length);
            System.arraycopy(pending, 0, data, offset, count);
            replies.reset();
            replies.write(pending, count, pending.length - count);
            return count;
        }
    }

    private static final Map<String, Printer> printers = new HashMap<>();

    private final String portName;
    private boolean released = false;

    private StarIOPort(String portName)
    {
        this.portName = portName;
    }

    /** Attaches a new printer, online with paper and the cover closed, under portName. */
    public static synchronized Printer attach(String portName)
    {
        Printer printer = new Printer();
        printers.put(portName, printer);
        return printer;
    }

    public static synchronized void detach(String portName)
    {
        printers.remove(portName);
    }

    public static synchronized StarIOPort getPort(String portName, String portSettings, int timeout, Context context) throws StarIOPortException
    {
        if (!printers.containsKey(portName))
        {
            throw new StarIOPortException("Cannot find printer at " + portName);
        }
        return new StarIOPort(portName);
    }

    public static synchronized void releasePort(StarIOPort port) throws StarIOPortException
    {
        port.released = true;
    }

    /** The printer behind this port; throws once the port is released or the printer detached. */
    private Printer printer() throws StarIOPortException
    {
        synchronized (StarIOPort.class)
        {
            Printer printer = printers.get(portName);
            if (released || printer == null)
            {
                throw new StarIOPortException("No printer at " + portName);
            }
            return printer;
        }
    }

    public String getPortName()
    {
        return portName;
    }

    public void writePort(byte[] data, int offset, int size) throws StarIOPortException
    {
        printer().write(data, offset, size);
    }

    public int readPort(byte[] data, int offset, int size) throws StarIOPortException
    {
        return printer().read(data, offset, size);
    }

    public StarPrinterStatus retreiveStatus() throws StarIOPortException
    {
        return printer().copyStatus();
    }

    public StarPrinterStatus beginCheckedBlock() throws StarIOPortException
    {
        return retreiveStatus();
    }

    public StarPrinterStatus endCheckedBlock() throws StarIOPortException
    {
        return retreiveStatus();
    }
}
