/*
 * Stand-in for the appliance's plug-in API, which no registry serves: what a view is rendered from.
 */
package com.morpheusdata.views

class ViewModel {
	Object object
}
