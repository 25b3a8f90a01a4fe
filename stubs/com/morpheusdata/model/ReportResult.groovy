/*
 * Stand-in for the appliance's plug-in API, which no registry serves: one run of a report, with
 * its status and the rows it appended, in order.
 */
package com.morpheusdata.model

class ReportResult {
	enum Status { generating, ready, failed }

	Status status
	List<ReportResultRow> rows = []
}
