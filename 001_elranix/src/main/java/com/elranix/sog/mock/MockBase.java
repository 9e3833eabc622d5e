/*
 * Treats a Result as successful when its code equals the OK, ACCEPTED or CREATED status code; any
 * other code gives false.
 */
package com.elranix.sog.mock;

import com.elranix.krest.base.Result;
import com.elranix.krest.base.StatusCode;

public class MockBase {
	
	public boolean success(Result result) {
		boolean success = false;
		
		if (result.getResultCode() == StatusCode.OK.getStatusCode() ||
			result.getResultCode() == StatusCode.ACCEPTED.getStatusCode() ||
			result.getResultCode() == StatusCode.CREATED.getStatusCode()) {
			
			success = true;
		}
		
		return success;
	}


}
