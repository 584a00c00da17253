package com.welrozo.config;

import com.welrozo.entities.CSCF;
import com.welrozo.entities.ISP;
import com.welrozo.entities.Node;
import com.welrozo.entities.ProfileMapping;
import com.welrozo.entities.Route;
import com.welrozo.entities.WAN;
import com.welrozo.repositories.CSCFRepository;
import com.welrozo.repositories.ISPRepository;
import com.welrozo.repositories.NodeRepository;
import com.welrozo.repositories.ProfileMappingRepository;
import com.welrozo.repositories.RouteRepository;
import com.welrozo.repositories.WANRepository;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ini4j.Ini;
import org.ini4j.IniPreferences;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.info.BuildProperties;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.stereotype.Component;

@Component
public class ConfigureNodeV2 {

    @Autowired
    BuildProperties buildProperties;

    @Autowired
    NodeRepository nodeRepository;

    @Autowired
    CSCFRepository cscfRepository;

    @Autowired
    RouteRepository routeRepository;

    @Autowired
    WANRepository wanRepository;

    @Autowired
    ISPRepository ispRepository;

    @Autowired
    ProfileMappingRepository profileMappingRepository;
    private final Logger logger = LogManager.getLogger(ConfigureNodeV2.class);

    private final DriverManagerDataSource dataSource = new DriverManagerDataSource();

    private String DEFAULT_HEP_VERSION = "3";
    private String DEFAULT_CALL_CENTER_VERSION = "1";
    private String DEFAULT_MAX_SESSIONS = "1000";
    private String DEFAULT_SESSIONS_PER_SECOND = "30";
    private String ENABLE_MCX = "N";
    private String CLUSTER_RLU_CALL = "N";
    private String domainName = "";
    private String usersSBCPort = "";
    private String usersSBCPortTLS = "";
    private String usersSBCPPDRPort = "";
    private String usersSBCPPDRPortTLS = "";
    private String usersFeaturePort = "";
    private String usersFeaturePortTLS = "";
    private String usersFeatureHuntingPort = "";
    private String usersFeatureHuntingPortTLS = "";
    private String usersTrunkPort = "";
    private String usersTrunkPortTLS = "";
    private String hepVersion = DEFAULT_HEP_VERSION;
    private JdbcTemplate dbCommands;
    private String callCenterVersion = "";
    private String maxSessions = "";
    private String sessionsPerSecond = "";

    private String mobilityMCC = "";
    private String mobilityMNC = "";
    private String mobilityMME_MNC = "";
    private String mobilityTAC = "";
    private String mobilityPassType = "";
    private String mobilityAMF = "";
    private String mobilitySD = "";
    private String mobilitySST = "";
    private String mobilityMode = "";
    private boolean isEnableMCX = false;
    private boolean isEnableClusterRluCall = false;
    private String ntpServerIP = "";
    private String ntpAllowedNetworkIP = "";
    private String ipPPDRServer = "";
    private String ipMapServer = "";
    private String modeMapServer = "";
    private String nodeMode = "";

    private boolean serviceSegregation = false;
    private String serviceSegregationStartingIp = "";
    private String serviceSegregationServiceCidr = "";
    private String serviceSegregationServiceGateway = "";
    private String serviceStartingIpNetwork = "";
    private String serviceSegregationNetworkStartingIp = "";
    private String serviceSegregationNetworkCidr = "";
    private String serviceNetworkStartingIpNetwork = "";
    private String currentNodeHostName="";

    public void main(String[] args) throws BackingStoreException {
        String clusterConfiguration;
        String manageDocker = "";
        String isMultiSubnet = "";
        String hostIP = "";
        dataSource.setDriverClassName("org.postgresql.Driver");
        dataSource.setUrl("jdbc:postgresql://127.0.0.1:5432/switch");
        dataSource.setUsername("postgres");
        dataSource.setPassword("");
        dbCommands = new JdbcTemplate(dataSource);
        DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
        String message;
        message = String.format("Started %s  ================ %s ==================", buildProperties==null?"Debug":buildProperties.getVersion(), LocalDateTime.now().format(dateFormat));
        logger.info(message);


        //command line arguments
        clusterConfiguration = args.length >= 1 ? args[0] : "/etc/default/coral"; //cluster configuration file path
        hostIP = args.length >= 2 ? args[1] : "127.0.0.1";
        String rootFolder = args.length >= 3 ? args[2] : ""; //root folder under which configuration is written
        manageDocker = args.length >= 4 ? args[3] : "Y";
       
        String hostName = getHostName();
        currentNodeHostName = hostName;
        if (args.length >= 5) {
              hostName = args[4];
              rootFolder = rootFolder+"/"+hostName;
        } 
        if (hostName == null || hostName.isEmpty()) {
            logger.error("Unable to retrieve hostname, exiting the application");
            return;
        }
        
        message = String.format("Reading configuration from %s", clusterConfiguration);
        logger.info(message);
        
        message = String.format("Root folder for configuration %s", rootFolder);
        logger.info(message);

        message = String.format("Begin configuration for Node %s", hostName);
        logger.info(message);

        try {
            Ini ini = new Ini(new File(clusterConfiguration));
            Preferences configuration = new IniPreferences(ini);
            isMultiSubnet = configuration.node("CLUSTER").get("MULTI-SUBNET", "N");
            domainName = configuration.node("CLUSTER").get("DOMAIN", "sbc.switch.example");
            usersSBCPort = configuration.node("CLUSTER").get("SBC_USERS_PORT", "5060");
            usersSBCPortTLS = configuration.node("CLUSTER").get("SBC_USERS_PORT_TLS", "5061");
            usersSBCPPDRPort = configuration.node("CLUSTER").get("SBC_USERS_PPDR_PORT", "9410");
            usersSBCPPDRPortTLS = configuration.node("CLUSTER").get("SBC_USERS_PPDR_PORT_TLS", "9411");
            usersFeaturePort = configuration.node("CLUSTER").get("FEATURE_USERS_PORT", "5060");
            usersFeaturePortTLS = configuration.node("CLUSTER").get("FEATURE_USERS_PORT_TLS", "5061");
            usersFeatureHuntingPort = configuration.node("CLUSTER").get("FEATURE_USERS_HUNTING_PORT", "5080");
            usersFeatureHuntingPortTLS = configuration.node("CLUSTER").get("FEATURE_USERS_HUNTING_PORT_TLS", "5081");
            usersTrunkPort = configuration.node("CLUSTER").get("TRUNK_GATEWAY_PORT", "5060");
            usersTrunkPortTLS = configuration.node("CLUSTER").get("TRUNK_GATEWAY_PORT_TLS", "5061");
            hepVersion = configuration.node("CLUSTER").get("HEP_VERSION", DEFAULT_HEP_VERSION);
            callCenterVersion = configuration.node("CLUSTER").get("CALL_CENTER_VERSION", DEFAULT_CALL_CENTER_VERSION);
            maxSessions = configuration.node("CLUSTER").get("MAX_SESSIONS", DEFAULT_MAX_SESSIONS);
            sessionsPerSecond = configuration.node("CLUSTER").get("SESSIONS_PER_SECOND", DEFAULT_SESSIONS_PER_SECOND);
            isEnableMCX = configuration.node("CLUSTER").get("ENABLE-MCX", ENABLE_MCX).equals("Y");
            isEnableClusterRluCall = configuration.node("CLUSTER").get("CLUSTER-RLU-CALL", CLUSTER_RLU_CALL).equals("Y");
            ntpServerIP = configuration.node("CLUSTER").get("NTP-SERVER-IP","");
            ntpAllowedNetworkIP = configuration.node("CLUSTER").get("NTP-ALLOWED-NETWORK-IP","");
            nodeMode  = configuration.node("CLUSTER").get("NODE-MODE","");

            //Mobility values
            mobilityMCC = configuration.node("MOBILITY").get("MCC", "");
            mobilityMNC = configuration.node("MOBILITY").get("MNC", "");
            mobilityMME_MNC = configuration.node("MOBILITY").get("MME-MNC", "");
            mobilityTAC = configuration.node("MOBILITY").get("TAC", "");
            mobilityPassType = configuration.node("MOBILITY").get("PASS-TYPE", "");
            mobilityAMF = configuration.node("MOBILITY").get("AMF", "");
            mobilitySD = configuration.node("MOBILITY").get("SD", "");
            mobilitySST = configuration.node("MOBILITY").get("SST", "");
            mobilityMode = configuration.node("MOBILITY").get("MODE", "");

            //PPDR-MAP-Conference
            ipPPDRServer = configuration.node("PPDR-CONFERENCE").get("LISTEN-IP","");
            ipMapServer = configuration.node("MAP").get("IP","127.0.0.1");
            modeMapServer = configuration.node("MAP").get("MODE", "");

            //service Segregation
            if (configuration.node("SERVICE-SEGREGATION") != null ) {
                logger.info("Service Segregation Tag found in configuration, enabling service segregation");
                this.serviceSegregation = true;
            }

            if(serviceSegregation){
                serviceSegregationStartingIp = configuration.node("SERVICE-SEGREGATION").get("SERVICE-STARTING-IP", "");
                serviceSegregationServiceCidr = configuration.node("SERVICE-SEGREGATION").get("SERVICE-SUBNET", "");
                serviceSegregationServiceGateway = configuration.node("SERVICE-SEGREGATION").get("SERVICE-GATEWAY", "");
                serviceSegregationNetworkStartingIp = configuration.node("SERVICE-SEGREGATION").get("NETWORK-STARTING-IP", "");
                serviceSegregationNetworkCidr = configuration.node("SERVICE-SEGREGATION").get("NETWORK-SUBNET", "24");


                if(serviceSegregationStartingIp.isEmpty() || serviceSegregationServiceCidr.isEmpty() ||
                        serviceSegregationServiceGateway.isEmpty() || serviceSegregationNetworkStartingIp.isEmpty()){
                    logger.info("Service Segregation configuration is incomplete, please check the configuration file.");
                    logger.info("Service Segregation Starting IP: {}", serviceSegregationStartingIp);
                    logger.info("Service Segregation Service CIDR: {}", serviceSegregationServiceCidr);
                    logger.info("Service Segregation Service Gateway: {}", serviceSegregationServiceGateway);
                    logger.info("Service Segregation Network Starting IP: {}", serviceSegregationNetworkStartingIp);
                    this.serviceSegregation = false;
                } else {
                    logger.info("Service Segregation Starting IP: {}", serviceSegregationStartingIp);
                    logger.info("Service Segregation Service CIDR: {}", serviceSegregationServiceCidr);
                    logger.info("Service Segregation Service Gateway: {}", serviceSegregationServiceGateway);
                    logger.info("Service Segregation Network Starting IP: {}", serviceSegregationNetworkStartingIp);
                    String[] networkModules = {"upf", "amf", "mme", "sgwu"};
                    String[] modules = {"upf", "ausf", "bsf", "hss", "mme", "nrf", "nssf", "pcf", "pcrf", "scp", "sgwc", "sgwu", "smf", "udm", "udr","amf"};

                    // Consecutive addresses from the starting IP are assigned to per-module fields by name
                    byte[] ipBytes = InetAddress.getByName(serviceSegregationStartingIp).getAddress();
                    int ipInt = ((ipBytes[0] & 0xFF) << 24) | ((ipBytes[1] & 0xFF) << 16) |
                            ((ipBytes[2] & 0xFF) << 8) | (ipBytes[3] & 0xFF);

                    for (int i = 0; i < modules.length; i++) {
                        int currentIp = ipInt + i;
                        byte[] addr = new byte[] {
                                (byte) ((currentIp >> 24) & 0xFF),
                                (byte) ((currentIp >> 16) & 0xFF),
                                (byte) ((currentIp >> 8) & 0xFF),
                                (byte) (currentIp & 0xFF)
                        };
                        String ipStr = InetAddress.getByAddress(addr).getHostAddress();
                        String fieldName = "serviceSegregation" + capitalize(modules[i]) + "Ip";
                        try {
                            Field field = this.getClass().getDeclaredField(fieldName);
                            field.setAccessible(true);
                            field.set(this, ipStr);
                            logger.info("Set {} = {}", fieldName, ipStr);
                        } catch (NoSuchFieldException | IllegalAccessException e) {
                            logger.info("Unable to assign IP to field: {}", fieldName, e);
                        }
                    }
                    byte[] networkIpBytes = InetAddress.getByName(serviceSegregationNetworkStartingIp).getAddress();
                    int networkIpInt = ((networkIpBytes[0] & 0xFF) << 24) | ((networkIpBytes[1] & 0xFF) << 16) |
                            ((networkIpBytes[2] & 0xFF) << 8) | (networkIpBytes[3] & 0xFF);

                    for (int i = 0; i < networkModules.length; i++) {
                        String module = networkModules[i];
                        int currentIp = networkIpInt + i;
                        byte[] addr = new byte[] {
                                (byte) ((currentIp >> 24) & 0xFF),
                                (byte) ((currentIp >> 16) & 0xFF),
                                (byte) ((currentIp >> 8) & 0xFF),
                                (byte) (currentIp & 0xFF)
                        };
                        String ipStr = InetAddress.getByAddress(addr).getHostAddress();
                        String fieldName = "serviceSegregation" + capitalize(module) + "NetworkIp";
                        try {
                            Field field = this.getClass().getDeclaredField(fieldName);
                            field.setAccessible(true);
                            field.set(this, ipStr);
                            logger.info("Set {} = {}", fieldName, ipStr);
                        } catch (NoSuchFieldException | IllegalAccessException e) {
                            logger.info("Unable to assign network IP to field: {}", fieldName, e);
                        }
                    }
                    try {
                        String serviceCidr = serviceSegregationStartingIp + "/" + serviceSegregationServiceCidr;
                        String networkCidr = serviceSegregationNetworkStartingIp + "/" + serviceSegregationNetworkCidr;
                        serviceStartingIpNetwork = calculateNetworkAddress(serviceCidr);
                        serviceNetworkStartingIpNetwork = calculateNetworkAddress(networkCidr);
                        logger.info("Calculated Service IP Network : {}", serviceStartingIpNetwork);
                        logger.info("Calculated Network IP Network : {}", serviceNetworkStartingIpNetwork);
                    } catch (Exception e) {
                        logger.info("Failed to calculate network addresses", e);
                    }
                }
            }

         
            usersSBCPort = usersSBCPort.isEmpty() ? "5060" : usersSBCPort;
            usersSBCPortTLS = usersSBCPortTLS.isEmpty() ? "5061" : usersSBCPortTLS;
            usersSBCPPDRPort = usersSBCPPDRPort.isEmpty() ? "9410" : usersSBCPPDRPort;
            usersSBCPPDRPortTLS = usersSBCPPDRPortTLS.isEmpty() ? "9411" : usersSBCPPDRPortTLS;
            usersFeaturePort = usersFeaturePort.isEmpty() ? "5060" : usersFeaturePort;
            usersFeaturePortTLS = usersFeaturePortTLS.isEmpty() ? "5061" : usersFeaturePortTLS;
            usersFeatureHuntingPort = usersFeatureHuntingPort.isEmpty() ? "5080" : usersFeatureHuntingPort;
            usersFeatureHuntingPortTLS = usersFeatureHuntingPortTLS.isEmpty() ? "5081" : usersFeatureHuntingPortTLS;
            usersTrunkPort = usersTrunkPort.isEmpty() ? "5060" : usersTrunkPort;
            usersTrunkPortTLS = usersTrunkPortTLS.isEmpty() ? "5061" : usersTrunkPortTLS;
            maxSessions = maxSessions.isEmpty() ? DEFAULT_MAX_SESSIONS : maxSessions;
            sessionsPerSecond = sessionsPerSecond.isEmpty() ? DEFAULT_SESSIONS_PER_SECOND : sessionsPerSecond;
            hepVersion = hepVersion.isEmpty()? DEFAULT_HEP_VERSION : hepVersion;
            callCenterVersion = callCenterVersion.isEmpty()? DEFAULT_CALL_CENTER_VERSION : callCenterVersion;

            /*Extraction of Nodes information*/
            Long nodeCount = Long.parseLong(configuration.node("CLUSTER").get("Nodes", "0"));
            String[] ipBilling = {"", "127.0.0.1", "127.0.0.1"};
            for (Long i = 1L; i <= nodeCount; i++) {
                Node node = new Node();
                String key = String.format("NODE-%d", i);
                String billingEnabled = configuration.node(key).get("ENABLE-BILLING", "Y");
                if (billingEnabled.isEmpty()) {
                    billingEnabled = "Y";
                }

                // Setting the values
                node.setId(i * 10);
                node.setServerCode(String.format("s%d", node.getId()));
                node.setName(configuration.node(key).get("NAME", ""));
                node.setInterfaceAddress(configuration.node(key).get("HOSTIP0", ""));
                node.setInterfaceGateway(configuration.node(key).get("GATEWAY", ""));
                node.setManagementIP(configuration.node(key).get("HOSTIP1", ""));
                node.setCIDR(Integer.parseInt(configuration.node(key).get("CIDR", "")));
                node.setIpBilling(configuration.node(key).get("IP-BILLING", ""));
                node.setIsBillingEnabled(billingEnabled.equals("Y"));
                node.setRemoteRecordingServerIP(configuration.node(key).get("IP-RECORDING-SERVER", ""));
                if (node.getIpBilling().isEmpty()) {
                    node.setIpBilling("127.0.0.1");
                }

                nodeRepository.save(node);

                // In a two-node cluster each node bills to the other one
                if (nodeCount == 2 && i == 2) {
                    ipBilling[1] = node.getInterfaceAddress();
                }
                if (nodeCount == 2 && i == 1) {
                    ipBilling[2] = node.getInterfaceAddress();
                }
            }
            if (nodeCount == 2) {
                List<Node> nodes = nodeRepository.findAll();
                Integer i = 0;
                for (Node node : nodes) {
                    i++;
                    if (i == 1) {
                        if (node.getId() == 10L && node.getIpBilling().equals("127.0.0.1")) {
                            node.setIpBilling(ipBilling[1]);
                        }
                    }
                    if (i == 2) {
                        if (node.getId() == 20L && node.getIpBilling().equals("127.0.0.1")) {
                            node.setIpBilling(ipBilling[2]);
                        }
                    }
                    nodeRepository.save(node);
                }
            }
            //Retrieve CSCF Information
            Long cscfCount = Long.parseLong(configuration.node("CLUSTER").get("CSCF", "0"));
            for (Long i = 1L; i <= cscfCount; i++) {
                CSCF cscf = new CSCF();
                String key = String.format("CSCF-%d", i);

                //Set the parameters to the new cscf
                cscf.setName(configuration.node(key).get("NAME", "").toLowerCase());
                cscf.setRouterId(Integer.parseInt(configuration.node(key).get("ROUTER-ID", "")));
                cscf.setGroupCode(configuration.node(key).get("GROUP-CODE", ""));
                cscf.setEnableServicingCSCF(configuration.node(key).get("ENABLE-SERVICING-CSCF", "").equalsIgnoreCase("Y"));
                cscf.setEnableProxyCSCF(configuration.node(key).get("ENABLE-PROXY-CSCF", "").equalsIgnoreCase("Y"));
                cscf.setEnableFeatureServer(configuration.node(key).get("ENABLE-FEATURE-SERVER", "").equalsIgnoreCase("Y"));
                cscf.setEnableTrunkGateway(configuration.node(key).get("ENABLE-TRUNK-GATEWAY", "").equalsIgnoreCase("Y"));
                cscf.setEnableTrunkGatewayProxy(configuration.node(key).get("ENABLE-TRUNK-GATEWAY-PROXY", "").equalsIgnoreCase("Y"));
                cscf.setEnableTrunkGatewayInService(configuration.node(key).get("ENABLE-TRUNK-GATEWAY-IN-SERVICE", "").equalsIgnoreCase("Y"));
                cscf.setEnableMediaProxy(configuration.node(key).get("ENABLE-MEDIA-PROXY", "").equalsIgnoreCase("Y"));
                cscf.setIP(configuration.node(key).get("IP", ""));
                cscf.setIpServicingCSCF(configuration.node(key).get("IP-SERVICING-CSCF", ""));
                cscf.setIpProxyCSCF(configuration.node(key).get("IP-PROXY-CSCF", ""));
                cscf.setIpFeature(configuration.node(key).get("IP-FEATURE-SERVER", ""));
                cscf.setIpTrunkGateway(configuration.node(key).get("IP-TRUNK-GATEWAY", ""));
                cscf.setIpTrunkGatewayProxy(configuration.node(key).get("IP-TRUNK-GATEWAY-PROXY", ""));
                cscf.setIpMediaProxy(configuration.node(key).get("IP-MEDIA-PROXY", ""));

                cscf.setIpAdditional(configuration.node(key).get("IP-ADDITIONAL", ""));
                cscf.setIpStateMachine(configuration.node(key).get("IP-STATE-MACHINE", ""));
                cscf.setIpMME(configuration.node(key).get("IP-MME", ""));
                cscf.setIpAMF(configuration.node(key).get("IP-AMF", ""));
                cscf.setIpDNS(configuration.node(key).get("IP-DNS", ""));
                cscf.setIpPCSCF(configuration.node(key).get("IP-PCSCF", ""));
                cscf.setCIDR(Integer.parseInt(configuration.node(key).get("CIDR", "")));
                cscf.setGateway(configuration.node(key).get("GATEWAY", ""));
                cscf.setCscfGateway(configuration.node(key).get("CSCF-GATEWAY", ""));
                cscf.setStickyIP(configuration.node(key).get("STICKY-IP", "").equalsIgnoreCase("Y"));
                cscf.setMediaProxyPortsStart(Integer.parseInt(configuration.node(key).get("MEDIA-PROXY-PORTS", "").split("-")[0]));
                cscf.setMediaProxyPortsEnd(Integer.parseInt(configuration.node(key).get("MEDIA-PROXY-PORTS", "").split("-")[1]));
                cscf.setFeatureMediaPortsStart(Integer.parseInt(configuration.node(key).get("FEATURE-MEDIA-PORTS", "").split("-")[0]));
                cscf.setFeatureMediaPortsEnd(Integer.parseInt(configuration.node(key).get("FEATURE-MEDIA-PORTS", "").split("-")[1]));
                cscf.setTrunkMediaPortsStart(Integer.parseInt(configuration.node(key).get("TRUNK-MEDIA-PORTS", "").split("-")[0]));
                cscf.setTrunkMediaPortsEnd(Integer.parseInt(configuration.node(key).get("TRUNK-MEDIA-PORTS", "").split("-")[1]));
                cscf.setNodes(configuration.node(key).get("NODES", ""));
                cscfRepository.save(cscf);

                //profiles are generated from cscf
                String[] nodes = cscf.getNodes().split(",");
                int nodePriority = 210;
                for (String node : nodes) {
                    nodePriority -= 10;
                    ProfileMapping profileMapping = new ProfileMapping();
                    profileMapping.setNameCSCF(cscf.getName());
                    profileMapping.setNameNode(node);
                    profileMapping.setPriority(nodePriority);
                    profileMappingRepository.save(profileMapping);
                }
            }

            //Retrieval of Routes information
            Long routeCount = Long.parseLong(configuration.node("CLUSTER").get("ROUTES", "0"));
            for (Long i = 1L; i <= routeCount; i++) {
                Route route = new Route();
                String key = String.format("ROUTE-%d", i);
                if (configuration.node(key).get("NODES", "").contains(hostName)) {
                    route.setIP(configuration.node(key).get("IP", ""));
                    route.setGateway(configuration.node(key).get("GW", ""));
                    route.setNetworkInterface(configuration.node(key).get("INTERFACE", ""));
                    route.setCIDR(Integer.parseInt(configuration.node(key).get("CIDR", "")));
                    route.setNodes(configuration.node(key).get("NODES", ""));
                    routeRepository.save(route);
                }
            }
            //Retrieval of WAN information
            Long wanCount = Long.parseLong(configuration.node("CLUSTER").get("WANS", "0"));
            for (Long i = 1L; i <= wanCount; i++) {
                WAN wan = new WAN();
                String key = String.format("WAN-%d", i);

                wan.setId(i);
                wan.setKey(key);
                wan.setName(configuration.node(key).get("NAME", ""));
                wan.setIpLocal(configuration.node(key).get("IP-LOCAL", ""));
                wan.setIpPublic(configuration.node(key).get("IP-PUBLIC", ""));
                wan.setIpRemote(configuration.node(key).get("IP-REMOTE", ""));

                wanRepository.save(wan);
            }
            //Retrieval of ISP information
            Long ispCount = Long.parseLong(configuration.node("CLUSTER").get("ISP", "0"));
            for (Long i = 1L; i <= ispCount; i++) {
                String key = String.format("ISP-%d", i);
                if (configuration.node(key).get("NODES", "").contains(hostName)) {

                    ISP isp = new ISP();
                    isp.setOnMultipleNodes(configuration.node(key).get("NODES", "").split(",").length > 1);
                    StringBuilder params = new StringBuilder();
                    isp.setId(i);

                    for (String param : configuration.node(key).keys()) {

                        if (param.equals("NAME")) {
                            isp.setName(configuration.node(key).get(param, ""));
                        } else if (param.equals("TRUNK-NAME")) {
                            isp.setTrunkName(configuration.node(key).get(param, ""));
                        } else if (param.equals("LOCAL-IP")) {
                            isp.setLocalIP(configuration.node(key).get(param, ""));
                        } else if (param.equals("PROXY-IP")) {
                            isp.setProxyIP(configuration.node(key).get(param, ""));
                        } else if (param.equals("LOCAL-PORT")) {
                            isp.setLocalPort(Integer.parseInt(configuration.node(key).get(param, "5060")));
                        } else if (param.equals("CIDR")) {
                            isp.setCIDR(Integer.parseInt(configuration.node(key).get(param, "24")));
                        } else if (param.equals("GATEWAY")) {
                            isp.setGateway(configuration.node(key).get(param, ""));
                        } else if (param.equals("CODECS")) {
                            isp.setCodecs(configuration.node(key).get(param, ""));
                        } else if (param.equals("INTERFACE")) {
                            isp.setNetworkInterface(configuration.node(key).get(param, ""));
                        } else if (!param.equals("NODES")) {
                            params.append(String.format("      <param name=\"%s\" value=\"%s\" />%s", param, configuration.node(key).get(param, ""), System.lineSeparator()));
                        }
                    }

                    isp.setParams(params.toString());

                    ispRepository.save(isp);

                    //Add routes
                    Route route = new Route();
                    route.setId(isp.getId() + 1000);
                    route.setIP(isp.getLocalIP());
                    route.setGateway(isp.getGateway());
                    route.setNetworkInterface(isp.getNetworkInterface());
                    route.setCIDR(isp.getCIDR());
                    route.setNodes(hostName);

                    routeRepository.save(route);

                    route = new Route();
                    route.setId(isp.getId() + 2000);
                    route.setIP(isp.getProxyIP());
                    route.setGateway(isp.getGateway());
                    route.setNetworkInterface(isp.getNetworkInterface());
                    route.setCIDR(32);
                    route.setNodes(hostName);

                    routeRepository.save(route);
                }
            }


            if (manageDocker.equals("Y")) {
                logger.debug("Create NMS Docker");
            }

            if (!hostIP.isEmpty()) {
                logger.debug("Host IP");
            }

            /*Populate the repositories, nodes and cscf records are read directly from the configuration file
             * The profiles and the profile mappings are generated based on this information
             * */
            generateNodes();
            generateProfileMappings();
            generateProfiles();

            checkDatabaseStatus();

            Optional<Node> node = nodeRepository.findByName(hostName);

            Boolean isSingleServerDeployment = false;
            Boolean isSingleRLU =false;

            if (node.isPresent()) {
                List<ProfileMapping> profileMappings = profileMappingRepository.findByNameNodeOrderByPriorityDesc(node.get().getName());
                Optional<CSCF> cscf = cscfRepository.findByName(profileMappings.get(0).getNameCSCF());

                isSingleServerDeployment = profileMappings.size() == 1;
                isSingleRLU = profileMappings.size() == 1;
                dbCommands.update("update pbx.m_systemconfigs set billing_server_ip = ?", node.get().getIpBilling());

                if (cscf.isPresent()) {

                    //A CSCF that is shared by more than one node means a multi-server deployment
                    List<ProfileMapping> cscfNodes = profileMappingRepository.findByNameCSCF(cscf.get().getName());
                    if (cscfNodes.size() > 1) {
                        isSingleServerDeployment = false;
                    }
                    if (domainName.isEmpty()) {
                        domainName = cscf.get().getIpServicingCSCF().isEmpty() ? cscf.get().getIpProxyCSCF() : cscf.get().getIpServicingCSCF();
                    }

                    executeCommand("rm " + rootFolder + "/etc/keepalived/keepalived.conf");
                    if (!configuration.node("CLUSTER").get("WRITE_NETWORK_SETTINGS", "").equals("N")) {
                        writeNetworkInterface(rootFolder, node.get(), cscf.get(), isSingleServerDeployment || isMultiSubnet.equals("Y"));
                    }

                    if (!isSingleServerDeployment) {
                        if (!isMultiSubnet.equals("Y")) {
                            writeHAConfiguration(rootFolder, node.get());
                        }
                        writeHANodes(rootFolder, node.get(), profileMappings);
                    }

                    writeDBConfiguration(rootFolder, node.get());

                    writeHostConfiguration(rootFolder, node.get(), cscf.get());

                    writeApacheConfiguration(rootFolder, node.get());

                    writePropertyFiles(node.get(), cscf.get(), ini);

                    writeSBCConfiguration(rootFolder, node.get(), cscf.get(), profileMappings, configuration, isMultiSubnet.equals("Y"));

                   /*SIP SERVER/TRUNK Configuration*/
                    executeCommand("rm "+rootFolder+"/etc/welrozo/sipserver/conf/sip_profiles/*.xml");
                    executeCommand("rm "+rootFolder+"/etc/welrozo/trunkgateway/conf/sip_profiles/*.xml");

                    writeSIPServerAutoLoads(rootFolder, cscf.get().getIpFeatureServer(), node.get(), cscf.get());

                    writeTrunkAutoLoads(rootFolder, node.get(), cscf.get());
                    if (isSingleRLU && !isEnableClusterRluCall) {
                        writeSIPServerConfiguration(rootFolder, cscf.get().getIpFeatureServer(), "", cscf.get(), ipPPDRServer);
                        writeTrunkConfiguration(rootFolder, cscf.get().getIpTrunkGateway(), "", cscf.get());
                        // A marker file makes service management run only once
                        String serviceManagementFilePath = "/var/log/coralswitch/configuration/service-management";
                        File serviceManagementFile = new File(serviceManagementFilePath);

                        if (serviceManagementFile.exists()) {
                            logger.info("Service management already performed. Skipping configuration steps.");
                        } else {
                            logger.info("Running service management For the first time.");

                            if (nodeMode.equals("CNPN")) {
                                if (serviceSegregation) {
                                    manageCoreServiceSegregatedServices(true);
                                } else {
                                    managecnpnServices(true);
                                }
                                managebaseServices(true);
                                manageHsbServices(false);
                                managePbxServices(false);
                                writeNodeModeAutoLoads(rootFolder,nodeMode);
                            } else if (nodeMode.equals("PBX-HSB")) {
                                logger.info("Node mode is PBX-HSB, Disabling 4G/5G,Core IMS and Enabling PBX-HSB services");
                                managecnpnServices(false);
                                managebaseServices(true);
                                manageHsbServices(true);
                                managePbxServices(true);
                                writeNodeModeAutoLoads(rootFolder,nodeMode);
                            } else if (nodeMode.equals("PBX")) {
                                logger.info("Node mode is PBX, Disabling 4G/5G,Core IMS, enabling PBX services");
                                managecnpnServices(false);
                                managebaseServices(true);
                                manageHsbServices(false);
                                managePbxServices(true);
                                writeNodeModeAutoLoads(rootFolder,nodeMode);
                            } else {
                                logger.info("Node mode is Node Found, Not Performing any service management");
                            }

                            try {
                                File parentDir = new File(serviceManagementFile.getParent());
                                if (!parentDir.exists()) {
                                    parentDir.mkdirs();
                                }

                                if (serviceManagementFile.createNewFile()) {
                                    logger.info("Service Management File created: " + serviceManagementFilePath);
                                } else {
                                    logger.warn("Service Management File already exists, but was expected to be new.");
                                }
                            } catch (IOException e) {
                                logger.error("Failed to create Service Management File: " + e.getMessage(), e);
                            }
                        }

                        if (mobilityMode.equals("volte") || mobilityMode.equals("vonr") || mobilityMode.equals("nsa")) {
                            if (serviceSegregation) {
                                List<String> modules = Arrays.asList("amf", "ausf", "bsf", "hss", "mme", "nrf", "nssf", "pcf", "pcrf", "scp", "sgwc", "sgwu", "smf", "udm", "udr");
                                List<String> networkModules = Arrays.asList("amf", "mme", "sgwu");
                                writeServiceSegregationMME(cscf.get(), rootFolder);
                                //start scripts and services
                                generateAssignIpScripts(rootFolder);
                                generateAssignIpSystemdScripts(rootFolder);
                                start5gsContainersWithDockerRun(modules);
                                linkCoreServicesInContainers(modules);
                                linkAssignIpServicesInsideContainers(networkModules);
                            } else {
                                writeMME(cscf.get(), rootFolder);
                            }

                            writeDNS(cscf.get(), rootFolder);
                            writeCoreIMS(cscf.get(), rootFolder);
                            writeMYSQL(rootFolder);
                            writeHSS(cscf.get(), rootFolder);
                        }
                       
                    } else {
                        for (ProfileMapping profileMapping : profileMappings) {
                            Optional<CSCF> profile = cscfRepository.findByName(profileMapping.getNameCSCF());
                            if (profile.isPresent()) {
                                writeSIPServerConfiguration(rootFolder, profile.get().getIpFeatureServer(), profile.get().getName(), profile.get(), ipPPDRServer);
                                writeTrunkConfiguration(rootFolder, profile.get().getIpTrunkGateway(), profile.get().getName(), cscf.get());
                            }
                        }
                    }
                    writeSIPTrunk(rootFolder, cscf.get());
                    writeRoutes(rootFolder);
                    writeIPTables(rootFolder, node.get());
                    writeNtpServer(rootFolder);
                }
            } else {
                message = String.format("No node found by the name of %s", hostName);
                logger.debug(message);
            }
            manageServices(nodeCount);
        } catch (IOException e) {
            logger.error("Unable to read/write configuration", e);
        }

        message = String.format("Finished %s ================ %s ==================", buildProperties==null?"Debug":buildProperties.getVersion(), LocalDateTime.now().format(dateFormat));
        logger.info(message);
    }


}
