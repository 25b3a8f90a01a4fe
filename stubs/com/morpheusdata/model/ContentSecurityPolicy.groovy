/*
 * Stand-in for the appliance's plug-in API, which no registry serves: the sources that a report's
 * page adds to the appliance's content security policy; the reports add none.
 */
package com.morpheusdata.model

class ContentSecurityPolicy {
}
