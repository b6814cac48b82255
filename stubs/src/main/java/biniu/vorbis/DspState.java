/*
 * Stand-in for the biniu Ogg/Vorbis encoder's analysis state (no registry serves that encoder).
 * The identification and comment headers are laid out as the Vorbis I spec says; the setup header
 * has no codebooks, and the audio packets hold 16-bit PCM instead of Vorbis-coded data.
 */
package biniu.vorbis;

import biniu.ogg.Packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

public class DspState {
    /** Samples per channel in one full block; 2^10, the long block size written in the header. */
    static final int BLOCK_SIZE = 1024;
    private static final int SHORT_BLOCK_EXPONENT = 8;
    private static final int LONG_BLOCK_EXPONENT = 10;

    /** Samples per channel waiting in the buffer; analysisBuffer has room from here on. */
    public int pcm_current;
    Info info;
    float[][] pcm;
    boolean endOfInput;
    boolean lastBlockOut;
    long granulepos;
    long packetno;
    final Deque<Packet> finished = new ArrayDeque<>();

    public int analysisInit(Info info) {
        this.info = info;
        pcm = new float[info.channels][BLOCK_SIZE * 2];
        pcm_current = 0;
        endOfInput = false;
        lastBlockOut = false;
        granulepos = 0;
        packetno = 3;
        finished.clear();
        return 0;
    }

    public int analysisHeaderOut(Comment comment, Packet ident, Packet comm, Packet setup) {
        ByteBuffer id = header(1, 23);
        id.putInt(0).put((byte) info.channels).putInt(info.rate);
        // Maximum, nominal and minimum bitrate: left unset.
        id.putInt(0).putInt(0).putInt(0);
        id.put((byte) (LONG_BLOCK_EXPONENT << 4 | SHORT_BLOCK_EXPONENT)).put((byte) 1);
        fill(ident, id, 0);
        ident.b_o_s = true;

        byte[] vendor = comment.vendor.getBytes(StandardCharsets.UTF_8);
        int size = 4 + vendor.length + 4 + 1;
        for (String entry : comment.userComments) {
            size += 4 + entry.getBytes(StandardCharsets.UTF_8).length;
        }
        ByteBuffer cm = header(3, size);
        cm.putInt(vendor.length).put(vendor).putInt(comment.userComments.size());
        for (String entry : comment.userComments) {
            byte[] bytes = entry.getBytes(StandardCharsets.UTF_8);
            cm.putInt(bytes.length).put(bytes);
        }
        cm.put((byte) 1);
        fill(comm, cm, 1);

        fill(setup, header(5, 0), 2);
        return 0;
    }

    private static ByteBuffer header(int type, int payload) {
        ByteBuffer buffer = ByteBuffer.allocate(7 + payload).order(ByteOrder.LITTLE_ENDIAN);
        return buffer.put((byte) type).put("vorbis".getBytes(StandardCharsets.US_ASCII));
    }

    private static void fill(Packet packet, ByteBuffer bytes, long packetno) {
        packet.bytes = bytes.array();
        packet.b_o_s = false;
        packet.e_o_s = false;
        packet.granulepos = 0;
        packet.packetno = packetno;
    }

    /** One array per channel, with room for vals samples from pcm_current on. */
    public float[][] analysisBuffer(int vals) {
        if (pcm_current + vals > pcm[0].length) {
            int length = Math.max(pcm[0].length * 2, pcm_current + vals);
            for (int channel = 0; channel < pcm.length; channel++) {
                float[] grown = new float[length];
                System.arraycopy(pcm[channel], 0, grown, 0, pcm_current);
                pcm[channel] = grown;
            }
        }
        return pcm;
    }

    /** Takes vals samples in; 0 marks the end of input. */
    public int analysisWrote(int vals) {
        if (vals == 0) {
            endOfInput = true;
        } else {
            pcm_current += vals;
        }
        return 0;
    }

    /** Hands out the next finished packet, if any. */
    public boolean bitrateFlushPacket(Packet packet) {
        Packet next = finished.poll();
        if (next == null) {
            return false;
        }
        packet.copyFrom(next);
        return true;
    }

    public void clear() {
        pcm = null;
        pcm_current = 0;
        finished.clear();
    }
}
