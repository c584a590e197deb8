package quanovio.com.etphone;

/**
 * The struc to save msg received from rx buffer.
 */
class MSG_STRUC
{
    public long TimeStamp;
    public int[] IntArray;    // 64 bytes
    public double[] DoubleArray; // 512 bytes

    MSG_STRUC()
    {
        TimeStamp=0;
        // 16 ints of 4 bytes and 64 doubles of 8 bytes give the noted sizes.
        IntArray = new int[16]; // 64 bytes
        DoubleArray = new double[64]; // 512 bytes
    }
}
