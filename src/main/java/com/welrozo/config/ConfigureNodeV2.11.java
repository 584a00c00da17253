package com.welrozo.config;

import com.welrozo.entities.CSCF;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.Scanner;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

/**
 * Writes node configuration files from classpath templates, runs shell
 * commands, and enables or disables groups of systemd services.
 */
@Component
public class ConfigureNodeV2 {
	private final Logger logger = LogManager.getLogger(ConfigureNodeV2.class);

	private String mobilityMCC = "";
	private String mobilityMNC = "";

	/**
	 * Populate the MySQL/MariaDB configuration
	 * 
	 * @param String rootFolder unlimit configuration root path
	 * @throws IOException
	 */
	public void writeMYSQL(String rootFolder) throws IOException {

		// MySQL Configuration
		// Write custom default 50-server.cnf
		FileWriter fileWriter = new FileWriter(rootFolder + "/etc/mysql/mariadb.conf.d/50-server.cnf");
		try (BufferedWriter out = new BufferedWriter(fileWriter)) {
			Resource resourceTemplate = new ClassPathResource("/mobility/mysql/50-server.cnf");
			InputStream initialStream = resourceTemplate.getInputStream();
			StringWriter writer = new StringWriter();
			IOUtils.copy(initialStream, writer, Charset.defaultCharset());
			String writeContent = writer.toString();
			// Replace \r\n with \n
			writeContent = writeContent.replace("\r\n", "\n");
			out.write(writeContent);
			logger.info("MYSQL 50-server.cnf configuration populated");
		} catch (Exception E) {
			logger.error("Unable to read MYSQL 50-server.cnf configuration", E);
		} finally {
			fileWriter.close();
		}
	}

	/**
	 * Populate all required files for HSS FHoSS configurations and create
	 * certificates
	 * 
	 * @param CSCF   cscf supplies the P-CSCF IP
	 * @param String rootFolder unlimit configuration root path
	 * @throws IOException
	 */
	public void writeHSS(CSCF cscf, String rootFolder) throws IOException {

		// HSS Configuration
		// Write custom default config/DiameterPeerHSS.xml
		FileWriter fileWriter = new FileWriter(rootFolder + "/opt/OpenIMSCore/FHoSS/config/DiameterPeerHSS.xml");
		try (BufferedWriter out = new BufferedWriter(fileWriter)) {
			Resource resourceTemplate = new ClassPathResource("/mobility/hss/config_DiameterPeerHSS.xml");
			InputStream initialStream = resourceTemplate.getInputStream();
			StringWriter writer = new StringWriter();
			IOUtils.copy(initialStream, writer, Charset.defaultCharset());
			String writeContent = writer.toString();
			writeContent = writeContent.replace("$$PCSCF-IP", (cscf.getIpPCSCF() != null && !cscf.getIpPCSCF().isEmpty()) ? cscf.getIpPCSCF() : "127.0.0.2");
			writeContent = writeContent.replace("$$MCC", (mobilityMCC != null && !mobilityMCC.isEmpty()) ? mobilityMCC : "001");
			writeContent = writeContent.replace("$$MNC", (mobilityMNC != null && !mobilityMNC.isEmpty()) ? mobilityMNC : "001");
			// Replace \r\n with \n
			writeContent = writeContent.replace("\r\n", "\n");
			out.write(writeContent);
			logger.info("HSS Config DiameterPeerHSS.xml configuration populated");
		} catch (Exception E) {
			logger.error("Unable to read HSS Config DiameterPeerHSS.xml configuration", E);
		} finally {
			fileWriter.close();
		}

		fileWriter = new FileWriter(rootFolder + "/opt/OpenIMSCore/FHoSS/config/hss.properties");
		try (BufferedWriter out = new BufferedWriter(fileWriter)) {
			Resource resourceTemplate = new ClassPathResource("/mobility/hss/config_hss.properties");
			InputStream initialStream = resourceTemplate.getInputStream();
			StringWriter writer = new StringWriter();
			IOUtils.copy(initialStream, writer, Charset.defaultCharset());
			String writeContent = writer.toString();
			writeContent = writeContent.replace("$$PCSCF-IP",
					(cscf.getIpPCSCF() != null && !cscf.getIpPCSCF().isEmpty()) ? cscf.getIpPCSCF() : "127.0.0.2");
			// Replace \r\n with \n
			writeContent = writeContent.replace("\r\n", "\n");
			out.write(writeContent);
			logger.info("HSS Config hss.properties configuration populated");
		} catch (Exception E) {
			logger.error("Unable to read HSS Config hss.properties configuration", E);
		} finally {
			fileWriter.close();
		}

		fileWriter = new FileWriter(rootFolder + "/opt/OpenIMSCore/FHoSS/deploy/DiameterPeerHSS.xml");
		try (BufferedWriter out = new BufferedWriter(fileWriter)) {
			Resource resourceTemplate = new ClassPathResource("/mobility/hss/deploy_DiameterPeerHSS.xml");
			InputStream initialStream = resourceTemplate.getInputStream();
			StringWriter writer = new StringWriter();
			IOUtils.copy(initialStream, writer, Charset.defaultCharset());
			String writeContent = writer.toString();
			writeContent = writeContent.replace("$$PCSCF-IP", (cscf.getIpPCSCF() != null && !cscf.getIpPCSCF().isEmpty()) ? cscf.getIpPCSCF() : "127.0.0.2");
			writeContent = writeContent.replace("$$MCC", (mobilityMCC != null && !mobilityMCC.isEmpty()) ? mobilityMCC : "001");
			writeContent = writeContent.replace("$$MNC", (mobilityMNC != null && !mobilityMNC.isEmpty()) ? mobilityMNC : "001");
			// Replace \r\n with \n
			writeContent = writeContent.replace("\r\n", "\n");
			out.write(writeContent);
			logger.info("HSS Deploy DiameterPeerHSS.xml configuration populated");
		} catch (Exception E) {
			logger.error("Unable to read HSS Deploy DiameterPeerHSS.xml configuration", E);
		} finally {
			fileWriter.close();
		}

		fileWriter = new FileWriter(rootFolder + "/opt/OpenIMSCore/FHoSS/deploy/hss.properties");
		try (BufferedWriter out = new BufferedWriter(fileWriter)) {
			Resource resourceTemplate = new ClassPathResource("/mobility/hss/deploy_hss.properties");
			InputStream initialStream = resourceTemplate.getInputStream();
			StringWriter writer = new StringWriter();
			IOUtils.copy(initialStream, writer, Charset.defaultCharset());
			String writeContent = writer.toString();
			writeContent = writeContent.replace("$$PCSCF-IP",
					(cscf.getIpPCSCF() != null && !cscf.getIpPCSCF().isEmpty()) ? cscf.getIpPCSCF() : "127.0.0.2");
			// Replace \r\n with \n
			writeContent = writeContent.replace("\r\n", "\n");
			out.write(writeContent);
			logger.info("HSS Deploy hss.properties configuration populated");
		} catch (Exception E) {
			logger.error("Unable to read HSS Deploy hss.properties configuration", E);
		} finally {
			fileWriter.close();
		}

		fileWriter = new FileWriter(rootFolder + "/opt/OpenIMSCore/FHoSS/deploy/webapps/hss.web.console/WEB-INF/web.xml");
		try (BufferedWriter out = new BufferedWriter(fileWriter)) {
			Resource resourceTemplate = new ClassPathResource("/mobility/hss/deploy_web.xml");
			InputStream initialStream = resourceTemplate.getInputStream();
			StringWriter writer = new StringWriter();
			IOUtils.copy(initialStream, writer, Charset.defaultCharset());
			String writeContent = writer.toString();
			writeContent = writeContent.replace("$$MCC", (mobilityMCC != null && !mobilityMCC.isEmpty()) ? mobilityMCC : "001");
			writeContent = writeContent.replace("$$MNC", (mobilityMNC != null && !mobilityMNC.isEmpty()) ? mobilityMNC : "001");
			// Replace \r\n with \n
			writeContent = writeContent.replace("\r\n", "\n");
			out.write(writeContent);
			logger.info("HSS Deploy web.xml configuration populated");
		} catch (Exception E) {
			logger.error("Unable to read HSS Deploy web.xml configuration", E);
		} finally {
			fileWriter.close();
		}

		fileWriter = new FileWriter(rootFolder + "/opt/OpenIMSCore/FHoSS/src-web/WEB-INF/web.xml");
		try (BufferedWriter out = new BufferedWriter(fileWriter)) {
			Resource resourceTemplate = new ClassPathResource("/mobility/hss/src_web.xml");
			InputStream initialStream = resourceTemplate.getInputStream();
			StringWriter writer = new StringWriter();
			IOUtils.copy(initialStream, writer, Charset.defaultCharset());
			String writeContent = writer.toString();
			writeContent = writeContent.replace("$$MCC", (mobilityMCC != null && !mobilityMCC.isEmpty()) ? mobilityMCC : "001");
			writeContent = writeContent.replace("$$MNC", (mobilityMNC != null && !mobilityMNC.isEmpty()) ? mobilityMNC : "001");
			// Replace \r\n with \n
			writeContent = writeContent.replace("\r\n", "\n");
			out.write(writeContent);
			logger.info("HSS SRC-WEB web.xml configuration populated");
		} catch (Exception E) {
			logger.error("Unable to read HSS SRC-WEB web.xml configuration", E);
		} finally {
			fileWriter.close();
		}

		fileWriter = new FileWriter(rootFolder + "/opt/OpenIMSCore/FHoSS/scripts/userdata.sql");
		try (BufferedWriter out = new BufferedWriter(fileWriter)) {
			Resource resourceTemplate = new ClassPathResource("/mobility/hss/scripts_userdata.sql");
			InputStream initialStream = resourceTemplate.getInputStream();
			StringWriter writer = new StringWriter();
			IOUtils.copy(initialStream, writer, Charset.defaultCharset());
			String writeContent = writer.toString();
			writeContent = writeContent.replace("$$MCC", (mobilityMCC != null && !mobilityMCC.isEmpty()) ? mobilityMCC : "001");
			writeContent = writeContent.replace("$$MNC", (mobilityMNC != null && !mobilityMNC.isEmpty()) ? mobilityMNC : "001");
			writeContent = writeContent.replace("$$PCSCF-IP", (cscf.getIpPCSCF() != null && !cscf.getIpPCSCF().isEmpty()) ? cscf.getIpPCSCF() : "127.0.0.2");
			// Replace \r\n with \n
			writeContent = writeContent.replace("\r\n", "\n");
			out.write(writeContent);
			logger.info("HSS SCRIPT userdata.sql configuration populated");
		} catch (Exception E) {
			logger.error("Unable to read HSS SCRIPT userdata.sql configuration", E);
		} finally {
			fileWriter.close();
		}

		fileWriter = new FileWriter(rootFolder + "/tmp/core_details.txt");
		try (BufferedWriter out = new BufferedWriter(fileWriter)) {
			Resource resourceTemplate = new ClassPathResource("/mobility/certs/core_details.txt");
			InputStream initialStream = resourceTemplate.getInputStream();
			StringWriter writer = new StringWriter();
			IOUtils.copy(initialStream, writer, Charset.defaultCharset());
			String writeContent = writer.toString();
			writeContent = writeContent.replace("$$MCC", (mobilityMCC != null && !mobilityMCC.isEmpty()) ? mobilityMCC : "001");
			writeContent = writeContent.replace("$$MNC", (mobilityMNC != null && !mobilityMNC.isEmpty()) ? mobilityMNC : "001");
			// Replace \r\n with \n
			writeContent = writeContent.replace("\r\n", "\n");
			out.write(writeContent);
			logger.info("Writing Temp File For Core Certs Creation configuration populated");
		} catch (Exception E) {
			logger.error("Unable to read Writing Temp File For Core Certs Creation configuration", E);
		} finally {
			fileWriter.close();
		}

		// The P-CSCF IP is single-quoted so the shell treats it as one literal argument
		String command = MessageFormat.format("/opt/coral5gs/scripts/configure-HSS-DB {0} {1} {2}", mobilityMNC,
				mobilityMCC, "'" + ((cscf.getIpPCSCF() != null && !cscf.getIpPCSCF().isEmpty()) ? cscf.getIpPCSCF() : "127.0.0.2").replace("'", "'\\''") + "'");
		executeCommand(command);

		String commandMakeCerts = MessageFormat.format("/opt/coral5gs/scripts/make_certs.sh /opt/coral5gs/etc/coral5gs/tls", "");
		executeCommand(commandMakeCerts);
	}

	/**
	 * Execute command
	 * 
	 * @return StringBuilder
	 */
	public StringBuilder executeCommand(String command) {
		ProcessBuilder processBuilder = new ProcessBuilder();
		String message = String.format("%s : To Execute", command);
		logger.info(command);
		StringBuilder output = new StringBuilder();
		processBuilder.command("bash", "-c", command);
		try {
			Process process = processBuilder.start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				if (!line.trim().isEmpty()) {
					output.append(line + "\n");
				}
			}
			message = String.format("%s : Executed", command);
			logger.info(message);
		} catch (Exception e) {
			logger.error("Error while executing command", e);
		}
		return output;
	}

	/**
	 * Read full command
	 * 
	 * @return String[]
	 */
	private String[] readFullCommand(String cmd) {
		String[] returnValue = { "/bin/bash", "-c", cmd };
		return returnValue;
	}

	/**
	 * Get Local Host Name
	 * 
	 * @return String
	 */
	private String getHostName() {
		String hostName = "";
		try {
			hostName = execReadToString("hostname").replaceAll("[^a-zA-Z0-9]", "");
			String message = String.format("Hostname identified %s ", hostName);
			logger.info(message);
		} catch (IOException e) {
			logger.error("Unable to get hostname.");
		}
		return hostName;
	}

	/**
	 * Run a command and read its whole output
	 * 
	 * @param String
	 */
	private String execReadToString(String execCommand) throws IOException {
		try (Scanner s = new Scanner(Runtime.getRuntime().exec(execCommand).getInputStream()).useDelimiter("\\A")) {
			return s.hasNext() ? s.next() : "";
		}
	}

	/**
	 * Enable or disable CNPN services
	 * 
	 * @param boolean
	 */
	public void managecnpnServices(boolean enable) {
		String[] cnpnServices = { "coral5gs-amfd.service", "coral5gs-nrfd.service", "coral5gs-sgwcd.service",
				"coral5gs-udrd.service", "coral5gs-ausfd.service", "coral5gs-nssfd.service", "coral5gs-sgwud.service",
				"coral5gs-upfd.service", "coral5gs-bsfd.service", "coral5gs-pcfd.service", "coral5gs-smfd.service",
				"coral5gs-webui.service", "coral5gs-hssd.service", "coral5gs-pcrfd.service", "coral5gs-tunnel.service",
				"coral5gs-mmed.service", "coral5gs-scpd.service", "coral5gs-udmd.service", "CoralIMS-hss.service",
				"CoralIMS-pcscf.service", "CoralIMS-smsc.service", "CoralIMS-icscf.service", "CoralIMS-scscf.service",
				"coral-websocketservice.service", "sbc.service", "coral-ppdr-conference.service" };
		String action = enable ? "enable" : "disable";
		for (String service : cnpnServices) {
			String command = "systemctl " + action + " " + service;
			StringBuilder result = executeCommand(command);
			logger.info(capitalize(action) + " Output for " + service + ":\n" + result.toString());
		}
	}

	/**
	 * Enable and disable CoreService segregated services
	 * 
	 * @param boolean
	 */
	public void manageCoreServiceSegregatedServices(boolean enable) {
		String[] cnpnServices = { "coral5gs-upfd.service", "coral5gs-webui.service", "coral5gs-tunnel.service",
				"CoralIMS-hss.service", "CoralIMS-pcscf.service", "CoralIMS-smsc.service", "CoralIMS-icscf.service",
				"CoralIMS-scscf.service", "coral-websocketservice.service", "sbc.service",
				"coral-ppdr-conference.service", "coral5gs-servicesegrationroute.service", "coral5gs-nwdafd.service",
				"coral5gs-nefd.service" };
		String[] serviceSegregationServices = { "coral5gs-amfd.service", "coral5gs-nrfd.service",
				"coral5gs-sgwcd.service", "coral5gs-udrd.service", "coral5gs-ausfd.service", "coral5gs-nssfd.service",
				"coral5gs-sgwud.service", "coral5gs-bsfd.service", "coral5gs-pcfd.service", "coral5gs-smfd.service",
				"coral5gs-hssd.service", "coral5gs-pcrfd.service", "coral5gs-mmed.service", "coral5gs-scpd.service",
				"coral5gs-udmd.service" };

		String action = enable ? "enable" : "disable";

		for (String service : cnpnServices) {
			String command = "systemctl " + action + " " + service;
			StringBuilder result = executeCommand(command);
			logger.info(capitalize(action) + " Output for " + service + ":\n" + result.toString());
		}

		for (String service : serviceSegregationServices) {
			String command = "systemctl disable" + " " + service;
			StringBuilder result = executeCommand(command);
			logger.info(capitalize(action) + " Output for " + service + ":\n" + result.toString());

		}
	}

	/**
	 * Enable or disable base services
	 * 
	 * @param boolean
	 */
	public void managebaseServices(boolean enable) {
		String[] baseServices = { "coral-manager.service", "coral-cliserver.service", "coral-cliservice.service",
				"coral-services-v2.service", "callserver.service", "sipserver.service", "fallbackserver.service",
				"coral-iriscloud.service", "coral-telemetry.service", "bind9.service", "mongod.service" };
		String action = enable ? "enable" : "disable";
		for (String service : baseServices) {
			String command = "systemctl " + action + " " + service;
			StringBuilder result = executeCommand(command);
			logger.info(capitalize(action) + " Output for " + service + ":\n" + result.toString());
		}
	}

	/**
	 * Enable or disable HSB related services
	 * 
	 * @param boolean
	 */
	public void manageHsbServices(boolean enable) {
		String[] hsbServices = { "keepalived.service" };
		String action = enable ? "enable" : "disable";
		for (String service : hsbServices) {
			String command = "systemctl " + action + " " + service;
			StringBuilder result = executeCommand(command);
			logger.info(capitalize(action) + " Output for " + service + ":\n" + result.toString());
		}
	}

	/**
	 * Enable or disable PBX related services
	 * 
	 * @param boolean
	 */
	public void managePbxServices(boolean enable) {
		String[] pbxServices = { "coral-ims-v2.service" };
		String action = enable ? "enable" : "disable";
		for (String service : pbxServices) {
			String command = "systemctl " + action + " " + service;
			StringBuilder result = executeCommand(command);
			logger.info(capitalize(action) + " Output for " + service + ":\n" + result.toString());
		}
	}

	/**
	 * Common function for capitalize word
	 * 
	 * @param String
	 */
	private static String capitalize(String s) {
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}
}
