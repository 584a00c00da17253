package com.welrozo.config;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/** The jobs of the run as a whole: folders, version gate, switch database, unknown host, command sync. */
@ExtendWith(OutputCaptureExtension.class)
class ClusterJobsTest {

	/**
	 * JUnit creates a new folder for each test, so each run's root holds only what that test
	 * writes into it first.
	 */
	@TempDir
	Path folder;

	@Test
	void startEmptiesTheContainerTreeAndMakesTheFolders() throws Exception {
		Path host = folder.resolve("root/node1");
		// A file left from an earlier run inside the container tree; the run has to delete it
		// before it creates the folders.
		Path stale = host.resolve("mnt/conf/container/old/stale.conf");
		Files.createDirectories(stale.getParent());
		Files.writeString(stale, "stale");

		ClusterRun.run(folder, ClusterRun.singleNode("", ""), "node1");

		assertThat(stale).doesNotExist();
		for (String made : List.of("mnt/conf/container/coralnms/etc/welrozo/conf", "mnt/conf/container/billing/opt/activemq/conf",
				"etc/keepalived", "etc/network/if-up.d", "var/www/html", "etc/welrozo/trunkgateway/conf/sip_profiles",
				"opt/apache-activemq-5.15.8/conf", "opt/coral5gs/etc/coral5gs", "tmp")) {
			assertThat(host.resolve(made)).isDirectory();
		}

		// A root with a space in its name stays one path: what stands beside it is not removed
		Path beside = Files.writeString(folder.resolve("my"), "kept");
		Path spaced = folder.resolve("my root");
		// Reuses the cluster.ini that the run above wrote into the same folder, so this call has
		// to come after that run.
		ConfigApplication.main(new String[] { folder.resolve("cluster.ini").toString(), "127.0.0.1", spaced.toString(), "N", "node1" });
		assertThat(beside).hasContent("kept");
		assertThat(spaced.resolve("node1/etc/keepalived")).isDirectory();
	}

	@Test
	void clusterFileWithoutVersionTwoIsRefused(CapturedOutput output) throws Exception {
		// Removes only the text VER=2, which leaves an empty line where the version was.
		String ini = ClusterRun.singleNode("", "").replace("VER=2", "");

		Path host = ClusterRun.run(folder, ini, "node1");

		assertThat(output.getOut()).contains("Incompatible /etc/default/coral file").doesNotContain("Begin configuration");
		// No node file is written, so the refusal comes before any configuration step.
		assertThat(host.resolve("etc/network/interfaces")).doesNotExist();
	}

	@Test
	void clusterIsWrittenIntoTheSwitchDatabase(CapturedOutput output) throws Exception {
		ClusterRun.run(folder, ClusterRun.twoNodes(""), "node1");

		DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:postgresql://127.0.0.1:5432/switch", "postgres", "");
		JdbcTemplate database = new JdbcTemplate(dataSource);
		// The nodes are expected with ids 10 and 20 and server codes s10 and s20, in the order of
		// their NODE sections.
		assertThat(database.queryForList("select nodeid, servercode, nodename, nodeip, isbillingenabled from pbx.m_nodeconfiguration order by nodeid"))
				.containsExactly(
						Map.of("nodeid", 10L, "servercode", "s10", "nodename", "node1", "nodeip", "192.0.2.11", "isbillingenabled", 1),
						Map.of("nodeid", 20L, "servercode", "s20", "nodename", "node2", "nodeip", "192.0.2.12", "isbillingenabled", 1));
		// RLU1 lists node1 before node2 and RLU2 lists them the other way round; each profile is
		// expected to have both server codes, with priorities 20 and 10.
		assertThat(database.queryForList("select profile_name, servercode, priority from pbx.m_profilemapping order by profile_name, priority desc"))
				.containsExactly(
						Map.of("profile_name", "rlu1", "servercode", "s20", "priority", 20),
						Map.of("profile_name", "rlu1", "servercode", "s10", "priority", 10),
						Map.of("profile_name", "rlu2", "servercode", "s10", "priority", 20),
						Map.of("profile_name", "rlu2", "servercode", "s20", "priority", 10));
		// The router ids 51 and 52 and the .21, .22 and .23 addresses come from each CSCF section
		// built by ClusterRun.cscf.
		assertThat(database.queryForList("select rlucode, ipaddress, routerid, rlutype, sgwip, msf_sgwip from pbx.m_control_rluserver order by rlucode"))
				.containsExactly(
						Map.of("rlucode", "rlu1", "ipaddress", "198.51.100.21", "routerid", 51, "rlutype", "SERVICING", "sgwip", "198.51.100.22", "msf_sgwip", "198.51.100.23"),
						Map.of("rlucode", "rlu2", "ipaddress", "203.0.113.21", "routerid", 52, "rlutype", "SERVICING", "sgwip", "203.0.113.22", "msf_sgwip", "203.0.113.23"));
		// node1 bills to node2 in a two-node cluster
		assertThat(database.queryForObject("select billing_server_ip from pbx.m_systemconfigs", String.class)).isEqualTo("192.0.2.12");
		for (String name : List.of("switch", "coralapps", "users", "jobs", "telemetry", "billing")) {
			assertThat(output.getOut()).contains(String.format("Database '%s' connections enabled", name));
		}
		// These folders are on the machine itself, not under the test's root folder.
		assertThat(Paths.get("/home/coralswitch/s10")).isDirectory();
		assertThat(Paths.get("/home/coralswitch/s20")).isDirectory();
	}

	@Test
	void unknownHostWritesNoNodeFilesAndFinishes(CapturedOutput output) throws Exception {
		// Raises the level of the com.welrozo loggers before the run; the finally block clears it
		// so that later tests in the same JVM are unaffected.
		System.setProperty("logging.level.com.welrozo", "DEBUG");
		try {
			Path host = ClusterRun.run(folder, ClusterRun.singleNode("", ""), "nobody");

			assertThat(output.getOut()).contains("No node found by the name of nobody").contains("Finished");
			assertThat(host.resolve("etc/network/interfaces")).doesNotExist();
			assertThat(host.resolve("etc/coraltelecom/sbc.default")).doesNotExist();
		} finally {
			System.clearProperty("logging.level.com.welrozo");
		}
	}

	@Test
	void commandSyncIsEnabledOnlyWithMoreThanOneNode(CapturedOutput output) throws Exception {
		ClusterRun.run(folder.resolve("one"), ClusterRun.singleNode("", ""), "node1");
		// This is checked before the second run because the captured output keeps growing across
		// both runs in this test.
		assertThat(output.getOut()).doesNotContain("coral-commandsync");

		ClusterRun.run(folder.resolve("two"), ClusterRun.twoNodes(""), "node1");
		assertThat(output.getOut()).contains("Final Command -> /bin/bash -c systemctl enable coral-commandsync.service");
	}
}
