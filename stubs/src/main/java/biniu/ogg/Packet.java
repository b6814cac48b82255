/*
 * Stand-in for the biniu Ogg/Vorbis encoder's packet (no registry serves that encoder). The Ogg
 * layer of this stand-in is real; its audio packets are not Vorbis-coded.
 */
package biniu.ogg;

public class Packet {
    public byte[] bytes = new byte[0];
    public boolean b_o_s;
    public boolean e_o_s;
    public long granulepos;
    public long packetno;

    public void copyFrom(Packet other) {
        bytes = other.bytes;
        b_o_s = other.b_o_s;
        e_o_s = other.e_o_s;
        granulepos = other.granulepos;
        packetno = other.packetno;
    }
}
