/*
 * Stand-in for the appliance's plug-in API, which no registry serves: the answer to a check.
 */
package com.morpheusdata.response

class ServiceResponse {
	Boolean success

	static ServiceResponse success() {
		return new ServiceResponse(success: true)
	}
}
