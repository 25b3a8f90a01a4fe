/*
 * Stand-in for the appliance's plug-in API, which no registry serves: a rendered page.
 */
package com.morpheusdata.views

class HTMLResponse {
	String html
}
