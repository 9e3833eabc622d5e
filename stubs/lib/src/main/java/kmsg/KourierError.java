/* Stand-in: a small working replacement for the outside Kourier codec, members the project calls only. */
package kmsg;

public class KourierError {
    private final KourierErrorCode code;

    public KourierError(KourierErrorCode code) {
        this.code = code;
    }

    public KourierErrorCode getCode() {
        return code;
    }
}
