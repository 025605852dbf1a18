/*
 * Pairs a byte array with a source length that the caller supplies.
 */
package milemex;

public class lz4bind
{
    public byte[] b;
    public int srclen;

    public lz4bind(byte[] _b, int _srclen)
    {
        b = _b;
        srclen = _srclen;
    }
}
