/* Stand-in: a small working replacement for the outside krest library, members the project calls only. */
package com.elranix.krest.manager.validator;

public class EntityNotFoundError extends ServiceError {
    private String fieldName;

    public EntityNotFoundError() {
    }

    public EntityNotFoundError(String fieldName) {
        super(eServiceErrorType.ENTITY_NOT_FOUND, fieldName + " not found");
        this.fieldName = fieldName;
    }

    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
}
