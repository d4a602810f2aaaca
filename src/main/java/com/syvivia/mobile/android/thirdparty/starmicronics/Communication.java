package com.syvivia.mobile.android.thirdparty.starmicronics;

import android.content.Context;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

/**
 * Sends commands to the printer on a port, checking its status before and after.
 */
public class Communication {
    public enum Result {
        Success,
        ErrorOpenPort,
        ErrorPrinterOffline,
        ErrorCoverOpen,
        ErrorPaperEmpty,
        ErrorWritePort,
    }

    /**
     * Opens the port, writes the commands between two status checks and releases the port. The
     * first failure found is returned; a printer that is not ready before writing gets nothing.
     */
    public static Result sendCommands(byte[] commands, String portName, String portSettings, int timeout, Context context) {
        StarIOPort port;

        try {
            port = StarIOPort.getPort(portName, portSettings, timeout, context);
        } catch (StarIOPortException e) {
            return Result.ErrorOpenPort;
        }

        Result result;

        try {
            result = checkStatus(port.beginCheckedBlock());

            if (result == Result.Success) {
                port.writePort(commands, 0, commands.length);

                result = checkStatus(port.endCheckedBlock());
            }
        } catch (StarIOPortException e) {
            result = Result.ErrorWritePort;
        } finally {
            try {
                StarIOPort.releasePort(port);
            } catch (StarIOPortException e) {
            }
        }

        return result;
    }

    private static Result checkStatus(StarPrinterStatus status) {
        if (status.offline) {
            return Result.ErrorPrinterOffline;
        }

        if (status.coverOpen) {
            return Result.ErrorCoverOpen;
        }

        if (status.receiptPaperEmpty) {
            return Result.ErrorPaperEmpty;
        }

        return Result.Success;
    }
}
