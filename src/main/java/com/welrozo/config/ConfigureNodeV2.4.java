package com.welrozo.config;

import com.welrozo.entities.CSCF;
import com.welrozo.entities.ISP;
import com.welrozo.entities.Node;
import com.welrozo.entities.ProfileMapping;
import com.welrozo.entities.WAN;
import com.welrozo.repositories.CSCFRepository;
import com.welrozo.repositories.ISPRepository;
import com.welrozo.repositories.ProfileMappingRepository;
import com.welrozo.repositories.WANRepository;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.prefs.Preferences;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ini4j.Ini;
import org.ini4j.IniPreferences;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class ConfigureNodeV2 {

	@Autowired
	CSCFRepository cscfRepository;
	@Autowired
	WANRepository wanRepository;
	@Autowired
	ISPRepository ispRepository;
	@Autowired
	ProfileMappingRepository profileMappingRepository;

	private final Logger logger = LogManager.getLogger(ConfigureNodeV2.class);

	private String domainName = "";
	private String usersSBCPort = "";
	private String usersTrunkPort ="";

	private JdbcTemplate dbCommands;

	private String mobilityMode = "";
	private boolean isEnableMCX=false;
	private String ipMapServer="";
	private String modeMapServer = "";

	private void writePropertyFiles(Node node,CSCF cscf,Ini ini) throws IOException {
		String sbcIP = "";
		String sipserverIP = "";
		sbcIP= (cscf.getIpServicingCSCF().isEmpty())?cscf.getIpProxyCSCF():cscf.getIpServicingCSCF();
		sipserverIP=cscf.getIpFeatureServer();

		Preferences configuration = new IniPreferences(ini);
		int publicIPCount=0;
		int cscfCount=0;

		List<WAN> wans = wanRepository.findAll();
		List<CSCF> cscfList = cscfRepository.findAll();

		publicIPCount=wans.size();
		cscfCount=cscfList.size();

		String configurationFile = "/etc/coraltelecom/callserver.manager.conf";
		Properties prop = new Properties();
		FileOutputStream output = null;

		try (FileInputStream in = new FileInputStream(configurationFile)) {
			prop.load(in);
			in.close();

			output = new FileOutputStream(configurationFile);

			prop.setProperty("servercode", node.getServerCode());
			prop.setProperty("ntpserver", configuration.node("CLUSTER").get("NTP", ""));
			prop.setProperty("billing.jdbc.url", String.format("jdbc:postgresql://%s:5432/switch", "127.0.0.1"));
			prop.setProperty("cdr.amqserverfullurl", String.format("tcp://%s:9890", "127.0.0.1"));
			prop.setProperty("cmd.amqserverfullurl", String.format("tcp://%s:9890", node.getInterfaceAddress()));
			prop.setProperty("pbxdomain", domainName);

			prop.store(output, null);
		} catch (Exception E) {
			logger.error("callserver.manager.conf updated", E);
		} finally {
			if (output != null)
				output.close();
		}

		configurationFile = "/etc/welrozo/conf/app.config";
		prop = new Properties();
		output = null;

		try (FileInputStream in = new FileInputStream(configurationFile)) {
			prop.load(in);
			in.close();

			output = new FileOutputStream(configurationFile);

			prop.setProperty("servercode", node.getServerCode());
			prop.setProperty("voipgateway", getIMSv2Enabled() ? "false" : "true");
			prop.setProperty("hasMultipleIP", publicIPCount>=1 ? "1" : "0");

			if (cscfCount > 0) {
				prop.setProperty("sbcip", getIMSv2Enabled() ? "" : String.format("%s:%s",sbcIP,usersSBCPort));
				prop.setProperty("singleprofile", "0");
			} else {
				prop.setProperty("sbcip", getIMSv2Enabled() ? "" : String.format("%s:%s",sbcIP,usersSBCPort));
				prop.setProperty("singleprofile", "1");
			}

			prop.setProperty("sipserverinfo", getIMSv2Enabled() ? "" : String.format("%s:%s",sipserverIP,usersTrunkPort));
			prop.setProperty("tunnelport", "5059");
			prop.setProperty("rlumode", "false");
			prop.setProperty("syncSM", "1");
			prop.setProperty("activeamqurlforcdr", String.format("tcp://%s:9890", node.getInterfaceAddress()));

			if (!cscf.getIpMME().isEmpty() || !cscf.getIpAMF().isEmpty()) {
				prop.setProperty("defaultcodec", "AMR,PCMU,PCMA");
				prop.setProperty("hssdburl", "jdbc:mysql://127.0.0.1:3306/hss_db");
				prop.setProperty("hssdbpassword", "<HSS_DB_PASSWORD>");
			}
			
			if (!cscf.getIpAMF().isEmpty() && (mobilityMode.equals("vonr") || mobilityMode.equals("nsa"))) {
				prop.setProperty("nrfurl",
						"http://127.0.0.10:7777/nnrf-nfm/v1/nf-instances/c3dedcd6-0ba8-41ef-86db-cb6174b3657a");
				prop.setProperty("pcfurl", "http://127.0.0.13:7777/npcf-policyauthorization/v1/app-sessions");
			}

			prop.store(output, null);
		} catch (Exception E) {
			logger.error("app.config updated", E);
		} finally {
			if (output != null)
				output.close();
		}

	}
	
	private void writeApacheConfiguration(String rootFolder, Node node) throws IOException {
		FileWriter fileWriter = new FileWriter(rootFolder + "/etc/apache2/sites-enabled/000-default.conf");
		try (BufferedWriter out = new BufferedWriter(fileWriter)) {
			Resource resourceTemplate = new ClassPathResource("/apache/000-default.conf");
			InputStream initialStream = resourceTemplate.getInputStream();
			StringWriter writer = new StringWriter();
			IOUtils.copy(initialStream, writer, Charset.defaultCharset());
			String writeContent = writer.toString();
			if (isEnableMCX) {
				String AccessControlOrigin = "SetEnvIf Origin \"http(s)?://(www\\.)?(example\\.com|another-example\\.com)$\" AccessControlAllowOrigin=$0\n	Header set Access-Control-Allow-Origin %{AccessControlAllowOrigin}e env=AccessControlAllowOrigin";
				String MCXPRoxyPass = "ProxyPass /mcx/ http://127.0.0.1:8999/\n	ProxyPassReverse /mcx/ http://127.0.0.1:8999/";
				writeContent = writeContent.replace("$$ACCESS-CONTROL-ALLOW-ORIGIN", AccessControlOrigin);
				writeContent = writeContent.replace("$$MCX-PROXY-PASS", MCXPRoxyPass);
				
				if(modeMapServer.equals("Local")) {
					writeContent = writeContent.replace("$$MAP-SERVER-IP", "127.0.0.1");
				}
				else if (modeMapServer.equals("Remote")) {
					writeContent = writeContent.replace("$$MAP-SERVER-IP", ipMapServer);
				}
			}
			else {
				writeContent = writeContent.replace("$$ACCESS-CONTROL-ALLOW-ORIGIN", "Header set Access-Control-Allow-Origin \"*\"");
				writeContent = writeContent.replace("$$MCX-PROXY-PASS", "");
				
				if(modeMapServer.equals("Local")) {
					writeContent = writeContent.replace("$$MAP-SERVER-IP", "127.0.0.1");
				}
				else if (modeMapServer.equals("Remote")) {
					writeContent = writeContent.replace("$$MAP-SERVER-IP", ipMapServer);
				}
			}
			out.write(writeContent);
			logger.info("000-default.conf configuration populated");
		} catch (Exception E) {
			logger.error("Unable to read 000-default.conf", E);
		} finally {
			fileWriter.close();
		}
		
		fileWriter = new FileWriter(rootFolder + "/opt/apache-activemq-5.15.8/conf/activemq.xml");
		try (BufferedWriter out = new BufferedWriter(fileWriter)) {
			Resource resourceTemplate = new ClassPathResource("/apache/activemq.xml");
			InputStream initialStream = resourceTemplate.getInputStream();
			StringWriter writer = new StringWriter();
			IOUtils.copy(initialStream, writer, Charset.defaultCharset());
			String writeContent = writer.toString();
			writeContent = writeContent.replace("$$IP", node.getInterfaceAddress());
			
			out.write(writeContent);
			logger.info("activemq.xml configuration populated");
		} catch (Exception E) {
			logger.error("Unable to read 000-default.conf", E);
		} finally {
			fileWriter.close();
		}
	}
	
	private void writeHostConfiguration(String rootFolder, Node node, CSCF cscf) throws IOException {
		FileWriter fileWriter = new FileWriter(rootFolder + "/var/www/html/hostname");
		try (BufferedWriter out = new BufferedWriter(fileWriter)) {
			String writeContent = "";
			writeContent = node.getName();
			out.write(writeContent);
			logger.info("hostname file under /var/www/html folder populated");
		} catch (Exception E) {
			logger.error("Unable to create /var/www/html", E);
		} finally {
			fileWriter.close();
		}
		
		fileWriter = new FileWriter(rootFolder + "/etc/hosts");
		try (BufferedWriter out = new BufferedWriter(fileWriter)) {
			String IPV4=(cscf.getIpServicingCSCF());
			String VIP=(cscf.getIpServicingCSCF());
			Resource resourceTemplate = new ClassPathResource("/network/hosts");
			InputStream initialStream = resourceTemplate.getInputStream();
			StringWriter writer = new StringWriter();
			IOUtils.copy(initialStream, writer, Charset.defaultCharset());
			String writeContent = writer.toString();
			writeContent = writeContent.replace("$$DOMAIN", domainName);
			writeContent = writeContent.replace("$$ETH0", IPV4);
			writeContent = writeContent.replace("$$HOSTNAME", node.getName());
			writeContent = writeContent.replace("$$VIP", VIP);
			
			out.write(writeContent);
			logger.info("hosts configuration populated");
		} catch (Exception E) {
			logger.error("Unable to read hosts", E);
		} finally {
			fileWriter.close();
		}
	}
	
	private void writeDBConfiguration(String rootFolder, Node node) throws IOException {
		// Detect PostgreSQL version
		String postgresVersion = detectPostgresVersion();
		String postgresBasePath = "/etc/postgresql/" + postgresVersion + "/main";
		logger.info("Detected PostgreSQL version: " + postgresVersion + ", using path: " + postgresBasePath);
		
		FileWriter fileWriter = new FileWriter(rootFolder + postgresBasePath + "/postgresql.conf");
		try (BufferedWriter out = new BufferedWriter(fileWriter)) {
			// Use version-specific config file
			Resource resourceTemplate = new ClassPathResource("/postgres/postgresql_" + postgresVersion + ".config");
			InputStream initialStream = resourceTemplate.getInputStream();
			StringWriter writer = new StringWriter();
			IOUtils.copy(initialStream, writer, Charset.defaultCharset());
			String writeContent = writer.toString();
			writeContent = writeContent.replace("$$ETH1", node.getInterfaceAddress());
			out.write(writeContent);
			logger.info("postgresql.conf configuration populated");
		} catch (Exception E) {
			logger.error("Unable to read postgresql.conf", E);
		} finally {
			fileWriter.close();
		}
		
		fileWriter = new FileWriter(rootFolder + postgresBasePath + "/pg_hba.conf");
		try (BufferedWriter out = new BufferedWriter(fileWriter)) {
			Resource resourceTemplate = new ClassPathResource("/postgres/pg_hba.config");
			InputStream initialStream = resourceTemplate.getInputStream();
			StringWriter writer = new StringWriter();
			IOUtils.copy(initialStream, writer, Charset.defaultCharset());
			String writeContent = writer.toString();
			writeContent = writeContent.replace("$$ETH1", node.getInterfaceAddress());
			out.write(writeContent);
			logger.info("pg_hba.conf configuration populated");
		} catch (Exception E) {
			logger.error("Unable to read pg_hba.conf", E);
		} finally {
			fileWriter.close();
		}
	}

	private String detectPostgresVersion() {
        String[] versionsToCheck = {"15", "14", "13", "12"};
        for (String version : versionsToCheck) {
            File versionDir = new File("/etc/postgresql/" + version + "/main");
            if (versionDir.exists() && versionDir.isDirectory()) {
                return version;
            }
        }
        logger.warn("Could not detect PostgreSQL version, defaulting to 15");
        return "15"; // Default to 15
    }
	
	private void generateProfiles() {
		List<CSCF> cscfList = cscfRepository.findAll();
		dbCommands.update("truncate table pbx.m_control_rluserver;");
		logger.info("Node information cleaned");

		for (CSCF cscf : cscfList) {
			String sbcAddress= (cscf.getIpServicingCSCF().isEmpty())?cscf.getIpProxyCSCF():cscf.getIpServicingCSCF();
			int trunkGatewayInService=1;
			if (cscf.getEnableTrunkGateway()) 
			{
				trunkGatewayInService=(cscf.getEnableTrunkGatewayInService()?2:1);
			}
			else trunkGatewayInService=3;
			
			if (cscf.getEnableServicingCSCF())
				dbCommands.update(
						"Insert into pbx.m_control_rluserver(ipaddress,virtualip,rlucode,routerid,preempt,rlutype,sgwip, msf_ip,msf_sgwip,msf_sgwip_port,trunkgatewayinservice,volteip) values (?,?,?,?,?,?,?,?,?,?,?,?)", new Object[] {
								sbcAddress, sbcAddress,cscf.getName(), cscf.getRouterId(), (!cscf.getStickyIP()), "SERVICING", cscf.getIpFeatureServer(), cscf.getIpTrunkGatewayProxy(), cscf.getIpTrunkGateway(), Integer.parseInt(usersTrunkPort), trunkGatewayInService, cscf.getIpPCSCF() });
		}
	}

	
	private void writeHAConfiguration(String rootFolder,Node node) throws IOException {
		List<ProfileMapping> profileMappings = profileMappingRepository.findByNameNodeOrderByNameCSCF(node.getName());

		FileWriter fileWriter = new FileWriter(rootFolder + "/etc/keepalived/keepalived.conf");
		try (BufferedWriter out = new BufferedWriter(fileWriter)) {
			// *** Global configuration strings
			Resource resourceTemplateGlobal = new ClassPathResource("/keepalived/keepalivedV2.global");
			InputStream initialStreamGlobal = resourceTemplateGlobal.getInputStream();
			StringWriter writerGlobal = new StringWriter();
			IOUtils.copy(initialStreamGlobal, writerGlobal, Charset.defaultCharset());
			StringBuilder writeContent = new StringBuilder();
			writeContent.append(writerGlobal.toString());

			for (ProfileMapping profileMapping : profileMappings) {
				StringBuilder ipAddress = new StringBuilder();
				Resource resourceTemplateRLU = new ClassPathResource("/keepalived/rlu.conf");
				InputStream initialStreamRLU = resourceTemplateRLU.getInputStream();
				StringWriter writerRLU = new StringWriter();
				IOUtils.copy(initialStreamRLU, writerRLU, Charset.defaultCharset());
				String rluContent = writerRLU.toString();

				Optional<CSCF> cscf=cscfRepository.findByName(profileMapping.getNameCSCF());
				if (cscf.isPresent())
				{
					addVirtualIPAddress(ipAddress, cscf.get().getEnableServicingCSCF(),
							cscf.get().getIpServicingCSCF(), cscf.get().getCIDR());
					addVirtualIPAddress(ipAddress, cscf.get().getEnableProxyCSCF(),
							cscf.get().getIpProxyCSCF(), cscf.get().getCIDR());
					addVirtualIPAddress(ipAddress, cscf.get().getEnableFeatureServer(),
							cscf.get().getIpFeatureServer(), cscf.get().getCIDR());
					addVirtualIPAddress(ipAddress, cscf.get().getEnableTrunkGateway(),
							cscf.get().getIpTrunkGateway(), cscf.get().getCIDR());
					addVirtualIPAddress(ipAddress, cscf.get().getEnableTrunkGatewayProxy(),
							cscf.get().getIpTrunkGatewayProxy(), cscf.get().getCIDR());
					addVirtualManagementIPAddress(ipAddress, true,
							cscf.get().getIP(), node.getCIDR());
					
					List<ISP> isps = ispRepository.findAll();
					for (ISP isp : isps) 
					{
						if (!isp.isOnMultipleNodes())
						{
							addVirtualISPAddress(ipAddress, true,
									isp.getLocalIP(), isp.getCIDR(),isp.getNetworkInterface(),isp.getTrunkName());
						}
					}
						
					rluContent = rluContent.replace("$$IPV4", ipAddress.toString());
					rluContent = rluContent.replace("$$RLU", cscf.get().getName());	
					rluContent = rluContent.replace("$$RouterId", Integer.toString(cscf.get().getRouterId()));
					rluContent = rluContent.replace("$$Priority", Integer.toString(profileMapping.getPriority()));
					rluContent = rluContent.replace("$$GATEWAY", cscf.get().getGateway());		
					rluContent = rluContent.replace("$$Preempt", "nopreempt");
				}
				writeContent.append(rluContent);
			}
			out.write(writeContent.toString());
		} catch (Exception E) {
			logger.error("Unable to read Keepalived conf", E);
		} finally {
			fileWriter.close();
		}
	}
		
	private void addVirtualIPAddress(StringBuilder interfaces, Boolean isEnabled,String ipAddress, Integer cidr)
	{
		if (!ipAddress.trim().isEmpty() && isEnabled) 
		{
			if (!interfaces.toString().isEmpty())
			  interfaces.append(System.lineSeparator());
			interfaces.append(String.format("        %s/%d",ipAddress, cidr));
		}
	}
}
