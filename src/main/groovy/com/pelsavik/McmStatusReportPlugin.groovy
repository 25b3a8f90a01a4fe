/*
 * Defines a Morpheus plugin with code 'mcm-status-report' that, on initialize, names itself and
 * registers report providers for Azure, AWS and VMware, each given this plugin and its morpheus
 * context. It also offers two period helpers. getLastSix builds a comma-separated list of six
 * yyyyMM periods ending at a date, and periodToCal turns one such period into short month-year
 * text.
 */
package com.pelsavik

import com.morpheusdata.core.Plugin

import java.text.SimpleDateFormat

class McmStatusReportPlugin extends Plugin {

	@Override
	String getCode() {
		return 'mcm-status-report'
	}

	@Override
	void initialize() {
		this.setName("MCM Status Reports")
		this.setDescription("A suite of dashboard type reports for viewing cost by office and environment for various cloud types")
		this.setAuthor("Alex Sample")
		this.registerProvider(new McmStatusReportProviderAzure(this,this.morpheus))
		this.registerProvider(new McmStatusReportProviderAWS(this,this.morpheus))
		this.registerProvider(new McmStatusReportProviderVMware(this,this.morpheus))

	}

	@Override
	void onDestroy() {
	}

	// Returns the current and previous five periods as comma separated yyyyMM values
	def getLastSix(Date current){
		def periodList = []
		String period = ""

		def y = new SimpleDateFormat("yyyy")
		def year = Integer.valueOf(y.format(current))
		def m = new SimpleDateFormat("MM")
		def month = Integer.valueOf(m.format(current))

		// From June on, the five earlier months stay in the current year, so only zero-padding is
		// needed; August 2024 gives 202408,202407,202406,202405,202404,202403.
		if (month>5) {
			if (month<10){
				period += year+"0"+month+","
			}else{
				period += year+""+month+","
			}
			for (int i = 1; i <6 ; i++) { // loop and get the last 5 months...
				def last = month-i

				if (last<10) {
					period += year+"0"+last+","
				}else{
					period += year+""+last+","
				}
			}

		}else{
			period += year+"0"+month+","
			for (int i = 1; i < 6; i++) { // loop and get the last 5 months...
				def last = month - i
				// On reaching month zero, the year drops by one and month becomes 12+i, so later
				// iterations continue 11, 10; March 2024 yields
				// 202403,202402,202401,202312,202311,202310.
				if (last == 0) {
					// moved back into the previous year
					year = year - 1
					month = 12 + i
					last = 12
				}

				if (last < 10) {
					period += year + "0" + last + ","
				} else {
					period += year + "" + last + ","
				}
			}
		}
		// Removes the trailing comma left by every append.
		period = period.substring(0,(period.length()-1))
		return period

	}

	// Converts a yyyyMM period into "Mon yy" notation
	def periodToCal(String period){

		String calNotation = ""
		String calMonth = ""
		String calYear = ""

		// Expects at least six characters in yyyyMM form, or substring throws; 202403 gives year
		// 24 and month 03.
		def y = period.substring(2,4)
		def m = period.substring(4,6)
		calYear = y

		// A month outside 01 to 12 matches no case and leaves calMonth empty, so the result is a
		// space followed by the year.
		switch (m){
			case "01":
				calMonth = "Jan"
				break
			case "02":
				calMonth = "Feb"
				break
			case "03":
				calMonth = "Mar"
				break
			case "04":
				calMonth = "Apr"
				break
			case "05":
				calMonth = "May"
				break
			case "06":
				calMonth = "Jun"
				break
			case "07":
				calMonth = "Jul"
				break
			case "08":
				calMonth = "Aug"
				break
			case "09":
				calMonth = "Sep"
				break
			case "10":
				calMonth = "Oct"
				break
			case "11":
				calMonth = "Nov"
				break
			case "12":
				calMonth = "Dec"
				break
		}

		calNotation = calMonth+" "+calYear

		return calNotation
	}


	}
