package com.welrozo.config;

import com.welrozo.entities.CSCF;
import com.welrozo.entities.ISP;
import com.welrozo.entities.Node;
import com.welrozo.entities.ProfileMapping;
import com.welrozo.entities.Route;
import com.welrozo.repositories.CSCFRepository;
import com.welrozo.repositories.ISPRepository;
import com.welrozo.repositories.NodeRepository;
import com.welrozo.repositories.RouteRepository;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.apache.commons.net.util.SubnetUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

/**
 * Writes network, NTP, routing, SIP trunk and HA node configuration files from templates.
 */
@Component
public class ConfigureNodeV2 {
   
	@Autowired
    NodeRepository nodeRepository;

    @Autowired
	CSCFRepository cscfRepository;

    @Autowired
	RouteRepository routeRepository;

    @Autowired
	ISPRepository ispRepository;

    private final Logger logger = LogManager.getLogger(ConfigureNodeV2.class);

    private String ntpServerIP="";

    private String ntpAllowedNetworkIP="";
    private void writeIPTables(String rootFolder,Node node) throws IOException {
        FileWriter fileWriter = new FileWriter(rootFolder + "/etc/iptables.up.rules");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
                Resource resourceTemplate = new ClassPathResource("/network/iptables.up.rules");
                InputStream initialStream = resourceTemplate.getInputStream();
                StringWriter writer = new StringWriter();
                IOUtils.copy(initialStream, writer, Charset.defaultCharset());
                String writeContent = writer.toString();
                writeContent=writeContent.replace("$$private_network",String.format("%s/%s", node.getInterfaceAddress(), node.getCIDR()));
                out.write(writeContent);
                logger.info("SIP Server External configuration populated");
            } catch (Exception E) {
                logger.error("Unable to read SIP Server External configuration", E);

            } finally {
                fileWriter.close();
            }
    }

    private void writeNtpServer(String rootFolder) throws IOException {
        FileWriter fileWriter = new FileWriter(rootFolder + "/etc/ntp.conf");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
                Resource resourceTemplate = new ClassPathResource("/ntpserver/ntp.conf");
                InputStream initialStream = resourceTemplate.getInputStream();
                StringWriter writer = new StringWriter();
                IOUtils.copy(initialStream, writer, Charset.defaultCharset());
                String writeContent = writer.toString();
                if (!ntpServerIP.isEmpty()){
                    //Enable server
                    writeContent=writeContent.replace("#$$SERVER","").replace("$$SERVERIP",ntpServerIP);
                }
                if (!ntpAllowedNetworkIP.isEmpty()) {

                    String allowIP[]=ntpAllowedNetworkIP.split(",",-1);
                    if (allowIP.length > 0 ) {
                        for (int i =0; i < allowIP.length ; i++){
                            String allownetworks = "#$$ALLOWNETWORK"+i;
                            String allownetworksip = "$$ALLOWNETWORKIP"+i;
                            writeContent=writeContent.replace(allownetworks,"").replace(allownetworksip,allowIP[i]);
                        }
                    }
                }
                out.write(writeContent);
                logger.info("SYSTEM NTPSERVER configuration populated");
            } catch (Exception E) {
                logger.error("Unable to read NTP Server configuration", E);
            } finally {
                fileWriter.close();
            }
    }

    private void writeRoutes(String rootFolder) throws IOException {
        FileWriter fileWriter = new FileWriter(rootFolder + "/etc/network/if-up.d/configRoutes");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
                Resource resourceTemplate = new ClassPathResource("/network/routes");
                InputStream initialStream = resourceTemplate.getInputStream();
                StringWriter writer = new StringWriter();
                IOUtils.copy(initialStream, writer, Charset.defaultCharset());
                String writeContent = writer.toString();

                StringBuilder routes = new StringBuilder();
                for (Route route : routeRepository.findAll()) {

                    String subnet = route.getIP() + "/" + Integer.toString(route.getCIDR());
                    SubnetUtils utils = new SubnetUtils(subnet);
                    routes.append(String.format("route add -net %s netmask %s gw %s dev %s %s", utils.getInfo().getNetworkAddress(), utils.getInfo().getNetmask(), route.getGateway(),route.getNetworkInterface().toLowerCase(), System.lineSeparator()));
                }
                writeContent=writeContent.replace("$$ROUTES",routes.toString());
                out.write(writeContent);

            } catch (Exception E) {
                logger.error("Unable to read SIP Server External configuration", E);

            } finally {
                fileWriter.close();
            }
        String command = "chmod +x "+ rootFolder + "/etc/network/if-up.d/configRoutes";
        logger.info(command);
        executeCommand(command);
    }

    private void writeSIPTrunk(String rootFolder, CSCF cscf) throws IOException {
        List<ISP> sipTrunks = ispRepository.findAll();
        for (ISP sipTrunk : sipTrunks){

            Path profileDir = Paths.get(rootFolder + "/etc/welrozo/" + (cscf.getEnableTrunkGatewayInService()?"trunkgateway":"sipserver") + "/conf/sip_profiles").toAbsolutePath().normalize();
            Path profileFile = profileDir.resolve("external_" + sipTrunk.getTrunkName() + ".xml").normalize();
            if (!profileFile.startsWith(profileDir) || profileFile.equals(profileDir)) {
                logger.error("Invalid SIP trunk name for profile file: {}", sipTrunk.getTrunkName());
                continue;
            }
            FileWriter fileWriter = new FileWriter(profileFile.toFile());
            try (BufferedWriter out = new BufferedWriter(fileWriter)) {
                Resource resourceTemplate = new ClassPathResource("/sipserver/siptrunk.xml");
                InputStream initialStream = resourceTemplate.getInputStream();
                StringWriter writer = new StringWriter();
                IOUtils.copy(initialStream, writer, Charset.defaultCharset());
                String writeContent = writer.toString();
                writeContent = writeContent.replace("$$trunkName", sipTrunk.getTrunkName());
                writeContent = writeContent.replace("$$PARAMS", sipTrunk.getParams());
                writeContent = writeContent.replace("$$trunkIP", sipTrunk.getLocalIP());
                writeContent = writeContent.replace("$$trunkPort", Integer.toString(sipTrunk.getLocalPort()));
                writeContent = writeContent.replace("$$trunkCodecs", sipTrunk.getCodecs());
                out.write(writeContent);
                logger.info("SIP Server External configuration populated");
            } catch (Exception E) {
                logger.error("Unable to read SIP Server External configuration", E);

            } finally {
                fileWriter.close();
            }
        }
    }

    private void writeHANodes(String rootFolder, Node node, List<ProfileMapping> profileMappings) throws IOException {
        FileWriter fileWriter = new FileWriter(rootFolder + "/etc/keepalived/nodes", false);
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
                if (profileMappings.size() > 1) {
                    out.append(String.format("enable_media_server:no%s", System.lineSeparator()));
                }else{
                    out.append(String.format("enable_media_server:yes%s", System.lineSeparator()));
                }
                for (Node currentNode : nodeRepository.findAll()) {
                    out.append(String.format("%s:%s%s", currentNode.getName(), currentNode.getInterfaceAddress(),System.lineSeparator()));
                }
                for (ProfileMapping profileMapping : profileMappings) {
                    Optional<CSCF> cscf = cscfRepository.findByName(profileMapping.getNameCSCF());
                    if (cscf.isPresent()) {
                        if (!node.getRemoteRecordingServerIP().isEmpty()) {
                            out.append(String.format("enable_recording_server_%s:yes%s", cscf.get().getName(), System.lineSeparator()));
                            out.append(String.format("recording_server_ip_%s:%s%s", cscf.get().getName(), node.getRemoteRecordingServerIP(), System.lineSeparator()));
                            out.append(String.format("recording_server_interface_%s:vrrp.%d%s",cscf.get().getName(),cscf.get().getRouterId(), System.lineSeparator()));
                        }
                        out.append(String.format("virtualip_%s:%s%s", cscf.get().getName(), cscf.get().getIP(), System.lineSeparator()));
                        if (!cscf.get().getCscfGateway().isEmpty()) {
                            out.append(String.format("rlu_status_ip_%s:%s%s", cscf.get().getName(), cscf.get().getCscfGateway(), System.lineSeparator()));
                        }
                    }
                }
                logger.info("Virtual IP Added to the nodes");
            } catch (Exception E) {
                logger.info("Error while writing sbc nodes configuration", E);

            }
    }

}
