/*
 * Stand-in for the biniu Ogg/Vorbis encoder's stream settings (no registry serves that encoder).
 */
package biniu.vorbis;

public class Info {
    public int channels;
    public int rate;

    public void init() {
        channels = 0;
        rate = 0;
    }

    public void clear() {
        init();
    }
}
