/*
 * Stand-in for the commplatform billing SDK's PayResult, which can't be had here. The app reads
 * nothing from it.
 */
package com.sdk.commplatform.entry;

public class PayResult {
}
