package uk.ac.ox.well.t2d.async.sort;

public class BinaryUtilities
	{
	/**
	 * Needs at least two elements: ca[0] goes into bits 0-15 and ca[1] into bits 16-31.
	 */
	public static long charArrayToInt(final char [] ca)
		{
		long rv = 0l;

		rv = charToInt(0, ca[0], rv);
		rv = charToInt(1, ca[1], rv);

		return rv;
		}

	public static long charToInt(
			final int offset,
			final long source,
			final long dest
		)
		{
		return replaceBitSection(16, offset, source, dest);
		}

	public static char [] intToCharArray(final int i)
		{
		char [] ca = new char[2];

		ca[0] = (char) intToChar(0, i);
		ca[1] = (char) intToChar(1, i);

		return ca;
		}

	public static long intToChar(
			final int offset,
			final long source
		)
		{
		return captureBitSection(16, offset, source);
		}

	/**
	 * ba[0] is the lowest byte. A negative byte is sign-extended to long, but only its lowest 8
	 * bits are copied, so {1, 2, 0, 0} gives 0x0201 = 513.
	 */
	public static long byteArrayToInt(final byte [] ba)
		{
		long rv = 0l;

		rv = byteToInt(0, ba[0], rv);
		rv = byteToInt(1, ba[1], rv);
		rv = byteToInt(2, ba[2], rv);
		rv = byteToInt(3, ba[3], rv);

		return rv;
		}

	public static long byteToInt(
			final int offset,
			final long source,
			final long dest
		)
		{
		return replaceBitSection(8, offset, source, dest);
		}
	
	/**
	 * ba[0] holds the lowest 8 bits, so 513 gives {1, 2, 0, 0}.
	 */
	public static byte [] intToByteArray(final int i)
		{
		byte [] ba = new byte[4];

		ba[0] = (byte) intToByte(0, i);
		ba[1] = (byte) intToByte(1, i);
		ba[2] = (byte) intToByte(2, i);
		ba[3] = (byte) intToByte(3, i);

		return ba;
		}

	public static long intToByte(
			final int offset,
			final long source
		)
		{
		return captureBitSection(8, offset, source);
		}
	
	/**
	 * Replaces a chunk of bits of width width and offset (in multiples of width) in the destination.
	 * @param width	The width of the section to manipulate.
	 * @param offset	The sections position. The starting multiple to add to source location
	 * @param source	The source integer.
	 * @param dest	The destination integer.
	 * @return	The destination integer with the specified section replaced with the
	 * 	lowest width bits of source.
	 */
	public static long replaceBitSection(
		final int width,
		final int offset,
		final long source,
		final long dest
		)
		{
		long rv = dest;
		// Offset counts in units of width, so width 8 and offset 2 write bits 16-23. All other
		// bits of dest are kept.
		final int ioff = offset * width;
		for (int i = 0; i < width; i++)
			{
			final boolean b = isBitSet(i, source);

			rv = setBit(b, i + ioff, rv);
			}

		return rv;
		}

	/**
	 * Captures a chunk of bits of width width and offset (in multiples of width) from the source.
	 * @param width	The width of the section to manipulate.
	 * @param offset	The sections position. The starting multiple to take from.
	 * @param source	The source integer.
	 * @return	The section, shifted down to the lowest bits.
	 */
	public static long captureBitSection(
		final int width,
		final int offset,
		final long source
		)
		{
		long rv = 0l;

		// With width 16 and offset 1, bits 16-31 are read and returned in bits 0-15.
		final int ioff = offset * width;
		final int iend = ioff + width;
		// We'll go from right to left here.
		for (int i = ioff; i < iend; i++)
			{
			final boolean b = isBitSet(i, source);

			rv = setBit(b, i - ioff, rv);
			}

		return rv;
		}

	public static boolean isBitSet(final int offset, final long b)
		{
		final long bm = getBitmask(offset);

		return (b & bm) == bm;
		}

	public static long setBit(final boolean isSet, final int offset, final long b)
		{
		long mask = getBitmask(offset);

		if (!isSet)
			{
			// Flipping all 64 bits leaves a mask with only the target bit clear, so the AND clears
			// just that bit.
			mask = mask ^ 0xFFFFFFFFFFFFFFFFl;

			return mask & b;
			}
		else
			{
			return mask | b;
			}
		}

	/**
	 * 	Gets the bitmask for the offset. Specifies the value of the bit at offset
	 * 	in a series of zeros. ie
	 *	0 => 1
	 *	1 => 2
	 * 2 => 4
	 * Etc.
	 */
	public static long getBitmask(final int offset)
		{
		// Java uses only the low 6 bits of a long shift distance, so offsets must be 0-63; an
		// offset of 64 maps back to bit 0.
		long bm = 1l;

		return (bm <<= offset);
		}

	public static String toBitString(final long c)
		{
		// Only the lowest 32 bits are shown; higher bits of the long are dropped.
		return BinaryUtilities.toBitString(32, c);
		}

	/**
	 * This could be used for UTF-8 Characters
	 */
	public static String toBitString8(final long c)
		{
		return toBitString(8, c);
		}

	/**
	 * This could be used for UTF-16 Characters
	 */
	public static String toBitString16(final long c)
		{
		return toBitString(16, c);
		}

	/**
	 * Provides a bit string representation of the long.
	 * @param width	The width of the bitstring
	 * @param c	The long to make into a bit string.
	 */
	public static String toBitString(
		final int width,
		final long c
		)
		{
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < width; i++)
			{
			final boolean b = isBitSet(i, c);

			if (b)
				{
				sb.append("1");
				}
			else
				{
				sb.append("0");
				}
			}

		// Bits are appended lowest first, and reversing puts the most significant bit on the left:
		// width 8 and value 5 give "00000101".
		return sb.reverse().toString();
		}

	}
