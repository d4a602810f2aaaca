/*
 * Stand-in for the receipt printer port library (not served by any registry): a port to a
 * printer.
 */
package com.starmicronics.stario;

import android.content.Context;

public class StarIOPort
{
    public static synchronized StarIOPort getPort(String portName, String portSettings, int timeout, Context context) throws StarIOPortException
    {
        throw new StarIOPortException("Cannot find printer at " + portName);
    }

    public static synchronized void releasePort(StarIOPort port) throws StarIOPortException
    {
    }

    public String getPortName()
    {
        return "";
    }

    public void writePort(byte[] data, int offset, int size) throws StarIOPortException
    {
    }

    public int readPort(byte[] data, int offset, int size) throws StarIOPortException
    {
        return 0;
    }

    public StarPrinterStatus retreiveStatus() throws StarIOPortException
    {
        return new StarPrinterStatus();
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
