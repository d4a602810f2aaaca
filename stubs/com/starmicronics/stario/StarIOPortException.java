/*
 * Stand-in for the receipt printer port library (not served by any registry): a failure of a port.
 */
package com.starmicronics.stario;

public class StarIOPortException extends Exception
{
    public StarIOPortException(String message)
    {
        super(message);
    }
}
