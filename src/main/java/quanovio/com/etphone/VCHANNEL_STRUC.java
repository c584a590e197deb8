/*
 * Mutable holder of four int indices and one boolean flag, starting at zero and false.
 */
package quanovio.com.etphone;

class VCHANNEL_STRUC {
    public int RcvIndex = 0;
    public int DetIndex = 0;
    public int HdlIndex = 0;
    public int PrcIndex = 0;
    public boolean FlagDsp = false;
}
