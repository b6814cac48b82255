/*
 * Stand-in for the biniu Ogg/Vorbis encoder's comment list (no registry serves that encoder).
 */
package biniu.vorbis;

import java.util.ArrayList;
import java.util.List;

public class Comment {
    public String vendor = "";
    public final List<String> userComments = new ArrayList<>();

    public void init() {
        vendor = "biniu stand-in, 16-bit PCM packets";
        userComments.clear();
    }

    public void addTag(String tag, String contents) {
        userComments.add(tag + "=" + contents);
    }

    public void clear() {
        userComments.clear();
    }
}
