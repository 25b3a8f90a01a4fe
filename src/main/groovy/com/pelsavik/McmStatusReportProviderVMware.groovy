/*
 * Builds a dashboard report from the platform's read-only database. It counts cloud zones whose
 * codes end in -Development, -Production or -Sandbox, and sums their invoice prices by office, by
 * month and by environment. process runs four queries in turn, each on a freshly acquired
 * connection that is released in a finally block. It feeds the rows through synchronous RxJava
 * pipelines that fill counters and list accumulators. Those accumulators are serialized to JSON
 * into one header row appended last, which renderTemplate passes with a CSP nonce to a Handlebars
 * template.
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

/**
 * Keeps the plugin and context given at construction; getMorpheus and getPlugin hand them back to
 * the report base class and to the helper calls made in process.
 */
class McmStatusReportProviderVMware extends AbstractReportProvider {
    protected MorpheusContext morpheusContext
    protected Plugin plugin

    public McmStatusReportProviderVMware(Plugin plugin, MorpheusContext morpheusContext) {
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
        return 'mcm-status-dashboard-report-vmware'
    }

    @Override
    String getName() {
        return 'VMware Status Dashboard Report'
    }

    @Override
    ServiceResponse validateOptions(Map opts) {
        return ServiceResponse.success()
    }

    @Override
    void process(ReportResult reportResult) {
        // The status moves to generating before any query runs, and blockingAwait makes that
        // update finish before the work starts.
        morpheus.report.updateReportResultStatus(reportResult,ReportResult.Status.generating).blockingAwait()
        // Counts up once per main-section row, and the header row takes the next value. For
        // example, three matching zones get orders 0, 1 and 2, and the header gets 3.
        Long displayOrder = 0
        List repResults = []
        String reportTitle = "Example Corp On-premises Hosting Environment"
        // Every query below filters on this zone type id, so only zones of that one type are
        // counted or priced.
        Integer zoneTypeId = 18
        //Subscription count
        Integer totalSubs = 0
        Integer sandboxSubs = 0
        Integer devSubs = 0
        Integer prodSubs = 0
        List pieDataTable = []
        List barDataTable = []
        List tableData = []
        Connection dbConnection
        def date = new Date()
        try {
            //Sub Count Query
            dbConnection = morpheus.report.getReadOnlyDatabaseConnection().blockingGet()
            // substring_index with -1 keeps the text after the last hyphen, so a zone code like
            // East-Production yields Production.
            repResults = new Sql(dbConnection).rows("select " +
                "substring_index(code, '-', -1) as codeSplit " +
                "from compute_zone " +
                "where (code like '%-Development' or code like '%-Production' or code like '%-Sandbox') " +
                "and zone_type_id=" + zoneTypeId + ";")
        } finally {
            // Runs even when the query throws, so the connection is handed back before the
            // exception leaves process.
            morpheus.report.releaseDatabaseConnection(dbConnection)
        }
        Observable observable = Observable.fromIterable(repResults)
        // With no scheduler set, fromIterable emits on the calling thread, so blockingForEach returns
        // only after every row is counted. The counters copied into subCountData below are
        // therefore complete.
        observable.map { resultRow ->
            def data = [:]
            data = [ codeSplit: resultRow.codeSplit ]
            totalSubs++
            if(resultRow.codeSplit=='Production') {
                prodSubs++
            } else if(resultRow.codeSplit=='Development') {
                devSubs++
            } else if(resultRow.codeSplit=="Sandbox") {
                sandboxSubs++
            }
            // Each zone becomes a main-section row holding only its environment suffix. buffer(50)
            // makes appendResultRows receive at most 50 rows per call, so 120 zones arrive in
            // batches of 50, 50 and 20.
            return new ReportResultRow(section: ReportResultRow.SECTION_MAIN, displayOrder: displayOrder++, dataMap: data)
        }.buffer(50).doOnError { Throwable t ->
            morpheus.report.updateReportResultStatus(reportResult, ReportResult.Status.failed).blockingAwait()
        }.blockingForEach { results ->
            morpheus.report.appendResultRows(reportResult, results).blockingGet()
        }
        // Keys here are the names the template reads from subCountData in the header row.
        Map subCountData = ['prod':prodSubs,'dev':devSubs,'sandbox':sandboxSubs,'total':totalSubs]
        // runTime is the local clock time of this run, shown in the header.
        def sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss")
        String runTime = sdf.format(date)
        def pdf = new SimpleDateFormat("yyyyMM")
        // yyyyMM yields six digits, year then month, and these are compared as a string with
        // ai.period.
        def curPeriod = pdf.format(date)
        String lastSixPeriods = ""
        // The result is spliced unchanged into the SQL IN list below, so it must already be a
        // comma-separated list of period values.
        lastSixPeriods = plugin.getLastSix(date)
        try {
            //Cost by Office Query
            dbConnection = morpheus.report.getReadOnlyDatabaseConnection().blockingGet()
            // substring_index with 1 keeps the text before the first hyphen as the office.
            // Grouping by currency too means an office billed in two currencies yields two rows.
            repResults = new Sql(dbConnection).rows("select " +
                "substring_index(cz.code, '-', 1) as office, " +
                "ai.currency currency, " +
                "sum(ai.actual_running_price) as 'monthly_price' " +
                "from account_invoice ai inner join compute_zone cz " +
                "where (cz.code like '%-Development' or cz.code like '%-Production' or cz.code like '%-Sandbox') " +
                "and ai.zone_id = cz.id  and ai.ref_type='ComputeZone' and ai.period = '" + curPeriod + "' " +
                "and zone_type_id=" + zoneTypeId + " group by office, currency;")
        } finally {
            morpheus.report.releaseDatabaseConnection(dbConnection)
        }
        observable = Observable.fromIterable(repResults)
        observable.map { resultRow ->
            def data = [:]
            // monthly_price is the SUM from the query, so it is the total over all of that
            // office's zones for the current period.
            def rndPrice = resultRow.monthly_price
            data = [ office: resultRow.office, currency: resultRow.currency, monthlyPrice: rndPrice.round(2) ]
            // Filled as a side effect for the pie chart. The currency is kept, so two rows for one
            // office stay as separate entries that can be told apart.
            pieDataTable.add(data)
        }.buffer(50).doOnError { Throwable t ->
            morpheus.report.updateReportResultStatus(reportResult, ReportResult.Status.failed).blockingAwait()
        }.blockingSubscribe()
        try {
            //Past 6 months cost Query
            dbConnection = morpheus.report.getReadOnlyDatabaseConnection().blockingGet()
            // The yyyyMM strings sort in calendar order, so ORDER BY period asc gives the bar
            // chart its months oldest first.
            repResults = new Sql(dbConnection).rows("select " +
                "ai.period period, " +
                "ai.currency currency, " +
                "sum(ai.actual_running_price) as 'monthly_price' " +
                "from account_invoice ai inner join compute_zone cz " +
                "where (cz.code like '%-Development' or cz.code like '%-Production' or cz.code like '%-Sandbox') " +
                "and ai.zone_id = cz.id  and ai.ref_type='ComputeZone' and ai.period in (" + lastSixPeriods + ") " +
                " and zone_type_id=" + zoneTypeId + " group by period, currency ORDER BY period asc;")
        } finally {
            morpheus.report.releaseDatabaseConnection(dbConnection)
        }
        observable = Observable.fromIterable(repResults)
        observable.map { resultRow ->
            def data = [:]
            def rndPrice = resultRow.monthly_price
            // The raw period passes through plugin.periodToCal before being stored as the bar
            // label.
            data = [ period: plugin.periodToCal(resultRow.period), currency: resultRow.currency, monthlyPrice: rndPrice.round(2) ]
            barDataTable.add(data)
         }.buffer(50).doOnError { Throwable t ->
            morpheus.report.updateReportResultStatus(reportResult, ReportResult.Status.failed).blockingAwait()
        }.blockingSubscribe()
        try {
            //Cost Split Table Query
            dbConnection = morpheus.report.getReadOnlyDatabaseConnection().blockingGet()
            // The first half of the union gives a per-office total labelled All, and the second
            // half splits the same sums by environment suffix. The table thus holds, for each
            // office and currency, one All row plus one row per environment.
            repResults = new Sql(dbConnection).rows("select 'All' as environment, office, currency, monthly_price from " +
                "(select " +
                "substring_index(cz.code, '-', 1) as office, " +
                "ai.currency currency, " +
                "sum(ai.actual_running_price) as monthly_price " +
                "from account_invoice ai inner join compute_zone cz " +
                "where (cz.code like '%-Development' or cz.code like '%-Production' or cz.code like '%-Sandbox') " +
                "and ai.zone_id = cz.id  and ai.ref_type='ComputeZone' and ai.period = '" + curPeriod + "' " +
                "and zone_type_id=" + zoneTypeId + " group by office, currency) as results " +
                "union " +
                "select " +
                "substring_index(cz.code, '-', -1) as environment, " +
                "substring_index(cz.code, '-', 1) as office, " +
                "ai.currency currency, " +
                "sum(ai.actual_running_price) as monthly_price " +
                "from account_invoice ai inner join compute_zone cz " +
                "where (cz.code like '%-Development' or cz.code like '%-Production' or cz.code like '%-Sandbox') " +
                "and ai.zone_id = cz.id  " +
                "and ai.ref_type='ComputeZone' " +
                "and ai.period = '" + curPeriod + "' " +
                "and zone_type_id=" + zoneTypeId + " group by environment, office, currency;")
        } finally {
            morpheus.report.releaseDatabaseConnection(dbConnection)
        }
        observable = Observable.fromIterable(repResults)
        observable.map { resultRow ->
            def data = [:]
            def rndPrice = resultRow.monthly_price
            data = [environment: resultRow.environment, office: resultRow.office, currency: resultRow.currency, monthlyPrice:
                rndPrice.round(2) ]
            // Like the pie data, each entry here keeps its currency, so amounts in different
            // currencies stay distinguishable in the table.
            tableData.add(data)
        }.buffer(50).doOnError { Throwable t ->
            morpheus.report.updateReportResultStatus(reportResult, ReportResult.Status.failed).blockingAwait()
        }.blockingSubscribe()

        //Create JSON object to pass to renderTemplate
        def pieJSON = JsonOutput.toJson(pieDataTable)
        def barJSON = JsonOutput.toJson(barDataTable)
        def tableJSON = JsonOutput.toJson(tableData)
        // Chart and table data go in as JSON strings rather than lists, so the template receives
        // them already serialized alongside the counts and titles.
        Map headerData = [reportTitle:reportTitle,runTime:runTime,curPeriod:plugin.periodToCal(curPeriod),subCountData:subCountData,pieDataTable:pieJSON,barDataTable:barJSON,tableData:tableJSON]
        // This header row is appended after all main rows, carrying everything the dashboard
        // renders apart from the per-zone rows.
        ReportResultRow resultRowRecord = new ReportResultRow(section: ReportResultRow.SECTION_HEADER, displayOrder: displayOrder++, dataMap: headerData)
        morpheus.report.appendResultRows(reportResult,[resultRowRecord]).blockingGet()
        // mark ready only now that every row is in; a failed stream has already left process
        morpheus.report.updateReportResultStatus(reportResult, ReportResult.Status.ready).blockingAwait()
    }

    @Override
    String getDescription() {
        return "A dashboard type report for viewing VMware cost by office and environment"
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

    //purposely empty as no options available on report currently
    @Override
    List<OptionType> getOptionTypes() {
        return null
    }

    @Override
    HTMLResponse renderTemplate(ReportResult reportResult, Map<String, List<ReportResultRow>> reportRowsBySection) {
        ViewModel model = new ViewModel()
        HashMap payload = new HashMap()
        // The nonce comes from the current web request and is passed to the template for its
        // inline scripts under the page's content security policy.
        def nonce = morpheus.getWebRequest().getNonceToken()
        payload.put("nonce", nonce)
        payload.put("reportData", reportRowsBySection)
        model.object = payload

        // The rows arrive grouped by section, so the template finds the header row's data under
        // the header section key.
        return getRenderer().renderTemplate("hbs/mvmStatusReport", model)
    }

    @Override
    ContentSecurityPolicy getContentSecurityPolicy() {
        // A new ContentSecurityPolicy with no fields set is returned, so nothing is added to the
        // platform's policy for this report.
        return new ContentSecurityPolicy()
    }
}
