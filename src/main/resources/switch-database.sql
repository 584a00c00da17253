-- The switch database that ConfigureNodeV2 fills, and the databases whose connections it enables.
-- Load it with psql as postgres on the postgres database; it can be loaded again without failing.
SELECT 'CREATE DATABASE switch' WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'switch')\gexec
SELECT 'CREATE DATABASE coralapps' WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'coralapps')\gexec
SELECT 'CREATE DATABASE users' WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'users')\gexec
SELECT 'CREATE DATABASE jobs' WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'jobs')\gexec
SELECT 'CREATE DATABASE telemetry' WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'telemetry')\gexec
SELECT 'CREATE DATABASE billing' WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'billing')\gexec

\connect switch

CREATE SCHEMA IF NOT EXISTS pbx;

CREATE TABLE IF NOT EXISTS pbx.m_nodeconfiguration (
	nodeid bigint PRIMARY KEY,
	nodeip varchar(64),
	ipaddress varchar(64),
	servercode varchar(32),
	nodename varchar(128),
	hagroup bigint,
	vertualip varchar(64),
	rlucode varchar(32),
	isbillingenabled integer
);

CREATE TABLE IF NOT EXISTS pbx.m_profilemapping (
	profile_name varchar(128),
	servercode varchar(32),
	priority integer
);

CREATE TABLE IF NOT EXISTS pbx.m_control_rluserver (
	ipaddress varchar(64),
	virtualip varchar(64),
	rlucode varchar(128),
	routerid integer,
	preempt boolean,
	rlutype varchar(32),
	sgwip varchar(64),
	msf_ip varchar(64),
	msf_sgwip varchar(64),
	msf_sgwip_port integer,
	trunkgatewayinservice integer,
	volteip varchar(64)
);

-- One row, which the billing server UPDATE sets.
CREATE TABLE IF NOT EXISTS pbx.m_systemconfigs (
	id integer PRIMARY KEY,
	billing_server_ip varchar(64)
);
INSERT INTO pbx.m_systemconfigs (id) VALUES (1) ON CONFLICT DO NOTHING;
