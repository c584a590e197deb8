package quanovio.com.etphone;

/**
 * The struc to save image and timestamp received from rx buffer.
 */
class IMG_MEM_STRUC
{
    public long FrameNo;
    public long TimeStamp;

    /**
     * Both fields start at zero until a frame is stored.
     */
    IMG_MEM_STRUC()
    {
        FrameNo=0;
        TimeStamp=0;
    }
}
