/*
 * Runs each of the three report providers against zone and invoice rows that setupSpec writes once
 * for every feature, and checks the result's status, row layout, header counts, chart and table
 * JSON, the failure path and the rendered page. The run helper finds a provider by code and
 * processes a fresh ReportResult. The failure feature adds a null-priced invoice and deletes it in
 * cleanup, so the other features see only the seeded rows.
 */
package com.pelsavik

import com.morpheusdata.core.MorpheusContext
import com.morpheusdata.model.ReportResult
import groovy.json.JsonSlurper
import groovy.sql.Sql
import spock.lang.Shared
import spock.lang.Specification

// Runs the reports on rows put in the database that the stand-in's settings name; it empties
// both tables first.
class McmStatusReportProviderSpec extends Specification {

	/**
	 * Shared, so the plug-in is initialized once in setupSpec and its providers are reused by
	 * every feature.
	 */
	@Shared McmStatusReportPlugin plugin = new McmStatusReportPlugin(morpheus: new MorpheusContext())
	@Shared List<String> periods

	def setupSpec() {
		plugin.initialize()
		// Periods come from today's date, so the seeded rows land in whatever months the reports
		// read when the spec runs, and periods[0] is the current month.
		periods = plugin.getLastSix(new Date()).split(',') as List
		def sql = new Sql(plugin.morpheus.report.getReadOnlyDatabaseConnection().blockingGet())
		// The report service hands out a read-only connection, so inserts and deletes need it
		// switched off first.
		sql.connection.readOnly = false
		sql.execute('delete from account_invoice')
		sql.execute('delete from compute_zone')
		// Each zone type gets its own block of ids, i * 10 plus the zone's index, so type 17 uses
		// ids 10 to 15. In every block, West-Production gets type 99 instead of the block's type.
		[7, 17, 18].eachWithIndex { type, i ->
			int id = i * 10
			[['North-Production', type], ['North-Development', type], ['South-Production', type], ['South-Sandbox', type],
				['West-Production', 99], ['North-Staging', type]].eachWithIndex { zone, z ->
				sql.execute('insert into compute_zone (id, code, zone_type_id) values (?, ?, ?)', [id + z, zone[0], zone[1]])
			}
			// The zone argument is an offset within the current block, so zone 1 under type 18 is
			// id 21.
			def invoice = { zone, refType, period, currency, price ->
				sql.execute('insert into account_invoice (zone_id, ref_type, period, currency, actual_running_price) values (?, ?, ?, ?, ?)', [id + zone, refType, period, currency, price])
			}
			// The current period has North-Production 100 and North-Development 50.25, which sum
			// to North USD 150.25. South-Production 200 USD and South-Sandbox 10 EUR stay apart by
			// currency. The next line gives North-Production USD 10, 20 … 50 in periods[1] to
			// periods[5] as the bar chart's history.
			invoice(0, 'ComputeZone', periods[0], 'USD', 100.0)
			invoice(1, 'ComputeZone', periods[0], 'USD', 50.25)
			invoice(2, 'ComputeZone', periods[0], 'USD', 200.0)
			invoice(3, 'ComputeZone', periods[0], 'EUR', 10.0)
			(1..5).each { invoice(0, 'ComputeZone', periods[it], 'USD', 10.0 * it) }
			// left out: another zone type, another suffix, another ref type, an older period
			invoice(4, 'ComputeZone', periods[0], 'USD', 999.0)
			invoice(5, 'ComputeZone', periods[0], 'USD', 999.0)
			invoice(0, 'Instance', periods[0], 'USD', 999.0)
			invoice(0, 'ComputeZone', '200001', 'USD', 999.0)
		}
		sql.close()
	}

	/**
	 * A code that no provider has makes find return null, and the process call then throws.
	 */
	ReportResult run(String code) {
		def result = new ReportResult()
		plugin.providers.find { it.code == code }.process(result)
		return result
	}

	def "the #code report counts, charts and tables its zones' costs"() {
		when:
		def result = run(code)
		def header = result.rows.find { it.section == 'header' }.dataMap
		def json = new JsonSlurper()

		then:
		result.status == ReportResult.Status.ready
		// Four main rows are appended before the single header row, numbered 0 to 4 in that order.
		result.rows*.section == ['main'] * 4 + ['header']
		result.rows*.displayOrder == [0L, 1L, 2L, 3L, 4L]
		header.reportTitle == title
		header.curPeriod == plugin.periodToCal(periods[0])
		// Only the block's own four zones count: two Production, one Development and one Sandbox.
		header.subCountData == [prod: 2, dev: 1, sandbox: 1, total: 4]
		json.parseText(header.pieDataTable) as Set == [[office: 'North', currency: 'USD', monthlyPrice: 150.25], [office: 'South', currency: 'USD', monthlyPrice: 200.0], [office: 'South', currency: 'EUR', monthlyPrice: 10.0]] as Set
		def bar = json.parseText(header.barDataTable)
		// The first five bar entries run from oldest to newest. The (5..1) order gives periods[5]
		// at 50 down to periods[1] at 10.
		bar.take(5) == (5..1).collect { [period: plugin.periodToCal(periods[it]), currency: 'USD', monthlyPrice: 10.0 * it] }
		// Both currencies of the current period come last, in either order. USD is 100 + 50.25 +
		// 200 = 350.25.
		bar.drop(5) as Set == [[period: plugin.periodToCal(periods[0]), currency: 'EUR', monthlyPrice: 10.0], [period: plugin.periodToCal(periods[0]), currency: 'USD', monthlyPrice: 350.25]] as Set
		// Office-by-currency totals appear under 'All', alongside one row per environment, office
		// and currency.
		json.parseText(header.tableData) as Set == [
			[environment: 'All', office: 'North', currency: 'USD', monthlyPrice: 150.25],
			[environment: 'All', office: 'South', currency: 'EUR', monthlyPrice: 10.0],
			[environment: 'All', office: 'South', currency: 'USD', monthlyPrice: 200.0],
			[environment: 'Production', office: 'North', currency: 'USD', monthlyPrice: 100.0],
			[environment: 'Development', office: 'North', currency: 'USD', monthlyPrice: 50.25],
			[environment: 'Production', office: 'South', currency: 'USD', monthlyPrice: 200.0],
			[environment: 'Sandbox', office: 'South', currency: 'EUR', monthlyPrice: 10.0]] as Set

		where:
		code                                 | title
		'mcm-status-dashboard-report-azure'  | 'Enterprise Azure Cloud Services (EACS)'
		'mcm-status-dashboard-report-aws'    | 'State Enterprise AWS Commercial (SE - AWS)'
		'mcm-status-dashboard-report-vmware' | 'Example Corp On-premises Hosting Environment'
	}

	def "the #code report stays failed when a later stream fails"() {
		given: 'last period has an invoice with no price yet, which the bar stream reads'
		def sql = new Sql(plugin.morpheus.report.getReadOnlyDatabaseConnection().blockingGet())
		sql.connection.readOnly = false
		// Zones 1, 11 and 21 are North-Development in each type's block, so the null price falls
		// in periods[1] of the report under test.
		sql.execute("insert into account_invoice (zone_id, ref_type, period, currency, actual_running_price) values (?, 'ComputeZone', ?, 'GBP', null)", [zone, periods[1]])
		def result = new ReportResult()

		when:
		plugin.providers.find { it.code == code }.process(result)

		// The exception leaves the failed status in place, and the header row is never appended
		// after the four main rows.
		then:
		thrown(NullPointerException)
		result.status == ReportResult.Status.failed
		result.rows*.section == ['main'] * 4

		cleanup:
		sql.execute('delete from account_invoice where actual_running_price is null')
		sql.close()

		where:
		code                                 | zone
		'mcm-status-dashboard-report-azure'  | 1
		'mcm-status-dashboard-report-aws'    | 11
		'mcm-status-dashboard-report-vmware' | 21
	}

	def "a report's page shows its title, counts and data under the request's nonce"() {
		given:
		def result = run('mcm-status-dashboard-report-aws')
		def provider = plugin.providers.find { it.code == 'mcm-status-dashboard-report-aws' }

		when:
		String html = provider.renderTemplate(result, result.rows.groupBy { it.section }).html
		// The nonce is captured from the script tag, and the style tag must carry the same value.
		def nonce = (html =~ /<script nonce="(\w+)">/)

		then:
		html.contains('<h1>State Enterprise AWS Commercial (SE - AWS)</h1>')
		html.contains('<div><b>2</b>Production</div>') && html.contains('<div><b>4</b>Total</div>')
		nonce.find() && html.contains("<style nonce=\"${nonce.group(1)}\">")
		// JSON inside the page is HTML-escaped, so its quotes appear as &quot;.
		html.contains('&quot;office&quot;:&quot;North&quot;,&quot;currency&quot;:&quot;USD&quot;,&quot;monthlyPrice&quot;:150.25')
		html.contains('&quot;environment&quot;:&quot;Sandbox&quot;')
	}
}
