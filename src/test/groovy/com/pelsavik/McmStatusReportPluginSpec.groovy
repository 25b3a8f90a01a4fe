/*
 * Checks that initialize names the plug-in and registers three report providers that share its
 * plug-in and context, then tests two period helpers. getLastSix lists six yyyyMM periods back
 * from a date's month and crosses year ends, and periodToCal turns a yyyyMM period into a
 * month-and-year label.
 */
package com.pelsavik

import com.morpheusdata.core.MorpheusContext
import spock.lang.Specification

import java.text.SimpleDateFormat

class McmStatusReportPluginSpec extends Specification {

	def "initialize registers the Azure, AWS and VMware reports"() {
		given: 'the plug-in as the appliance joins it'
		def plugin = new McmStatusReportPlugin(morpheus: new MorpheusContext())

		when:
		plugin.initialize()

		then:
		plugin.name == 'MCM Status Reports'
		plugin.providers*.code == ['mcm-status-dashboard-report-azure', 'mcm-status-dashboard-report-aws', 'mcm-status-dashboard-report-vmware']
		plugin.providers.every { it.plugin.is(plugin) && it.morpheus.is(plugin.morpheus) }
	}

	/**
	 * The 20240315 and 20240101 rows show the count running back through December of the year
	 * before.
	 */
	def "getLastSix lists the period of #day and the five before it"() {
		expect:
		new McmStatusReportPlugin().getLastSix(new SimpleDateFormat('yyyyMMdd').parse(day)) == periods

		where:
		day        | periods
		'20241115' | '202411,202410,202409,202408,202407,202406'
		'20240815' | '202408,202407,202406,202405,202404,202403'
		'20240315' | '202403,202402,202401,202312,202311,202310'
		'20240101' | '202401,202312,202311,202310,202309,202308'
	}

	/**
	 * The expected ' 23' for month 13 shows that an out-of-range month gives an empty month name
	 * ahead of the two-digit year.
	 */
	def "periodToCal turns #period into '#text'"() {
		expect:
		new McmStatusReportPlugin().periodToCal(period) == text

		where:
		period   | text
		'202403' | 'Mar 24'
		'202312' | 'Dec 23'
		'202313' | ' 23'
	}
}
