package com.norvabex.io;

/**
 * The Byte Order Mark is a standard, portable way to store the byte order at the
 * beginning of a text stream.
 * <p>
 * This class a utility class to find the matching BOM in a byte array. 
 * 
 * <p><h3><a name="log">Logging</a></h3>
 *
 * <p> No events are ever posted.
 */
public class BomDetector {
    /**
     * Checks if an array is a valid encoded byte order mark
     * @param bytes
     *      the first bytes of a text file
     * @return
     *      returns a valid byte array containing the bom header, otherwise NULL
     * @throws NullPointerException
     *      is thrown when argument {@code bytes} is {@code null}
     */
    public static byte[] findMatchingBOM(final byte[] bytes) {
        if (bytes == null) {
            throw new NullPointerException("bytes");
        }

        // The first constant in BomHeader declaration order whose matches returns true wins, so
        // reordering those constants can change the result.
        for (BomHeader b : BomHeader.values())
            if (b.matches(bytes))
                return b.getBytes();

        // Null, not an empty array, means no BOM was found, so callers must check for it.
        return null;
    }

    /**
     * Finds the matching BomHeader for this byte array.
     * If the byte array is not a valid BomHeader, the method returns NULL.
     * @param bytes
     *      the first bytes of a text file
     * @return
     *      returns the matching {@link BomHeader} object
     */
    public static BomHeader getBomHeader(final byte[] bytes) {
        for (BomHeader b : BomHeader.values())
            if (b.matches(bytes))
                return b;

        return null;
    }

    /** No constructor. */
    private BomDetector() {
    }
}
