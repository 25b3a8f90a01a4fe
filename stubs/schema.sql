-- Stand-in for the appliance's database: the two tables that the reports read, with only the
-- columns that they use.
CREATE TABLE IF NOT EXISTS compute_zone (
	id BIGINT PRIMARY KEY,
	code VARCHAR(255) NOT NULL,
	zone_type_id BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS account_invoice (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	zone_id BIGINT,
	ref_type VARCHAR(255),
	period VARCHAR(6),
	currency VARCHAR(3),
	actual_running_price DOUBLE
);
