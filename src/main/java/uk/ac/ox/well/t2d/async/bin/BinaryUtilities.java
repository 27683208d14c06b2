/*
 * Static helpers that convert between byte arrays and numbers in big- or little-endian order. The
 * little-endian variants reverse the array with flipByteArray and reuse the big-endian code.
 * Conversions to and from long go through BigInteger and treat the bytes as unsigned.
 */
package uk.ac.ox.well.t2d.async.bin;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;

public class BinaryUtilities {

    public static float bytesToFloatBe( byte[] bs ) {
        //// convert to float:
        ByteBuffer bb = ByteBuffer.wrap( bs );
        // Reads the first four bytes as a big-endian float, which is ByteBuffer's default order.
        // Extra bytes are ignored, and fewer than four bytes throw.
        FloatBuffer fb = bb.asFloatBuffer();
        return fb.get( 0 );

    }


    public static long captureLong( byte[] bs, int offset, int length ) {
        // Copies length bytes starting at offset; if offset+length runs past the end of the array,
        // copyOfRange pads the copy with zero bytes.
        byte[] array = Arrays.copyOfRange( bs, offset, offset + length );

        return bytesToLongBe( array );
    }

    /**
     * return the long representation of a byte array.
     * Treats the input as a Little-Endian byte array:
     * the bytes are reversed, then passed to bytesToLongBe.
     */
    public static long bytesToLongLe( byte[] b ) {
        byte[] flip = flipByteArray( b );
        return bytesToLongBe( flip );
    }

    public static long bytesToLongBe( byte[] b ) {
        // Signum 1 treats the bytes as an unsigned magnitude, so {0xFF} gives 255, not -1.
        // longValue keeps only the low 64 bits, so leading bytes beyond eight are lost. An empty
        // array gives 0.
        BigInteger bint = new BigInteger( 1, b );
        return bint.longValue();
    }

    public static byte[] longToBytesBe( long l ) {

        if( l < 0 )
            throw new RuntimeException( "Negative Longs cannot be converted using this method. Found:  " + l );


        BigInteger bint = BigInteger.valueOf( l );
        // toByteArray gives minimal two's complement, so 255 becomes {0x00, 0xFF} and the step
        // below strips the sign byte to leave {0xFF}; 0 gives the single byte {0}.
        byte[] ba = bint.toByteArray();

        if( 1 < ba.length ) {
            //// drop the leading zero sign byte that
            //// BigInteger.toByteArray() may prepend
            if( 0 == ba[0] ) {
                byte[] nba = new byte[ ba.length - 1 ];
                System.arraycopy( ba, 1, nba, 0, nba.length );
                ba = nba;
            }
        }

        return ba;

    }

    public static byte[] longToBytesLe( long l ) {
        byte[] b = longToBytesBe( l );
        return flipByteArray( b );
    }

    public static byte[] longToBytesLe16( long l ) {
        // Masks to the low 16 bits, then pads or truncates to exactly two bytes; for example, 5
        // gives {0x05, 0x00}.
        long length16 = l & 0xffffl;
        return Arrays.copyOf( longToBytesLe( length16 ), 2 );
    }

    public static byte[] longToBytesLe32( long l ) {
        // Does the same for 32 bits; for example, 0x1234 gives {0x34, 0x12, 0x00, 0x00}.
        long length32 = l & 0xffffffffl;
        return Arrays.copyOf( longToBytesLe( length32 ), 4 );
    }

    public static byte[] flipByteArray( byte[] b ) {
        // Returns a new reversed array and leaves the input unchanged.
        byte[] flip = new byte[ b.length ];
        for( int i = 0; i < b.length; i++ ) {
            flip[ flip.length - ( i + 1 ) ] = b[ i ];
        }
        return flip;
    }

}
