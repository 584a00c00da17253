package com.welrozo.config;

import com.welrozo.entities.CSCF;
import com.welrozo.entities.ISP;
import com.welrozo.entities.Node;
import com.welrozo.entities.ProfileMapping;
import com.welrozo.repositories.ISPRepository;
import com.welrozo.repositories.NodeRepository;
import com.welrozo.repositories.ProfileMappingRepository;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.apache.commons.net.util.SubnetUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class ConfigureNodeV2 {

    @Autowired
    NodeRepository nodeRepository;

    @Autowired
    ISPRepository ispRepository;

    @Autowired
    ProfileMappingRepository profileMappingRepository;

    private final Logger logger = LogManager.getLogger(ConfigureNodeV2.class);
    private String usersTrunkPort = "";
    private String usersTrunkPortTLS = "";
    private String hepVersion = DEFAULT_HEP_VERSION;

    private JdbcTemplate dbCommands;
    private boolean serviceSegregation = false;
    private String serviceSegregationNetworkStartingIp = "";
    private String currentNodeHostName = "";
    private String currentNodeServerCode = "";

    private void addVirtualISPAddress(StringBuilder interfaces, Boolean isEnabled, String ipAddress, Integer cidr, String networkInterface, String gatewayCode) {
        if (!ipAddress.trim().isEmpty() && isEnabled) {

            if (!interfaces.toString().isEmpty())
                interfaces.append(System.lineSeparator());

            interfaces.append(String.format("        %s/%d dev %s label %s:%s",
                    ipAddress,
                    cidr,
                    networkInterface,
                    networkInterface,
                    gatewayCode));
        }
    }

    private void addVirtualManagementIPAddress(StringBuilder interfaces, Boolean isEnabled, String ipAddress, Integer cidr) {
        if (!ipAddress.trim().isEmpty() && isEnabled) {

            if (!interfaces.toString().isEmpty())
                interfaces.append(System.lineSeparator());

            interfaces.append(String.format("        %s/%d dev eth0 label eth0:mgmt",
                    ipAddress,
                    cidr));
        }
    }


    private void writeNetworkInterface( String rootFolder, Node node, CSCF cscf, Boolean isSingleNode) throws IOException {
        FileWriter fileWriter = new FileWriter(rootFolder + "/etc/network/interfaces");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            // Load the network interface template
            Resource resourceTemplate = new ClassPathResource("/network/interfaceV2");
            InputStream initialStream = resourceTemplate.getInputStream();
            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();

            // Calculate subnet
            String subnet = node.getInterfaceAddress() + "/" + Integer.toString(node.getCIDR());
            SubnetUtils utils = new SubnetUtils(subnet);
            
            writeContent = writeContent.replace("$$IPV4MGMT", node.getManagementIP());
            writeContent = writeContent.replace("$$IPV4", node.getInterfaceAddress());
            writeContent = writeContent.replace("$$CIDR", Integer.toString(node.getCIDR()));
            writeContent = writeContent.replace("$$SUBNET", utils.getInfo().getNetmask());

            // Builders for the route lines and the extra interface entries
            StringBuilder routes = new StringBuilder();
            StringBuilder interfaces = new StringBuilder();
            Integer sequence = 0;

            if (isSingleNode) {
                logger.info("Writing interface file for single node");
                String sbcAddress = cscf.getIpServicingCSCF().isEmpty() ? cscf.getIpProxyCSCF() : cscf.getIpServicingCSCF();
                String gateway = String.format("gateway %s", node.getInterfaceGateway());
                writeContent = writeContent.replace("$$GATEWAY-IPV4", gateway);
                String cscfSubnet = sbcAddress + "/" + cscf.getCIDR();
                SubnetUtils cscfUtils = new SubnetUtils(cscfSubnet);
                
                if (!cscf.getGateway().equals(node.getInterfaceGateway())) {
                    String route = String.format("        up ip route add %s/%d via %s dev eth0%s",
                            cscfUtils.getInfo().getNetworkAddress(),
                            cscf.getCIDR(),
                            cscf.getGateway(),
                            System.lineSeparator());
                    routes.append(route);
                }

                if (!node.getInterfaceAddress().equals(cscf.getIpServicingCSCF()) && cscf.getEnableServicingCSCF()) {
                    sequence = addIPAddress(interfaces, cscf.getEnableServicingCSCF(), sequence,
                            cscf.getIpServicingCSCF(), cscf.getCIDR(), "eth0");
                }

                sequence = addIPAddress(interfaces, cscf.getEnableProxyCSCF(), sequence,
                        cscf.getIpProxyCSCF(), cscf.getCIDR(), "eth0");
                sequence = addIPAddress(interfaces, cscf.getEnableFeatureServer(), sequence,
                        cscf.getIpFeatureServer(), cscf.getCIDR(), "eth0");
                sequence = addIPAddress(interfaces, cscf.getEnableTrunkGateway(), sequence,
                        cscf.getIpTrunkGateway(), cscf.getCIDR(), "eth0");
                sequence = addIPAddress(interfaces, cscf.getEnableTrunkGatewayProxy(), sequence,
                        cscf.getIpTrunkGatewayProxy(), cscf.getCIDR(), "eth0");
                sequence = addIPAddress(interfaces, !cscf.getIpMME().isEmpty(), sequence,
                        cscf.getIpMME(), cscf.getCIDR(), "eth0");
                sequence = addIPAddress(interfaces, !cscf.getIpAMF().isEmpty(), sequence,
                        cscf.getIpAMF(), cscf.getCIDR(), "eth0");
                if (serviceSegregation) {
                    sequence = addIPAddress(interfaces, !serviceSegregationNetworkStartingIp.isEmpty(), sequence,
                            serviceSegregationNetworkStartingIp, cscf.getCIDR(), "eth0");
                }
                
                for (ISP isp : ispRepository.findAll()) {
                    if (!isp.isOnMultipleNodes()) {
                        sequence = addIPAddress(interfaces, true, sequence,
                                isp.getLocalIP(), isp.getCIDR(), isp.getNetworkInterface());
                    }
                }
            } else {
                writeContent = writeContent.replace("$$GATEWAY-IPV4", "");
                logger.info("Writing interface file for multiple node");
            }
            
            writeContent = writeContent.replace("$$ROUTES", routes.toString());
            writeContent = writeContent.replace("$$INTERFACES", interfaces.toString());
            out.write(writeContent);
            logger.info("network configuration populated");

        } catch (Exception E) {
            logger.error("Unable to read network", E);
        } finally {
            fileWriter.close();
        }
    }

    private Integer addIPAddress(StringBuilder interfaces, Boolean isEnabled, Integer sequence, String ipAddress, Integer cidr, String networkInterface) {
        if (!ipAddress.trim().isEmpty() && isEnabled) {
            sequence++;

            if (networkInterface.isEmpty())
                networkInterface = "eth0";
            String subnet = ipAddress + "/" + cidr;
            SubnetUtils utils = new SubnetUtils(subnet);
            interfaces.append(System.lineSeparator());
            interfaces.append(
                    String.format("auto %s:%d%s", networkInterface.toLowerCase(), sequence, System.lineSeparator()));
            interfaces.append(
                    String.format("iface %s:%d inet static%s", networkInterface.toLowerCase(), sequence, System.lineSeparator()));
            interfaces.append(
                    String.format("        address %s%s", ipAddress, System.lineSeparator()));
            interfaces.append(
                    String.format("        netmask %s", utils.getInfo().getNetmask()));
            interfaces.append(System.lineSeparator());
        }
        return sequence;
    }

    private void generateProfileMappings() {
        List<ProfileMapping> profileMappings = profileMappingRepository.findByOrderByNameCSCFAscPriorityAsc();
        dbCommands.update("truncate table pbx.m_profilemapping;");
        logger.info("Profile mapping information cleaned");

        for (ProfileMapping profileMapping : profileMappings) {
            Optional<Node> node = nodeRepository.findByName(profileMapping.getNameNode());
            if (node.isPresent())
                dbCommands.update(
                        "Insert into pbx.m_profilemapping(profile_name,servercode,priority) values (?,?,?)",
                        profileMapping.getNameCSCF(), node.get().getServerCode(), 210 - profileMapping.getPriority());
        }
    }

    private void checkDatabaseStatus() {
        String[] databases = {"switch", "coralapps", "users", "jobs", "telemetry", "billing"};
        
        logger.info("Starting database connectivity checks and enabling connections...");
        
        for (String database : databases) {
            try {
                // Allow connections for the specific database
                String alterCommand = String.format("ALTER DATABASE %s ALLOW_CONNECTIONS true", database);
                
                // Execute the ALTER DATABASE command
                dbCommands.execute(alterCommand);
                logger.info(String.format("✓ Database '%s' connections enabled", database));
                
            } catch (Exception e) {
                logger.error(String.format("✗ Failed to enable connections for database '%s': %s", database, e.getMessage()), e);
            }
        }
        
        logger.info("Database connectivity checks completed.");
    }

    private void generateNodes() {
        List<Node> nodes = nodeRepository.findByOrderByServerCode();
        dbCommands.update("truncate table pbx.m_nodeconfiguration;");
        logger.info("Node information cleaned");

        String basePath = "/home/coralswitch";

        for (Node node : nodes) {
            dbCommands.update(
                    "Insert into pbx.m_nodeconfiguration(nodeid,nodeip,ipaddress,servercode,nodename,hagroup,vertualip, rlucode,isbillingenabled) values (?,?,?,?,?,?,?,?, ?)",
                    node.getId(), node.getInterfaceAddress(), node.getInterfaceAddress(), node.getServerCode(),
                    node.getName(), node.getId(), node.getInterfaceAddress(), node.getServerCode(), node.getIsBillingEnabled() ? 1 : 0);

            // Folder creation and permission setting logic
            String folderPath = basePath + "/" + node.getServerCode();
            File nodeFolder = new File(folderPath);

            if (!nodeFolder.exists()) {
                if (nodeFolder.mkdirs()) {
                    logger.info("Created folder: " + folderPath);

                    // Set ownership based on node name comparison
                    String owner;
                    if (node.getName().equalsIgnoreCase(currentNodeHostName)) {
                        owner = "root:root";
                        // Store the current node's server code
                        currentNodeServerCode = node.getServerCode();
                    } else {
                        owner = "filesync:filesync";
                    }

                    // Execute chown command
                    String chownCommand = "chown -R " + owner + " " + folderPath;
                    executeSystemCommand(chownCommand);
                    logger.info("Set ownership of " + folderPath + " to " + owner);
                } else {
                    logger.error("Failed to create folder: " + folderPath);
                }
            }
        }
    }

    private void manageServices(Long nodeCount) {
        String message = "In manage Service method.";
        logger.info(message);
        String cmd = "";

        // Command sync is only needed when there is more than one node
        if (nodeCount > 1L) {
            message = "Enabling service coral-commandsync.service";
            logger.info(message);
            cmd = cmd + "systemctl enable";
            cmd = cmd + " ";
            cmd = cmd + "coral-commandsync.service";
            executeSystemCommand(cmd);
        }
    }

    public void executeSystemCommand(String cmd) {
        String line = "";
        StringBuilder output = new StringBuilder();
        String message = "";

        try {
            String[] finalCommand = readFullCommand(cmd);
            message = String.format("Final Command -> %s %s %s", finalCommand[0], finalCommand[1], finalCommand[2]);
            logger.info(message);
            Process process = Runtime.getRuntime().exec(finalCommand);
            process.waitFor();
            BufferedReader buffer = new BufferedReader(new InputStreamReader(process.getInputStream()));

            while ((line = buffer.readLine()) != null) {
                output = output.append(line);
            }

            message = String.format("Done. Command %s Result %s", cmd, output.toString());
            logger.info(message);
        } catch (IOException ex) {
            message = String.format("Error in executeSystemCommand : IOException. %s", ex.getMessage());
            logger.info(message);
        } catch (InterruptedException ex) {
            message = String.format("Error in executeSystemCommand : InterruptedException. %s", ex.getMessage());
            logger.info(message);

            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            message = String.format("Error in executeSystemCommand. %s", ex.getMessage());
            logger.info(message);
        }
    }

    private void writeSIPServerConfiguration(String rootFolder, String serverIP, String rluCode, CSCF cscf, String ipPPDRServer) throws IOException {
        String fileName = rluCode.isEmpty() ? "" : "_" + rluCode;
        FileWriter fileWriter =
                new FileWriter(rootFolder + "/etc/welrozo/sipserver/conf/sip_profiles/internal" +  fileName  + ".xml");

        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/sipserver/internal.xml");
            InputStream initialStream = resourceTemplate.getInputStream();
            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$RLU", fileName);
            writeContent = writeContent.replace("$${local_ip_v4_internal}", serverIP);

            out.write(writeContent);
            logger.info("SIP Server Internal configuration populated");

        } catch (Exception E) {
            logger.error("Unable to read SIP Server Internal configuration", E);
        } finally {
            fileWriter.close();
        }

        fileWriter =
                new FileWriter( rootFolder + "/etc/welrozo/sipserver/conf/sip_profiles/ppdr" +  fileName  + ".xml");

        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/sipserver/ppdr.xml");
            InputStream initialStream = resourceTemplate.getInputStream();
            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$RLU", fileName);
            writeContent = writeContent.replace("$${local_ip_v4_ppdr}", ipPPDRServer);

            out.write(writeContent);
            logger.info("SIP Server PPDR configuration populated");

        } catch (Exception E) {
            logger.error("Unable to read SIP Server PPDR configuration", E);
        } finally {
            fileWriter.close();
        }

        fileWriter =
                new FileWriter(rootFolder + "/etc/welrozo/sipserver/conf/sip_profiles/hunting" +  fileName  + ".xml");

        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/sipserver/hunting.xml");
            InputStream initialStream = resourceTemplate.getInputStream();
            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$RLU", fileName);
            writeContent = writeContent.replace("$${local_ip_v4_external}", serverIP);
            writeContent = writeContent.replace("$$context", "default");

            out.write(writeContent);
            logger.info("SIP Server External configuration populated");

        } catch (Exception E) {
            logger.error("Unable to read SIP Server External configuration", E);
        } finally {
            fileWriter.close();
        }

        fileWriter =
                new FileWriter(rootFolder + "/etc/welrozo/sipserver/conf/sip_profiles/fork" +  fileName  + ".xml");

        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/sipserver/forkcall.xml");
            InputStream initialStream = resourceTemplate.getInputStream();
            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$RLU", fileName);
            writeContent = writeContent.replace("$${local_ip_v4_internal}", serverIP);

            out.write(writeContent);
            logger.info("SIP Server External configuration populated");

        } catch (Exception E) {
            logger.error("Unable to read SIP Server External configuration", E);
        } finally {
            fileWriter.close();
        }
    }

    private void writeTrunkConfiguration(String rootFolder, String serverIP, String rluCode, CSCF cscf) throws IOException {
        String fileName = rluCode.isEmpty() ? "" : "_" + rluCode;
        FileWriter fileWriter =
                new FileWriter(rootFolder + "/etc/welrozo/" + (cscf.getEnableTrunkGatewayInService() ? "trunkgateway" : "sipserver") + "/conf/sip_profiles/external" +  fileName  + ".xml");

        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/sipserver/external.xml");
            InputStream initialStream = resourceTemplate.getInputStream();
            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$RLU", fileName);
            writeContent = writeContent.replace("$${local_ip_v4_external}", serverIP);
            writeContent = writeContent.replace("$$context", "trunkgateway");
            writeContent = writeContent.replace("$${external_sip_port}", usersTrunkPort);
            writeContent = writeContent.replace("$${external_tls_port}", usersTrunkPortTLS);
            writeContent = writeContent.replace("$$SIP_CAPTURE", hepVersion.equals("3") ? "yes" : "no");

            out.write(writeContent);
            logger.info("SIP Server External configuration populated");

        } catch (Exception E) {
            logger.error("Unable to read SIP Server External configuration", E);
        } finally {
            fileWriter.close();
        }
    }

    private void writeNodeModeAutoLoads(String rootFolder, String mode) throws IOException {
        if (mode.equalsIgnoreCase("CNPN")) {
            writeGenericFile(rootFolder, "Conference Profile", "/etc/welrozo/sipserver/conf/autoload_configs/conference.conf.xml", "/cnpn/conference.conf.xml");
        } else {
            writeGenericFile(rootFolder, "Conference Profile", "/etc/welrozo/sipserver/conf/autoload_configs/conference.conf.xml", "/pbx/conference.conf.xml");
        }
    }
}
