/* Stand-in: a small working replacement for the outside Kourier codec, members the project calls only. */
package kmsg;

import java.util.ArrayList;

/** Bytes in transit, each held in a short. */
public class Buffer {
    public ArrayList<Short> Bytes = new ArrayList<Short>();

    public int Length() {
        return Bytes.size();
    }

    public void Add(short b) {
        Bytes.add(b);
    }
}
