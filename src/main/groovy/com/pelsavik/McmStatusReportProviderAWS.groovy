/*
 * Builds a dashboard report of cloud cost and subscription counts for compute zones whose code
 * ends in -Development, -Production or -Sandbox and whose zone type id is 17. process runs four
 * read-only SQL queries one after another: a subscription count, current-period cost per office,
 * cost per period over six periods, and a per-office table with per-environment detail. Each query
 * borrows a connection and releases it in a finally block. Each result set is walked through an
 * RxJava pipeline that fills local counters or lists. The filled data is then serialized to JSON
 * and stored as a single header row, which renderTemplate passes to a Handlebars view together
 * with a request nonce.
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
import groovy.sql.Sql
import io.reactivex.rxjava3.core.Observable
import java.sql.Connection
import java.text.SimpleDateFormat

class McmStatusReportProviderAWS extends AbstractReportProvider {

    protected MorpheusContext morpheusContext
    protected Plugin plugin

    McmStatusReportProviderAWS(Plugin plugin, MorpheusContext morpheusContext) {
        this.morpheusContext = morpheusContext
        this.plugin = plugin
    }

    @Override
    MorpheusContext getMorpheus() {
        return morpheusContext
    }

    @Override
    Plugin getPlugin() {
        return plugin
    }

    @Override
    String getCode() {
        return 'mcm-status-dashboard-report-aws'
    }

    @Override
    String getName() {
        return 'AWS Status Dashboard Report'
    }

    @Override
    ServiceResponse validateOptions(Map opts) {
        return ServiceResponse.success()
    }

    @Override
    void process(ReportResult reportResult) {
        //mark as generating
        morpheus.report.updateReportResultStatus(reportResult,ReportResult.Status.generating).blockingAwait()
        // Shared across the first pipeline and the header row, so the main rows get 0, 1, 2 and so
        // on, and the header row gets the next number after them.
        Long displayOrder = 0
        List repResults = []

        String reportTitle = 'State Enterprise AWS Commercial (SE - AWS)'
        // Every query filters on this zone type id, so changing it changes all four data sets
        // together.
        Integer zoneTypeId = 17
        Integer totalSubs = 0
        Integer sandboxSubs = 0
        Integer devSubs = 0
        Integer prodSubs = 0

        def pieDataTable = []
        def barDataTable = []
        def tableData = []

        Connection dbConnection
        def date = new Date()

        /* Generate the Subscription count infobox*/
        try {
            dbConnection = morpheus.report.getReadOnlyDatabaseConnection().blockingGet()
            // substring_index with -1 keeps the text after the last dash, so a zone coded
            // Finance-Production yields Production. The zone type id is concatenated straight into
            // the SQL string.
            def subCountQuery = "select substring_index(code, '-', -1) as codeSplit from compute_zone where (code like '%-Development' or code like '%-Production' or code like '%-Sandbox') and zone_type_id=" + zoneTypeId + ";"
            repResults = new Sql(dbConnection).rows(subCountQuery)
        }
        finally {
            // Runs even when the query throws, so the borrowed connection is handed back before
            // the exception propagates.
            morpheus.report.releaseDatabaseConnection(dbConnection)
        }

        Observable observable = Observable.fromIterable(repResults)
        // fromIterable with no scheduler emits on the calling thread during subscribe, so the
        // counters are final once blockingForEach returns at the end of this chain. A codeSplit
        // matching none of the three names still raises totalSubs.
        observable.map { resultRow ->
            def data = [:]
            data = [codeSplit: resultRow.codeSplit]
            totalSubs++
            if(resultRow.codeSplit == 'Production'){
                prodSubs++
            } else if(resultRow.codeSplit == 'Development'){
                devSubs++
            } else if(resultRow.codeSplit == 'Sandbox') {
                sandboxSubs++
            }
            ReportResultRow resultRowRecord = new ReportResultRow(section: ReportResultRow.SECTION_MAIN, displayOrder: displayOrder++, dataMap: data)
            resultRowRecord
        }.buffer(50).doOnError { Throwable t ->
            morpheus.report.updateReportResultStatus(reportResult, ReportResult.Status.failed).blockingAwait()
        }.blockingForEach { resultRows ->
            morpheus.report.appendResultRows(reportResult, resultRows).blockingGet()
        }

        // Taken after the first blockingForEach has returned, so it holds the finished counts.
        // Example: two Production zones and one Sandbox zone give prod 2, dev 0, sandbox 1, total 3.
        def subCountData = [prod: prodSubs, dev: devSubs, sandbox: sandboxSubs, total: totalSubs]

        // Get current date/time for runTime
        def sdf = new SimpleDateFormat('MM/dd/yyyy HH:mm:ss')
        String runTime = sdf.format(date)

        // Get current date to get period
        def pdf = new SimpleDateFormat('yyyyMM')
        // Six-digit year-and-month key that is matched against ai.period in the pie and table
        // queries.
        def curPeriod = pdf.format(date)

        //Get last 6 periods up to the current one for the Bar Chart
        String lastSixPeriods = ''
        // The returned string is placed verbatim inside the IN (...) clause of the bar chart
        // query, so it must already be a valid SQL value list.
        lastSixPeriods = plugin.getLastSix(date)

        /* Generate Pie Chart Data Table*/
        try {
            dbConnection = morpheus.report.getReadOnlyDatabaseConnection().blockingGet()
            // substring_index with 1 keeps the text before the first dash, so Finance-Production
            // groups under Finance. Grouping by currency as well gives one row for each office and
            // currency pair.
            def pieChartQuery = "select substring_index(cz.code, '-', 1) as office, ai.currency currency, sum(ai.actual_running_price) as 'monthly_price' from account_invoice ai inner join compute_zone cz where (cz.code like '%-Development' or cz.code like '%-Production' or cz.code like '%-Sandbox') and ai.zone_id = cz.id  and ai.ref_type='ComputeZone' and ai.period = '" + curPeriod + "' and zone_type_id=" + zoneTypeId + " group by office, currency;"
            repResults = new Sql(dbConnection).rows(pieChartQuery)
        }
        finally {
            morpheus.report.releaseDatabaseConnection(dbConnection)
        }

        observable = Observable.fromIterable(repResults)
        // Each row is added to pieDataTable, which is read again later when the header JSON is
        // built.
        observable.map { resultRow ->
            def data = [:]
            def rndPrice = resultRow.monthly_price
            // Rounds the summed price to two decimals, so 123.456 becomes 123.46.
            data = [office: resultRow.office, currency: resultRow.currency, monthlyPrice: rndPrice.round(2)]
            pieDataTable.add(data)
        }.buffer(50).doOnError { Throwable t ->
            morpheus.report.updateReportResultStatus(reportResult, ReportResult.Status.failed).blockingAwait()
        }.blockingSubscribe()

        ////Generate Bar Chart Data Table
        try {
            dbConnection = morpheus.report.getReadOnlyDatabaseConnection().blockingGet()
            // ORDER BY period asc makes barDataTable run from the oldest period to the newest.
            def barChartQuery = "select ai.period period, ai.currency currency, sum(ai.actual_running_price) as 'monthly_price' from account_invoice ai inner join compute_zone cz where (cz.code like '%-Development' or cz.code like '%-Production' or cz.code like '%-Sandbox') and ai.zone_id = cz.id  and ai.ref_type='ComputeZone' and ai.period in (" + lastSixPeriods + ")  and zone_type_id=" + zoneTypeId + " group by period, currency ORDER BY period asc;"
            repResults = new Sql(dbConnection).rows(barChartQuery)
        }
        finally {
            morpheus.report.releaseDatabaseConnection(dbConnection)
        }

        observable = Observable.fromIterable(repResults)
        observable.map { resultRow ->
            def data = [:]
            def rndPrice = resultRow.monthly_price
            // periodToCal converts the period key into the label that the chart displays.
            data = [period: plugin.periodToCal(resultRow.period), currency: resultRow.currency, monthlyPrice: rndPrice.round(2)]
            barDataTable.add(data)
        }.buffer(50).doOnError { Throwable t ->
            morpheus.report.updateReportResultStatus(reportResult, ReportResult.Status.failed).blockingAwait()
        }.blockingSubscribe()

        /* Generate Table Data Table: per-office totals ('All') combined by union with per-environment totals */

        try {
            dbConnection = morpheus.report.getReadOnlyDatabaseConnection().blockingGet()
            // The first branch sums each office across all three environments and labels the rows
            // All. The second branch gives one row for each environment, office and currency.
            // UNION drops duplicate rows across the two branches.
            def tableDataQuery = "select 'All' as environment, office, currency, monthly_price from (select substring_index(cz.code, '-', 1) as office, ai.currency currency, sum(ai.actual_running_price) as monthly_price from account_invoice ai inner join compute_zone cz where (cz.code like '%-Development' or cz.code like '%-Production' or cz.code like '%-Sandbox') and ai.zone_id = cz.id  and ai.ref_type='ComputeZone' and ai.period = '" + curPeriod + "' and zone_type_id=" + zoneTypeId +
                    " group by office, currency) as results union select substring_index(cz.code, '-', -1) as environment, substring_index(cz.code, '-', 1) as office, ai.currency currency, sum(ai.actual_running_price) as monthly_price from account_invoice ai inner join compute_zone cz where (cz.code like '%-Development' or cz.code like '%-Production' or cz.code like '%-Sandbox') and ai.zone_id = cz.id  and ai.ref_type='ComputeZone' and ai.period = '" + curPeriod + "' and zone_type_id=" + zoneTypeId +
                    " group by environment, office, currency;"
            repResults = new Sql(dbConnection).rows(tableDataQuery)
        }
        finally {
            morpheus.report.releaseDatabaseConnection(dbConnection)
        }

        observable = Observable.fromIterable(repResults)
        observable.map { resultRow ->
            def data = [:]
            def rndPrice = resultRow.monthly_price
            // As in the pie data, currency is kept here so the table can show it next to each
            // amount.
            data = [environment: resultRow.environment, office: resultRow.office, currency: resultRow.currency, monthlyPrice: rndPrice.round(2)]
            tableData.add(data)
        }.buffer(50).doOnError { Throwable t ->
            morpheus.report.updateReportResultStatus(reportResult, ReportResult.Status.failed).blockingAwait()
        }.blockingSubscribe()

        ////Convert Arrays to JSON to pass to HBS
        def pieJSON = JsonOutput.toJson(pieDataTable)
        def barJSON = JsonOutput.toJson(barDataTable)
        def tableJSON = JsonOutput.toJson(tableData)
        // The three lists go to the view as JSON strings, not as lists. subCountData stays a map.
        def headerData = ['reportTitle': reportTitle, 'runTime': runTime, 'curPeriod': plugin.periodToCal(curPeriod), 'subCountData': subCountData, 'pieDataTable': pieJSON, 'barDataTable': barJSON, 'tableData': tableJSON]

        // The header is appended after all main-row batches, and its displayOrder follows the last
        // main row.
        ReportResultRow resultRowRecord = new ReportResultRow(section: ReportResultRow.SECTION_HEADER, displayOrder: displayOrder++, dataMap: headerData)
        morpheus.report.appendResultRows(reportResult, [resultRowRecord]).blockingGet()
        // mark ready only now that every row is in; a failed stream has already left process
        morpheus.report.updateReportResultStatus(reportResult, ReportResult.Status.ready).blockingAwait()
    }

    @Override
    String getDescription() {
        return 'A dashboard type report for viewing AWS cost by office and environment'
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
        ViewModel model = new ViewModel()

        HashMap payload = new HashMap()
        // The nonce is taken from the current web request and passed to the template along with
        // the report data.
        def nonce = this.morpheus.getWebRequest().getNonceToken()

        payload.put("nonce", nonce)
        payload.put("reportData", reportRowsBySection)
        model.object = payload

        // Relies on a template at hbs/mvmStatusReport; the name must match the packaged template
        // file.
        getRenderer().renderTemplate("hbs/mvmStatusReport", model)
    }

    @Override
    ContentSecurityPolicy getContentSecurityPolicy() {
        // Returns a policy with no extra sources added.
        return new ContentSecurityPolicy()
    }

}
