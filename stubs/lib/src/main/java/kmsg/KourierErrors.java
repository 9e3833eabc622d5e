/* Stand-in: a small working replacement for the outside Kourier codec, members the project calls only. */
package kmsg;

import java.util.ArrayDeque;

public class KourierErrors {
    private final ArrayDeque<KourierError> errors = new ArrayDeque<KourierError>();

    KourierErrors(KourierErrorCode code) {
        errors.add(new KourierError(code));
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    public KourierError pullError() {
        return errors.poll();
    }
}
