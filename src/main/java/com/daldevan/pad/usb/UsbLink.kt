/*
 * Holds file-private limits: a reassembly size cap, a millisecond timeout and a prefix length.
 */
package com.daldevan.pad.usb

private const val REASSEMBLY_MAX = 8192
private const val REASSEMBLY_TIMEOUT_MS = 2000L
private const val TEXT_PREFIX = 4
