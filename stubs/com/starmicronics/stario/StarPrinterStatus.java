/*
 * Stand-in for the receipt printer port library (not served by any registry): a printer's status.
 */
package com.starmicronics.stario;

public class StarPrinterStatus
{
    public boolean offline;
    public boolean coverOpen;
    public boolean receiptPaperEmpty;
    public boolean receiptPaperNearEmptyInner;
    public boolean receiptPaperNearEmptyOuter;
    public boolean compulsionSwitch;
    public int rawLength;
}
