/* Stand-in: a small working replacement for the service's data class, members the project calls only. */
package com.elranix.glam.api.srm;

public class SrmAction {
    public enum eSrmActionType { SHARE_LOCK_ADD, SHARE_LOCK_DEL }
    private String shId;
    private eSrmActionType actionType;
    private String entityId;
    private Integer createdOn;

    public String getShId() { return shId; }
    public void setShId(String shId) { this.shId = shId; }
    public eSrmActionType getActionType() { return actionType; }
    public void setActionType(eSrmActionType actionType) { this.actionType = actionType; }
    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public Integer getCreatedOn() { return createdOn; }
    public void setCreatedOn(Integer createdOn) { this.createdOn = createdOn; }
}
