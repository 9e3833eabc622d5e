/* Stand-in: a small working replacement for the outside Kourier codec, members the project calls only. */
package kmsg;

public enum KourierErrorCode {
    KOURIER_ERROR_BUFFER_SIZE, KOURIER_ERROR_TRUNCATED, KOURIER_ERROR_UNKNOWN_MSG, KOURIER_ERROR_TAG_TYPE,
    KOURIER_ERROR_REQUIRED_TAG, KOURIER_ERROR_NO_MESSAGE
}
