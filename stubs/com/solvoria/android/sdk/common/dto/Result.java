/*
 * Stand-in for the DEKA login SDK (com.solvoria.android.sdk.common.dto.Result): the outcome of a
 * successful login.
 */
package com.solvoria.android.sdk.common.dto;

public class Result {
}
