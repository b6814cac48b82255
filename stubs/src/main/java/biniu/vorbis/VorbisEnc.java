/*
 * Stand-in for the biniu Ogg/Vorbis encoder's setup (no registry serves that encoder). It checks
 * the settings and keeps channels and rate; the audio packets it leads to hold 16-bit PCM, not
 * Vorbis-coded data.
 */
package biniu.vorbis;

public class VorbisEnc {
    /** 0, or -1 for channels or rate below 1 or a quality outside -0.1..1.0. */
    public int initVBR(Info info, int channels, int rate, float quality) {
        if (channels < 1 || rate < 1 || quality < -0.1F || quality > 1.0F) {
            return -1;
        }
        info.channels = channels;
        info.rate = rate;
        return 0;
    }
}
