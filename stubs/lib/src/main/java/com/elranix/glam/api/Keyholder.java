/* Stand-in: a small working replacement for the service's data class, members the project calls only. */
package com.elranix.glam.api;

import com.elranix.glam.api.minimal.UserMinimal;

/** A keyholder carries the same id and names as the minimal user. */
public class Keyholder extends UserMinimal {
}
