/*
 * Runs the program for node1 on clusters built by ClusterRun, then reads back the files written
 * under the test's root: network and routes, NTP, keepalived, property files, web and database
 * settings, SBC, SIP server, trunk gateway profiles and node mode. Several tests write files into
 * the root before the run, to show that the run edits existing files rather than the machine's
 * own. Node-mode tests share a marker file outside the root that lets service management run once
 * per machine, so each of those tests deletes the marker before a run whose service management it
 * checks. Captured output keeps growing across the runs within one test.
 */
package com.welrozo.config;

import static com.welrozo.config.ClusterRun.read;
import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/** The files of one node: network, high availability, host services, SBC, SIP server, trunks and node mode. */
@ExtendWith(OutputCaptureExtension.class)
class NodeConfigurationTest {

	/**
	 * An ISP section whose %s is the trunk name; its NODES=node1 ties it to the node being
	 * configured.
	 */
	private static final String ISP = "[ISP-1]%nNAME=isp1%nTRUNK-NAME=%s%nLOCAL-IP=192.0.2.30%nPROXY-IP=203.0.113.60%nLOCAL-PORT=5070%n"
			+ "CIDR=24%nGATEWAY=192.0.2.1%nCODECS=PCMA,PCMU%nINTERFACE=eth0%nNODES=node1%nregister=false%n%n";

	@TempDir
	Path folder;

	@Test
	void networkFilesOfASingleNode() throws Exception {
		// ROUTES and ISP give the counts of ROUTE and ISP sections that follow; the allowed NTP
		// networks are separated by a comma.
		String ini = ClusterRun.singleNode("ROUTES=1\nISP=1\nNTP-SERVER-IP=192.0.2.123\nNTP-ALLOWED-NETWORK-IP=192.0.2.0 mask 255.255.255.0,198.51.100.0 mask 255.255.255.0", "")
				+ String.format(ISP, "carrier") + "[ROUTE-1]\nIP=203.0.113.0\nGW=192.0.2.1\nINTERFACE=ETH0\nCIDR=24\nNODES=node1\n";

		Path host = ClusterRun.run(folder, ini, "node1");

		assertThat(read(host.resolve("etc/network/interfaces")))
				.contains("address 192.0.2.11", "netmask 255.255.255.0", "gateway 192.0.2.1", "address 192.0.2.110/24")
				.contains("up ip route add 198.51.100.0/24 via 198.51.100.1 dev eth0")
				.contains("iface eth0:1 inet static\n        address 198.51.100.21", "iface eth0:2 inet static\n        address 198.51.100.22",
						"iface eth0:3 inet static\n        address 198.51.100.23", "iface eth0:4 inet static\n        address 192.0.2.30")
				.doesNotContain("$$");
		assertThat(read(host.resolve("etc/network/if-up.d/configRoutes")))
				.contains("route add -net 203.0.113.0 netmask 255.255.255.0 gw 192.0.2.1 dev eth0",
						"route add -net 192.0.2.0 netmask 255.255.255.0 gw 192.0.2.1 dev eth0",
						"route add -net 203.0.113.60 netmask 255.255.255.255 gw 192.0.2.1 dev eth0");
		assertThat(host.resolve("etc/network/if-up.d/configRoutes")).isExecutable();
		assertThat(read(host.resolve("etc/iptables.up.rules"))).contains("-A INPUT -s 192.0.2.11/24 -j ACCEPT");
		assertThat(read(host.resolve("etc/hosts"))).contains("198.51.100.21\tnode1", "198.51.100.21\tsbc.example.org");
		// Each comma-separated allowed network becomes a restrict line of its own.
		assertThat(read(host.resolve("etc/ntp.conf"))).contains("\nserver 192.0.2.123 iburst",
				"\nrestrict 192.0.2.0 mask 255.255.255.0 nomodify", "\nrestrict 198.51.100.0 mask 255.255.255.0 nomodify");

		// A mistyped node address leaves the interfaces file as it was, not emptied
		Path interfaces = Files.createDirectories(folder.resolve("typo/root/node1/etc/network")).resolve("interfaces");
		Files.writeString(interfaces, "auto lo\n");
		ClusterRun.run(folder.resolve("typo"), ClusterRun.singleNode("", "").replace("HOSTIP0=192.0.2.11", "HOSTIP0=192.0.2.311"), "node1");
		assertThat(interfaces).hasContent("auto lo\n");
	}

	@Test
	void networkSettingsAreLeftAloneWhenTheClusterSaysSo() throws Exception {
		Path host = ClusterRun.run(folder, ClusterRun.singleNode("WRITE_NETWORK_SETTINGS=N", ""), "node1");

		assertThat(host.resolve("etc/network/interfaces")).doesNotExist();
		// ntp.conf is still written, but its server marker is left as it was, because network
		// settings are off.
		assertThat(read(host.resolve("etc/ntp.conf"))).contains("#$$SERVER");
	}

	@Test
	void sharedCscfsGetVirtualAddressesOnEachNode() throws Exception {
		Path host = ClusterRun.run(folder, ClusterRun.twoNodes(""), "node1");

		String keepalived = read(host.resolve("etc/keepalived/keepalived.conf"));
		// The file has to begin with the global template, which is read relative to the working
		// folder, so the test expects to run from the project root.
		assertThat(keepalived).startsWith(read(Paths.get("src/main/resources/keepalived/keepalivedV2.global")));
		// The instances follow the order of the CSCF sections, so rlu1 has to come before rlu2.
		assertThat(keepalived.indexOf("vrrp_instance rlu1")).isPositive().isLessThan(keepalived.indexOf("vrrp_instance rlu2"));
		assertThat(keepalived).contains("virtual_router_id 51", "priority 200", "virtual_router_id 52", "priority 190", "nopreempt",
				"        198.51.100.21/24\n        198.51.100.22/24\n        198.51.100.23/24\n        198.51.100.20/24 dev eth0 label eth0:mgmt",
				"default via 203.0.113.1").doesNotContain("$$");
		// The whole file is compared, so line order matters: the media server flag, the nodes in
		// section order, then one virtual address per RLU taken from each CSCF's IP.
		assertThat(read(host.resolve("etc/keepalived/nodes"))).isEqualTo(String.format(
				"enable_media_server:no%nnode1:192.0.2.11%nnode2:192.0.2.12%nvirtualip_rlu1:198.51.100.20%nvirtualip_rlu2:203.0.113.20%n"));
		// The CSCF addresses are carried by keepalived, so no eth0 alias lines appear.
		assertThat(read(host.resolve("etc/network/interfaces"))).doesNotContain("eth0:");
	}

	@Test
	void multiSubnetClusterKeepsNoKeepalivedConfiguration() throws Exception {
		Path host = ClusterRun.run(folder, ClusterRun.twoNodes("MULTI-SUBNET=Y"), "node1");

		assertThat(host.resolve("etc/keepalived/keepalived.conf")).doesNotExist();
		assertThat(read(host.resolve("etc/keepalived/nodes"))).contains("virtualip_rlu1:198.51.100.20");
		assertThat(read(host.resolve("etc/coraltelecom/sbc-listen.cfg"))).contains("listen=udp:198.51.100.21:5060").doesNotContain("203.0.113.21");
	}

	@Test
	void hostServicesAndPropertyFiles() throws Exception {
		// The property files are those under the root folder, not the machine's own
		Path manager = Files.createDirectories(folder.resolve("root/node1/etc/coraltelecom")).resolve("callserver.manager.conf");
		Path appConfig = Files.createDirectories(folder.resolve("root/node1/etc/welrozo/conf")).resolve("app.config");
		Files.writeString(manager, "servercode=s99\nkept=yes\n");
		Files.writeString(appConfig, "servercode=s99\n");

		Path host = ClusterRun.run(folder, ClusterRun.singleNode("ENABLE-MCX=Y\n[MAP]\nMODE=Remote\nIP=192.0.2.99", ""), "node1");

		// The run changes servercode from s99 to s10 and keeps the other keys, and colons are
		// escaped as the properties format requires.
		assertThat(read(manager)).contains("servercode=s10", "kept=yes", "pbxdomain=sbc.example.org", "cmd.amqserverfullurl=tcp\\://192.0.2.11\\:9890");
		assertThat(read(appConfig)).contains("servercode=s10", "sbcip=198.51.100.21\\:5060", "sipserverinfo=198.51.100.22\\:5060", "hasMultipleIP=0");
		Path postgresql;
		// The file is searched down to three levels because the test does not fix the version
		// folder above it.
		try (Stream<Path> found = Files.find(host.resolve("etc/postgresql"), 3, (path, attributes) -> path.endsWith("postgresql.conf"))) {
			postgresql = found.findFirst().orElseThrow();
		}
		assertThat(read(postgresql)).contains("listen_addresses = 'localhost,192.0.2.11'");
		assertThat(read(postgresql.resolveSibling("pg_hba.conf"))).contains("192.0.2.11/32", "host    all             postgres        127.0.0.1/32            trust");
		// $0 belongs to the Apache header rule and must not be mistaken for an unfilled $$ marker;
		// MODE=Remote sends /map/ to the MAP section's IP.
		assertThat(read(host.resolve("etc/apache2/sites-enabled/000-default.conf")))
				.contains("ProxyPass /mcx/ http://127.0.0.1:8999/", "AccessControlAllowOrigin=$0", "ProxyPass /map/ http://192.0.2.99:8080/")
				.doesNotContain("$$");
		assertThat(read(host.resolve("opt/apache-activemq-5.15.8/conf/activemq.xml"))).contains("uri=\"tcp://192.0.2.11:9890");
		// The file holds just the host name, with no line ending.
		assertThat(read(host.resolve("var/www/html/hostname"))).isEqualTo("node1");
	}

	@Test
	void apacheWithoutMcxAndWithALocalMapServer() throws Exception {
		Path host = ClusterRun.run(folder, ClusterRun.singleNode("[MAP]\nMODE=Local", ""), "node1");

		assertThat(read(host.resolve("etc/apache2/sites-enabled/000-default.conf")))
				.contains("Header set Access-Control-Allow-Origin \"*\"", "ProxyPass /map/ http://127.0.0.1:8080/").doesNotContain("/mcx/", "$$");
	}

	@Test
	void sbcListensWithItsPublicAddressAndTls() throws Exception {
		String ini = ClusterRun.singleNode("TLS=Y\nWANS=1\nHEP_VERSION=2", "") + "[WAN-1]\nNAME=wan1\nIP-LOCAL=198.51.100.21\nIP-PUBLIC=203.0.113.50\n";

		Path sbc = ClusterRun.run(folder, ini, "node1").resolve("etc");

		// The local listener has no advertise part, while the WAN listener advertises IP-PUBLIC;
		// TLS=Y adds a TLS listener on 5061 beside UDP on 5060.
		assertThat(read(sbc.resolve("coraltelecom/sbc-listen.cfg"))).contains(
				"listen=udp:198.51.100.21:5060 name \"local\"",
				"listen=udp:198.51.100.21:5060 advertise 203.0.113.50:5060 name \"wan1\"",
				"listen=tls:198.51.100.21:5061 advertise 203.0.113.50:5061 name \"wan1\"");
		assertThat(read(sbc.resolve("coraltelecom/dmq.cfg"))).contains("modparam(\"dmq\", \"notification_address\", \"sip:192.0.2.11:5065\")");
		// Tracing goes to the node address on port 9060, and HEP_VERSION=2 reaches the hep_version
		// setting.
		assertThat(read(sbc.resolve("coraltelecom/siptrace.cfg"))).contains("sip:192.0.2.11:9060", "\"hep_version\", 2)");
		assertThat(read(sbc.resolve("coraltelecom/sbc.default"))).contains("DEFINES=\"-A WITH_NAT -A WITH_MULTIIP\"",
				"\nDEFINES=\"$DEFINES -A WITH_TLS\"", "#DEFINES=\"$DEFINES -A WITH_DMQ\"", "HOST_IP=192.0.2.11",
				"SIPSERVER_IP=198.51.100.22", "DOMAIN_NAME=sbc.example.org", "domain='--alias=sbc.example.org'").doesNotContain("$$", "IMS_CORE");
		assertThat(read(sbc.resolve("coraltelecom/mediainterface.cfg"))).contains("$sht(mi=>wan1)=\"203.0.113.50\";");
		assertThat(read(sbc.resolve("coraltelecom/mediaserver.cfg"))).contains("\"51 == udp:198.51.100.24:2223\"");
		assertThat(read(sbc.resolve("coraltelecom/rlusipserver.cfg"))).contains("$sht(ri=>51)=\"198.51.100.22\";");
		// The rtpengine interface joins the WAN's local and public addresses with !, and the port
		// range 20000-30000 comes from MEDIA-PROXY-PORTS.
		assertThat(read(sbc.resolve("rtpengine/rtpengine.conf"))).contains("interface = local/198.51.100.21;wan1/198.51.100.21!203.0.113.50",
				"listen-ng = 198.51.100.24:2223", "port-min = 20000", "port-max = 30000");
		assertThat(read(sbc.resolve("redis/redis.conf"))).contains("bind 127.0.0.1 192.0.2.11");
		assertThat(read(sbc.resolve("kamailio/kamctlrc"))).contains("SIP_DOMAIN=sbc.example.org");

		// A profile's additional address and the next profile's address stay two addresses
		String twoProfiles = ClusterRun.cluster(1, 2, "") + ClusterRun.node(1, "node1", "192.0.2.11")
				+ ClusterRun.cscf(1, "RLU1", 51, "198.51.100", "node1", "IP-ADDITIONAL=198.51.100.30") + ClusterRun.cscf(2, "RLU2", 52, "203.0.113", "node1", "");
		Path listen = ClusterRun.run(folder.resolve("two"), twoProfiles, "node1").resolve("etc/coraltelecom/sbc-listen.cfg");
		assertThat(read(listen)).contains("listen=udp:198.51.100.30:5060", "listen=udp:203.0.113.21:5060");
	}

	@Test
	void sipServerAndTrunkGatewayOfOneRlu() throws Exception {
		Path welrozo = ClusterRun.run(folder, ClusterRun.singleNode("", "ENABLE-TRUNK-GATEWAY-IN-SERVICE=Y"), "node1").resolve("etc/welrozo");

		// The SIP server binds to the CSCF's .22 and every marker has to be filled.
		assertThat(read(welrozo.resolve("sipserver/conf/vars.xml"))).contains("local_ip_v4=198.51.100.22", "domain=sbc.example.org",
				"sbc_users_port_tls=5061", "sipserver_gateway_port=5080").doesNotContain("$$");
		assertThat(read(welrozo.resolve("sipserver/conf/autoload_configs/sofia.conf.xml"))).contains("udp:192.0.2.11:9060");
		// The RTP start port 30001 is the low end of FEATURE-MEDIA-PORTS.
		assertThat(read(welrozo.resolve("sipserver/conf/autoload_configs/switch.conf.xml"))).contains("\"rtp-start-port\" value=\"30001\"",
				"\"max-sessions\" value=\"1000\"");
		assertThat(read(welrozo.resolve("trunkgateway/conf/autoload_configs/switch.conf.xml"))).contains("\"sessions-per-second\" value=\"30\"");
		for (String file : new String[] { "xml_rpc", "cdr_pg_csv", "event_socket", "db", "modules", "lua", "voicemail", "logfile" }) {
			assertThat(welrozo.resolve("sipserver/conf/autoload_configs/" + file + ".conf.xml")).isNotEmptyFile();
		}
		assertThat(read(welrozo.resolve("sipserver/conf/sip_profiles/internal.xml"))).contains("<profile name=\"internal\">",
				"\"sip-ip\" value=\"198.51.100.22\"");
		assertThat(read(welrozo.resolve("sipserver/conf/sip_profiles/hunting.xml"))).contains("\"context\" value=\"default\"");
		assertThat(welrozo.resolve("sipserver/conf/sip_profiles/ppdr.xml")).isNotEmptyFile();
		assertThat(welrozo.resolve("sipserver/conf/sip_profiles/fork.xml")).isNotEmptyFile();
		// With ENABLE-TRUNK-GATEWAY-IN-SERVICE=Y, the external profile is written for the trunk
		// gateway on .23 instead of the SIP server.
		assertThat(welrozo.resolve("sipserver/conf/sip_profiles/external.xml")).doesNotExist();
		assertThat(read(welrozo.resolve("trunkgateway/conf/sip_profiles/external.xml"))).contains("\"sip-ip\" value=\"198.51.100.23\"",
				"\"context\" value=\"trunkgateway\"", "\"sip-port\" value=\"5060\"", "\"tls-sip-port\" value=\"5061\"", "\"sip-capture\" value=\"yes\"")
				.doesNotContain("$$");
	}

	@Test
	void nodeWithSeveralRlusGetsOneProfileSetEach() throws Exception {
		String ini = ClusterRun.cluster(1, 2, "") + ClusterRun.node(1, "node1", "192.0.2.11")
				+ ClusterRun.cscf(1, "RLU1", 51, "198.51.100", "node1", "") + ClusterRun.cscf(2, "RLU2", 52, "203.0.113", "node1", "");

		// With two RLUs on one node, each profile file and profile name gets the lower-case RLU
		// name as a suffix, so internal becomes internal_rlu1 and internal_rlu2, and no unsuffixed
		// internal.xml is written.
		Path profiles = ClusterRun.run(folder, ini, "node1").resolve("etc/welrozo/sipserver/conf/sip_profiles");

		for (String rlu : new String[] { "rlu1", "rlu2" }) {
			for (String profile : new String[] { "internal", "ppdr", "hunting", "fork", "external" }) {
				assertThat(read(profiles.resolve(profile + "_" + rlu + ".xml"))).contains("<profile name=\"" + profile + "_" + rlu + "\">");
			}
		}
		assertThat(read(profiles.resolve("internal_rlu2.xml"))).contains("\"sip-ip\" value=\"203.0.113.22\"");
		assertThat(profiles.resolve("internal.xml")).doesNotExist();
	}

	@Test
	void sipTrunksGetTheirParamsAndStayInTheProfileFolder(CapturedOutput output) throws Exception {
		// The second trunk's name is ../../../escaped. The file name external_../../../escaped.xml
		// would resolve from sip_profiles into sipserver/conf/escaped.xml, which is the path
		// checked below.
		String ini = ClusterRun.singleNode("ISP=2", "") + String.format(ISP, "carrier") + String.format(ISP, "../../../escaped").replace("ISP-1", "ISP-2");

		Path host = ClusterRun.run(folder, ini, "node1");

		assertThat(read(host.resolve("etc/welrozo/sipserver/conf/sip_profiles/external_carrier.xml"))).contains(
				"<profile name=\"external_carrier\">", "\"sip-ip\" value=\"192.0.2.30\"", "\"sip-port\" value=\"5070\"",
				"\"inbound-codec-prefs\" value=\"PCMA,PCMU\"", "<param name=\"register\" value=\"false\" />");
		// The run reports the bad name and goes on; the first trunk's profile is still written.
		assertThat(output.getOut()).contains("Invalid SIP trunk name for profile file: ../../../escaped");
		assertThat(host.resolve("etc/welrozo/sipserver/conf/escaped.xml")).doesNotExist();
	}

	@Test
	void cnpnModeEnablesTheCoreServices(CapturedOutput output) throws Exception {
		// The marker is on the machine itself, so deleting it first lets this run perform service
		// management.
		Files.deleteIfExists(ClusterRun.SERVICE_MANAGEMENT);

		Path host = ClusterRun.run(folder, ClusterRun.singleNode("NODE-MODE=CNPN", ""), "node1");

		assertThat(output.getOut()).contains("systemctl enable coral5gs-amfd.service : Executed", "systemctl enable CoralIMS-pcscf.service : Executed",
				"systemctl enable coral-manager.service : Executed", "systemctl disable keepalived.service : Executed",
				"systemctl disable coral-ims-v2.service : Executed");
		// CNPN mode installs the CNPN copy of the conference config, compared in full with the
		// resource file.
		assertThat(read(host.resolve("etc/welrozo/sipserver/conf/autoload_configs/conference.conf.xml")))
				.isEqualTo(read(Paths.get("src/main/resources/cnpn/conference.conf.xml")));
		assertThat(ClusterRun.SERVICE_MANAGEMENT).exists();
	}

	@Test
	void pbxModesDisableTheCoreServices(CapturedOutput output) throws Exception {
		Files.deleteIfExists(ClusterRun.SERVICE_MANAGEMENT);
		// Each run uses its own folder, with the marker deleted first, so both modes perform
		// service management.
		Path host = ClusterRun.run(folder.resolve("hsb"), ClusterRun.singleNode("NODE-MODE=PBX-HSB", ""), "node1");
		assertThat(output.getOut()).contains("systemctl disable coral5gs-amfd.service : Executed", "systemctl enable keepalived.service : Executed",
				"systemctl enable coral-ims-v2.service : Executed");
		assertThat(read(host.resolve("etc/welrozo/sipserver/conf/autoload_configs/conference.conf.xml")))
				.isEqualTo(read(Paths.get("src/main/resources/pbx/conference.conf.xml")));

		Files.deleteIfExists(ClusterRun.SERVICE_MANAGEMENT);
		ClusterRun.run(folder.resolve("pbx"), ClusterRun.singleNode("NODE-MODE=PBX", ""), "node1");
		// This reads the output of both runs, because the captured output is not reset between
		// them.
		assertThat(output.getOut()).contains("Node mode is PBX, Disabling").contains("systemctl disable keepalived.service : Executed");
	}

	@Test
	void serviceManagementRunsOncePerMachineAndNotForOtherModes(CapturedOutput output) throws Exception {
		Files.deleteIfExists(ClusterRun.SERVICE_MANAGEMENT);
		// An unknown mode, LAB, performs no service management and writes no conference config.
		Path host = ClusterRun.run(folder.resolve("other"), ClusterRun.singleNode("NODE-MODE=LAB", ""), "node1");
		assertThat(output.getOut()).contains("Not Performing any service management").doesNotContain("systemctl enable coral-manager");
		assertThat(host.resolve("etc/welrozo/sipserver/conf/autoload_configs/conference.conf.xml")).doesNotExist();

		// The marker left by the LAB run makes this CNPN run skip service management; the
		// doesNotContain check covers the output of both runs.
		ClusterRun.run(folder.resolve("again"), ClusterRun.singleNode("NODE-MODE=CNPN", ""), "node1");
		assertThat(output.getOut()).contains("Service management already performed").doesNotContain("systemctl enable coral-manager");
	}
}
