/* Stand-in: a small working replacement for the outside krest library, members the project calls only. */
package com.elranix.krest.manager.validator;

import org.codehaus.jackson.annotate.JsonTypeInfo;

/** The concrete class travels in the JSON ("@class"), so a list of errors keeps its subclasses. */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class ServiceError {
    public enum eServiceErrorType { ENTITY_NOT_FOUND, VALIDATION, DUPLICATE, UNKNOWN }

    private eServiceErrorType errorType;
    private String message;

    public ServiceError() {
    }

    public ServiceError(eServiceErrorType errorType, String message) {
        this.errorType = errorType;
        this.message = message;
    }

    public eServiceErrorType getErrorType() { return errorType; }
    public void setErrorType(eServiceErrorType errorType) { this.errorType = errorType; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
