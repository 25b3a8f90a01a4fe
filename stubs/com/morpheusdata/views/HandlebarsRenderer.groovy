/*
 * Stand-in for the appliance's view renderer: renders the Handlebars view renderer/<name>.hbs,
 * read through the plug-in's class loader, with the view model's object as its context.
 */
package com.morpheusdata.views

import com.github.jknack.handlebars.Handlebars
import com.github.jknack.handlebars.io.URLTemplateLoader

class HandlebarsRenderer {
	private final Handlebars handlebars

	HandlebarsRenderer(ClassLoader classLoader) {
		URLTemplateLoader loader = new URLTemplateLoader() {
			@Override
			protected URL getResource(String location) {
				return classLoader.getResource(location)
			}
		}
		loader.prefix = 'renderer/'
		loader.suffix = '.hbs'
		handlebars = new Handlebars(loader)
	}

	HTMLResponse renderTemplate(String name, ViewModel model) {
		return new HTMLResponse(html: handlebars.compile(name).apply(model.object))
	}
}
