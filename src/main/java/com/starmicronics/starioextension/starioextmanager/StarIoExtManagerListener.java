package com.starmicronics.starioextension.starioextmanager;

/**
 * Told by StarIoExtManager of each change it sees on the printer, its cash drawer and barcode
 * reader, and of the accessory connection.
 */
public interface StarIoExtManagerListener {
    void didPrinterImpossible();
    void didPrinterOnline();
    void didPrinterOffline();
    void didPrinterPaperReady();
    void didPrinterPaperNearEmpty();
    void didPrinterPaperEmpty();
    void didPrinterCoverOpen();
    void didPrinterCoverClose();
    void didCashDrawerOpen();
    void didCashDrawerClose();
    void didBarcodeReaderImpossible();
    void didBarcodeReaderConnect();
    void didBarcodeReaderDisconnect();
    void didBarcodeDataReceive(byte[] data);
    void didAccessoryConnectSuccess();
    void didAccessoryConnectFailure();
    void didAccessoryDisconnect();
}
