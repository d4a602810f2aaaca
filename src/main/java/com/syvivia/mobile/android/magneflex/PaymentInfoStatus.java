/*
 * Status values for card data, split into magnetic-stripe and chip results.
 */
package com.syvivia.mobile.android.magneflex;

public enum PaymentInfoStatus
{	
	// MSR
    AVAILABLE,
    ERROR,
    INVALID,
    VALID,
    
	// Chip
    CHIP_AVAILABLE,
    UNAVAILABLE,
    CHIP_ERROR,
    FEATURE_NOT_SUPPORTED,
    TRANSACTION_ERROR
}
