/*
 * Stand-in for the appliance's plug-in API, which no registry serves: a report's option; the
 * reports have none.
 */
package com.morpheusdata.model

class OptionType {
}
