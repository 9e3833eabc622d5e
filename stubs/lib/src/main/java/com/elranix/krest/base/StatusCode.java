/* Stand-in: a small working replacement for the outside krest library, members the project calls only. */
package com.elranix.krest.base;

public enum StatusCode {
    OK(200), CREATED(201), ACCEPTED(202), NO_CONTENT(204), BAD_REQUEST(400), NOT_FOUND(404),
    NOT_ACCEPTABLE(406), IM_A_TEAPOT(418), INTERNAL_SERVER_ERROR(500);

    private final int statusCode;

    StatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
