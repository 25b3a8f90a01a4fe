/*
 * Stand-in for the appliance's plug-in API, which no registry serves: the base class of a plug-in.
 * It keeps what the plug-in names itself, its context, the providers it registers and a renderer
 * for the plug-in's own views.
 */
package com.morpheusdata.core

import com.morpheusdata.views.HandlebarsRenderer

abstract class Plugin {
	String name
	String description
	String author
	MorpheusContext morpheus
	List<AbstractReportProvider> providers = []
	// views are read through the class loader of the plug-in that extends this class
	HandlebarsRenderer renderer = new HandlebarsRenderer(getClass().classLoader)

	abstract String getCode()

	abstract void initialize()

	abstract void onDestroy()

	void registerProvider(AbstractReportProvider provider) {
		providers << provider
	}
}
