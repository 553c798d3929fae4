package com.daldevan.pad.usb

/**
 * One logical message over the USB link. Text is variable-length, cursor packets are fixed-length
 * (asserted on construction), and blobs carry an id.
 */
sealed class LinkMsg {

    /** Text-protocol payload. */
    data class Text(val bytes: ByteArray) : LinkMsg() {
        constructor(s: String) : this(s.toByteArray(Charsets.UTF_8))
        fun asString(): String = String(bytes, Charsets.UTF_8)

        /**
         * A generated equals would compare array references, so content is compared instead;
         * hashCode matches it.
         */
        override fun equals(other: Any?): Boolean = other is Text && bytes.contentEquals(other.bytes)

        override fun hashCode(): Int = bytes.contentHashCode()
    }

    /**
     * Fixed-length 8-byte cursor packet: construction throws on a wrong size, so the transport can
     * trust `bytes.size == 8`.
     */
    data class Cursor(val bytes: ByteArray) : LinkMsg() {
        /**
         * Throws IllegalArgumentException for any length other than 8, so no Cursor with another
         * size exists.
         */
        init { require(bytes.size == 8) { "cursor packet must be 8 bytes" } }

        override fun equals(other: Any?): Boolean = other is Cursor && bytes.contentEquals(other.bytes)

        override fun hashCode(): Int = bytes.contentHashCode()
    }

    /** A blob transfer addressed by its blob id. */
    sealed class Blob : LinkMsg() {
        /**
         * sha256 is compared by content in equals and hashCode.
         */
        data class Begin(val blobId: Int, val totalLen: Int, val mime: String, val sha256: ByteArray) : Blob() {
            override fun equals(other: Any?): Boolean =
                other is Begin && blobId == other.blobId && totalLen == other.totalLen &&
                    mime == other.mime && sha256.contentEquals(other.sha256)

            override fun hashCode(): Int =
                ((blobId * 31 + totalLen) * 31 + mime.hashCode()) * 31 + sha256.contentHashCode()
        }

        data class Chunk(val blobId: Int, val seq: Int, val bytes: ByteArray) : Blob() {
            override fun equals(other: Any?): Boolean =
                other is Chunk && blobId == other.blobId && seq == other.seq && bytes.contentEquals(other.bytes)

            override fun hashCode(): Int = (blobId * 31 + seq) * 31 + bytes.contentHashCode()
        }

        /**
         * Ack and End hold only Ints, so the generated equals and hashCode already compare by
         * value.
         */
        data class Ack(val blobId: Int, val nextSeq: Int) : Blob()
        data class End(val blobId: Int) : Blob()
    }
}
