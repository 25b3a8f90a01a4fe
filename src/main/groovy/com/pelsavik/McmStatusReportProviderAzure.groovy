/*
 * Builds a dashboard report from the read-only database. It counts cloud zones by environment
 * suffix and totals invoice prices by office, period and environment. process runs four queries in
 * turn, and each one opens and releases its own connection. Each result set then goes through a
 * synchronous stream that fills local counters or lists. After the last query, the lists are
 * turned into JSON and packed into one header row, together with the counts and the run time;
 * renderTemplate later passes the stored rows, grouped by section, and the request nonce to a
 * Handlebars template.
 */
package com.pelsavik

import com.morpheusdata.core.AbstractReportProvider
import com.morpheusdata.core.MorpheusContext
import com.morpheusdata.core.Plugin
import com.morpheusdata.model.ContentSecurityPolicy
import com.morpheusdata.model.OptionType
import com.morpheusdata.model.ReportResult
import com.morpheusdata.model.ReportResultRow
import com.morpheusdata.response.ServiceResponse
import com.morpheusdata.views.HTMLResponse
import com.morpheusdata.views.ViewModel

import groovy.json.JsonOutput
import groovy.sql.GroovyRowResult
import groovy.sql.Sql

import io.reactivex.rxjava3.core.Observable

import java.sql.Connection
import java.text.SimpleDateFormat

/**
 * Report provider with a fixed code and no options, so validateOptions accepts any map and
 * getOptionTypes returns null.
 */
class McmStatusReportProviderAzure extends AbstractReportProvider {
	protected MorpheusContext morpheusContext
	protected Plugin plugin

	McmStatusReportProviderAzure(Plugin plugin, MorpheusContext context) {
		this.morpheusContext = context
		this.plugin = plugin
	}

	@Override
	MorpheusContext getMorpheus() {
		return this.morpheusContext
	}

	@Override
	Plugin getPlugin() {
		return this.plugin
	}


	@Override
	String getCode() {
		return 'mcm-status-dashboard-report-azure'
	}

	@Override
	String getName() {
		return 'Azure Status Dashboard Report'
	}

	@Override
	ServiceResponse validateOptions(Map opts) {
		return ServiceResponse.success()
	}

	@Override
	void process(ReportResult reportResult) {
		//mark it as generating, do the queries, then mark it ready
		morpheus.report.updateReportResultStatus(reportResult, ReportResult.Status.generating).blockingAwait()
		// Shared row counter: main-section rows take 0 to n-1, one per zone found, and the header
		// row takes n.
		Long displayOrder = 0
		List repResults = []
		String reportTitle = "Enterprise Azure Cloud Services (EACS)"
		// Every query filters compute_zone by this zone type id, so all sections describe the same
		// set of zones.
		Integer zoneTypeId = 7
		//Get top row data
		Integer totalSubs = 0
		Integer sandboxSubs = 0
		Integer devSubs = 0
		Integer prodSubs = 0
		//Chart data
		List pieDataTable = []
		List barDataTable = []
		List tableData = []
		//Query DB
		Connection dbConnection = null
		def date = new Date()

		// The connection is released in finally, so it is handed back even if the query throws;
		// each later query gets a fresh connection the same way.
		try {
			dbConnection = morpheus.report.getReadOnlyDatabaseConnection().blockingGet()
			// substring_index with -1 keeps the text after the last dash, so a code like
			// ABC-Sandbox yields Sandbox; only codes ending in one of the three suffixes are
			// selected.
			repResults = new Sql(dbConnection).rows("select substring_index(code, '-', -1) as codeSplit from compute_zone where (code like '%-Development' or code like '%-Production' or code like '%-Sandbox') and zone_type_id=" + zoneTypeId + ";")
		} finally {
			morpheus.report.releaseDatabaseConnection(dbConnection)
		}
		//append the results to our report
		Observable<GroovyRowResult> observable = Observable.fromIterable(repResults)
		// fromIterable has no scheduler here, so map and blockingForEach run on this thread before
		// process moves on; that is why the counters are already final when subCountData reads
		// them. Rows are appended in batches of up to 50.
		observable.map { resultRow ->
			Map data = [:]
			data = [codeSplit: resultRow.codeSplit]
			//Increment account count
			totalSubs++
			//Get environment type
			if (resultRow.codeSplit == "Production") {
				prodSubs++
			} else if (resultRow.codeSplit == "Development") {
				devSubs++
			} else if (resultRow.codeSplit == "Sandbox") {
				sandboxSubs++
			}
			//create the row
			Long order = displayOrder++
			ReportResultRow resultRowRecord = new ReportResultRow(
				section: ReportResultRow.SECTION_MAIN,
				displayOrder: order,
				dataMap: data
			)
			return resultRowRecord
		}.buffer(50).doOnError { t ->
			// An error marks the result failed and leaves process; ready is set once, at the end.
			morpheus.report.updateReportResultStatus(reportResult, ReportResult.Status.failed).blockingAwait()
		}.blockingForEach { resultRows ->
			morpheus.report.appendResultRows(reportResult, resultRows).blockingGet()
		}
		Map subCountData = [prod: prodSubs, dev: devSubs, sandbox : sandboxSubs, total: totalSubs]
		//Report run time
		def sdf = new SimpleDateFormat('MM/dd/yyyy HH:mm:ss')
		String runTime = sdf.format(date)
		//Get current invoicing month
		def pdf = new SimpleDateFormat('yyyyMM')
		// Gives a four-digit year followed by a two-digit month, which is then quoted and compared
		// with ai.period in the queries below.
		def curPeriod = pdf.format(date)
		//Get last six month periods
		String lastSixPeriods = ""
		// The returned string is spliced into an IN (...) list unchanged, so it must already be a
		// comma-separated list of periods.
		lastSixPeriods = plugin.getLastSix(date)
		try {
			dbConnection = morpheus.report.getReadOnlyDatabaseConnection().blockingGet()
			// Totals the current period's invoices by office and currency, where office is the
			// text before the first dash of the zone code; an office billed in two currencies
			// gives two entries.
			repResults = new Sql(dbConnection).rows("select substring_index(cz.code, '-', 1) as office, ai.currency currency, sum(ai.actual_running_price) as 'monthly_price' from account_invoice ai inner join compute_zone cz where (cz.code like '%-Development' or cz.code like '%-Production' or cz.code like '%-Sandbox') and ai.zone_id = cz.id  and ai.ref_type='ComputeZone' and ai.period = '" + curPeriod + "' and zone_type_id=" + zoneTypeId + " group by office, currency;")
		} finally {
			morpheus.report.releaseDatabaseConnection(dbConnection)
		}
		//append the results to our report
		observable = Observable.fromIterable(repResults)
		observable.map { resultRow ->
			Map data = [:]
			// The price sum is rounded to two decimal places, and the entry is collected in
			// pieDataTable, which the header row later carries.
			data = [office: resultRow.office, currency: resultRow.currency, monthlyPrice: resultRow.monthly_price.round(2)]
			return pieDataTable.add(data)
		}.buffer(50).doOnError { t ->
			morpheus.report.updateReportResultStatus(reportResult, ReportResult.Status.failed).blockingAwait()
		}.blockingSubscribe()
		try {
			dbConnection = morpheus.report.getReadOnlyDatabaseConnection().blockingGet()
			// ORDER BY period asc keeps barDataTable in time order, because the list keeps
			// insertion order; there is one entry per period and currency.
			repResults = new Sql(dbConnection).rows("select ai.period period, ai.currency currency, sum(ai.actual_running_price) as 'monthly_price' from account_invoice ai inner join compute_zone cz where (cz.code like '%-Development' or cz.code like '%-Production' or cz.code like '%-Sandbox') and ai.zone_id = cz.id  and ai.ref_type='ComputeZone' and ai.period in (" + lastSixPeriods + ")  and zone_type_id=" + zoneTypeId + " group by period, currency ORDER BY period asc;")
		} finally {
			morpheus.report.releaseDatabaseConnection(dbConnection)
		}
		//append the results to our report
		observable = Observable.fromIterable(repResults)
		observable.map { resultRow ->
			Map data = [:]
			// The period goes through plugin.periodToCal before it is stored, just as curPeriod
			// does in the header.
			data = [period: plugin.periodToCal(resultRow.period), currency: resultRow.currency, monthlyPrice: resultRow.monthly_price.round(2)]
			return barDataTable.add(data)
		}.buffer(50).doOnError { t ->
			morpheus.report.updateReportResultStatus(reportResult, ReportResult.Status.failed).blockingAwait()
		}.blockingSubscribe()
		try {
			dbConnection = morpheus.report.getReadOnlyDatabaseConnection().blockingGet()
			// The first half of the UNION gives one 'All' row per office and currency. The second
			// half splits the same current-period totals by environment suffix, so each office
			// shows a total next to its per-environment parts.
			repResults = new Sql(dbConnection).rows("select 'All' as environment, office, currency, monthly_price from (select substring_index(cz.code, '-', 1) as office, ai.currency currency, sum(ai.actual_running_price) as monthly_price from account_invoice ai inner join compute_zone cz where (cz.code like '%-Development' or cz.code like '%-Production' or cz.code like '%-Sandbox') and ai.zone_id = cz.id  and ai.ref_type='ComputeZone' and ai.period = '" + curPeriod + "' and zone_type_id=" + zoneTypeId + " group by office, currency) as results union select substring_index(cz.code, '-', -1) as environment, substring_index(cz.code, '-', 1) as office, ai.currency currency, sum(ai.actual_running_price) as monthly_price from account_invoice ai inner join compute_zone cz where (cz.code like '%-Development' or cz.code like '%-Production' or cz.code like '%-Sandbox') and ai.zone_id = cz.id  and ai.ref_type='ComputeZone' and ai.period = '" + curPeriod + "' and zone_type_id=" + zoneTypeId + " group by environment, office, currency;")
		} finally {
			morpheus.report.releaseDatabaseConnection(dbConnection)
		}
		//append the results to our report
		observable = Observable.fromIterable(repResults)
		observable.map { resultRow ->
			Map data = [:]
			// Currency is kept in each table entry, since totals in different currencies are never
			// summed together.
			data = [environment: resultRow.environment, office: resultRow.office, currency: resultRow.currency, monthlyPrice: resultRow.monthly_price.round(2)]
			return tableData.add(data)
		}.buffer(50).doOnError { t ->
			morpheus.report.updateReportResultStatus(reportResult, ReportResult.Status.failed).blockingAwait()
		}.blockingSubscribe()
		// The lists become JSON strings so the header dataMap carries them as plain values for the
		// template to embed.
		def pieJSON = JsonOutput.toJson(pieDataTable)
		def barJSON = JsonOutput.toJson(barDataTable)
		def tableJSON = JsonOutput.toJson(tableData)
		//create the header row
		Map headerData = [reportTitle: reportTitle, runTime: runTime, curPeriod: plugin.periodToCal(curPeriod), subCountData: subCountData, pieDataTable: pieJSON, barDataTable: barJSON, tableData: tableJSON]
		// The header takes the next order after all main rows, because displayOrder was advanced
		// once per zone.
		Long order = displayOrder++
		ReportResultRow resultRowRecord = new ReportResultRow(
			section: ReportResultRow.SECTION_HEADER,
			displayOrder: order,
			dataMap: headerData
		)
		// The header is appended in its own call, only after all four queries and streams have
		// finished.
		morpheus.report.appendResultRows(reportResult, [resultRowRecord]).blockingGet()
		morpheus.report.updateReportResultStatus(reportResult, ReportResult.Status.ready).blockingAwait()
	}

	@Override
	String getDescription() {
		return 'A dashboard type report for viewing Azure cost by office and environment'
	}

	@Override
	String getCategory() {
		return "dashboard"
	}

	@Override
	Boolean getOwnerOnly() {
		return false
	}

	@Override
	Boolean getMasterOnly() {
		return false
	}

	@Override
	Boolean getSupportsAllZoneTypes() {
		return true
	}

	@Override
	List<OptionType> getOptionTypes() {
		return null
	}

	@Override
	HTMLResponse renderTemplate(ReportResult reportResult, Map<String, List<ReportResultRow>> reportRowsBySection) {
		// The template receives all stored rows keyed by section, header and main, under
		// reportData.
		ViewModel model = new ViewModel()
		HashMap payload = new HashMap()
		//add nonce to payload
		def nonce = morpheus.getWebRequest().getNonceToken()
		payload.put("nonce", nonce)
		payload.put("reportData", reportRowsBySection)
		model.object = payload
		getRenderer().renderTemplate("hbs/mvmStatusReport",model)
	}

	@Override
	ContentSecurityPolicy getContentSecurityPolicy() {
		// Returns a policy object with nothing set, so the report adds no extra allowed sources.
		return new ContentSecurityPolicy()
	}
}
