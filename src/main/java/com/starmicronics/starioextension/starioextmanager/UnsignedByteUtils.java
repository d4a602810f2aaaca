package com.starmicronics.starioextension.starioextmanager;

class UnsignedByteUtils {
    /** The byte's value from 0 to 255. */
    static int toUnsigned(byte b) {
        return b & 0xFF;
    }
}
