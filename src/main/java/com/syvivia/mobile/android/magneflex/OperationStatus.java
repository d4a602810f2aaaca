/*
 * Lists the results of a reader operation that ended without data.
 */
package com.syvivia.mobile.android.magneflex;

public enum OperationStatus
{
    TIME_OUT,
    INVALID_COMMAND
}
