/*
 * Stand-in for the appliance's plug-in API, which no registry serves: the context that the
 * appliance hands a plug-in, with the services that the reports call.
 */
package com.morpheusdata.core

class MorpheusContext {
	ReportService report = new ReportService()
	WebRequest webRequest = new WebRequest()
}
