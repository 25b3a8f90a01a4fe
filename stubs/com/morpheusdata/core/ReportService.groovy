/*
 * Stand-in for the appliance's report service (morpheus.report): it reaches the appliance's
 * database, MariaDB, through the settings appliance.db.url, appliance.db.user and
 * appliance.db.password (system properties; by default a database on this machine), and keeps
 * a report's status and rows on its result.
 */
package com.morpheusdata.core

import com.morpheusdata.model.ReportResult
import com.morpheusdata.model.ReportResultRow
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

import java.sql.Connection
import java.sql.DriverManager

class ReportService {

	Single<Connection> getReadOnlyDatabaseConnection() {
		return Single.fromCallable {
			Connection connection = DriverManager.getConnection(
				System.getProperty('appliance.db.url', 'jdbc:mariadb://localhost:3306/appliance'),
				System.getProperty('appliance.db.user', 'appliance'),
				System.getProperty('appliance.db.password', 'appliance'))
			connection.setReadOnly(true)
			return connection
		}
	}

	void releaseDatabaseConnection(Connection connection) {
		connection?.close()
	}

	Completable updateReportResultStatus(ReportResult reportResult, ReportResult.Status status) {
		return Completable.fromAction { reportResult.status = status }
	}

	Single<Boolean> appendResultRows(ReportResult reportResult, List<ReportResultRow> rows) {
		return Single.fromCallable { reportResult.rows.addAll(rows) }
	}
}
