package com.welrozo.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Writes a cluster INI, runs the program on it through ConfigApplication.main as its start does,
 * with a root folder of the test's own, and reads back what the run wrote.
 */
final class ClusterRun {

	/** The marker that makes service management run once per machine. */
	static final Path SERVICE_MANAGEMENT = Paths.get("/var/log/coralswitch/configuration/service-management");

	private ClusterRun() {
	}

	/**
	 * Extra text goes at the end of [CLUSTER], so plain keys belong to it and any section header
	 * in the text opens a new section.
	 */
	static String cluster(int nodes, int cscfs, String extra) {
		return String.format("[CLUSTER]%nVER=2%nNodes=%d%nCSCF=%d%nDOMAIN=sbc.example.org%n%s%n", nodes, cscfs, extra);
	}

	static String node(int index, String name, String address) {
		return String.format("[NODE-%d]%nNAME=%s%nHOSTIP0=%s%nHOSTIP1=%s0%nGATEWAY=192.0.2.1%nCIDR=24%nIP-RECORDING-SERVER=%n%n",
				index, name, address, address);
	}

	/** A CSCF on the network prefix given, such as 198.51.100: .20 managed, .21 SBC, .22 SIP server, .23 trunk gateway, .24 media. */
	static String cscf(int index, String name, int routerId, String prefix, String nodes, String extra) {
		// Extra text goes at the end of the CSCF section, so its keys belong to that CSCF.
		return String.format("[CSCF-%d]%nNAME=%s%nROUTER-ID=%d%nENABLE-SERVICING-CSCF=Y%nENABLE-FEATURE-SERVER=Y%n"
				+ "ENABLE-TRUNK-GATEWAY=Y%nENABLE-MEDIA-PROXY=Y%nIP=%s.20%nIP-SERVICING-CSCF=%s.21%nIP-FEATURE-SERVER=%s.22%n"
				+ "IP-TRUNK-GATEWAY=%s.23%nIP-MEDIA-PROXY=%s.24%nCIDR=24%nGATEWAY=%s.1%nMEDIA-PROXY-PORTS=20000-30000%n"
				+ "FEATURE-MEDIA-PORTS=30001-40000%nTRUNK-MEDIA-PORTS=40001-50000%nNODES=%s%n%s%n",
				index, name, routerId, prefix, prefix, prefix, prefix, prefix, prefix, nodes, extra);
	}

	/** One node, node1 on 192.0.2.11, with one CSCF rlu1 on 198.51.100. */
	static String singleNode(String clusterExtra, String cscfExtra) {
		// The CSCF NAME is upper case, RLU1, while the files and tables the tests read show it as
		// rlu1.
		return cluster(1, 1, clusterExtra) + node(1, "node1", "192.0.2.11") + cscf(1, "RLU1", 51, "198.51.100", "node1", cscfExtra);
	}

	/** Two nodes, node1 and node2, sharing the CSCFs rlu1 and rlu2 in opposite priority order. */
	static String twoNodes(String clusterExtra) {
		return cluster(2, 2, clusterExtra) + node(1, "node1", "192.0.2.11") + node(2, "node2", "192.0.2.12")
				+ cscf(1, "RLU1", 51, "198.51.100", "node1,node2", "") + cscf(2, "RLU2", 52, "203.0.113", "node2,node1", "");
	}

	/** Runs the program for the host and returns the folder that it configured. */
	static Path run(Path folder, String ini, String host) throws IOException {
		// A subfolder such as folder/two may not exist yet.
		Files.createDirectories(folder);
		Path file = folder.resolve("cluster.ini");
		Files.writeString(file, ini);
		Path root = folder.resolve("root");
		ConfigApplication.main(new String[] { file.toString(), "127.0.0.1", root.toString(), "N", host });
		// Each host is configured under root/<host>, so runs for different hosts in one folder do
		// not overlap.
		return root.resolve(host);
	}

	static String read(Path file) throws IOException {
		return Files.readString(file);
	}
}
