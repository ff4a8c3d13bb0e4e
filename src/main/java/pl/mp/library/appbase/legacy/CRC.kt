package pl.mp.library.appbase.legacy

import java.util.zip.CRC32

/**
 * CRC-32 of the legacy server's messages, fed one byte at a time.
 */
class CRC {
	private val crc = CRC32()

	fun updateCRC(b: Byte) = crc.update(b.toInt())

	/**
	 * CRC32 gives an unsigned 32-bit Long. toInt keeps the bits, so values above 0x7FFFFFFF become
	 * negative.
	 */
	val finalCRC: Int
		get() = crc.value.toInt()
}
