/*
 * Output presets, each pairing a width with a bit rate and a quality number; for example DPI_320
 * uses 15*10000 = 150000.
 */
package mobi.alriro.ffplayerlib.core;

public enum VideoOutputSize {
    DPI_320(320,15*10000,16),
    DPI_480(480,30*10000,14),
    DPI_640(640,60*10000,10),
    DPI_720(720,70*10000,8),
    DPI_1080(1080,80*10000,4)
    ;
    public int width;
    public int bitRate;
    public int quality;

    private VideoOutputSize(int w,int bitRate,int quality)
    {
        this.width=w;
        this.bitRate=bitRate;
        this.quality=quality;
    }
}
