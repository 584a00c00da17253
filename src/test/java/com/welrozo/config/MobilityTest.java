/*
 * Runs a one-node cluster whose cluster section holds a MOBILITY block and whose CSCF holds the
 * core addresses, then reads the files the run wrote under the core, IMS, DNS and HSS folders of
 * the test's root. The cases are a VoLTE core with a slice, a VoNR core with neither a slice nor
 * network codes, an nsa core whose service segregation gives each service an address of its own,
 * and a segregation block without a network starting address, which falls back to the plain core.
 * Some checks read the commands the run reports in its captured output rather than files.
 */
package com.welrozo.config;

import static com.welrozo.config.ClusterRun.read;
import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/** The mobile core of a single-RLU node, plain and with its services segregated. */
@ExtendWith(OutputCaptureExtension.class)
class MobilityTest {

	/**
	 * These are passed as the CSCF's extra lines: .25 for the MME, .26 for the AMF, .27 for DNS
	 * and .28 for the P-CSCF, next to the CSCF's own .20 to .24.
	 */
	private static final String CORE_ADDRESSES = "IP-MME=198.51.100.25\nIP-AMF=198.51.100.26\nIP-DNS=198.51.100.27\nIP-PCSCF=198.51.100.28";

	/**
	 * The %s takes the NETWORK-STARTING-IP line; when it is filled with nothing, the block is
	 * incomplete, as the last test shows.
	 */
	private static final String SEGREGATION = "[SERVICE-SEGREGATION]\nSERVICE-STARTING-IP=198.51.100.100\nSERVICE-SUBNET=24\n"
			+ "SERVICE-GATEWAY=198.51.100.1\n%sNETWORK-SUBNET=24\n";

	@TempDir
	Path folder;

	/**
	 * MME-MNC 41 is separate from MNC 410: the amf and mme files expect mnc: 41, while realms and
	 * zone names use 410, as in epc.mnc410.mcc310.3gppnetwork.org.
	 */
	private static String mobility(String mode, String slice) {
		return String.format("[MOBILITY]%nMODE=%s%nMCC=310%nMNC=410%nMME-MNC=41%nTAC=7%n%s%n", mode, slice);
	}

	@Test
	void volteCore(CapturedOutput output) throws Exception {
		// The MOBILITY block is passed as the cluster section's extra lines, so it comes before
		// the NODE section.
		Path host = ClusterRun.run(folder, ClusterRun.singleNode(mobility("volte", "SST=1\nSD=010203"), CORE_ADDRESSES), "node1");

		Path core = host.resolve("opt/coral5gs/etc/coral5gs");
		// The slice SST=1, SD=010203 has to appear as an s_nssai list entry, and no $$ marker may
		// be left unfilled.
		assertThat(read(core.resolve("amf.yaml"))).contains("- address: 198.51.100.26", "mcc: 310", "mnc: 41", "tac: 7",
				"      s_nssai:\n        - sst: 1\n          sd: 010203").doesNotContain("$$");
		assertThat(read(core.resolve("mme.yaml"))).contains("s1ap:\n    server:\n      - address: 198.51.100.25", "mnc: 41");
		assertThat(read(core.resolve("smf.yaml"))).contains("dns:\n    - 198.51.100.27", "p-cscf:\n    - 198.51.100.28");
		assertThat(read(core.resolve("sgwu.yaml"))).contains("- address: 198.51.100.25");
		assertThat(read(core.resolve("upf.yaml"))).contains("- address: 198.51.100.26");
		assertThat(read(core.resolve("hss.conf"))).contains("Realm = \"epc.mnc410.mcc310.3gppnetwork.org\";");
		assertThat(read(core.resolve("pcrf.conf"))).contains("ConnectTo = \"198.51.100.28\"");
		// The same slice closes the nssf file as an nsi entry that points at a loopback address.
		assertThat(read(core.resolve("nssf.yaml"))).endsWith("      nsi:\n        - uri: http://127.0.0.10:7777\n          s_nssai:\n"
				+ "            sst: 1\n            sd: 010203\n");
		// These files take no addresses from the INI, but they have to come from the VoLTE set and
		// have every marker filled.
		for (String file : new String[] { "ausf.yaml", "bsf.yaml", "hss.yaml", "pcf.yaml", "pcrf.yaml", "scp.yaml", "sgwc.yaml", "udm.yaml",
				"udr.yaml", "nrf.yaml" }) {
			assertThat(read(core.resolve(file))).startsWith("# VoLTE").doesNotContain("$$");
		}
		assertThat(read(core.resolve("mme.conf"))).contains("ConnectTo = \"127.0.0.8\"").doesNotContain("$$");
		assertThat(read(core.resolve("smf.conf"))).contains("Identity = \"smf.epc.mnc410.mcc310.3gppnetwork.org\";").doesNotContain("$$");
		// Zones are named from the codes, so MNC 410 and MCC 310 give
		// ims.mnc410.mcc310.3gppnetwork.org, and the zones hold the P-CSCF and DNS addresses.
		assertThat(read(host.resolve("etc/bind/ims.mnc410.mcc310.3gppnetwork.org"))).contains("pcscf\tIN\tA\t198.51.100.28", "ns\tIN\tA\t198.51.100.27");
		assertThat(read(host.resolve("etc/bind/epc.mnc410.mcc310.3gppnetwork.org"))).contains("SOA\tns.epc.mnc410.mcc310.3gppnetwork.org.");
		assertThat(read(host.resolve("etc/resolv.conf"))).contains("nameserver 198.51.100.27");
		Path ims = host.resolve("opt/CoralIMS/etc");
		assertThat(read(ims.resolve("coralims_pcscf/pcscf.cfg"))).contains("listen=udp:198.51.100.28:5060", "#!define WITH_RX");
		// The S-CSCF config points at the CSCF's servicing address .21, not at one of the mobility
		// addresses.
		assertThat(read(ims.resolve("coralims_scscf/scscf.cfg"))).contains("#!define VCSCF_IP \"198.51.100.21\"");
		assertThat(read(ims.resolve("coralims_icscf/icscf.xml"))).contains("Realm=\"ims.mnc410.mcc310.3gppnetwork.org\"");
		assertThat(ims.resolve("coralims_pcscf/route/rtp.cfg")).isNotEmptyFile();
		assertThat(ims.resolve("coralims_smsc/smsc.cfg")).isNotEmptyFile();
		assertThat(host.resolve("etc/mysql/mariadb.conf.d/50-server.cnf")).isNotEmptyFile();
		Path hss = host.resolve("opt/OpenIMSCore/FHoSS");
		assertThat(read(hss.resolve("config/DiameterPeerHSS.xml"))).contains("bind=\"198.51.100.28\"");
		assertThat(read(hss.resolve("deploy/hss.properties"))).contains("host=198.51.100.28");
		assertThat(read(hss.resolve("src-web/WEB-INF/web.xml"))).contains("ims.mnc410.mcc310.3gppnetwork.org");
		assertThat(read(hss.resolve("scripts/userdata.sql"))).contains("sip:198.51.100.28:5065");
		assertThat(read(host.resolve("tmp/core_details.txt"))).contains("MCC=310", "MNC=410");
		assertThat(output.getOut()).contains("/opt/coral5gs/scripts/configure-HSS-DB 410 310 '198.51.100.28' : Executed",
				"/opt/coral5gs/scripts/make_certs.sh /opt/coral5gs/etc/coral5gs/tls : Executed");
		assertThat(read(host.resolve("etc/coraltelecom/sbc.default"))).contains("PCSCF_IP=198.51.100.28", "-A WITH_IMS_CORE");
	}

	@Test
	void vonrCoreWithoutASliceOrNetworkCodes(CapturedOutput output) throws Exception {
		// Removes the MCC and MNC lines; MME-MNC and TAC stay.
		Path host = ClusterRun.run(folder, ClusterRun.singleNode(mobility("vonr", "").replace("MCC=310\nMNC=410\n", ""), CORE_ADDRESSES), "node1");

		Path core = host.resolve("opt/coral5gs/etc/coral5gs");
		// Without a slice, the s_nssai list holds only blank lines and no sst key.
		assertThat(read(core.resolve("amf.yaml"))).startsWith("# VoNR").contains("      s_nssai:\n        \n          \n").doesNotContain("sst:");
		assertThat(read(core.resolve("nssf.yaml"))).doesNotContain("nsi:");
		// VoNR selects the N5 define in the P-CSCF in place of the Rx define that VoLTE uses.
		assertThat(read(host.resolve("opt/CoralIMS/etc/coralims_pcscf/pcscf.cfg"))).contains("#!define WITH_N5").doesNotContain("WITH_RX");
		// The default codes 001 name the zones and reach the HSS database script
		assertThat(read(host.resolve("etc/bind/epc.mnc001.mcc001.3gppnetwork.org"))).contains("SOA\tns.epc.mnc001.mcc001.3gppnetwork.org.");
		assertThat(output.getOut()).contains("/opt/coral5gs/scripts/configure-HSS-DB 001 001 '198.51.100.28' : Executed");
	}

	@Test
	void segregatedServicesGetAnAddressEach(CapturedOutput output) throws Exception {
		String ini = ClusterRun.singleNode(mobility("nsa", "SST=1\nSD=010203") + String.format(SEGREGATION, "NETWORK-STARTING-IP=192.0.2.40\n"),
				CORE_ADDRESSES);

		Path host = ClusterRun.run(folder, ini, "node1");

		Path core = host.resolve("opt/coral5gs/etc/coral5gs");
		// upf takes the first service address, amf the last; the network addresses go to upf, amf, mme and sgwu
		assertThat(read(core.resolve("amf.yaml"))).contains("- address: 198.51.100.115", "ngap:\n    server:\n      - address: 192.0.2.41",
				"- uri: http://198.51.100.109:7777", "- sst: 1").doesNotContain("$$");
		// The MME listens on its network address .42 and its service address .104, and reaches the
		// SGW-C at .110.
		assertThat(read(core.resolve("mme.yaml"))).contains("- address: 192.0.2.42", "- address: 198.51.100.104", "sgwc:\n        - address: 198.51.100.110");
		assertThat(read(core.resolve("upf.yaml"))).contains("- address: 198.51.100.100", "- address: 192.0.2.40");
		assertThat(read(core.resolve("sgwu.yaml"))).contains("- address: 198.51.100.111", "- address: 192.0.2.43");
		// The udr reaches its database at the first service address, .100, which is also the
		// address the mongod bind list adds beside loopback.
		assertThat(read(core.resolve("udr.yaml"))).contains("mongodb://198.51.100.100/", "- address: 198.51.100.114");
		assertThat(read(core.resolve("nssf.yaml"))).contains("- address: 198.51.100.106", "      nsi:\n");
		// The HSS listens on its own .103 and connects to the MME's .104.
		assertThat(read(core.resolve("hss.conf"))).contains("ListenOn = \"198.51.100.103\";", "ConnectTo = \"198.51.100.104\"");
		assertThat(read(host.resolve("etc/mongod.conf"))).contains("bindIp: 127.0.0.1,198.51.100.100");
		assertThat(read(host.resolve("opt/coral5gs/applications/nwdaf/nwdaf"))).contains("AMF_URI=http://198.51.100.115:7777");
		assertThat(read(host.resolve("opt/coral5gs/applications/nef/nef"))).contains("NEF_SBI_ADDRESS=192.0.2.40");
		assertThat(read(host.resolve("opt/coral5gs/scripts/servicesegrationRoute.sh"))).contains("SERVICE_IP=198.51.100.100", "PREFIX=24",
				"198.51.100.101 coral5gs-ausf", "ip route replace 192.0.2.41/32 via 198.51.100.115",
				"ip route replace 192.0.2.43/32 via 198.51.100.111").doesNotContain("$$");
		assertThat(host.resolve("opt/coral5gs/systemd/coral5gs-servicesegrationroute.service")).isNotEmptyFile();
		// The unit under lib/systemd is a symbolic link to the absolute path on the machine, not
		// to a path inside the test's root.
		assertThat(Files.readSymbolicLink(host.resolve("lib/systemd/system/coral5gs-servicesegrationroute.service")))
				.isEqualTo(Paths.get("/opt/coral5gs/systemd/coral5gs-servicesegrationroute.service"));
		assertThat(read(host.resolve("opt/coral5gs/scripts/coral5gs-assignmmeip.sh"))).contains("ip addr replace 192.0.2.42/24");
		// The script needs execute permission so that its unit's ExecStart can run it.
		assertThat(host.resolve("opt/coral5gs/scripts/coral5gs-assignmmeip.sh")).isExecutable();
		assertThat(read(host.resolve("opt/coral5gs/systemd/coral5gs-assignsgwuip.service")))
				.contains("ExecStart=/opt/coral5gs/scripts/coral5gs-assignsgwuip.sh");
		// Each service runs as a container on the service-segregation network at its own address,
		// and its units are enabled inside that container.
		assertThat(output.getOut()).contains("docker run -d -it --name amf --network service-segregation --ip 198.51.100.115",
				"docker run -d -it --name udr --network service-segregation --ip 198.51.100.114",
				"docker exec hss systemctl enable coral5gs-hssd.service", "docker exec sgwu systemctl enable coral5gs-assignsgwuip.service");
		// The node's interfaces file holds the first network address.
		assertThat(read(host.resolve("etc/network/interfaces"))).contains("address 192.0.2.40");
	}

	@Test
	void incompleteSegregationFallsBackToThePlainCore(CapturedOutput output) throws Exception {
		// The %s is filled with nothing, so NETWORK-STARTING-IP is missing from the block.
		String ini = ClusterRun.singleNode(mobility("volte", "") + String.format(SEGREGATION, ""), CORE_ADDRESSES);

		Path host = ClusterRun.run(folder, ini, "node1");

		// The run reports that the block is incomplete and starts no containers, and amf keeps the
		// plain VoLTE address .26.
		assertThat(output.getOut()).contains("Service Segregation configuration is incomplete").doesNotContain("docker run");
		assertThat(read(host.resolve("opt/coral5gs/etc/coral5gs/amf.yaml"))).startsWith("# VoLTE").contains("- address: 198.51.100.26");
		// On the plain path no mongod config is written.
		assertThat(host.resolve("etc/mongod.conf")).doesNotExist();
	}
}
