/*
 * Stand-in for the biniu Ogg/Vorbis encoder's analysis block (no registry serves that encoder).
 * Each block becomes one packet of interleaved little-endian 16-bit PCM, not Vorbis-coded data.
 */
package biniu.vorbis;

import biniu.ogg.Packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class Block {
    private DspState dsp;
    private float[][] samples;
    private int count;
    private boolean last;
    private Packet packet;

    public Block(DspState dsp) {
        this.dsp = dsp;
    }

    public int blockInit(DspState dsp) {
        this.dsp = dsp;
        return 0;
    }

    /** True while a full block waits, and at the end of input once more for the last, shorter one. */
    public boolean analysisBlockOut() {
        boolean full = dsp.pcm_current >= DspState.BLOCK_SIZE;
        if (!full && !(dsp.endOfInput && !dsp.lastBlockOut)) {
            return false;
        }
        count = Math.min(dsp.pcm_current, DspState.BLOCK_SIZE);
        last = !full;
        dsp.lastBlockOut |= last;
        samples = new float[dsp.pcm.length][];
        for (int channel = 0; channel < samples.length; channel++) {
            float[] buffer = dsp.pcm[channel];
            samples[channel] = Arrays.copyOf(buffer, count);
            System.arraycopy(buffer, count, buffer, 0, dsp.pcm_current - count);
        }
        dsp.pcm_current -= count;
        return true;
    }

    /** Makes this block's packet; it is handed out through the DspState, so the argument is unused. */
    public int analysis(Packet unused) {
        ByteBuffer bytes = ByteBuffer.allocate(count * samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++) {
            for (float[] channel : samples) {
                bytes.putShort((short) Math.max(-32768, Math.min(32767, Math.round(channel[i] * 32768.0F))));
            }
        }
        dsp.granulepos += count;
        packet = new Packet();
        packet.bytes = bytes.array();
        packet.granulepos = dsp.granulepos;
        packet.e_o_s = last;
        packet.packetno = dsp.packetno++;
        return 0;
    }

    public int bitrateAddBlock() {
        dsp.finished.add(packet);
        return 0;
    }

    public void clear() {
        samples = null;
        packet = null;
    }
}
