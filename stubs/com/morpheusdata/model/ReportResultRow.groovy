/*
 * Stand-in for the appliance's plug-in API, which no registry serves: one row of a report.
 */
package com.morpheusdata.model

class ReportResultRow {
	static final String SECTION_HEADER = 'header'
	static final String SECTION_MAIN = 'main'

	String section
	Long displayOrder
	Map dataMap
}
