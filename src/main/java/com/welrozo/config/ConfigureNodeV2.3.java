package com.welrozo.config;

import com.welrozo.entities.CSCF;
import com.welrozo.entities.Node;
import com.welrozo.entities.ProfileMapping;
import com.welrozo.entities.WAN;
import com.welrozo.repositories.CSCFRepository;
import com.welrozo.repositories.NodeRepository;
import com.welrozo.repositories.WANRepository;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Optional;
import java.util.prefs.Preferences;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

@Component
public class ConfigureNodeV2 {

    @Autowired
    NodeRepository nodeRepository;

    @Autowired
    CSCFRepository cscfRepository;

    @Autowired
    WANRepository wanRepository;

    private final Logger logger = LogManager.getLogger(ConfigureNodeV2.class);

    private String domainName = "";
    private String usersSBCPort = "";
    private String usersSBCPortTLS = "";
    private String usersSBCPPDRPort = "";
    private String usersSBCPPDRPortTLS = "";
    private String usersFeaturePort = "";
    private String usersFeatureHuntingPort = "";

    private String hepVersion = DEFAULT_HEP_VERSION;

    private String ipPPDRServer = "";
    private String nodeMode = "";
    private void writeSBCConfiguration(String rootFolder, Node node, CSCF cscf, List<ProfileMapping> profileMappings, Preferences configuration, boolean isMultiSubnet) throws IOException {
        List<Node> nodes = this.nodeRepository.findAll();
        String sbcIP = "";
        StringBuilder haConfig = new StringBuilder();
        StringBuilder ipList = new StringBuilder();
        StringBuilder ips = new StringBuilder();
        StringBuilder mediaInterface = new StringBuilder();
        Boolean hasPublicIP = false;
        StringBuilder mediaServer = new StringBuilder();
        StringBuilder rluSIPServer = new StringBuilder();
        StringBuilder rtpEngineInterface = new StringBuilder();

        sbcIP = cscf.getIpServicingCSCF().isEmpty() ? cscf.getIpProxyCSCF() : cscf.getIpServicingCSCF();

        if (isMultiSubnet) {
            // Local
            ipList.append(sbcIP);

            for (ProfileMapping profileMapping: profileMappings) {
                // Process only bindings for this node
                if (profileMapping.getNameNode().equals(node.getName())) {
                    Optional<CSCF> profile = this.cscfRepository.findByName(profileMapping.getNameCSCF());
                    if (profile.isPresent()) {
                        mediaServer.append(System.lineSeparator());
                        mediaServer.append(String.format("modparam(\"rtpengine\", \"rtpengine_sock\",\"%d == udp:%s:2223\")",
                                profile.get().getRouterId(),
                                profile.get().getIpMediaProxy().isEmpty() ? "127.0.0.1" : profile.get().getIpMediaProxy()
                        ));
                        rluSIPServer.append(System.lineSeparator());
                        rluSIPServer.append(String.format("$sht(ri=>%d)=\"%s\";", profile.get().getRouterId(), profile.get().getIpFeatureServer()));
                    }
                }
            }
        }else {
            for (ProfileMapping profileMapping: profileMappings) {
                Optional<CSCF> profile = this.cscfRepository.findByName(profileMapping.getNameCSCF());
                if (profile.isPresent()) {
                    ipList.append(profile.get().getIpServicingCSCF().isEmpty() ? profile.get().getIpProxyCSCF() : profile.get().getIpServicingCSCF());

                    for (String ip: profile.get().getIpAdditional().split(",")) {
                        ipList.append(",");
                        ipList.append(ip);
                    }

                    mediaServer.append(System.lineSeparator());
                    mediaServer.append(String.format("modparam(\"rtpengine\", \"rtpengine_sock\",\"%d == udp:%s:2223\")",
                            profile.get().getRouterId(),
                            profile.get().getIpMediaProxy().isEmpty() ? "127.0.0.1" : profile.get().getIpMediaProxy()
                    ));
                    rluSIPServer.append(System.lineSeparator());
                    rluSIPServer.append(String.format("$sht(ri=>%d)=\"%s\";", profile.get().getRouterId(), profile.get().getIpFeatureServer()));
                }
            }
        }

        String[] sbcIPS = ipList.toString().split(",");

        // DMQ Configuration
        FileWriter fileWriter = new FileWriter(rootFolder + "/etc/coraltelecom/dmq.cfg");

        // Handle ha
        for (Node clusterNode: nodes) {
            if (!clusterNode.getId().equals(node.getId())) {
                // Other cluster node
                if (!haConfig.toString().isEmpty()) haConfig.append(System.lineSeparator());
                haConfig.append(String.format("modparam(\"dmq\", \"notification_address\", \"sip:%s:5065\")", clusterNode.getInterfaceAddress()));
            } else {
                // Local configuration
                this.logger.debug("including self node in DMQ Configuration ");
                if (!haConfig.toString().isEmpty()) haConfig.append(System.lineSeparator());
                haConfig.append(String.format("modparam(\"dmq\", \"notification_address\", \"sip:%s:5065\")", clusterNode.getInterfaceAddress()));
            }
        }

        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/sbc/dmq.cfg");

            InputStream initialStream = resourceTemplate.getInputStream();
            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());

            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$NODES", haConfig.toString());

            out.write(writeContent);
            this.logger.info("SBC nodes configuration populated");
        }catch (Exception ex) {
            this.logger.info("Error while writing sbc nodes configuration", ex);
        }

        // Listen configuration
        fileWriter = new FileWriter(rootFolder + "/etc/coraltelecom/sbc-listen.cfg");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/sbc/sbc-listen.cfg");

            InputStream initialStream = resourceTemplate.getInputStream();
            Boolean isTLS = configuration.node("CLUSTER").get("TLS", "").equals("Y");

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());

            String writeContent = writer.toString();
            int wanIndex = 0;
            for (String ip: sbcIPS) {
                Optional<WAN> wan = this.wanRepository.findByIpLocal(ip);
                String publicIP = "";

                if (wan.isPresent()) {
                    hasPublicIP = true;
                    publicIP = wan.get().getIpPublic();
                }

                if (!rtpEngineInterface.toString().isEmpty()) {
                    rtpEngineInterface.append(";");
                }

                if (publicIP.isEmpty()) {
                    ips.append(System.lineSeparator());
                    ips.append(String.format("listen=tcp:%s:%s%s", ip, this.usersSBCPort, System.lineSeparator()));
                    ips.append(String.format("listen=udp:%s:%s%s", ip, this.usersSBCPort, System.lineSeparator()));

                    ips.append(String.format("listen=tcp:%s:%s%s", ip, this.usersSBCPPDRPort, System.lineSeparator()));
                    ips.append(String.format("listen=udp:%s:%s%s", ip, this.usersSBCPPDRPort, System.lineSeparator()));

                    if (!cscf.getIpMME().isEmpty()) {
                        ips.append(String.format("listen=tcp:%s:%s%s", ip, 9090, System.lineSeparator()));
                        ips.append(String.format("listen=udp:%s:%s%s", ip, 9090, System.lineSeparator()));
                    }
                    if (isTLS) {
                        ips.append(String.format("listen=tls:%s:%s%s", ip, this.usersSBCPortTLS, System.lineSeparator()));
                        ips.append(String.format("listen=tls:%s:%s%s", ip, this.usersSBCPPDRPortTLS, System.lineSeparator()));
                    }

                    rtpEngineInterface.append(ip);
                }else {
                    wanIndex ++;
                    rtpEngineInterface.append("local/");
                    rtpEngineInterface.append(ip);
                    rtpEngineInterface.append(";");
                    rtpEngineInterface.append("wan");
                    rtpEngineInterface.append(wanIndex);
                    rtpEngineInterface.append("/");
                    rtpEngineInterface.append(ip);
                    rtpEngineInterface.append("!");
                    rtpEngineInterface.append(publicIP);

                    mediaInterface.append(String.format("$sht(mi=>wan%d)=\"%s\";%s", wanIndex, publicIP, System.lineSeparator()));

                    ips.append(System.lineSeparator());
                    ips.append(String.format("listen=tcp:%s:%s name \"local\" %s", ip, this.usersSBCPort, System.lineSeparator()));
                    ips.append(String.format("listen=udp:%s:%s name \"local\" %s", ip, this.usersSBCPort, System.lineSeparator()));

                    ips.append(System.lineSeparator());
                    ips.append(String.format("listen=tcp:%s:%s advertise %s:%s name \"wan%d\"%s", ip, this.usersSBCPort, publicIP, this.usersSBCPort, wanIndex, System.lineSeparator()));
                    ips.append(String.format("listen=udp:%s:%s advertise %s:%s name \"wan%d\"%s", ip, this.usersSBCPort, publicIP, this.usersSBCPort, wanIndex, System.lineSeparator()));

                    if (isTLS) {
                        ips.append(String.format("listen=tls:%s:%s advertise %s:%s name \"wan%d\"%s", ip, this.usersSBCPortTLS, publicIP, this.usersSBCPortTLS, wanIndex, System.lineSeparator()));
                    }
                }
            }

            writeContent = writeContent.replace("$$IPV4", ips.toString());

            out.write(writeContent);
            this.logger.info("SBC nodes configuration populated");
        }catch (Exception ex) {
            this.logger.info("Error while writing sbc nodes configuration", ex);
        }

        // Behind NAT
        String withMultiIP = "";
        if (hasPublicIP)
            withMultiIP = "-A WITH_MULTIIP";

        // Siptrace
        fileWriter = new FileWriter(rootFolder + "/etc/coraltelecom/siptrace.cfg");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/sbc/siptrace.cfg");

            InputStream initialStream = resourceTemplate.getInputStream();

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());

            String writeContent = writer.toString();

            writeContent = writeContent.replace("$$IP", cscf.getIpStateMachine().isEmpty() ? node.getInterfaceAddress() : cscf.getIpStateMachine());
            writeContent = writeContent.replace("$$HEP_VERSION", this.hepVersion);

            out.write(writeContent);
            this.logger.info("SBC configuration populated");
        }

        // Write sbc.default
        fileWriter = new FileWriter(rootFolder + "/etc/coraltelecom/sbc.default");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource(cscf.getIpMME().isEmpty() && cscf.getIpAMF().isEmpty() ? "/sbc/sbc.default" : "/sbc/sbc-mme.default");

            InputStream initialStream = resourceTemplate.getInputStream();
            Boolean isTLS = configuration.node("CLUSTER").get("TLS", "").equals("Y");

            String sbcDomain = "";
            StringWriter writer = new StringWriter();

            IOUtils.copy(initialStream, writer, Charset.defaultCharset());

            String writeContent = writer.toString();

            if (isTLS) writeContent = writeContent.replace("$$TLS", "");
            else writeContent = writeContent.replace("$$TLS", "#");

            if (nodes.size() > 1) writeContent = writeContent.replace("$$HA", "");
            else writeContent = writeContent.replace("$$HA", "#");

            writeContent = writeContent.replace("$$MULTIIP", withMultiIP);
            writeContent = writeContent.replace("$$HOSTIP0", node.getInterfaceAddress());
            writeContent = writeContent.replace("$$SBC_USERS_PORT_TLS", this.usersSBCPortTLS);
            writeContent = writeContent.replace("$$SBC_USERS_PORT_TLS", this.usersSBCPortTLS);
            writeContent = writeContent.replace("$$SBC_USERS_PORT", this.usersSBCPort);
            writeContent = writeContent.replace("$$SIPSERVER_USERS_PORT", this.usersFeaturePort);
            writeContent = writeContent.replace("$$RLUVIPSIPSERVER", cscf.getIpFeatureServer());
            writeContent = writeContent.replace("$$PRESENCEIP", sbcIP);
            writeContent = writeContent.replace("$$PRESENCEPORT", this.usersSBCPort);
            writeContent = writeContent.replace("$$PUBLISHIP", "127.0.0.1");
            writeContent = writeContent.replace("$$PUBLISHPORT", "5085");
            writeContent = writeContent.replace("$$SUBNETIP", sbcIP);
            writeContent = writeContent.replace("$$SUBNETMASK", Integer.toString(cscf.getCIDR()));
            writeContent = writeContent.replace("$$PPDRSERVER", this.ipPPDRServer);

            if (!this.domainName.isEmpty()) {
                sbcDomain = String.format("domain='--alias=%s'", this.domainName);
            }

            String configDomainName = configuration.node("CLUSTER").get("DOMAIN", this.domainName);
            if (configDomainName.isEmpty()) writeContent = writeContent.replace("$$DOMAINANME", sbcIP);
            else writeContent = writeContent.replace("$$DOMAINANME", this.domainName);

            writeContent = writeContent.replace("$$DOMAIN", sbcDomain);
            writeContent = writeContent.replace("$$SIPSERVER_GATEWAY_PORT", this.usersFeatureHuntingPort);
            writeContent = writeContent.replace("$$PCSCF_IP", cscf.getIpPCSCF());

            out.write(writeContent);
            this.logger.info("SBC configuration populated");
        }catch (Exception ex) {
            this.logger.info("Error while SBC configuration", ex);
        }

        // Write rtpengine.conf
        fileWriter = new FileWriter(rootFolder + "/etc/rtpengine/rtpengine.conf");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/sbc/rtpengine.conf");

            InputStream initialStream = resourceTemplate.getInputStream();
            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());

            String writeContent = writer.toString();

            writeContent = writeContent.replace("$$IPV4", rtpEngineInterface.toString());
            writeContent = writeContent.replace("$$LISTEN-IP", cscf.getIpMediaProxy());
            writeContent = writeContent.replace("$$PORT-START", Integer.toString(cscf.getMediaProxyPortsStart()));
            writeContent = writeContent.replace("$$PORT-END", Integer.toString(cscf.getMediaProxyPortsEnd()));

            out.write(writeContent);
            this.logger.info("Media server configuration populated");
        }catch (Exception ex) {
            this.logger.info("Error while Media Server configuration", ex);
        }

        // Media interface
        fileWriter = new FileWriter(rootFolder + "/etc/coraltelecom/mediainterface.cfg");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            if (!mediaInterface.toString().isEmpty())
                out.write(mediaInterface.toString());
            else out.write("");
            this.logger.info("Media Interface file populated");
        }catch (Exception ex) {
            this.logger.info("Error while Media Interface configuration", ex);
        }

        // Media server
        fileWriter = new FileWriter(rootFolder + "/etc/coraltelecom/mediaserver.cfg");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            out.write(mediaServer.toString());
            this.logger.info("CSCF Media Server populated");
        }catch (Exception ex) {
            this.logger.info("Error while writing sbc nodes configuration", ex);
        }

        // RLU SIP Server
        fileWriter = new FileWriter(rootFolder + "/etc/coraltelecom/rlusipserver.cfg");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            out.write(rluSIPServer.toString());
            this.logger.info("CSCF RLU SIP Server configured");
        }catch (Exception ex) {
            this.logger.info("Error while writing sbc nodes configuration", ex);
        }

        // Redis server
        fileWriter = new FileWriter(rootFolder + "/etc/redis/redis.conf");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/sbc/redis.conf");

            InputStream initialStream = resourceTemplate.getInputStream();

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());

            String writeContent = writer.toString();

            writeContent = writeContent.replace("$$HOSTIP1", node.getInterfaceAddress());

            out.write(writeContent);
            this.logger.info("Redis server configuration populated");
        }catch (Exception ex) {
            this.logger.info("Error while Redis Server configuration", ex);
        }

        // Kamailio RC File
        fileWriter = new FileWriter(rootFolder + "/etc/kamailio/kamctlrc");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/sbc/kamctlrc");

            InputStream initialStream = resourceTemplate.getInputStream();

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());

            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$DOMAIN", this.domainName);

            out.write(writeContent);
            this.logger.info("SBC RC File configured");
        }catch (Exception ex) {
            this.logger.info("Error while SBC RC File configured", ex);
        }
    }

    private Boolean getIMSv2Enabled() {
        return this.nodeMode.equals("PBX") || this.nodeMode.equals("PBX-HSB");
    }
}
