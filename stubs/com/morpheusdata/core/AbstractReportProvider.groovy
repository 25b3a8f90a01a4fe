/*
 * Stand-in for the appliance's plug-in API, which no registry serves: the base class of a report.
 */
package com.morpheusdata.core

import com.morpheusdata.model.ContentSecurityPolicy
import com.morpheusdata.model.OptionType
import com.morpheusdata.model.ReportResult
import com.morpheusdata.model.ReportResultRow
import com.morpheusdata.response.ServiceResponse
import com.morpheusdata.views.HTMLResponse
import com.morpheusdata.views.HandlebarsRenderer

abstract class AbstractReportProvider {

	abstract MorpheusContext getMorpheus()

	abstract Plugin getPlugin()

	abstract String getCode()

	abstract String getName()

	abstract String getDescription()

	abstract String getCategory()

	abstract Boolean getOwnerOnly()

	abstract Boolean getMasterOnly()

	abstract Boolean getSupportsAllZoneTypes()

	abstract List<OptionType> getOptionTypes()

	abstract ServiceResponse validateOptions(Map opts)

	abstract void process(ReportResult reportResult)

	abstract HTMLResponse renderTemplate(ReportResult reportResult, Map<String, List<ReportResultRow>> reportRowsBySection)

	abstract ContentSecurityPolicy getContentSecurityPolicy()

	HandlebarsRenderer getRenderer() {
		return getPlugin().getRenderer()
	}
}
