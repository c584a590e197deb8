package quanovio.com.etphone;

/**
 * The struc to save gaze information during recording
 */
class REC_GAZE_INFO_STRUC
{
    public boolean FlagValid;
    public double GazeH;
    public double GazeV;

    REC_GAZE_INFO_STRUC()
    {
        // Entries start invalid with zero gaze until filled in.
        FlagValid=false;
        GazeH=0;
        GazeV=0;
    }
}
