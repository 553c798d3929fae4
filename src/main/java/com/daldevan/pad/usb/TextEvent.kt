package com.daldevan.pad.usb

/**
 * Outcome of text reassembly: a completed [Message], still [Pending], or [Dropped].
 */
sealed class TextEvent {
    /**
     * The generated equals compares bytes by reference, not content.
     */
    data class Message(val bytes: ByteArray) : TextEvent()
    object Pending : TextEvent()
    object Dropped : TextEvent()
}
