/*
 * Stand-in for the biniu Ogg/Vorbis encoder's Ogg stream (no registry serves that encoder). It
 * lays packets out in real Ogg pages: capture pattern, flags, granule position, serial number,
 * page sequence number, CRC-32 and lacing values.
 */
package biniu.ogg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class StreamState {
    private static final int PAGE_BODY_BYTES = 4096;
    private static final int MAX_SEGMENTS = 255;
    private static final int[] CRC_TABLE = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int r = i << 24;
            for (int bit = 0; bit < 8; bit++) {
                r = (r & 0x80000000) != 0 ? (r << 1) ^ 0x04c11db7 : r << 1;
            }
            CRC_TABLE[i] = r;
        }
    }

    /** One lacing value; ends is true on the last one of a packet. */
    private record Segment(int size, boolean ends, long granulepos, boolean bos, boolean eos) {}

    private final List<Segment> segments = new ArrayList<>();
    private byte[] body = new byte[PAGE_BODY_BYTES];
    private int bodyFill;
    private int serialno;
    private int pageno;
    private boolean continued;
    private boolean eosIn;

    public void init(int serialno) {
        clear();
        this.serialno = serialno;
    }

    public void packetIn(Packet packet) {
        int length = packet.bytes.length;
        if (bodyFill + length > body.length) {
            byte[] grown = new byte[Math.max(body.length * 2, bodyFill + length)];
            System.arraycopy(body, 0, grown, 0, bodyFill);
            body = grown;
        }
        System.arraycopy(packet.bytes, 0, body, bodyFill, length);
        bodyFill += length;
        // A packet of n bytes takes n / 255 values of 255, then one value below 255 (maybe 0).
        for (int left = length; ; left -= 255) {
            boolean last = left < 255;
            segments.add(new Segment(last ? left : 255, last, last ? packet.granulepos : -1,
                    packet.b_o_s, last && packet.e_o_s));
            if (last) {
                break;
            }
        }
        eosIn |= packet.e_o_s;
    }

    /** A full page, or any page once the end-of-stream packet is in. */
    public boolean pageOut(Page page) {
        if (!eosIn && bodyFill < PAGE_BODY_BYTES && segments.size() < MAX_SEGMENTS) {
            return false;
        }
        return flush(page);
    }

    /** Whatever waits, as one page. */
    public boolean flush(Page page) {
        if (segments.isEmpty()) {
            return false;
        }
        int count = 0;
        int bytes = 0;
        long granulepos = -1;
        boolean first = false;
        boolean last = false;
        while (count < segments.size() && count < MAX_SEGMENTS && bytes < PAGE_BODY_BYTES) {
            Segment segment = segments.get(count++);
            bytes += segment.size();
            first |= segment.bos();
            last |= segment.eos();
            if (segment.ends()) {
                granulepos = segment.granulepos();
                // The first packet of a stream has its page to itself.
                if (segment.bos()) {
                    break;
                }
            }
        }

        ByteBuffer header = ByteBuffer.allocate(27 + count).order(ByteOrder.LITTLE_ENDIAN);
        header.put("OggS".getBytes(StandardCharsets.US_ASCII)).put((byte) 0);
        header.put((byte) ((continued ? 0x01 : 0) | (first ? 0x02 : 0) | (last ? 0x04 : 0)));
        header.putLong(granulepos).putInt(serialno).putInt(pageno++).putInt(0).put((byte) count);
        for (int i = 0; i < count; i++) {
            header.put((byte) segments.get(i).size());
        }
        continued = !segments.get(count - 1).ends();
        segments.subList(0, count).clear();

        byte[] pageBody = new byte[bytes];
        System.arraycopy(body, 0, pageBody, 0, bytes);
        System.arraycopy(body, bytes, body, 0, bodyFill - bytes);
        bodyFill -= bytes;

        byte[] headerBytes = header.array();
        int crc = crc(pageBody, crc(headerBytes, 0));
        ByteBuffer.wrap(headerBytes).order(ByteOrder.LITTLE_ENDIAN).putInt(22, crc);

        page.header_base = headerBytes;
        page.header = 0;
        page.header_len = headerBytes.length;
        page.body_base = pageBody;
        page.body = 0;
        page.body_len = bytes;
        return true;
    }

    private static int crc(byte[] data, int crc) {
        for (byte b : data) {
            crc = (crc << 8) ^ CRC_TABLE[((crc >>> 24) ^ (b & 0xff)) & 0xff];
        }
        return crc;
    }

    public void clear() {
        segments.clear();
        bodyFill = 0;
        pageno = 0;
        continued = false;
        eosIn = false;
    }
}
