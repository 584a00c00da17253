/*
 * Prepares a directory tree for generated configuration, then starts Spring Boot, which calls
 * run() with the same arguments. main takes an optional root from the third argument and a host
 * name from the fifth. It wipes and rebuilds the container tree under that root, and, only when
 * the root is not empty, also creates a set of system-style directories under it. Every directory
 * step goes through executeCommand, which runs an external program and logs it. Once Spring is up,
 * run() reads a cluster INI file and hands the arguments to the injected ConfigureNodeV2 only when
 * its version key is 2.
 */
package com.welrozo.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ini4j.Ini;
import org.ini4j.IniPreferences;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * Boots Spring with entities and repositories taken from the com.welrozo packages, then runs as
 * an ApplicationRunner so that run() sees the same command-line arguments as main().
 */
@SpringBootApplication
@EntityScan("com.welrozo.entities")
@EnableJpaRepositories("com.welrozo.repositories")
@ComponentScan("com.welrozo")
public class ConfigApplication implements ApplicationRunner {
	/**
	 * Spring fills these in on the instance it creates, so only instance code such as run() can
	 * use them; the static main runs before they exist.
	 */
	@Autowired
	ConfigureNodeV1 configureNodeV1;
	@Autowired
	ConfigureNodeV2 configureNodeV2;
	/**
	 * Static, so that main and executeCommand can log before any Spring context exists.
	 */
	private static Logger logger = LogManager.getLogger(ConfigApplication.class);

	public static void main(String[] args) {
		// With fewer than three arguments the root is empty, so every path below starts at
		// "/mnt/..." on the real filesystem.
		String rootFolder = args.length >= 3 ? args[2] : "";
		String hostName = "";
		// A fifth argument nests the root one level deeper: with args[2] "/srv" and args[4]
		// "node1" the root becomes "/srv/node1". If args[2] is empty the root becomes "/node1",
		// which is not empty, so the system directories below are made as well.
		if (args.length >= 5) {
			hostName = args[4];
			rootFolder = rootFolder + "/" + hostName;
		}
		// The container tree is removed before it is rebuilt, so nothing from a previous run stays
		// in it; the mkdir steps must come after this or they would be deleted with it.
		executeCommand("rm", "-rf", rootFolder + "/mnt/conf/container");
		// The -p flag makes parent directories as needed and does not fail when the directory
		// already exists.
		executeCommand("mkdir", "-p", rootFolder + "/mnt/conf/container/coralnms/etc/welrozo/conf");
		executeCommand("mkdir", "-p", rootFolder + "/mnt/conf/container/coralnms/etc/coraltelecom");
		executeCommand("mkdir", "-p", rootFolder + "/mnt/conf/container/coralnms/etc/postgresql/12/coralnms");
		executeCommand("mkdir", "-p", rootFolder + "/mnt/conf/container/clouduc/etc/welrozo/conf");
		executeCommand("mkdir", "-p", rootFolder + "/mnt/conf/container/clouduc/etc/coraltelecom");
		executeCommand("mkdir", "-p", rootFolder + "/mnt/conf/container/clouduc/etc/postgresql/12/main");
		executeCommand("mkdir", "-p", rootFolder + "/mnt/conf/container/billing/etc/welrozo/conf");
		executeCommand("mkdir", "-p", rootFolder + "/mnt/conf/container/billing/etc/coraltelecom");
		executeCommand("mkdir", "-p", rootFolder + "/mnt/conf/container/billing/etc/postgresql/12/billing_service");
		executeCommand("mkdir", "-p", rootFolder + "/mnt/conf/container/billing/opt/activemq/conf");
		// The system directories under /etc, /var, /opt and /lib are only made when a root was given.
		// With no root they would be the live system paths.
		if (!rootFolder.isEmpty()) {
			executeCommand("mkdir", "-p", rootFolder + "/etc/keepalived");
			executeCommand("mkdir", "-p", rootFolder + "/etc/network");
			executeCommand("mkdir", "-p", rootFolder + "/etc/network/if-up.d");
			// mkdir accepts several paths at once, so this single call makes all four numbered
			// trees.
			executeCommand("mkdir", "-p", rootFolder + "/etc/postgresql/12/main", rootFolder + "/etc/postgresql/13/main",
					rootFolder + "/etc/postgresql/14/main", rootFolder + "/etc/postgresql/15/main");
			executeCommand("mkdir", "-p", rootFolder + "/var/www/html");
			executeCommand("mkdir", "-p", rootFolder + "/etc/apache2/sites-enabled");
			executeCommand("mkdir", "-p", rootFolder + "/etc/coraltelecom");
			executeCommand("mkdir", "-p", rootFolder + "/etc/rtpengine");
			executeCommand("mkdir", "-p", rootFolder + "/etc/redis");
			executeCommand("mkdir", "-p", rootFolder + "/etc/kamailio");
			executeCommand("mkdir", "-p", rootFolder + "/etc/welrozo/sipserver/conf/autoload_configs");
			executeCommand("mkdir", "-p", rootFolder + "/etc/welrozo/sipserver/conf/sip_profiles");
			executeCommand("mkdir", "-p", rootFolder + "/etc/welrozo/sipserver/conf/dialplan");
			executeCommand("mkdir", "-p", rootFolder + "/etc/welrozo/trunkgateway/conf/autoload_configs");
			executeCommand("mkdir", "-p", rootFolder + "/etc/welrozo/trunkgateway/conf/sip_profiles");
			executeCommand("mkdir", "-p", rootFolder + "/etc/welrozo/conferencegateway/conf/autoload_configs");
			executeCommand("mkdir", "-p", rootFolder + "/etc/welrozo/conferencegateway/conf/sip_profiles");
			executeCommand("mkdir", "-p", rootFolder + "/etc/welrozo/featuregateway/conf/autoload_configs");
			executeCommand("mkdir", "-p", rootFolder + "/etc/welrozo/featuregateway/conf/sip_profiles");
			executeCommand("mkdir", "-p", rootFolder + "/opt/apache-activemq-5.15.8/conf/");
			executeCommand("mkdir", "-p", rootFolder + "/etc/bind");
			executeCommand("mkdir", "-p", rootFolder + "/etc/mysql/mariadb.conf.d");
			executeCommand("mkdir", "-p", rootFolder + "/opt/coral5gs/etc/coral5gs");
			executeCommand("mkdir", "-p", rootFolder + "/opt/coral5gs/scripts");
			executeCommand("mkdir", "-p", rootFolder + "/opt/coral5gs/systemd");
			executeCommand("mkdir", "-p", rootFolder + "/lib/systemd/system");
			executeCommand("mkdir", "-p", rootFolder + "/opt/coral5gs/applications/nef");
			executeCommand("mkdir", "-p", rootFolder + "/opt/coral5gs/applications/nwdaf");
			executeCommand("mkdir", "-p", rootFolder + "/opt/CoralIMS/etc/coralims_icscf");
			executeCommand("mkdir", "-p", rootFolder + "/opt/CoralIMS/etc/coralims_pcscf/route");
			executeCommand("mkdir", "-p", rootFolder + "/opt/CoralIMS/etc/coralims_scscf");
			executeCommand("mkdir", "-p", rootFolder + "/opt/CoralIMS/etc/coralims_smsc");
			executeCommand("mkdir", "-p", rootFolder + "/opt/OpenIMSCore/FHoSS/config");
			executeCommand("mkdir", "-p", rootFolder + "/opt/OpenIMSCore/FHoSS/deploy/webapps/hss.web.console/WEB-INF");
			executeCommand("mkdir", "-p", rootFolder + "/opt/OpenIMSCore/FHoSS/scripts");
			executeCommand("mkdir", "-p", rootFolder + "/opt/OpenIMSCore/FHoSS/src-web/WEB-INF");
			executeCommand("mkdir", "-p", rootFolder + "/tmp");
		}
		// Spring is started only after the directories exist, so code reached from run() can write
		// into them.
		SpringApplication app = new SpringApplication(ConfigApplication.class);
		app.setBannerMode(Banner.Mode.OFF);
		// Passing the raw array means run() and ConfigureNodeV2 see the same argument positions
		// that main used.
		app.run(args);

	}

	/**
	 * Runs the command with its arguments as they are given, with no shell, so that a root or host
	 * name is never read as shell syntax. Only stdout is read, and blank lines are dropped. Exit
	 * status and stderr are not checked, and any exception is logged rather than thrown. The
	 * caller always gets a builder back, which may be empty.
	 */
	public static StringBuilder executeCommand(String... command) {
		ProcessBuilder processBuilder = new ProcessBuilder();
		StringBuilder output = new StringBuilder();
		processBuilder.command(command);
		try {
			Process process = processBuilder.start();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				// readLine returns null only when the process closes its stdout, so the loop, and
				// the method with it, waits until then.
				while ((line = reader.readLine()) != null) {
					// Blank and whitespace-only lines are dropped, and kept lines keep their own
					// spacing and get a newline: "a", "  ", " b" gives "a\n b\n".
					if (!line.trim().isEmpty())
						output.append(line + "\n");
				}
			}
			// This is logged whenever the process started and its stdout reached its end, whatever
			// the exit status.
			String message = String.format("%s : Executed", String.join(" ", command));
			logger.info(message);
		} catch (Exception e) {
			// A program that cannot be started, or a read error, lands here, and the builder is
			// still returned with whatever had been read.
			logger.error("Error while executing command", e);
		}
		return output;
	}

	public void run(ApplicationArguments arguments) throws Exception {
		// getSourceArgs returns the unparsed array passed to app.run, so its positions match
		// main's.
		String[] args = arguments.getSourceArgs();
		// The first argument names the INI file; without one, /etc/default/coral is read.
		String clusterConfiguration = args.length >= 1 ? args[0] : "/etc/default/coral";
		// The file is parsed here. If it is missing or cannot be read, the exception leaves run()
		// and Spring startup fails.
		Ini ini = new Ini(new File(clusterConfiguration));
		IniPreferences configuration = new IniPreferences(ini);
		// If the CLUSTER section has no VER key this yields "1", which falls through to the error
		// branch, as does any value other than exactly "2".
		String fileVersion = configuration.node("CLUSTER").get("VER", "1");
		if (fileVersion.equals("2")) {
			configureNodeV2.main(args);
		} else {
			logger.error("Incompatible /etc/default/coral file");
		}

	}
}
