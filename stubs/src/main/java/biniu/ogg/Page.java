/*
 * Stand-in for the biniu Ogg/Vorbis encoder's page (no registry serves that encoder): a real Ogg
 * page, its header and body as array slices.
 */
package biniu.ogg;

public class Page {
    public byte[] header_base;
    public int header;
    public int header_len;
    public byte[] body_base;
    public int body;
    public int body_len;

    /** Whether this is the last page of its logical stream. */
    public boolean eos() {
        return (header_base[header + 5] & 0x04) != 0;
    }
}
