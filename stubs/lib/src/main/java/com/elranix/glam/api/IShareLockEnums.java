/* Stand-in: a small working replacement for the service's data class, members the project calls only. */
package com.elranix.glam.api;

public interface IShareLockEnums {
    enum eScheduleOperation { ACCESS, ACCESS_COMMISSION, COMMISSION, LATCH_REPLACEMENT }
}
