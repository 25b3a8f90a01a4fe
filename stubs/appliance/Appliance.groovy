/*
 * Stand-in for the appliance, which can't be had here: it does its part for this plug-in and no
 * more. It loads the plug-in jar named by its manifest's Plugin-Class, hands the plug-in its
 * context and initializes it; then it lists the reports, or runs the one whose code is given
 * and, given a file name too, writes that report's rendered page to the file.
 * Usage: Appliance <plug-in jar> [report code [page file]]
 */
package appliance

import com.morpheusdata.core.MorpheusContext
import com.morpheusdata.core.Plugin
import com.morpheusdata.model.ReportResult
import com.morpheusdata.model.ReportResultRow

import java.util.jar.JarFile

class Appliance {

	static void main(String[] args) {
		File jar = new File(args[0])
		String pluginClass = new JarFile(jar).withCloseable { it.manifest.mainAttributes.getValue('Plugin-Class') }
		ClassLoader loader = new URLClassLoader([jar.toURI().toURL()] as URL[], Appliance.classLoader)
		Plugin plugin = loader.loadClass(pluginClass).getDeclaredConstructor().newInstance() as Plugin
		plugin.morpheus = new MorpheusContext()
		plugin.initialize()
		try {
			if (args.length < 2) {
				println "${plugin.name}: ${plugin.description} (by ${plugin.author})"
				plugin.providers.each { println "  ${it.code}: ${it.name} - ${it.description} [${it.category}]" }
				return
			}
			def report = plugin.providers.find { it.code == args[1] }
			if (!report) {
				println "No report has the code ${args[1]}"
				return
			}
			ReportResult result = new ReportResult()
			try {
				report.process(result)
			} catch (Exception e) {
				// like the appliance, it keeps a failed report's result and shows its status
				println "Report failed: ${e}"
			}
			println "Status: ${result.status}"
			println "Main rows: ${result.rows.count { it.section == ReportResultRow.SECTION_MAIN }}"
			result.rows.find { it.section == ReportResultRow.SECTION_HEADER }?.dataMap?.each { key, value -> println "${key}: ${value}" }
			if (args.length > 2) {
				new File(args[2]).text = report.renderTemplate(result, result.rows.groupBy { it.section }).html
				println "Page written to ${args[2]}"
			}
		} finally {
			plugin.onDestroy()
		}
	}
}
