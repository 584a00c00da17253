/*
 * Turns one cluster INI file into the configuration of a single node. main reads every section
 * into instance fields and into node, CSCF, route, WAN, ISP and profile-mapping records, mirrors
 * some of them into PostgreSQL tables, then picks the node record whose name matches this host and
 * calls the write* methods for it. Most writers load a classpath template, replace its $$
 * placeholders by plain string replacement and write the result under a root folder, so the same
 * code can render into a staging tree or into the live filesystem. The writers read the fields
 * main has set rather than taking them as arguments, so they only make sense after main has parsed
 * the file; generateNodes must also run before the voicemail file is written, because it fills the
 * current server code. Side effects outside the root folder include shell commands, systemd enable
 * and disable calls, per-node folders, a one-time marker file and, with service segregation,
 * Docker containers on a fixed network.
 */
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
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Scanner;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import org.apache.commons.io.IOUtils;
import org.apache.commons.net.util.SubnetUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ini4j.Ini;
import org.ini4j.IniPreferences;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.info.BuildProperties;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.stereotype.Component;

/**
 * Writes network, NTP, routing, SIP trunk and HA node configuration files from templates.
 * It also runs shell commands, and enables or disables groups of systemd services.
 */
@Component
public class ConfigureNodeV2 {

    /**
     * Optional at runtime: main only reads the version from it for the start and finish log lines,
     * and prints Debug instead when no bean was injected.
     */
    @Autowired
    BuildProperties buildProperties;

    /**
     * The repositories hold the records parsed from the INI file for the rest of the run. The
     * writers query them again instead of receiving lists, so every record must be saved before
     * main calls the write* methods.
     */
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

    /**
     * Built here but only configured in main. dbCommands wraps it, so any method that issues SQL
     * can only run after main has set the driver, URL and user.
     */
    private final DriverManagerDataSource dataSource = new DriverManagerDataSource();

    /**
     * Each fallback is used twice. It is the INI default when a key is missing, and it is applied
     * again after parsing when a key is present but blank, because Preferences.get returns the
     * blank string rather than the default in that case.
     */
    private String DEFAULT_HEP_VERSION = "3";
    private String DEFAULT_CALL_CENTER_VERSION = "1";
    private String DEFAULT_MAX_SESSIONS = "1000";
    private String DEFAULT_SESSIONS_PER_SECOND = "30";
    /**
     * These flag defaults are compared against exactly "Y", so the defaults keep both features
     * off.
     */
    private String ENABLE_MCX = "N";
    private String CLUSTER_RLU_CALL = "N";
    /**
     * DOMAIN from the CLUSTER section. It can only end up empty when the key is present but blank.
     * In that case main replaces it with the servicing or proxy CSCF address once the node's CSCF
     * is known.
     */
    private String domainName = "";
    /**
     * SIP port values as read from CLUSTER. They stay strings because they are only pasted into
     * templates. The exception is usersTrunkPort, which generateProfiles parses as an integer for
     * the RLU server row.
     */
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
    /**
     * Starts at the default so that a writer called before main still gets a value.
     * writeTrunkConfiguration turns SIP capture on only when this is exactly "3".
     */
    private String hepVersion = DEFAULT_HEP_VERSION;
    /**
     * Shared SQL handle created in main from dataSource. generateNodes, generateProfileMappings,
     * generateProfiles, checkDatabaseStatus and the billing-server update all go through it.
     */
    private JdbcTemplate dbCommands;
    /**
     * Compared as a string: "0" is the only value that makes both modules.conf.xml writers load
     * the CDR CSV module, so "00" or a blank value removes the placeholder instead.
     */
    private String callCenterVersion = "";
    private String maxSessions = "";
    private String sessionsPerSecond = "";

    /**
     * Values from the MOBILITY section. main turns a blank MCC or MNC into "001"; the other keys
     * keep empty strings, and each writer substitutes its own fallback, such as "01" for MME-MNC
     * or "1" for TAC. mobilityMode also names the classpath folder of the mobile-core templates,
     * so it must match an existing resource folder.
     */
    private String mobilityMCC = "";
    private String mobilityMNC = "";
    private String mobilityMME_MNC = "";
    private String mobilityTAC = "";
    private String mobilityPassType = "";
    private String mobilityAMF = "";
    private String mobilitySD = "";
    private String mobilitySST = "";
    private String mobilityMode = "";
    /**
     * Set from CLUSTER ENABLE-MCX and CLUSTER-RLU-CALL by exact, case-sensitive comparison with
     * "Y", so a lowercase y leaves them false. The first changes the Apache site template; the
     * second forces per-CSCF SIP profiles even on a node that serves a single CSCF.
     */
    private boolean isEnableMCX = false;
    private boolean isEnableClusterRluCall = false;
    /**
     * NTP-SERVER-IP and the comma-separated NTP-ALLOWED-NETWORK-IP list. When either is empty,
     * writeNtpServer leaves the matching template markers untouched.
     */
    private String ntpServerIP = "";
    private String ntpAllowedNetworkIP = "";
    /**
     * PPDR listen address, substituted into the ppdr SIP profile and into sbc.default. The MAP IP
     * and MODE feed the Apache template, where only the modes Local and Remote replace the
     * map-server placeholder.
     */
    private String ipPPDRServer = "";
    private String ipMapServer = "";
    private String modeMapServer = "";
    /**
     * NODE-MODE decides which systemd service groups main enables on first configuration (CNPN,
     * PBX-HSB or PBX, matched exactly). It also decides whether app.config gets the PBX-style
     * values chosen through getIMSv2Enabled.
     */
    private String nodeMode = "";

    /**
     * True only when the SERVICE-SEGREGATION section exists and its four required keys are
     * non-empty; main resets it to false otherwise. While it is false, the segregated writers, the
     * extra interface alias and the Docker steps are all skipped.
     */
    private boolean serviceSegregation = false;
    /**
     * Raw SERVICE-SEGREGATION values: the service starting address with its prefix length, the
     * service gateway, and the network starting address with its prefix, which defaults to 24. The
     * two *Network fields hold the network addresses that main derives from these pairs.
     */
    private String serviceSegregationStartingIp = "";
    private String serviceSegregationServiceCidr = "";
    private String serviceSegregationServiceGateway = "";
    private String serviceStartingIpNetwork = "";
    private String serviceSegregationNetworkStartingIp = "";
    private String serviceSegregationNetworkCidr = "";
    private String serviceNetworkStartingIpNetwork = "";
    /**
     * Real machine hostname from getHostName, kept even when a fifth argument overrides hostName
     * in main. generateNodes compares node names against it ignoring case, and the voicemail
     * template receives it.
     */
    private String currentNodeHostName="";
    /**
     * Server code of the node whose name matches currentNodeHostName, filled in by generateNodes.
     * It stays empty if no node matches, and the voicemail template then gets an empty server
     * code.
     */
    private String currentNodeServerCode = "";

    // Service Segregation
    private String serviceSegregationAmfNetworkIp = "";
    /**
     * Per-module addresses, written only by reflection in main using the name pattern
     * serviceSegregation + module with a capital first letter + Ip or NetworkIp.
     * start5gsContainersWithDockerRun and generateAssignIpScripts read them the same way. Renaming
     * a field breaks the lookup without a compile error: the failure is only logged, the module
     * keeps an empty address, and the writers fall back to their loopback defaults.
     */
    private String serviceSegregationUpfNetworkIp = "";
    private String serviceSegregationMmeNetworkIp = "";
    private String serviceSegregationSgwuNetworkIp = "";
    private String serviceSegregationAmfIp = "";
    private String serviceSegregationAusfIp = "";
    private String serviceSegregationBsfIp = "";
    private String serviceSegregationHssIp = "";
    private String serviceSegregationMmeIp = "";
    private String serviceSegregationNrfIp = "";
    private String serviceSegregationNssfIp = "";
    private String serviceSegregationPcfIp = "";
    private String serviceSegregationPcrfIp = "";
    private String serviceSegregationScpIp = "";
    private String serviceSegregationSgwcIp = "";
    private String serviceSegregationSgwuIp = "";
    private String serviceSegregationSmfIp = "";
    private String serviceSegregationUdmIp = "";
    private String serviceSegregationUdrIp = "";
    private String serviceSegregationUpfIp = "";

    /**
     * Runs one configuration pass with up to five positional arguments: INI path, host IP, output
     * root folder, a fourth flag that defaults to Y, and an optional node name. The pass has two
     * halves. First it parses the INI into fields, repositories and database tables; then, if a
     * node record matches the host name, it renders that node's files and manages its services.
     * Most writers catch their own template errors, and only a failure to open an output file
     * escapes to the catch at the end of this method.
     */
    public void main(String[] args) throws BackingStoreException {
        String clusterConfiguration;
        String manageDocker = "";
        String isMultiSubnet = "";
        String hostIP = "";
        // Connection to the local database named switch on the default PostgreSQL port. dbCommands
        // must exist before generateNodes and the later SQL steps run, which is why this setup
        // comes first.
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
       
        // getHostName strips every non-alphanumeric character, so a host named rlu-01 is looked up
        // as rlu01. The NAME in the node section, and the names in the NODES lists of routes and
        // ISPs, must use that form to match.
        String hostName = getHostName();
        currentNodeHostName = hostName;
        // A fifth argument renders the files of another node. hostName is replaced and the output
        // goes into a subfolder named after that node; for example, root /tmp/out and node rlu2
        // give /tmp/out/rlu2. currentNodeHostName keeps the real host.
        if (args.length >= 5) {
              hostName = args[4];
              rootFolder = rootFolder+"/"+hostName;
        } 
        // An empty name means hostname could not be read and no fifth argument was given.
        // Returning here leaves the database and every file untouched.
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
            // ini4j parses the file and IniPreferences exposes each [SECTION] as a Preferences
            // node, so every get below returns its second argument only when the key is absent. A
            // missing or unreadable file raises an IOException, handled at the end of this method.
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
            // Blank NTP values stay blank here; writeNtpServer treats an empty string as not
            // configured.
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
            // MAP IP defaults to loopback, but writeApacheConfiguration uses it only when MODE is
            // Remote; Local always writes loopback.
            ipMapServer = configuration.node("MAP").get("IP","127.0.0.1");
            modeMapServer = configuration.node("MAP").get("MODE", "");

            //service Segregation
            if (configuration.nodeExists("SERVICE-SEGREGATION")) {
                logger.info("Service Segregation Tag found in configuration, enabling service segregation");
                this.serviceSegregation = true;
            }

            if(serviceSegregation){
                serviceSegregationStartingIp = configuration.node("SERVICE-SEGREGATION").get("SERVICE-STARTING-IP", "");
                serviceSegregationServiceCidr = configuration.node("SERVICE-SEGREGATION").get("SERVICE-SUBNET", "");
                serviceSegregationServiceGateway = configuration.node("SERVICE-SEGREGATION").get("SERVICE-GATEWAY", "");
                serviceSegregationNetworkStartingIp = configuration.node("SERVICE-SEGREGATION").get("NETWORK-STARTING-IP", "");
                // NETWORK-SUBNET is the only key here with a non-empty default, which is why the
                // completeness check below leaves it out.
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
                        // getByAddress with four bytes builds an IPv4 address without a lookup,
                        // and getHostAddress returns its dotted form.
                        String ipStr = InetAddress.getByAddress(addr).getHostAddress();
                        // The field name comes from the module, e.g. upf gives
                        // serviceSegregationUpfIp. getDeclaredField finds fields declared on this
                        // object's runtime class, and setAccessible allows writing the private
                        // field. A missing field is logged and the loop moves on to the next
                        // module.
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
                        // For example, sgwu gives serviceSegregationSgwuNetworkIp, which
                        // writeServiceSegregationMME and generateAssignIpScripts read back later.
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

         
            // Second pass over ports and limits: keys present but blank came back as empty
            // strings, so the hard defaults are applied again. These values are pasted into
            // several templates, where an empty string would leave listen lines and port settings
            // without a number.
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
            // MCC and MNC get 001 here as well, so the DNS zone file names built from them in
            // writeDNS always have both parts.
            mobilityMCC = mobilityMCC.isEmpty() ? "001" : mobilityMCC;
            mobilityMNC = mobilityMNC.isEmpty() ? "001" : mobilityMNC;

            /*Extraction of Nodes information*/
            Long nodeCount = Long.parseLong(configuration.node("CLUSTER").get("Nodes", "0"));
            // Billing targets for the two-node swap. Index 1 receives node 2's address and index 2
            // receives node 1's; index 0 is never read. Both start at loopback, the same value
            // that marks a node without an explicit IP-BILLING.
            String[] ipBilling = {"", "127.0.0.1", "127.0.0.1"};
            for (Long i = 1L; i <= nodeCount; i++) {
                Node node = new Node();
                String key = String.format("NODE-%d", i);
                // A missing or blank ENABLE-BILLING counts as Y. Any value other than exactly Y,
                // including lowercase y, turns billing off for the node.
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
                // CIDR has no usable default: a missing or blank value makes Integer.parseInt
                // throw NumberFormatException, which escapes main.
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
                int i = 0;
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
                // Role switches accept Y in any letter case, unlike the CLUSTER flags, which need
                // exactly Y.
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
                cscf.setIpFeatureServer(configuration.node(key).get("IP-FEATURE-SERVER", ""));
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
                // Port ranges are written as start-end and split on the dash; for example,
                // 30000-40000 gives start 30000 and end 40000. A value without a dash throws
                // ArrayIndexOutOfBoundsException and an empty one throws NumberFormatException,
                // and both leave main.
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
                if (Arrays.asList(configuration.node(key).get("NODES", "").split("\\s*,\\s*")).contains(hostName)) {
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
                if (Arrays.asList(configuration.node(key).get("NODES", "").split("\\s*,\\s*")).contains(hostName)) {

                    ISP isp = new ISP();
                    isp.setOnMultipleNodes(configuration.node(key).get("NODES", "").split(",").length > 1);
                    StringBuilder params = new StringBuilder();
                    isp.setId(i);

                    // Known keys fill typed fields and NODES is skipped. Any other key becomes one
                    // param line for the trunk profile: key register with value false becomes
                    // <param name="register" value="false" /> followed by a line break, in the
                    // order keys() returns them.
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
                            // This branch runs only when LOCAL-PORT is present, so get returns
                            // that value and the 5060 fallback is not used; a blank value throws
                            // NumberFormatException. The same holds for CIDR and its 24.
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

            // The node whose NAME equals the sanitised or overridden host name drives the rest of
            // the run. Without one, only manageServices runs after this branch.
            Optional<Node> node = nodeRepository.findByName(hostName);

            Boolean isSingleServerDeployment = false;
            Boolean isSingleRLU =false;

            if (node.isPresent()) {
                // This node's mappings, highest priority first. The CSCF of the first mapping
                // becomes the node's primary CSCF and is used by every single-CSCF writer below.
                // An empty list leaves cscf empty and skips all the writers.
                List<ProfileMapping> profileMappings = profileMappingRepository.findByNameNodeOrderByPriorityDesc(node.get().getName());
                Optional<CSCF> cscf = profileMappings.isEmpty() ? Optional.empty() : cscfRepository.findByName(profileMappings.get(0).getNameCSCF());

                // Both flags start as "this node serves exactly one CSCF". Only
                // isSingleServerDeployment is cleared below when that CSCF is also mapped to other
                // nodes, so a one-CSCF node in a shared cluster has isSingleRLU true and
                // isSingleServerDeployment false.
                isSingleServerDeployment = profileMappings.size() == 1;
                isSingleRLU = profileMappings.size() == 1;
                // The statement has no WHERE clause, so every row of the system-config table
                // receives this node's billing address.
                dbCommands.update("update pbx.m_systemconfigs set billing_server_ip = ?", node.get().getIpBilling());

                if (cscf.isPresent()) {

                    //A CSCF that is shared by more than one node means a multi-server deployment
                    List<ProfileMapping> cscfNodes = profileMappingRepository.findByNameCSCF(cscf.get().getName());
                    // When the primary CSCF is mapped to more than one node, the HA files are
                    // written below. Unless MULTI-SUBNET is Y, writeNetworkInterface then runs in
                    // its multi-node form, without the per-role aliases.
                    if (cscfNodes.size() > 1) {
                        isSingleServerDeployment = false;
                    }
                    if (domainName.isEmpty()) {
                        domainName = cscf.get().getIpServicingCSCF().isEmpty() ? cscf.get().getIpProxyCSCF() : cscf.get().getIpServicingCSCF();
                    }

                    // The HA file is deleted before any writer runs and is recreated only in the
                    // shared-CSCF, single-subnet case below. A node that has become standalone
                    // therefore does not keep an old HA configuration.
                    ConfigApplication.executeCommand("rm", rootFolder + "/etc/keepalived/keepalived.conf");
                    // Setting WRITE_NETWORK_SETTINGS to N keeps the existing interfaces file.
                    // Single-interface mode, with aliases on eth0 and a default gateway line, is
                    // used for standalone nodes and for multi-subnet clusters.
                    if (!configuration.node("CLUSTER").get("WRITE_NETWORK_SETTINGS", "").equals("N")) {
                        writeNetworkInterface(rootFolder, node.get(), cscf.get(), isSingleServerDeployment || isMultiSubnet.equals("Y"));
                    }

                    // With a shared CSCF the nodes file is always written, but the VRRP instance
                    // file only when all nodes share one subnet; in a multi-subnet cluster the HA
                    // file stays deleted.
                    if (!isSingleServerDeployment) {
                        if (!isMultiSubnet.equals("Y")) {
                            writeHAConfiguration(rootFolder, node.get());
                        }
                        writeHANodes(rootFolder, node.get(), profileMappings);
                    }

                    // The writers from here on run for every matched node with a primary CSCF.
                    // Each opens its own output files under the root folder and reads the fields
                    // parsed above.
                    writeDBConfiguration(rootFolder, node.get());

                    writeHostConfiguration(rootFolder, node.get(), cscf.get());

                    writeApacheConfiguration(rootFolder, node.get());

                    writePropertyFiles(rootFolder, node.get(), cscf.get(), ini);

                    writeSBCConfiguration(rootFolder, node.get(), cscf.get(), profileMappings, configuration, isMultiSubnet.equals("Y"));

                   /*SIP SERVER/TRUNK Configuration*/
                    ConfigApplication.executeCommand("find", rootFolder + "/etc/welrozo/sipserver/conf/sip_profiles", "-maxdepth", "1", "-name", "*.xml", "-delete");
                    ConfigApplication.executeCommand("find", rootFolder + "/etc/welrozo/trunkgateway/conf/sip_profiles", "-maxdepth", "1", "-name", "*.xml", "-delete");

                    writeSIPServerAutoLoads(rootFolder, cscf.get().getIpFeatureServer(), node.get(), cscf.get());

                    writeTrunkAutoLoads(rootFolder, node.get(), cscf.get());
                    // A node serving one CSCF gets unsuffixed profile files unless
                    // CLUSTER-RLU-CALL is Y. Otherwise, and on any node mapped to several CSCFs,
                    // the else branch gives each mapped CSCF its own set of files with an _name
                    // suffix.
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

                            // Mode table: CNPN enables the mobile-core group (the segregated
                            // variant when segregation is on) plus the base services, and disables
                            // the HSB and PBX groups. PBX-HSB enables base, HSB and PBX; PBX
                            // enables base and PBX and disables HSB. The comparison is exact, so a
                            // lowercase mode falls through to the branch that manages nothing.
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

                            // The marker is created even when no mode matched, so changing
                            // NODE-MODE later has no effect on services until the marker file is
                            // removed. Its parent folder is created first because createNewFile
                            // does not create folders.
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

                        // Mobile-core files are written only for the three known modes, and only
                        // on the single-RLU path; nodes taking the per-CSCF branch never get them.
                        if (mobilityMode.equals("volte") || mobilityMode.equals("vonr") || mobilityMode.equals("nsa")) {
                            if (serviceSegregation) {
                                // Order matters here. The config files and assign-ip units must
                                // exist before the containers start, and the containers must be
                                // running before the units are linked and enabled inside them with
                                // docker exec. upf is not in this module list, so no container is
                                // started for it.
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
                                // Without segregation, writeMME writes one set of mobile-core
                                // files from the template folder named after the mode.
                                writeMME(cscf.get(), rootFolder);
                            }

                            // These four writers run in both cases and do not read the segregated
                            // addresses.
                            writeDNS(cscf.get(), rootFolder);
                            writeCoreIMS(cscf.get(), rootFolder);
                            writeMYSQL(rootFolder);
                            writeHSS(cscf.get(), rootFolder);
                        }
                       
                    } else {
                        // Per-CSCF profiles: each mapping's CSCF gets internal, ppdr, hunting,
                        // fork and external files suffixed with its name. Each set uses that
                        // CSCF's own feature-server and trunk-gateway addresses, while the PPDR
                        // address is the same for all.
                        for (ProfileMapping profileMapping : profileMappings) {
                            Optional<CSCF> profile = cscfRepository.findByName(profileMapping.getNameCSCF());
                            if (profile.isPresent()) {
                                writeSIPServerConfiguration(rootFolder, profile.get().getIpFeatureServer(), profile.get().getName(), profile.get(), ipPPDRServer);
                                writeTrunkConfiguration(rootFolder, profile.get().getIpTrunkGateway(), profile.get().getName(), profile.get());
                            }
                        }
                    }
                    // These run after the sip_profiles folders were cleared, so the trunk profiles
                    // written here are kept. Routes, firewall rules and NTP are written for every
                    // matched node.
                    writeSIPTrunk(rootFolder, cscf.get());
                    writeRoutes(rootFolder);
                    writeIPTables(rootFolder, node.get());
                    writeNtpServer(rootFolder);
                }
            } else {
                message = String.format("No node found by the name of %s", hostName);
                logger.debug(message);
            }
            // Runs even when no node matched, because it depends only on the node count.
            manageServices(nodeCount);
        } catch (IOException e) {
            // Reached when a step lets an IOException escape. The remaining steps are skipped,
            // files already written stay as they are, and the finish line below is still logged.
            logger.error("Unable to read/write configuration", e);
        }

        message = String.format("Finished %s ================ %s ==================", buildProperties==null?"Debug":buildProperties.getVersion(), LocalDateTime.now().format(dateFormat));
        logger.info(message);
    }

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

    /**
     * Renders ntp.conf. A configured server removes the #$$SERVER marker and fills $$SERVERIP;
     * without one, both markers stay in the written file.
     */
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

    /**
     * Writes an if-up hook with one route line per stored route. After main, the stored routes are
     * the ROUTE sections for this host plus the two routes of each local ISP.
     */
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
        // The command string only feeds the log. The executable bit is set by the call below,
        // after the writer has been closed.
        String command = "chmod +x "+ rootFolder + "/etc/network/if-up.d/configRoutes";
        logger.info(command);
        ConfigApplication.executeCommand("chmod", "+x", rootFolder + "/etc/network/if-up.d/configRoutes");
    }

    /**
     * Writes one external_<trunk>.xml per stored ISP. It goes into the trunk-gateway or the
     * SIP-server profile folder, depending on the in-service flag of this node's primary CSCF.
     */
    private void writeSIPTrunk(String rootFolder, CSCF cscf) throws IOException {
        List<ISP> sipTrunks = ispRepository.findAll();
        for (ISP sipTrunk : sipTrunks){

            // The target path is normalised and must stay inside the profile folder. A TRUNK-NAME
            // containing ../ that would resolve elsewhere is logged and skipped instead of
            // written.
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
                // $$PARAMS receives the param lines collected in main, one per ISP key that has no
                // typed field.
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

    /**
     * Writes the key:value nodes file in the HA folder. Append is false, so each run rewrites it
     * from scratch.
     */
    private void writeHANodes(String rootFolder, Node node, List<ProfileMapping> profileMappings) throws IOException {
        FileWriter fileWriter = new FileWriter(rootFolder + "/etc/keepalived/nodes", false);
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
                // The media-server flag is no when this node maps to more than one CSCF and yes
                // otherwise. Every node then follows as name:address, e.g. rlu1:10.0.0.1.
                if (profileMappings.size() > 1) {
                    out.append(String.format("enable_media_server:no%s", System.lineSeparator()));
                }else{
                    out.append(String.format("enable_media_server:yes%s", System.lineSeparator()));
                }
                for (Node currentNode : nodeRepository.findAll()) {
                    out.append(String.format("%s:%s%s", currentNode.getName(), currentNode.getInterfaceAddress(),System.lineSeparator()));
                }
                // For each mapped CSCF: recording lines when this node has a recording server,
                // with the interface named vrrp.<router id> (router id 51 gives vrrp.51); then
                // virtualip_<name> with the CSCF IP; then rlu_status_ip_<name>, only when
                // CSCF-GATEWAY is set.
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

    /**
     * Builds the SIP edge files from the node's CSCF mappings. Listening addresses, media sockets
     * and RLU entries are collected into builders first. They are then written to dmq.cfg,
     * sbc-listen.cfg, siptrace.cfg, sbc.default, the media relay config, mediainterface.cfg,
     * mediaserver.cfg, rlusipserver.cfg, redis.conf and kamctlrc, in that order.
     */
    private void writeSBCConfiguration(String rootFolder, Node node, CSCF cscf, List<ProfileMapping> profileMappings, Preferences configuration, boolean isMultiSubnet) throws IOException {
        List<Node> nodes = this.nodeRepository.findAll();
        StringBuilder haConfig = new StringBuilder();
        StringBuilder ipList = new StringBuilder();
        StringBuilder ips = new StringBuilder();
        StringBuilder mediaInterface = new StringBuilder();
        Boolean hasPublicIP = false;
        StringBuilder mediaServer = new StringBuilder();
        StringBuilder rluSIPServer = new StringBuilder();
        StringBuilder rtpEngineInterface = new StringBuilder();

        // The servicing address is preferred, and the proxy address is used when it is blank.
        // main, generateProfiles and writeNetworkInterface apply the same rule.
        String sbcIP = cscf.getIpServicingCSCF().isEmpty() ? cscf.getIpProxyCSCF() : cscf.getIpServicingCSCF();

        // Multi-subnet: the node listens only on its primary CSCF address. It gets media and RLU
        // entries only for mappings bound to its own name.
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
                    if (!profile.get().getIpAdditional().isEmpty()) {
                        ipList.append(",");
                    }

                    // Each CSCF adds a media socket keyed by its router id, pointing at its media
                    // proxy address or at loopback, always on port 2223. It also adds an RLU map
                    // entry from router id to feature-server address.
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

        // split drops trailing empty strings, so the final comma left by the loops does not create
        // an empty listening address.
        String[] sbcIPS = ipList.toString().split(",");

        // DMQ Configuration
        FileWriter fileWriter = new FileWriter(rootFolder + "/etc/coraltelecom/dmq.cfg");

        // Handle ha
        for (Node clusterNode: nodes) {
            // Both branches append the same notification line, so every node, this one included,
            // is listed on port 5065. A line break goes between entries, never before the first.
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
            // TLS listeners are added only when CLUSTER TLS is exactly Y.
            Boolean isTLS = configuration.node("CLUSTER").get("TLS", "").equals("Y");

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());

            String writeContent = writer.toString();
            int wanIndex = 0;
            // For each address, the WAN table decides the layout. Without a public address it
            // listens plainly on the SBC and PPDR ports, plus port 9090 when the CSCF has an MME
            // address and the TLS ports when TLS is on; it then becomes a plain media interface.
            // With a public address it gets a local listener and a wanN listener that advertises
            // the public address, numbered in the order WANs are found.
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
                        // On WAN addresses only the SBC user port gets a TLS listener; the PPDR
                        // ports are opened on plain addresses only.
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
        // Any address with a public mapping switches on the multi-IP option in sbc.default.
        if (hasPublicIP)
            withMultiIP = "-A WITH_MULTIIP";

        // Siptrace
        fileWriter = new FileWriter(rootFolder + "/etc/coraltelecom/siptrace.cfg");
        // This block has no catch, so a missing siptrace template or a write error propagates out
        // of this method and stops the remaining writers in main. The capture address is the
        // state-machine IP, or the node's interface address when that is blank.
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
            // The mobile variant of the defaults template is chosen as soon as the CSCF has an MME
            // or an AMF address.
            Resource resourceTemplate = new ClassPathResource(cscf.getIpMME().isEmpty() && cscf.getIpAMF().isEmpty() ? "/sbc/sbc.default" : "/sbc/sbc-mme.default");

            InputStream initialStream = resourceTemplate.getInputStream();
            Boolean isTLS = configuration.node("CLUSTER").get("TLS", "").equals("Y");

            String sbcDomain = "";
            StringWriter writer = new StringWriter();

            IOUtils.copy(initialStream, writer, Charset.defaultCharset());

            String writeContent = writer.toString();

            // $$TLS and $$HA are replaced by nothing when the feature is on and by # when it is
            // off. HA counts as on whenever more than one node record exists.
            if (isTLS) writeContent = writeContent.replace("$$TLS", "");
            else writeContent = writeContent.replace("$$TLS", "#");

            if (nodes.size() > 1) writeContent = writeContent.replace("$$HA", "");
            else writeContent = writeContent.replace("$$HA", "#");

            writeContent = writeContent.replace("$$MULTIIP", withMultiIP);
            writeContent = writeContent.replace("$$HOSTIP0", node.getInterfaceAddress());
            // Longer placeholders must be replaced first. $$SBC_USERS_PORT is a prefix of
            // $$SBC_USERS_PORT_TLS, so replacing it first would turn the TLS placeholder into
            // 5060_TLS.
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

            // The DOMAIN key is read again with domainName as its fallback. If the key is present
            // but blank, the SBC address is used as the domain name; otherwise domainName is used.
            // $$DOMAINANME must be replaced before $$DOMAIN, which is its prefix; $$DOMAIN then
            // gets the alias option, or nothing when no domain is set.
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

            // The media relay listens on the CSCF's media proxy address with its media port range,
            // and uses the interface list built above.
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
            // The file is always rewritten, and is empty when no WAN mapping exists, so stale WAN
            // names do not remain.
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

            // The placeholder is named HOSTIP1, but it receives the interface address read from
            // HOSTIP0, not the management address.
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
            // $$DOMAIN here receives domainName directly, which can be a CSCF address when DOMAIN
            // was blank in the INI.
            writeContent = writeContent.replace("$$DOMAIN", this.domainName);

            out.write(writeContent);
            this.logger.info("SBC RC File configured");
        }catch (Exception ex) {
            this.logger.info("Error while SBC RC File configured", ex);
        }
    }

    /**
     * True for the two PBX modes. For these, main enables the PBX service group, and
     * writePropertyFiles blanks sbcip and sipserverinfo and sets voipgateway to false.
     */
    private Boolean getIMSv2Enabled() {
        return this.nodeMode.equals("PBX") || this.nodeMode.equals("PBX-HSB");
    }

	/**
	 * Updates two existing property files in place. Each is loaded, a fixed set of keys is
	 * overwritten, and the file is stored again, so keys not touched here keep their values. A
	 * missing file is only logged and nothing is written. Properties.store does not keep the
	 * original comments or key order.
	 */
	private void writePropertyFiles(String rootFolder,Node node,CSCF cscf,Ini ini) throws IOException {
		String sbcIP= (cscf.getIpServicingCSCF().isEmpty())?cscf.getIpProxyCSCF():cscf.getIpServicingCSCF();
		String sipserverIP=cscf.getIpFeatureServer();

		Preferences configuration = new IniPreferences(ini);
		List<WAN> wans = wanRepository.findAll();
		List<CSCF> cscfList = cscfRepository.findAll();

		// Only the counts matter: any WAN record at all sets hasMultipleIP to 1.
		int publicIPCount=wans.size();
		int cscfCount=cscfList.size();

		String configurationFile = rootFolder + "/etc/coraltelecom/callserver.manager.conf";
		Properties prop = new Properties();
		FileOutputStream output = null;

		try (FileInputStream in = new FileInputStream(configurationFile)) {
			prop.load(in);
			in.close();

			prop.setProperty("servercode", node.getServerCode());
			prop.setProperty("ntpserver", configuration.node("CLUSTER").get("NTP", ""));
			// The billing database and the CDR broker always point at loopback, while the command
			// broker uses the node's interface address.
			prop.setProperty("billing.jdbc.url", String.format("jdbc:postgresql://%s:5432/switch", "127.0.0.1"));
			prop.setProperty("cdr.amqserverfullurl", String.format("tcp://%s:9890", "127.0.0.1"));
			prop.setProperty("cmd.amqserverfullurl", String.format("tcp://%s:9890", node.getInterfaceAddress()));
			prop.setProperty("pbxdomain", domainName);

			// The output stream is opened only after load has returned, so the file is not
			// truncated before it is read.
			output = new FileOutputStream(configurationFile);
			prop.store(output, null);
		} catch (Exception E) {
			logger.error("callserver.manager.conf updated", E);
		} finally {
			if (output != null)
				output.close();
		}

		configurationFile = rootFolder + "/etc/welrozo/conf/app.config";
		prop = new Properties();
		output = null;

		try (FileInputStream in = new FileInputStream(configurationFile)) {
			prop.load(in);
			in.close();

			prop.setProperty("servercode", node.getServerCode());
			// voipgateway is false for PBX and PBX-HSB nodes and true for every other mode,
			// including an empty one.
			prop.setProperty("voipgateway", getIMSv2Enabled() ? "false" : "true");
			prop.setProperty("hasMultipleIP", publicIPCount>=1 ? "1" : "0");

			// Both branches set the same sbcip and differ only in singleprofile, which is 0
			// whenever any CSCF record exists.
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

			// Mobile settings are added only for a CSCF with an MME or AMF address. The NRF and
			// PCF endpoints also need an AMF address and mode vonr or nsa. For other nodes, any
			// existing values of these keys stay in the file.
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

			output = new FileOutputStream(configurationFile);
			prop.store(output, null);
		} catch (Exception E) {
			logger.error("app.config updated", E);
		} finally {
			if (output != null)
				output.close();
		}

	}
	
	/**
	 * Apache site file. With MCX on, it gets a CORS origin rule and a /mcx/ reverse proxy to local
	 * port 8999; with MCX off, a wildcard Allow-Origin header and no proxy. The map-server
	 * placeholder is filled only for MAP MODE Local (loopback) or Remote (MAP IP) and stays
	 * unreplaced for any other mode.
	 */
	private void writeApacheConfiguration(String rootFolder, Node node) throws IOException {
		FileWriter fileWriter = new FileWriter(rootFolder + "/etc/apache2/sites-enabled/000-default.conf");
		try (BufferedWriter out = new BufferedWriter(fileWriter)) {
			Resource resourceTemplate = new ClassPathResource("/apache/000-default.conf");
			InputStream initialStream = resourceTemplate.getInputStream();
			StringWriter writer = new StringWriter();
			IOUtils.copy(initialStream, writer, Charset.defaultCharset());
			String writeContent = writer.toString();
			if (isEnableMCX) {
				String accessControlOrigin = "SetEnvIf Origin \"http(s)?://(www\\.)?(example\\.com|another-example\\.com)$\" AccessControlAllowOrigin=$0\n	Header set Access-Control-Allow-Origin %{AccessControlAllowOrigin}e env=AccessControlAllowOrigin";
				String mcxProxyPass = "ProxyPass /mcx/ http://127.0.0.1:8999/\n	ProxyPassReverse /mcx/ http://127.0.0.1:8999/";
				writeContent = writeContent.replace("$$ACCESS-CONTROL-ALLOW-ORIGIN", accessControlOrigin);
				writeContent = writeContent.replace("$$MCX-PROXY-PASS", mcxProxyPass);
				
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
		
		// The message broker config under its versioned install folder receives the node's
		// interface address for $$IP.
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
	
	/**
	 * Writes the node name, without a trailing newline, to a hostname file in the web root, then
	 * writes the hosts file.
	 */
	private void writeHostConfiguration(String rootFolder, Node node, CSCF cscf) throws IOException {
		FileWriter fileWriter = new FileWriter(rootFolder + "/var/www/html/hostname");
		try (BufferedWriter out = new BufferedWriter(fileWriter)) {
			out.write(node.getName());
			logger.info("hostname file under /var/www/html folder populated");
		} catch (Exception E) {
			logger.error("Unable to create /var/www/html", E);
		} finally {
			fileWriter.close();
		}
		
		fileWriter = new FileWriter(rootFolder + "/etc/hosts");
		try (BufferedWriter out = new BufferedWriter(fileWriter)) {
			// Both the host address and the virtual address come from the servicing CSCF address,
			// without the proxy fallback used elsewhere, so a proxy-only CSCF gets empty entries.
			String IPV4=cscf.getIpServicingCSCF();
			String VIP=cscf.getIpServicingCSCF();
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
	
	/**
	 * The version is detected from the live /etc/postgresql folders even when rendering into
	 * another root folder. The matching postgresql_<version>.config template must exist on the
	 * classpath, or the written file is left empty.
	 */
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

	/**
	 * Checks 15, 14, 13 and 12 in that order and returns the first one with a main folder, so the
	 * newest installed of these wins. With none present it assumes 15, whose template must then
	 * exist.
	 */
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
	
	/**
	 * Rebuilds the RLU server table from all CSCF records. The table is truncated first, then one
	 * row is inserted per CSCF with the servicing role enabled; CSCFs without that role get no
	 * row.
	 */
	private void generateProfiles() {
		List<CSCF> cscfList = cscfRepository.findAll();
		dbCommands.update("truncate table pbx.m_control_rluserver;");
		logger.info("Node information cleaned");

		for (CSCF cscf : cscfList) {
			String sbcAddress= (cscf.getIpServicingCSCF().isEmpty())?cscf.getIpProxyCSCF():cscf.getIpServicingCSCF();
			// trunkgatewayinservice encodes 3 when the trunk gateway role is off, 2 when it is on
			// and in service, and 1 when it is on but not in service.
			int trunkGatewayInService=1;
			if (cscf.getEnableTrunkGateway()) 
			{
				trunkGatewayInService=(cscf.getEnableTrunkGatewayInService()?2:1);
			}
			else trunkGatewayInService=3;
			
			// preempt is the inverse of STICKY-IP. The trunk port is parsed from usersTrunkPort
			// here, so a non-numeric TRUNK_GATEWAY_PORT throws NumberFormatException.
			if (cscf.getEnableServicingCSCF())
				dbCommands.update(
						"Insert into pbx.m_control_rluserver(ipaddress,virtualip,rlucode,routerid,preempt,rlutype,sgwip, msf_ip,msf_sgwip,msf_sgwip_port,trunkgatewayinservice,volteip) values (?,?,?,?,?,?,?,?,?,?,?,?)", new Object[] {
								sbcAddress, sbcAddress,cscf.getName(), cscf.getRouterId(), (!cscf.getStickyIP()), "SERVICING", cscf.getIpFeatureServer(), cscf.getIpTrunkGatewayProxy(), cscf.getIpTrunkGateway(), Integer.parseInt(usersTrunkPort), trunkGatewayInService, cscf.getIpPCSCF() });
		}
	}

	
	/**
	 * VRRP instance file: the global template once, then one copy of the RLU template per CSCF
	 * mapped to this node, ordered by CSCF name.
	 */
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

			// Within a block, virtual addresses are added in role order for the enabled roles.
			// Next comes the CSCF IP as a management address with the node's prefix on eth0, then
			// every ISP not shared between nodes. Priority is taken from the mapping, so the first
			// node listed in NODES (200) outranks the second (190), and nopreempt is always set.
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
					
					// The ISP list is not filtered by CSCF, so with two mapped CSCFs each local
					// ISP address appears in both blocks.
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

    /**
     * Management address entry with a fixed eth0 and the label eth0:mgmt. writeHAConfiguration
     * passes the CSCF IP with the node's prefix.
     */
    private void addVirtualManagementIPAddress(StringBuilder interfaces, Boolean isEnabled, String ipAddress, Integer cidr) {
        if (!ipAddress.trim().isEmpty() && isEnabled) {

            if (!interfaces.toString().isEmpty())
                interfaces.append(System.lineSeparator());

            interfaces.append(String.format("        %s/%d dev eth0 label eth0:mgmt",
                    ipAddress,
                    cidr));
        }
    }


    /**
     * Renders the interfaces file. In single-interface mode, each enabled role address of the CSCF
     * becomes an eth0 alias, a route is added when the CSCF gateway differs from the node gateway,
     * and local ISP addresses get aliases on their own interfaces. In multi-node mode those
     * addresses are left out, and the HA configuration written for that case carries them.
     */
    private void writeNetworkInterface( String rootFolder, Node node, CSCF cscf, Boolean isSingleNode) throws IOException {
        try {
            // Load the network interface template
            Resource resourceTemplate = new ClassPathResource("/network/interfaceV2");
            InputStream initialStream = resourceTemplate.getInputStream();
            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();

            // Calculate subnet
            String subnet = node.getInterfaceAddress() + "/" + Integer.toString(node.getCIDR());
            // SubnetUtils supplies the dotted mask for the node prefix, e.g. 24 gives
            // 255.255.255.0. An invalid address or prefix throws and is caught at the end, and the
            // old interfaces file stays in place.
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

                // The servicing address is skipped when it is the node's own interface address,
                // since eth0 already carries it.
                if (!node.getInterfaceAddress().equals(cscf.getIpServicingCSCF()) && cscf.getEnableServicingCSCF()) {
                    sequence = addIPAddress(interfaces, cscf.getEnableServicingCSCF(), sequence,
                            cscf.getIpServicingCSCF(), cscf.getCIDR(), "eth0");
                }

                // The counter passes through every call, so aliases are numbered consecutively
                // across roles and interfaces. Three eth0 roles followed by an ISP on eth2 give
                // eth0:1, eth0:2, eth0:3 and eth2:4.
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
                // With segregation, the network starting address becomes one more eth0 alias,
                // using the CSCF prefix.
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
                // Multi-node: no default gateway line and no aliases are written.
                writeContent = writeContent.replace("$$GATEWAY-IPV4", "");
                logger.info("Writing interface file for multiple node");
            }
            
            writeContent = writeContent.replace("$$ROUTES", routes.toString());
            writeContent = writeContent.replace("$$INTERFACES", interfaces.toString());
            // The file is only opened, and so emptied, once its whole content is ready
            try (BufferedWriter out = new BufferedWriter(new FileWriter(rootFolder + "/etc/network/interfaces"))) {
                out.write(writeContent);
            }
            logger.info("network configuration populated");

        } catch (Exception E) {
            logger.error("Unable to read network", E);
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

    /**
     * Rebuilds the profile-mapping table. Stored priorities are converted with 210 - priority, so
     * the first node listed (200) becomes 10 and the second (190) becomes 20. Mappings whose node
     * name matches no node record are dropped.
     */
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

    /**
     * Re-enables connections on a fixed list of databases. Each ALTER runs separately, and a
     * failure on one, such as a database that does not exist, is logged without stopping the
     * others.
     */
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

    /**
     * Rebuilds the node table in server-code order and prepares one folder per node under a fixed
     * home path outside rootFolder. The node id doubles as the HA group, the interface address
     * fills three address columns, and billing is stored as 1 or 0.
     */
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
            // currentNodeServerCode is set for the node whose name matches the real hostname,
            // ignoring case; the voicemail file written later reads it.
            File nodeFolder = new File(folderPath);

            // Store the current node's server code
            if (node.getName().equalsIgnoreCase(currentNodeHostName)) {
                currentNodeServerCode = node.getServerCode();
            }
            // Folders are created only when missing, and ownership is set only right after
            // creation. The own node's folder goes to root and other nodes' folders to the
            // filesync account, so existing folders keep whatever owner they have.
            if (!nodeFolder.exists()) {
                if (nodeFolder.mkdirs()) {
                    logger.info("Created folder: " + folderPath);

                    // Set ownership based on node name comparison
                    String owner;
                    if (node.getName().equalsIgnoreCase(currentNodeHostName)) {
                        owner = "root:root";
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

    /**
     * Command sync between nodes is enabled only when the INI declares more than one node; it is
     * never disabled here.
     */
    private void manageServices(Long nodeCount) {
        String message = "In manage Service method.";
        logger.info(message);

        // Command sync is only needed when there is more than one node
        if (nodeCount > 1L) {
            message = "Enabling service coral-commandsync.service";
            logger.info(message);
            executeSystemCommand("systemctl enable coral-commandsync.service");
        }
    }

    /**
     * Runs cmd through bash -c, waits for it to exit, then reads standard output and concatenates
     * the lines without separators for the log. Errors of any kind are logged at info level and
     * not rethrown, so callers receive no result. An interrupt restores the thread's interrupt
     * flag.
     */
    public void executeSystemCommand(String cmd) {
        String line = "";
        StringBuilder output = new StringBuilder();
        String message = "";

        try {
            String[] finalCommand = readFullCommand(cmd);
            // Indices 0 to 2 always exist because readFullCommand returns exactly bash, -c and the
            // command.
            message = String.format("Final Command -> %s %s %s", finalCommand[0], finalCommand[1], finalCommand[2]);
            logger.info(message);
            Process process = Runtime.getRuntime().exec(finalCommand);
            process.waitFor();
            try (BufferedReader buffer = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                while ((line = buffer.readLine()) != null) {
                    output = output.append(line);
                }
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

    /**
     * Writes the four SIP-server profiles internal, ppdr, hunting and fork. An empty rluCode gives
     * unsuffixed files; rlu1 gives internal_rlu1.xml and so on, and the same _rlu1 replaces $$RLU
     * inside each template.
     */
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
            // Placeholders such as $${local_ip_v4_internal} are literal text in the template and
            // are replaced as plain strings. internal, fork and hunting take serverIP, and ppdr
            // takes the PPDR listen address.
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

    /**
     * The external trunk profile goes to the trunk-gateway folder when this CSCF's gateway runs in
     * service, and to the SIP-server folder otherwise, the same choice writeSIPTrunk makes. SIP
     * capture is yes only for HEP version 3.
     */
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

    /**
     * Unlike main, which matches NODE-MODE exactly, this test ignores case. Any mode other than
     * CNPN gets the PBX conference profile.
     */
    private void writeNodeModeAutoLoads(String rootFolder, String mode) throws IOException {
        if (mode.equalsIgnoreCase("CNPN")) {
            writeGenericFile(rootFolder, "Conference Profile", "/etc/welrozo/sipserver/conf/autoload_configs/conference.conf.xml", "/cnpn/conference.conf.xml");
        } else {
            writeGenericFile(rootFolder, "Conference Profile", "/etc/welrozo/sipserver/conf/autoload_configs/conference.conf.xml", "/pbx/conference.conf.xml");
        }
    }

	/**
	 * Copies a template unchanged to rootFolder + fileName; fileType only labels the log lines.
	 */
	private void writeGenericFile(String rootFolder, String fileType, String fileName, String resourcePath) throws IOException
	{
		FileWriter fileWriter = new FileWriter(rootFolder + fileName);
		try (BufferedWriter out = new BufferedWriter(fileWriter))
		{
			Resource resourceTemplate = new ClassPathResource(resourcePath);
			InputStream initialStream = resourceTemplate.getInputStream();
			// Read the resource template into a string
			StringWriter writer = new StringWriter();
			IOUtils.copy(initialStream, writer, Charset.defaultCharset());
			String writeContent = writer.toString();
			out.write(writeContent);
			logger.info(fileType + " configuration populated");
        }catch (Exception ex){
			logger.error("Unable to populate " + fileType + " configuration",ex);
		}
		finally {
            fileWriter.close();
        }
	}


	/**
	 * Renders eight trunk-gateway autoload files, most copied unchanged. modules.conf.xml loads
	 * the CDR CSV module only for call-center version 0. sofia.conf.xml uses the state-machine
	 * address, or the node address when it is blank. switch.conf.xml takes a media port range and
	 * the session limits.
	 */
	private void writeTrunkAutoLoads(String rootFolder, Node node, CSCF cscf) throws IOException
	{
		FileWriter fileWriter = new FileWriter(rootFolder + "/etc/welrozo/trunkgateway/conf/autoload_configs/cdr_pg_csv.conf.xml");
		try (BufferedWriter out = new BufferedWriter(fileWriter))
		{
			Resource resourceTemplate = new ClassPathResource("/sipgateways/cdr_pg_csv.conf.xml");
			InputStream initialStream = resourceTemplate.getInputStream();
			// Read the resource template into a string
			StringWriter writer = new StringWriter();
			IOUtils.copy(initialStream, writer, Charset.defaultCharset());
			String writeContent = writer.toString();
			out.write(writeContent);
			logger.info("SIP Server External configuration populated");
        }catch (Exception ex){
			logger.error("Unable to read SIP Server External configuration",ex);
		}
		finally {
            fileWriter.close();
        }

		// Write modules.conf.xml
		fileWriter = new FileWriter(rootFolder + "/etc/welrozo/trunkgateway/conf/autoload_configs/modules.conf.xml");
		try (BufferedWriter out = new BufferedWriter(fileWriter))
		{
			Resource resourceTemplate = new ClassPathResource("/sipgateways/modules.conf.xml");
			InputStream initialStream = resourceTemplate.getInputStream();
			// Read the resource template into a string
			StringWriter writer = new StringWriter();
			IOUtils.copy(initialStream, writer, Charset.defaultCharset());
			String writeContent = writer.toString();
			if (callCenterVersion.equals("0"))
			{
				writeContent = writeContent.replace("$$CDR_PG_CSV", "<load module=\"mod_cdr_pg_csv\"/>");
			}else{
				writeContent = writeContent.replace("$$CDR_PG_CSV", "");
			}
			out.write(writeContent);
			logger.info("SIP Server External configuration populated");
        }catch (Exception ex){
			logger.error("Unable to read SIP Server External configuration",ex);
		}
		finally {
            fileWriter.close();
        }

		// Write event_socket.conf.xml
		fileWriter = new FileWriter(rootFolder + "/etc/welrozo/trunkgateway/conf/autoload_configs/event_socket.conf.xml");
		try (BufferedWriter out = new BufferedWriter(fileWriter))
		{
			Resource resourceTemplate = new ClassPathResource("/sipgateways/event_socket.conf.xml");
			InputStream initialStream = resourceTemplate.getInputStream();
			// Read the resource template into a string
			StringWriter writer = new StringWriter();
			IOUtils.copy(initialStream, writer, Charset.defaultCharset());
			String writeContent = writer.toString();
			out.write(writeContent);
			logger.info("SIP Server External configuration populated");
        }catch (Exception ex){
			logger.error("Unable to read SIP Server External configuration",ex);
		}
		finally {
            fileWriter.close();
        }

		// Write db.conf.xml
		fileWriter = new FileWriter(rootFolder + "/etc/welrozo/trunkgateway/conf/autoload_configs/db.conf.xml");
		try (BufferedWriter out = new BufferedWriter(fileWriter))
		{
			Resource resourceTemplate = new ClassPathResource("/sipgateways/db.conf.xml");
			InputStream initialStream = resourceTemplate.getInputStream();
			// Read the resource template into a string
			StringWriter writer = new StringWriter();
			IOUtils.copy(initialStream, writer, Charset.defaultCharset());
			String writeContent = writer.toString();
			out.write(writeContent);
			logger.info("SIP Server External configuration populated");
        }catch (Exception ex){
			logger.error("Unable to read SIP Server External configuration",ex);
		}
		finally {
            fileWriter.close();
        }

		// Write sofia.conf.xml
		fileWriter = new FileWriter(rootFolder + "/etc/welrozo/trunkgateway/conf/autoload_configs/sofia.conf.xml");
		try (BufferedWriter out = new BufferedWriter(fileWriter))
		{
			Resource resourceTemplate = new ClassPathResource("/sipgateways/sofia.conf.xml");
			InputStream initialStream = resourceTemplate.getInputStream();
			// Read the resource template into a string
			StringWriter writer = new StringWriter();
			IOUtils.copy(initialStream, writer, Charset.defaultCharset());
			String writeContent = writer.toString();
			// Same address choice as siptrace.cfg and the SIP server's own sofia file:
			// state-machine IP first, node interface address when it is blank.
			writeContent = writeContent.replace("$$IP",(cscf.getIpStateMachine().isEmpty()?node.getInterfaceAddress():cscf.getIpStateMachine()));
			out.write(writeContent);
			logger.info("SIP Server Sofia configuration populated");
        }catch (Exception ex){
			logger.error("Unable to read SIP Server Sofia configuration",ex);
		}
		finally {
            fileWriter.close();
        }

		// Write switch.conf.xml
		fileWriter = new FileWriter(rootFolder + "/etc/welrozo/trunkgateway/conf/autoload_configs/switch.conf.xml");
		try (BufferedWriter out = new BufferedWriter(fileWriter))
		{
			Resource resourceTemplate = new ClassPathResource("/sipgateways/switch.conf.xml");
			InputStream initialStream = resourceTemplate.getInputStream();
			// Read the resource template into a string
			StringWriter writer = new StringWriter();
			IOUtils.copy(initialStream, writer, Charset.defaultCharset());
			String writeContent = writer.toString();
			// The port range comes from FEATURE-MEDIA-PORTS, the same range the SIP server's
			// switch.conf.xml receives.
			writeContent = writeContent.replace("$$PORT-START",Integer.toString(cscf.getFeatureMediaPortsStart()));
			writeContent = writeContent.replace("$$PORT-END",Integer.toString(cscf.getFeatureMediaPortsEnd()));
			writeContent = writeContent.replace("$$MAX_SESSIONS",maxSessions);
			writeContent = writeContent.replace("$$SESSIONS_PER_SECOND",sessionsPerSecond);
			out.write(writeContent);

			logger.info("SIP Server External configuration populated");
        }catch (Exception ex){
			logger.error("Unable to read SIP Server External configuration",ex);
		}
		finally {
            fileWriter.close();
        }

		// Write lua.conf.xml
		fileWriter = new FileWriter(rootFolder + "/etc/welrozo/trunkgateway/conf/autoload_configs/lua.conf.xml");
		try (BufferedWriter out = new BufferedWriter(fileWriter))
		{
			Resource resourceTemplate = new ClassPathResource("/sipgateways/lua.conf.xml");
			InputStream initialStream = resourceTemplate.getInputStream();
			// Read the resource template into a string
			StringWriter writer = new StringWriter();
			IOUtils.copy(initialStream, writer, Charset.defaultCharset());
			String writeContent = writer.toString();

			out.write(writeContent);

			logger.info("SIP Server External Lua.conf.xml populated");
        }catch (Exception ex){
			logger.error("Unable to read External Lua.conf.xml populated",ex);
		}
		finally {
            fileWriter.close();
        }


		// Write logfile.conf.xml
		fileWriter = new FileWriter(rootFolder + "/etc/welrozo/trunkgateway/conf/autoload_configs/logfile.conf.xml");
		try (BufferedWriter out = new BufferedWriter(fileWriter))
		{
			Resource resourceTemplate = new ClassPathResource("/sipgateways/logfile.conf.xml");
			InputStream initialStream = resourceTemplate.getInputStream();
			// Read the resource template into a string
			StringWriter writer = new StringWriter();
			IOUtils.copy(initialStream, writer, Charset.defaultCharset());
			String writeContent = writer.toString();

			out.write(writeContent);

			logger.info("SIP Server External logfile.conf.xml populated");
        }catch (Exception ex){
			logger.error("Unable to read External logfile.conf.xml populated",ex);
		}
		finally {
            fileWriter.close();
        }
	}

    /**
     * Renders the SIP-server vars and autoload files. vars.xml gets the feature-server address as
     * both the private and the public VIP, plus the SIP ports. Each TLS placeholder is replaced
     * before its shorter prefix, so the TLS port is not turned into the plain port followed by
     * _TLS.
     */
    private void writeSIPServerAutoLoads(String rootFolder, String serverIP, Node node, CSCF cscf) throws IOException {

        FileWriter fileWriter = new FileWriter( rootFolder +"/etc/welrozo/sipserver/conf/vars.xml");
        try (BufferedWriter out = new BufferedWriter( fileWriter )) {
            Resource resourceTemplate = new ClassPathResource("/sipserver/vars.xml");
            InputStream initialStream = resourceTemplate.getInputStream();
            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();

            writeContent = writeContent.replace("$$VIP", serverIP );
            writeContent = writeContent.replace("$$PUBLICVIP", serverIP );
            writeContent = writeContent.replace("$$DOMAIN", domainName );

            writeContent = writeContent.replace("$$SBC_USERS_PORT_TLS", usersSBCPortTLS );
            writeContent = writeContent.replace("$$SBC_USERS_PORT", usersSBCPort );

            writeContent = writeContent.replace("$$SIPSERVER_USERS_PORT_TLS", usersFeaturePortTLS);
            writeContent = writeContent.replace("$$SIPSERVER_USERS_PORT", usersFeaturePort );
            writeContent = writeContent.replace("$$SIPSERVER_GATEWAY_PORT_TLS", usersFeatureHuntingPortTLS );
            writeContent = writeContent.replace("$$SIPSERVER_GATEWAY_PORT", usersFeatureHuntingPort );

            out.write(writeContent);
            logger.info("SIP Server configuration populated");
        } catch (Exception E) {
            logger.error("Unable to read SIP Server configuration", E );
        } finally {
            fileWriter.close();
        }

            fileWriter = new FileWriter(rootFolder + "/etc/welrozo/sipserver/conf/autoload_configs/sofia.conf.xml");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/sipserver/sofia.conf.xml");
            InputStream initialStream = resourceTemplate.getInputStream();
            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();

            // Same address rule as the trunk gateway's sofia file.
            writeContent = writeContent.replace("$$IP", cscf.getIpStateMachine().isEmpty() ? node.getInterfaceAddress() : cscf.getIpStateMachine());

            out.write(writeContent);
            logger.info("SIP Server Sofia configuration populated");
        } catch (Exception E) {
            logger.error("Unable to read SIP Server Sofia configuration", E );
        } finally {
            fileWriter.close();
        }

            fileWriter = new FileWriter(rootFolder + "/etc/welrozo/sipserver/conf/autoload_configs/xml_rpc.conf.xml");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/sipserver/xml_rpc.conf.xml");
            InputStream initialStream = resourceTemplate.getInputStream();
            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();

            out.write(writeContent);
            logger.info("SIP Server External configuration populated");
        } catch (Exception E) {
            logger.error("Unable to read SIP Server External configuration", E );
        } finally {
            fileWriter.close();
        }

            fileWriter = new FileWriter(rootFolder + "/etc/welrozo/sipserver/conf/autoload_configs/cdr_pg_csv.conf.xml");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/sipserver/cdr_pg_csv.conf.xml");
            InputStream initialStream = resourceTemplate.getInputStream();
            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();

            out.write(writeContent);
            logger.info("SIP Server External configuration populated");
        } catch (Exception E) {
            logger.error("Unable to read SIP Server External configuration", E );
        } finally {
            fileWriter.close();
        }

            fileWriter = new FileWriter(rootFolder + "/etc/welrozo/sipserver/conf/autoload_configs/event_socket.conf.xml");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/sipserver/event_socket.conf.xml");
            InputStream initialStream = resourceTemplate.getInputStream();
            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();

            out.write(writeContent);
            logger.info("SIP Server External configuration populated");
        } catch (Exception E) {
            logger.error("Unable to read SIP Server External configuration", E );
        } finally {
            fileWriter.close();
        }

            fileWriter = new FileWriter(rootFolder + "/etc/welrozo/sipserver/conf/autoload_configs/db.conf.xml");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/sipserver/db.conf.xml");
            InputStream initialStream = resourceTemplate.getInputStream();
            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();

            out.write(writeContent);
            logger.info("SIP Server External configuration populated");
        } catch (Exception E) {
            logger.error("Unable to read SIP Server External configuration", E );
        } finally {
            fileWriter.close();
        }

            fileWriter = new FileWriter(rootFolder + "/etc/welrozo/sipserver/conf/autoload_configs/modules.conf.xml");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/sipserver/modules.conf.xml");
            InputStream initialStream = resourceTemplate.getInputStream();
            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();

            // Same call-center switch as the trunk gateway's modules file.
            if( callCenterVersion.equals("0")) {
                writeContent = writeContent.replace("$$CDR_PG_CSV", "<load module=\"mod_cdr_pg_csv\"/>" );
            }else{
                writeContent = writeContent.replace("$$CDR_PG_CSV", "");
            }

            out.write(writeContent);
            logger.info("SIP Server External configuration populated");
        } catch (Exception E) {
            logger.error("Unable to read SIP Server External configuration", E );
        } finally {
            fileWriter.close();
        }

            fileWriter = new FileWriter(rootFolder + "/etc/welrozo/sipserver/conf/autoload_configs/switch.conf.xml");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/sipserver/switch.conf.xml");
            InputStream initialStream = resourceTemplate.getInputStream();
            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();

            writeContent = writeContent.replace("$$PORT-START", Integer.toString(cscf.getFeatureMediaPortsStart()));
            writeContent = writeContent.replace("$$PORT-END", Integer.toString(cscf.getFeatureMediaPortsEnd()));
            writeContent = writeContent.replace("$$MAX_SESSIONS", maxSessions );
            writeContent = writeContent.replace("$$SESSIONS_PER_SECOND", sessionsPerSecond );

            out.write(writeContent);
            logger.info("SIP Server External configuration populated");
        } catch (Exception E) {
            logger.error("Unable to read SIP Server External configuration", E );
        } finally {
            fileWriter.close();
        }

            fileWriter = new FileWriter(rootFolder + "/etc/welrozo/sipserver/conf/autoload_configs/lua.conf.xml");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/sipserver/lua.conf.xml");
            InputStream initialStream = resourceTemplate.getInputStream();
            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();

            out.write(writeContent);
            logger.info("SIP Server Lua.Conf configuration populated");
        } catch (Exception E) {
            logger.error("Unable to read SIP Server Lua.Conf configuration", E );
        } finally {
            fileWriter.close();
        }

                fileWriter = new FileWriter(rootFolder + "/etc/welrozo/sipserver/conf/autoload_configs/voicemail.conf.xml");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/sipserver/voicemail.conf.xml");
            InputStream initialStream = resourceTemplate.getInputStream();
            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();

 // Voicemail gets the server code that generateNodes found for the real hostname, and that
 // hostname itself. With a fifth argument it still describes the machine running this code, not
 // the overridden node.
 writeContent = writeContent.replace("$$SERVERCODE", currentNodeServerCode);
 writeContent = writeContent.replace("$$HOSTNAME", currentNodeHostName);

            out.write(writeContent);
            logger.info("SIP Server voicemail.Conf configuration populated");
        } catch (Exception E) {
            logger.error("Unable to read SIP Server voicemail.Conf configuration", E );
        } finally {
            fileWriter.close();
        }

                fileWriter = new FileWriter(rootFolder + "/etc/welrozo/sipserver/conf/autoload_configs/logfile.conf.xml");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/sipserver/logfile.conf.xml");
            InputStream initialStream = resourceTemplate.getInputStream();
            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();

            out.write(writeContent);
            logger.info("SIP Server LogFile.Conf configuration populated");
        } catch (Exception E) {
            logger.error("Unable to read SIP Server LogFile.Conf configuration", E );
        } finally {
            fileWriter.close();
        }
    }

    /**
     * Writes two DNS zone files named from MNC and MCC, e.g. epc.mnc001.mcc001.3gppnetwork.org,
     * and then resolv.conf. File names use the fields directly while the contents apply their own
     * 001 fallback; main has already replaced blanks, so both agree. Templates are converted from
     * CRLF to LF line ends before writing.
     */
    public void writeDNS(CSCF cscf, String rootFolder) throws IOException {
        FileWriter fileWriter = new FileWriter(rootFolder +"/etc/bind/epc.mnc" + mobilityMNC + ".mcc" + mobilityMCC + ".3gppnetwork.org");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/mobility/dns/epc.domain");
            InputStream initialStream = resourceTemplate.getInputStream();
            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();

            writeContent = writeContent.replace("$$DNS-IP", (cscf.getIpDNS() == null || cscf.getIpDNS().isEmpty() ? "127.0.0.2" : cscf.getIpDNS()) );
            writeContent = writeContent.replace("$$MCC", (mobilityMCC == null || mobilityMCC.isEmpty() ? "001" : mobilityMCC) );
            writeContent = writeContent.replace("$$MNC", (mobilityMNC == null || mobilityMNC.isEmpty() ? "001" : mobilityMNC) );
            writeContent = writeContent.replace("\r\n", "\n");

            out.write(writeContent);
            logger.info("VOXNODE DNS /etc/bind/epc.mnc" + mobilityMNC + ".mcc" + mobilityMCC + ".3gppnetwork.org Domain configuration populated");
        } catch (Exception E) {
            logger.error("Unable to read VOXNODE DNS /etc/bind/epc.mnc" + mobilityMNC + ".mcc" + mobilityMCC + ".3gppnetwork.org configuration", E );
        } finally {
            fileWriter.close();
        }

        fileWriter = new FileWriter(rootFolder +"/etc/bind/ims.mnc" + mobilityMNC + ".mcc" + mobilityMCC + ".3gppnetwork.org");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/mobility/dns/ims.domain");
            InputStream initialStream = resourceTemplate.getInputStream();
            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();

            writeContent = writeContent.replace("$$DNS-IP", (cscf.getIpDNS() == null || cscf.getIpDNS().isEmpty() ? "127.0.0.2" : cscf.getIpDNS()) );
             // The IMS zone also carries the P-CSCF address, with the same fallback.
             writeContent = writeContent.replace("$$PCSCF-IP", (cscf.getIpPCSCF() == null || cscf.getIpPCSCF().isEmpty() ? "127.0.0.2" : cscf.getIpPCSCF()) );

            writeContent = writeContent.replace("$$MCC", (mobilityMCC == null || mobilityMCC.isEmpty() ? "001" : mobilityMCC) );
            writeContent = writeContent.replace("$$MNC", (mobilityMNC == null || mobilityMNC.isEmpty() ? "001" : mobilityMNC) );
            writeContent = writeContent.replace("\r\n", "\n");

            out.write(writeContent);
            logger.info("VOXNODE DNS /etc/bind/ims.mnc" + mobilityMNC + ".mcc" + mobilityMCC + ".3gppnetwork.org configuration populated");
        } catch (Exception E) {
            logger.error("Unable to read VOXNODE DNS /etc/bind/ims.mnc" + mobilityMNC + ".mcc" + mobilityMCC + ".3gppnetwork.org configuration", E );
        } finally {
            fileWriter.close();
        }

        fileWriter = new FileWriter(rootFolder +"/etc/resolv.conf");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/mobility/dns/resolv.conf");
            InputStream initialStream = resourceTemplate.getInputStream();
            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();

            writeContent = writeContent.replace("$$DNS-IP", (cscf.getIpDNS() == null || cscf.getIpDNS().isEmpty() ? "127.0.0.2" : cscf.getIpDNS()) );
            writeContent = writeContent.replace("$$MCC", (mobilityMCC == null || mobilityMCC.isEmpty() ? "001" : mobilityMCC) );
            writeContent = writeContent.replace("$$MNC", (mobilityMNC == null || mobilityMNC.isEmpty() ? "001" : mobilityMNC) );
            writeContent = writeContent.replace("\r\n", "\n");

            out.write(writeContent);
            logger.info("VOXNODE DNS resolv.conf configuration populated");
        } catch (Exception E) {
            logger.error("Unable to read VOXNODE DNS resolv.conf configuration", E );
        } finally {
            fileWriter.close();
        }
    }

	/**
	 * Renders the CORE-IMS configuration files from classpath templates into the target root folder.
	 */
	public void writeCoreIMS(CSCF cscf, String rootFolder) throws IOException {
		
		// Writes the IMS core files under the IMS install folder. The four main cfg files and the
		// rtp route are copied as they are; the pcscf, icscf and scscf XML files and the four
		// function cfg files get substitutions. Only pcscf.cfg comes from the folder named after
		// mobilityMode; all the others come from the common folder.
		FileWriter fileWriter = new FileWriter(rootFolder + "/opt/CoralIMS/etc/coralims_pcscf/coralims_pcscf.cfg");
		
		try (BufferedWriter out = new BufferedWriter(fileWriter)) {
			
			Resource resourceTemplate = new ClassPathResource("/mobility/imscore/common/coralims_pcscf.cfg");
			InputStream initialStream = resourceTemplate.getInputStream();
	        StringWriter writer = new StringWriter();
	        IOUtils.copy(initialStream, writer, Charset.defaultCharset());
			String writeContent = writer.toString();
			
			// Only line ends change in this file: CRLF pairs become LF.
			writeContent = writeContent.replace("\r\n", "\n");
			
			out.write(writeContent);
			
			logger.info("CORE-IMS coralims_pcscf.cfg configuration populated");
			
		} catch (Exception E) {
			logger.error("Unable to read CORE-IMS coralims_pcscf.cfg configuration", E);
		} finally {
			fileWriter.close();
		}
		
fileWriter = new FileWriter(rootFolder + "/opt/CoralIMS/etc/coralims_icscf/coralims_icscf.cfg");
		
		try (BufferedWriter out = new BufferedWriter(fileWriter)) {
			
			Resource resourceTemplate = new ClassPathResource("/mobility/imscore/common/coralims_icscf.cfg");
			InputStream initialStream = resourceTemplate.getInputStream();
	        StringWriter writer = new StringWriter();
	        IOUtils.copy(initialStream, writer, Charset.defaultCharset());
			String writeContent = writer.toString();
			
			writeContent = writeContent.replace("\r\n", "\n");
			
			out.write(writeContent);
			
			logger.info("CORE-IMS coralims_icscf.cfg configuration populated");
			
		} catch (Exception E) {
			logger.error("Unable to read CORE-IMS coralims_icscf.cfg configuration", E);
		} finally {
			fileWriter.close();
		}
		
fileWriter = new FileWriter(rootFolder + "/opt/CoralIMS/etc/coralims_scscf/coralims_scscf.cfg");
		
		try (BufferedWriter out = new BufferedWriter(fileWriter)) {
			
			Resource resourceTemplate = new ClassPathResource("/mobility/imscore/common/coralims_scscf.cfg");
			InputStream initialStream = resourceTemplate.getInputStream();
	        StringWriter writer = new StringWriter();
	        IOUtils.copy(initialStream, writer, Charset.defaultCharset());
			String writeContent = writer.toString();
			
			writeContent = writeContent.replace("\r\n", "\n");
			
			out.write(writeContent);
			
			logger.info("CORE-IMS coralims_scscf.cfg configuration populated");
			
		} catch (Exception E) {
			logger.error("Unable to read CORE-IMS coralims_scscf.cfg configuration", E);
		} finally {
			fileWriter.close();
		}
		
fileWriter = new FileWriter(rootFolder + "/opt/CoralIMS/etc/coralims_smsc/coralims_smsc.cfg");
		
		try (BufferedWriter out = new BufferedWriter(fileWriter)) {
			
			Resource resourceTemplate = new ClassPathResource("/mobility/imscore/common/coralims_smsc.cfg");
			InputStream initialStream = resourceTemplate.getInputStream();
	        StringWriter writer = new StringWriter();
	        IOUtils.copy(initialStream, writer, Charset.defaultCharset());
			String writeContent = writer.toString();
			
			writeContent = writeContent.replace("\r\n", "\n");
			
			out.write(writeContent);
			
			logger.info("CORE-IMS coralims_smsc.cfg configuration populated");
			
		} catch (Exception E) {
			logger.error("Unable to read CORE-IMS coralims_smsc.cfg configuration", E);
		} finally {
			fileWriter.close();
		}
		
fileWriter = new FileWriter(rootFolder + "/opt/CoralIMS/etc/coralims_pcscf/route/rtp.cfg");
		
		try (BufferedWriter out = new BufferedWriter(fileWriter)) {
			
			Resource resourceTemplate = new ClassPathResource("/mobility/imscore/common/rtp.cfg");
			InputStream initialStream = resourceTemplate.getInputStream();
	        StringWriter writer = new StringWriter();
	        IOUtils.copy(initialStream, writer, Charset.defaultCharset());
			String writeContent = writer.toString();
			
			writeContent = writeContent.replace("\r\n", "\n");
			
			out.write(writeContent);
			
			logger.info("CORE-IMS rtp.cfg configuration populated");
			
		} catch (Exception E) {
			logger.error("Unable to read CORE-IMS rtp.cfg configuration", E);
		} finally {
			fileWriter.close();
		}
		
fileWriter = new FileWriter(rootFolder + "/opt/CoralIMS/etc/coralims_pcscf/pcscf.xml");
		
		try (BufferedWriter out = new BufferedWriter(fileWriter)) {
			
			Resource resourceTemplate = new ClassPathResource("/mobility/imscore/common/pcscf.xml");
			InputStream initialStream = resourceTemplate.getInputStream();
	        StringWriter writer = new StringWriter();
	        IOUtils.copy(initialStream, writer, Charset.defaultCharset());
			String writeContent = writer.toString();
			
			writeContent = writeContent.replace("$$PCSCF-IP", ((cscf.getIpPCSCF() != null) && (! cscf.getIpPCSCF().isEmpty()) ? cscf.getIpPCSCF() : "127.0.0.2"));
			writeContent = writeContent.replace("$$MCC", ((mobilityMCC != null) && (! mobilityMCC.isEmpty()) ? mobilityMCC : "001"));
			writeContent = writeContent.replace("$$MNC", ((mobilityMNC != null) && (! mobilityMNC.isEmpty()) ? mobilityMNC : "001"));
		
			writeContent = writeContent.replace("\r\n", "\n");
			
			out.write(writeContent);
			
			logger.info("CORE-IMS pcscf.xml configuration populated");
			
		} catch (Exception E) {
			logger.error("Unable to read CORE-IMS pcscf.xml configuration", E);
		} finally {
			fileWriter.close();
		}
		
fileWriter = new FileWriter(rootFolder + "/opt/CoralIMS/etc/coralims_icscf/icscf.xml");
		
		try (BufferedWriter out = new BufferedWriter(fileWriter)) {
			
			Resource resourceTemplate = new ClassPathResource("/mobility/imscore/common/icscf.xml");
			InputStream initialStream = resourceTemplate.getInputStream();
	        StringWriter writer = new StringWriter();
	        IOUtils.copy(initialStream, writer, Charset.defaultCharset());
			String writeContent = writer.toString();
			
			writeContent = writeContent.replace("$$PCSCF-IP", ((cscf.getIpPCSCF() != null) && (! cscf.getIpPCSCF().isEmpty()) ? cscf.getIpPCSCF() : "127.0.0.2"));
			writeContent = writeContent.replace("$$MCC", ((mobilityMCC != null) && (! mobilityMCC.isEmpty()) ? mobilityMCC : "001"));
			writeContent = writeContent.replace("$$MNC", ((mobilityMNC != null) && (! mobilityMNC.isEmpty()) ? mobilityMNC : "001"));
			
			writeContent = writeContent.replace("\r\n", "\n");
			
			out.write(writeContent);
			
			logger.info("CORE-IMS icscf.xml configuration populated");
			
		} catch (Exception E) {
			logger.error("Unable to read CORE-IMS icscf.xml configuration", E);
		} finally {
			fileWriter.close();
		}
		
fileWriter = new FileWriter(rootFolder + "/opt/CoralIMS/etc/coralims_scscf/scscf.xml");
		
		try (BufferedWriter out = new BufferedWriter(fileWriter)) {
			
			Resource resourceTemplate = new ClassPathResource("/mobility/imscore/common/scscf.xml");
			InputStream initialStream = resourceTemplate.getInputStream();
	        StringWriter writer = new StringWriter();
	        IOUtils.copy(initialStream, writer, Charset.defaultCharset());
			String writeContent = writer.toString();
			
			writeContent = writeContent.replace("$$PCSCF-IP", ((cscf.getIpPCSCF() != null) && (! cscf.getIpPCSCF().isEmpty()) ? cscf.getIpPCSCF() : "127.0.0.2"));
			writeContent = writeContent.replace("$$MCC", ((mobilityMCC != null) && (! mobilityMCC.isEmpty()) ? mobilityMCC : "001"));
			writeContent = writeContent.replace("$$MNC", ((mobilityMNC != null) && (! mobilityMNC.isEmpty()) ? mobilityMNC : "001"));
			
			writeContent = writeContent.replace("\r\n", "\n");
			
			out.write(writeContent);
			
			logger.info("CORE-IMS scscf.xml configuration populated");
			
		} catch (Exception E) {
			logger.error("Unable to read CORE-IMS scscf.xml configuration", E);
		} finally {
			fileWriter.close();
		}
		
		fileWriter = new FileWriter(rootFolder + "/opt/CoralIMS/etc/coralims_pcscf/pcscf.cfg");
		
		try (BufferedWriter out = new BufferedWriter(fileWriter)) {
			
			// The mode folder must exist on the classpath. main calls this method only for volte,
			// vonr and nsa, so those three folders need a pcscf.cfg.
			Resource resourceTemplate = new ClassPathResource("/mobility/imscore/" + mobilityMode + "/pcscf.cfg");
			InputStream initialStream = resourceTemplate.getInputStream();
	        StringWriter writer = new StringWriter();
	        IOUtils.copy(initialStream, writer, Charset.defaultCharset());
			String writeContent = writer.toString();
			
			writeContent = writeContent.replace("$$PCSCF-IP", ((cscf.getIpPCSCF() != null) && (! cscf.getIpPCSCF().isEmpty()) ? cscf.getIpPCSCF() : "127.0.0.2"));
			writeContent = writeContent.replace("$$MCC", ((mobilityMCC != null) && (! mobilityMCC.isEmpty()) ? mobilityMCC : "001"));
			writeContent = writeContent.replace("$$MNC", ((mobilityMNC != null) && (! mobilityMNC.isEmpty()) ? mobilityMNC : "001"));
			
			writeContent = writeContent.replace("\r\n", "\n");
			
			out.write(writeContent);
			
			logger.info("CORE-IMS pcscf.cfg configuration populated");
			
		} catch (Exception E) {
			logger.error("Unable to read CORE-IMS pcscf.cfg configuration", E);
		} finally {
			fileWriter.close();
		}
		
	fileWriter = new FileWriter(rootFolder + "/opt/CoralIMS/etc/coralims_icscf/icscf.cfg");
		
		try (BufferedWriter out = new BufferedWriter(fileWriter)) {
			
			Resource resourceTemplate = new ClassPathResource("/mobility/imscore/common/icscf.cfg");
			InputStream initialStream = resourceTemplate.getInputStream();
	        StringWriter writer = new StringWriter();
	        IOUtils.copy(initialStream, writer, Charset.defaultCharset());
			String writeContent = writer.toString();
			
			writeContent = writeContent.replace("$$PCSCF-IP", ((cscf.getIpPCSCF() != null) && (! cscf.getIpPCSCF().isEmpty()) ? cscf.getIpPCSCF() : "127.0.0.2"));
			writeContent = writeContent.replace("$$MCC", ((mobilityMCC != null) && (! mobilityMCC.isEmpty()) ? mobilityMCC : "001"));
			writeContent = writeContent.replace("$$MNC", ((mobilityMNC != null) && (! mobilityMNC.isEmpty()) ? mobilityMNC : "001"));
			
			writeContent = writeContent.replace("\r\n", "\n");
			
			out.write(writeContent);
			
			logger.info("CORE-IMS icscf.cfg configuration populated");
			
		} catch (Exception E) {
			logger.error("Unable to read CORE-IMS icscf.cfg configuration", E);
		} finally {
			fileWriter.close();
		}
		
	fileWriter = new FileWriter(rootFolder + "/opt/CoralIMS/etc/coralims_scscf/scscf.cfg");
		
		try (BufferedWriter out = new BufferedWriter(fileWriter)) {
			
			Resource resourceTemplate = new ClassPathResource("/mobility/imscore/common/scscf.cfg");
			InputStream initialStream = resourceTemplate.getInputStream();
	        StringWriter writer = new StringWriter();
	        IOUtils.copy(initialStream, writer, Charset.defaultCharset());
			String writeContent = writer.toString();
			
			writeContent = writeContent.replace("$$PCSCF-IP", ((cscf.getIpPCSCF() != null) && (! cscf.getIpPCSCF().isEmpty()) ? cscf.getIpPCSCF() : "127.0.0.2"));
			writeContent = writeContent.replace("$$MCC", ((mobilityMCC != null) && (! mobilityMCC.isEmpty()) ? mobilityMCC : "001"));
			writeContent = writeContent.replace("$$MNC", ((mobilityMNC != null) && (! mobilityMNC.isEmpty()) ? mobilityMNC : "001"));
			// $$VCSCF-IP has no fallback, so a blank servicing address leaves it empty.
			writeContent = writeContent.replace("$$VCSCF-IP", cscf.getIpServicingCSCF());
			
			writeContent = writeContent.replace("\r\n", "\n");
			
			out.write(writeContent);
			
			logger.info("CORE-IMS scscf.cfg configuration populated");
			
		} catch (Exception E) {
			logger.error("Unable to read CORE-IMS scscf.cfg configuration", E);
		} finally {
			fileWriter.close();
		}
		
	fileWriter = new FileWriter(rootFolder + "/opt/CoralIMS/etc/coralims_smsc/smsc.cfg");
		
		try (BufferedWriter out = new BufferedWriter(fileWriter)) {
			
			Resource resourceTemplate = new ClassPathResource("/mobility/imscore/common/smsc.cfg");
			InputStream initialStream = resourceTemplate.getInputStream();
	        StringWriter writer = new StringWriter();
	        IOUtils.copy(initialStream, writer, Charset.defaultCharset());
			String writeContent = writer.toString();
			
			writeContent = writeContent.replace("$$PCSCF-IP", ((cscf.getIpPCSCF() != null) && (! cscf.getIpPCSCF().isEmpty()) ? cscf.getIpPCSCF() : "127.0.0.2"));
			writeContent = writeContent.replace("$$MCC", ((mobilityMCC != null) && (! mobilityMCC.isEmpty()) ? mobilityMCC : "001"));
			writeContent = writeContent.replace("$$MNC", ((mobilityMNC != null) && (! mobilityMNC.isEmpty()) ? mobilityMNC : "001"));
			
			writeContent = writeContent.replace("\r\n", "\n");
			
			out.write(writeContent);
			
			logger.info("CORE-IMS smsc.cfg configuration populated");
			
		} catch (Exception E) {
			logger.error("Unable to read CORE-IMS smsc.cfg configuration", E);
		} finally {
			fileWriter.close();
		}
	
	}

	// Appends one nsi entry with the given slice SST/SD to the NSSF configuration text
	private Integer addSlice(StringBuilder nssf, String SST, String SD, 
								Integer slicesequence) {
		
		// The indentation spaces are part of the YAML nesting and must match the template they are
		// appended to. The uri is fixed, and the counter is returned unchanged. Example: SST 1 and
		// SD 010203 append the lines nsi:, - uri: ..., s_nssai:, sst: 1 and sd: 010203.
		nssf.append(System.lineSeparator());
		nssf.append("      nsi:").append(System.lineSeparator());
		nssf.append("        - uri: http://127.0.0.10:7777").append(System.lineSeparator());
		nssf.append("          s_nssai:").append(System.lineSeparator());
		nssf.append("            sst: ").append(SST).append(System.lineSeparator());
		nssf.append("            sd: ").append(SD).append(System.lineSeparator());
		
		return slicesequence;
		
	}

	public void writeMME(CSCF cscf, String rootFolder) throws IOException {


		// mme.yaml is created and closed at once, so it is empty unless the branch below rewrites
		// it. With neither an MME nor an AMF address, or with an unknown mode, that empty file is
		// all this method leaves.
		FileWriter fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/mme.yaml");
		fileWriter.close();
		if (!cscf.getIpMME().isEmpty() || !cscf.getIpAMF().isEmpty()) {
			if (mobilityMode.equals("volte") || mobilityMode.equals("vonr") || mobilityMode.equals("nsa")) {		
				//Write amf.yaml
				fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/amf.yaml");
				try (BufferedWriter out = new BufferedWriter(fileWriter)) {
					// Every template here comes from the folder named after mobilityMode, so
					// volte, vonr and nsa each need a full set of these files.
					Resource resourceTemplate = new ClassPathResource("/mobility/" + mobilityMode + "/amf.yaml");
					InputStream initialStream = resourceTemplate.getInputStream();
					StringWriter writer = new StringWriter();
					IOUtils.copy(initialStream, writer, Charset.defaultCharset());
					String writeContent = writer.toString();				
				
					writeContent = writeContent.replace("$$AMF-IP", cscf.getIpAMF() != null && !cscf.getIpAMF().isEmpty() ? cscf.getIpAMF() : "127.0.0.5");
				
					writeContent = writeContent.replace("$$MCC", mobilityMCC !=null && !mobilityMCC.isEmpty() ? mobilityMCC : "001");
					
					// Fallbacks differ per key: MCC 001, MME-MNC 01, TAC 1 and AMF address
					// 127.0.0.5.
					writeContent = writeContent.replace("$$MMEMNC", mobilityMME_MNC !=null && !mobilityMME_MNC.isEmpty() ? mobilityMME_MNC : "01");
					
					
					writeContent = writeContent.replace("$$TAC", mobilityTAC !=null && !mobilityTAC.isEmpty() ? mobilityTAC : "1");
										      
					// Slice lines are added only when both SST and SD are set, e.g. "- sst: 1" and
					// "sd: 010203". Otherwise both placeholders become empty and a hint is logged.
					if (!mobilitySST.isEmpty() && !mobilitySD.isEmpty()) {
					writeContent = writeContent.replace("$$SST", "- sst: " +  mobilitySST);
					writeContent = writeContent.replace("$$SD", "sd: " + mobilitySD);
					} else {
						writeContent = writeContent.replace("$$SST",  "");	
						writeContent = writeContent.replace("$$SD", "");
						logger.info("Please Check SST or SD Value under MOBILITY Section");							
					}

					writeContent = writeContent.replace("\r\n", "\n");
					out.write(writeContent);
					logger.info("AMF amf.yaml configuration populated");
				} catch (Exception ex) {
					logger.error("Unable to read AMF amf.yaml configuration", ex);
				} finally {
					fileWriter.close();
				}
				
				//AUSF.yaml
				
				fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/ausf.yaml");
				// AUSF, BSF, HSS yaml, PCF, PCRF yaml, SCP, SGW-C, UDM and UDR are copied from the
				// mode folder with only line-end changes. The other files substitute addresses and
				// network codes.
				try (BufferedWriter out = new BufferedWriter(fileWriter)) {
					
					Resource resourceTemplate = new ClassPathResource("/mobility/" + mobilityMode + "/ausf.yaml");
					InputStream initialStream = resourceTemplate.getInputStream();
					StringWriter writer = new StringWriter();
					IOUtils.copy(initialStream, writer, Charset.defaultCharset());
					String writeContent = writer.toString();
					
					writeContent = writeContent.replace("\r\n", "\n");
					out.write(writeContent);
					logger.info("AUSF ausf.yaml configuration populated");
				} catch (Exception ex) {
					logger.error("Unable to read AUSF ausf.yaml configuration", ex);
				} finally {
					fileWriter.close();
				}
				
				// BSF.yaml
				
				fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/bsf.yaml");
				try (BufferedWriter out = new BufferedWriter(fileWriter)) {
					
					Resource resourceTemplate = new ClassPathResource("/mobility/" + mobilityMode + "/bsf.yaml");
					InputStream initialStream = resourceTemplate.getInputStream();
					StringWriter writer = new StringWriter();
					IOUtils.copy(initialStream, writer, Charset.defaultCharset());
					String writeContent = writer.toString();
					
					writeContent = writeContent.replace("\r\n", "\n");
					out.write(writeContent);
					logger.info("BSF bsf.yaml configuration populated");
				} catch (Exception ex) {
					logger.error("Unable to read BSF bsf.yaml configuration", ex);
				} finally {
					fileWriter.close();
				}
				
				//HSS.yaml
				fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/hss.yaml");
					try (BufferedWriter out = new BufferedWriter(fileWriter)) {
						Resource resourceTemplate = new ClassPathResource("/mobility/" + mobilityMode + "/hss.yaml");
						InputStream initialStream = resourceTemplate.getInputStream();
						StringWriter writer = new StringWriter();
						IOUtils.copy(initialStream, writer, Charset.defaultCharset());
						String writeContent = writer.toString();						
						
						writeContent = writeContent.replace("\r\n", "\n");
						out.write(writeContent);
						logger.info("HSS hss.yaml configuration populated");
					} catch (Exception ex) {
						logger.error("Unable to read HSS hss.yaml configuration", ex);
					} finally {
						fileWriter.close();
					}
				//hss.conf
					fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/hss.conf");
					// The .conf files for HSS, MME, PCRF and SMF substitute MCC and MNC, and PCRF
					// also the P-CSCF address. The yaml files use MME-MNC instead of MNC.
					try (BufferedWriter out = new BufferedWriter(fileWriter)) {

						Resource resourceTemplate = new ClassPathResource("/mobility/" + mobilityMode + "/hss.conf");
						InputStream initialStream = resourceTemplate.getInputStream();
						StringWriter writer = new StringWriter();
						IOUtils.copy(initialStream, writer, Charset.defaultCharset());
						String writeContent = writer.toString();						
						
						writeContent = writeContent.replace("$$MCC", mobilityMCC !=null && !mobilityMCC.isEmpty() ? mobilityMCC : "001");
						writeContent = writeContent.replace("$$MNC", mobilityMNC !=null && !mobilityMNC.isEmpty() ? mobilityMNC : "001");
						

						writeContent = writeContent.replace("\r\n", "\n");
						out.write(writeContent);
						logger.info("HSS hss.conf configuration populated");
					} catch (Exception ex) {
						logger.error("Unable to read HSS hss.conf configuration", ex);
					} finally {
						fileWriter.close();
					}
				

				fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/mme.yaml");
					try (BufferedWriter out = new BufferedWriter(fileWriter)) {
						Resource resourceTemplate = new ClassPathResource("/mobility/" + mobilityMode + "/mme.yaml");
						InputStream initialStream = resourceTemplate.getInputStream();
						StringWriter writer = new StringWriter();
						IOUtils.copy(initialStream, writer, Charset.defaultCharset());
						String writeContent = writer.toString();						
					
						writeContent = writeContent.replace("$$MME-IP", cscf.getIpMME() != null && !cscf.getIpMME().isEmpty() ? cscf.getIpMME() : "127.0.0.2");
					
						writeContent = writeContent.replace("$$MCC", mobilityMCC !=null && !mobilityMCC.isEmpty() ? mobilityMCC : "001");
						
						writeContent = writeContent.replace("$$MMEMNC", mobilityMME_MNC !=null && !mobilityMME_MNC.isEmpty() ? mobilityMME_MNC : "01");
						
						
						writeContent = writeContent.replace("$$TAC", mobilityTAC !=null && !mobilityTAC.isEmpty() ? mobilityTAC : "1");
											      
						

						writeContent = writeContent.replace("\r\n", "\n");
						out.write(writeContent);
						logger.info("MME mme.yaml configuration populated");
					} catch (Exception ex) {
						logger.error("Unable to read MME mme.yaml configuration", ex);
					} finally {
						fileWriter.close();
					}
				
				//mme.conf
				fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/mme.conf");
				try (BufferedWriter out = new BufferedWriter(fileWriter)) {

					Resource resourceTemplate = new ClassPathResource("/mobility/" + mobilityMode + "/mme.conf");
					InputStream initialStream = resourceTemplate.getInputStream();
					StringWriter writer = new StringWriter();
					IOUtils.copy(initialStream, writer, Charset.defaultCharset());
					String writeContent = writer.toString();						
					
					writeContent = writeContent.replace("$$MCC", mobilityMCC !=null && !mobilityMCC.isEmpty() ? mobilityMCC : "001");
					writeContent = writeContent.replace("$$MNC", mobilityMNC !=null && !mobilityMNC.isEmpty() ? mobilityMNC : "001");
					

					writeContent = writeContent.replace("\r\n", "\n");
					out.write(writeContent);
					logger.info("MME mme.conf configuration populated");
				} catch (Exception ex) {
					logger.error("Unable to read MME mme.conf configuration", ex);
				} finally {
					fileWriter.close();
				}
				
				fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/nrf.yaml");
				try (BufferedWriter out = new BufferedWriter(fileWriter)) {
					Resource resourceTemplate = new ClassPathResource("/mobility/" + mobilityMode + "/nrf.yaml");
					InputStream initialStream = resourceTemplate.getInputStream();
					StringWriter writer = new StringWriter();
					IOUtils.copy(initialStream, writer, Charset.defaultCharset());
					String writeContent = writer.toString();						
				
					writeContent = writeContent.replace("$$MCC", mobilityMCC !=null && !mobilityMCC.isEmpty() ? mobilityMCC : "001");
					
					writeContent = writeContent.replace("$$MMEMNC", mobilityMME_MNC !=null && !mobilityMME_MNC.isEmpty() ? mobilityMME_MNC : "01");
					

					writeContent = writeContent.replace("\r\n", "\n");
					out.write(writeContent);
					logger.info("NRF nrf.yaml configuration populated");
				} catch (Exception ex) {
					logger.error("Unable to read NRF nrf.yaml configuration", ex);
				} finally {
					fileWriter.close();
				}
				fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/nssf.yaml");
				try (BufferedWriter out = new BufferedWriter(fileWriter)) {
					Resource resourceTemplate = new ClassPathResource("/mobility/" + mobilityMode + "/nssf.yaml");
					InputStream initialStream = resourceTemplate.getInputStream();
					StringWriter writer = new StringWriter();
					IOUtils.copy(initialStream, writer, Charset.defaultCharset());
					String writeContent = writer.toString();						
					writeContent = writeContent.replace("\r\n", "\n");
					// slices are appended to the template content
					StringBuilder nssf = new StringBuilder(writeContent);
					Integer slicesequence = 0;
					// A slice is appended only when both SST and SD are set, and the hint is
					// logged only when both are empty. When exactly one is set, the template is
					// written unchanged without a message.
					if (!mobilitySST.isEmpty() && !mobilitySD.isEmpty()) {
					slicesequence = addSlice(nssf, mobilitySST, mobilitySD, slicesequence);
					} else if (mobilitySST.isEmpty() && mobilitySD.isEmpty()){
						logger.info("Please Check SST or SD Value under MOBILITY Section");							
					}

					out.write(nssf.toString());
					logger.info("NSSF nssf.yaml configuration populated");
				} catch (Exception ex) {
					logger.error("Unable to read NSSF nssf.yaml configuration", ex);
				} finally {
					fileWriter.close();
				}
				
				//PCF.yaml
				
				fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/pcf.yaml");
				try (BufferedWriter out = new BufferedWriter(fileWriter)) {
					
					Resource resourceTemplate = new ClassPathResource("/mobility/" + mobilityMode + "/pcf.yaml");
					InputStream initialStream = resourceTemplate.getInputStream();
					StringWriter writer = new StringWriter();
					IOUtils.copy(initialStream, writer, Charset.defaultCharset());
					String writeContent = writer.toString();
					
					writeContent = writeContent.replace("\r\n", "\n");
					out.write(writeContent);
					logger.info("PCF pcf.yaml configuration populated");
				} catch (Exception ex) {
					logger.error("Unable to read PCF pcf.yaml configuration", ex);
				} finally {
					fileWriter.close();
				}
				//PCRF.yaml
				
				fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/pcrf.yaml");
				try (BufferedWriter out = new BufferedWriter(fileWriter)) {
					
					Resource resourceTemplate = new ClassPathResource("/mobility/" + mobilityMode + "/pcrf.yaml");
					InputStream initialStream = resourceTemplate.getInputStream();
					StringWriter writer = new StringWriter();
					IOUtils.copy(initialStream, writer, Charset.defaultCharset());
					String writeContent = writer.toString();
					
					writeContent = writeContent.replace("\r\n", "\n");
					out.write(writeContent);
					logger.info("PCRF pcrf.yaml configuration populated");
				} catch (Exception ex) {
					logger.error("Unable to read PCRF pcrf.yaml configuration", ex);
				} finally {
					fileWriter.close();
				}
				//pcrf.conf
				
				fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/pcrf.conf");
				try (BufferedWriter out = new BufferedWriter(fileWriter)) {
					Resource resourceTemplate = new ClassPathResource("/mobility/" + mobilityMode + "/pcrf.conf");
					InputStream initialStream = resourceTemplate.getInputStream();
					StringWriter writer = new StringWriter();
					IOUtils.copy(initialStream, writer, Charset.defaultCharset());
					String writeContent = writer.toString();						
				
					writeContent = writeContent.replace("$$PCSCF-IP", cscf.getIpPCSCF() != null && !cscf.getIpPCSCF().isEmpty() ? cscf.getIpPCSCF() : "127.0.0.2");
					
					writeContent = writeContent.replace("$$MCC", mobilityMCC !=null && !mobilityMCC.isEmpty() ? mobilityMCC : "001");
					
					writeContent = writeContent.replace("$$MNC", mobilityMNC !=null && !mobilityMNC.isEmpty() ? mobilityMNC : "001");
					

					writeContent = writeContent.replace("\r\n", "\n");
					out.write(writeContent);
					logger.info("PCRF pcrf.conf configuration populated");
				} catch (Exception ex) {
					logger.error("Unable to read PCRF pcrf.conf configuration", ex);
				} finally {
					fileWriter.close();
				}

				//SCP.yaml
				
				fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/scp.yaml");
				try (BufferedWriter out = new BufferedWriter(fileWriter)) {
					
					Resource resourceTemplate = new ClassPathResource("/mobility/" + mobilityMode + "/scp.yaml");
					InputStream initialStream = resourceTemplate.getInputStream();
					StringWriter writer = new StringWriter();
					IOUtils.copy(initialStream, writer, Charset.defaultCharset());
					String writeContent = writer.toString();
					
					writeContent = writeContent.replace("\r\n", "\n");
					out.write(writeContent);
					logger.info("SCP scp.yaml configuration populated");
				} catch (Exception ex) {
					logger.error("Unable to read SCP scp.yaml configuration", ex);
				} finally {
					fileWriter.close();
				}
				
				//SGW-C.yaml

				fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/sgwc.yaml");
				try (BufferedWriter out = new BufferedWriter(fileWriter)) {
					
					Resource resourceTemplate = new ClassPathResource("/mobility/" + mobilityMode + "/sgwc.yaml");
					InputStream initialStream = resourceTemplate.getInputStream();
					StringWriter writer = new StringWriter();
					IOUtils.copy(initialStream, writer, Charset.defaultCharset());
					String writeContent = writer.toString();
					
					writeContent = writeContent.replace("\r\n", "\n");
					out.write(writeContent);
					logger.info("SGWC sgwc.yaml configuration populated");
				} catch (Exception ex) {
					logger.error("Unable to read SGWC sgwc.yaml configuration", ex);
				} finally {
					fileWriter.close();
				}
				
				//SGW-U.yaml
				
				fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/sgwu.yaml");
				try (BufferedWriter out = new BufferedWriter(fileWriter)) {
					
					Resource resourceTemplate = new ClassPathResource("/mobility/" + mobilityMode + "/sgwu.yaml");
					InputStream initialStream = resourceTemplate.getInputStream();
					StringWriter writer = new StringWriter();
					IOUtils.copy(initialStream, writer, Charset.defaultCharset());
					String writeContent = writer.toString();
					
					// SGW-U reads the MME address, with fallback 127.0.0.6.
					writeContent = writeContent.replace("$$MME-IP", cscf.getIpMME() != null && !cscf.getIpMME().isEmpty() ? cscf.getIpMME() : "127.0.0.6");

					writeContent = writeContent.replace("\r\n", "\n");
					out.write(writeContent);
					logger.info("SGWU sgwu.yaml configuration populated");
				} catch (Exception ex) {
					logger.error("Unable to read SGWU sgwu.yaml configuration", ex);
				} finally {
					fileWriter.close();
				}
				
				//SMF.YAML
				
				fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/smf.yaml");
				try (BufferedWriter out = new BufferedWriter(fileWriter)) {
					
					Resource resourceTemplate = new ClassPathResource("/mobility/" + mobilityMode + "/smf.yaml");
					InputStream initialStream = resourceTemplate.getInputStream();
					StringWriter writer = new StringWriter();
					IOUtils.copy(initialStream, writer, Charset.defaultCharset());
					String writeContent = writer.toString();
					
					writeContent = writeContent.replace("$$DNS-IP", cscf.getIpDNS() != null && !cscf.getIpDNS().isEmpty() ? cscf.getIpDNS() : "127.0.0.4");

					writeContent = writeContent.replace("$$PCSCF-IP", cscf.getIpPCSCF() != null && !cscf.getIpPCSCF().isEmpty() ? cscf.getIpPCSCF() : "127.0.0.4");
					
		
					writeContent = writeContent.replace("\r\n", "\n");
					out.write(writeContent);
					logger.info("SMF smf.yaml configuration populated");
				} catch (Exception ex) {
					logger.error("Unable to read SMF smf.yaml configuration", ex);
				} finally {
					fileWriter.close();
				}
				//smf.conf
				
				fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/smf.conf");
				try (BufferedWriter out = new BufferedWriter(fileWriter)) {
					Resource resourceTemplate = new ClassPathResource("/mobility/" + mobilityMode + "/smf.conf");
					InputStream initialStream = resourceTemplate.getInputStream();
					StringWriter writer = new StringWriter();
					IOUtils.copy(initialStream, writer, Charset.defaultCharset());
					String writeContent = writer.toString();						
					
					writeContent = writeContent.replace("$$MCC", mobilityMCC!=null && !mobilityMCC.isEmpty() ? mobilityMCC : "001");
					writeContent = writeContent.replace("$$MNC", mobilityMNC !=null && !mobilityMNC.isEmpty() ? mobilityMNC : "001");
					

					writeContent = writeContent.replace("\r\n", "\n");
					out.write(writeContent);
					logger.info("SMF smf.conf configuration populated");
				} catch (Exception ex) {
					logger.error("Unable to read SMF smf.conf configuration", ex);
				} finally {
					fileWriter.close();
				}
				
				//UDM.yaml
				
				fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/udm.yaml");
				try (BufferedWriter out = new BufferedWriter(fileWriter)) {
					
					Resource resourceTemplate = new ClassPathResource("/mobility/" + mobilityMode + "/udm.yaml");
					InputStream initialStream = resourceTemplate.getInputStream();
					StringWriter writer = new StringWriter();
					IOUtils.copy(initialStream, writer, Charset.defaultCharset());
					String writeContent = writer.toString();
					
					writeContent = writeContent.replace("\r\n", "\n");
					out.write(writeContent);
					logger.info("UDM udm.yaml configuration populated");
				} catch (Exception ex) {
					logger.error("Unable to read UDM udm.yaml configuration", ex);
				} finally {
					fileWriter.close();
				}
				
				//UDR.yaml
				
				fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/udr.yaml");
				try (BufferedWriter out = new BufferedWriter(fileWriter)) {
					
					Resource resourceTemplate = new ClassPathResource("/mobility/" + mobilityMode + "/udr.yaml");
					InputStream initialStream = resourceTemplate.getInputStream();
					StringWriter writer = new StringWriter();
					IOUtils.copy(initialStream, writer, Charset.defaultCharset());
					String writeContent = writer.toString();
					
					writeContent = writeContent.replace("\r\n", "\n");
					out.write(writeContent);
					logger.info("UDR udr.yaml configuration populated");
				} catch (Exception ex) {
					logger.error("Unable to read UDR udr.yaml configuration", ex);
				} finally {
					fileWriter.close();
				}
				
				//UPF.yaml
				
				fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/upf.yaml");
				try (BufferedWriter out = new BufferedWriter(fileWriter)) {
					
					Resource resourceTemplate = new ClassPathResource("/mobility/" + mobilityMode + "/upf.yaml");
					InputStream initialStream = resourceTemplate.getInputStream();
					StringWriter writer = new StringWriter();
					IOUtils.copy(initialStream, writer, Charset.defaultCharset());
					String writeContent = writer.toString();
					// UPF receives the AMF address, with fallback 127.0.0.7.
					writeContent = writeContent.replace("$$AMF-IP", cscf.getIpAMF() != null && !cscf.getIpAMF().isEmpty() ? cscf.getIpAMF() : "127.0.0.7");
					
					writeContent = writeContent.replace("\r\n", "\n");
					out.write(writeContent);
					logger.info("UPF upf.yaml configuration populated");
				} catch (Exception ex) {
					logger.error("Unable to read UPF upf.yaml configuration", ex);
				} finally {
					fileWriter.close();
				}
				
			} else { 
				logger.info("Please Define System Mode in which system has to configure From the Options volte/vonr/nsa");
			}
		}
	}

    /**
     * Segregated variant of writeMME. The same network functions read templates from the
     * segregated-services folder and get the per-container addresses computed in main, each with a
     * loopback fallback when empty. It also writes mongod.conf, the route script with its systemd
     * unit, and the NEF and NWDAF application files, then runs the script and enables the unit.
     */
    public void writeServiceSegregationMME(CSCF cscf, String rootFolder) throws IOException {

        FileWriter fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/amf.yaml");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/mobility/segratedservices/amf.yaml");
            InputStream initialStream = resourceTemplate.getInputStream();
            final StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            // AMF has two addresses here: the network-range address and the service-range address.
            // Most templates also receive the SCP service address.
            writeContent = writeContent.replace("$$AMF-NETWORK-IP", (serviceSegregationAmfNetworkIp != null && !serviceSegregationAmfNetworkIp.isEmpty()) ? serviceSegregationAmfNetworkIp : "127.0.0.5");
            writeContent = writeContent.replace("$$AMF-IP", (serviceSegregationAmfIp != null && !serviceSegregationAmfIp.isEmpty()) ? serviceSegregationAmfIp : "127.0.0.5");
            writeContent = writeContent.replace("$$SCP-IP", (serviceSegregationScpIp != null && !serviceSegregationScpIp.isEmpty()) ? serviceSegregationScpIp : "127.0.0.200");
            writeContent = writeContent.replace("$$MCC", (mobilityMCC != null && !mobilityMCC.isEmpty()) ? mobilityMCC : "001");
            writeContent = writeContent.replace("$$MMEMNC", (mobilityMME_MNC != null && !mobilityMME_MNC.isEmpty()) ? mobilityMME_MNC : "01");
            writeContent = writeContent.replace("$$TAC", (mobilityTAC != null && !mobilityTAC.isEmpty()) ? mobilityTAC : "1");
            if (!mobilitySST.isEmpty() && !mobilitySD.isEmpty()) {
                writeContent = writeContent.replace("$$SST", "- sst: " + mobilitySST );
                writeContent = writeContent.replace("$$SD", "sd: " + mobilitySD);
            } else {
                writeContent = writeContent.replace("$$SST", "" );
                writeContent = writeContent.replace("$$SD", "");
                logger.info("Please Check SST or SD Value under MOBILITY Section");
            }
            writeContent = writeContent.replace("\r\n", "\n");
            out.write(writeContent);
            logger.info("AMF amf.yaml configuration populated");
        } catch (Exception ex) {
            logger.error("Unable to read AMF amf.yaml configuration", ex);
        } finally {
            fileWriter.close();
        }

        fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/ausf.yaml");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/mobility/segratedservices/ausf.yaml");
            InputStream initialStream = resourceTemplate.getInputStream();
            final StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$AUSF-IP", (serviceSegregationAusfIp != null && !serviceSegregationAusfIp.isEmpty()) ? serviceSegregationAusfIp : "127.0.0.11");
            writeContent = writeContent.replace("$$SCP-IP", (serviceSegregationScpIp != null && !serviceSegregationScpIp.isEmpty()) ? serviceSegregationScpIp : "127.0.0.200");
            writeContent = writeContent.replace("\r\n", "\n");
            out.write(writeContent);
            logger.info("AUSF ausf.yaml configuration populated");
        }
        catch (Exception ex) {
            logger.error("Unable to read AUSF ausf.yaml configuration", ex);
        }
        finally {
            fileWriter.close();
        }

        fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/bsf.yaml");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/mobility/segratedservices/bsf.yaml");
            InputStream initialStream = resourceTemplate.getInputStream();
            final StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$BSF-IP", (serviceSegregationBsfIp != null && !serviceSegregationBsfIp.isEmpty()) ? serviceSegregationBsfIp : "127.0.0.15");
            writeContent = writeContent.replace("$$SCP-IP", (serviceSegregationScpIp != null && !serviceSegregationScpIp.isEmpty()) ? serviceSegregationScpIp : "127.0.0.200");
            writeContent = writeContent.replace("\r\n", "\n");
            out.write(writeContent);
            logger.info("BSF bsf.yaml configuration populated");
        } catch (Exception ex) {
            logger.error("Unable to read BSF bsf.yaml configuration", ex);
        } finally {
            fileWriter.close();
        }

        fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/hss.yaml");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/mobility/segratedservices/hss.yaml");
            InputStream initialStream = resourceTemplate.getInputStream();
            final StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            // For HSS, PCF, PCRF, UDR and mongod.conf, the database address is the UPF service
            // address, falling back to localhost.
            writeContent = writeContent.replace("$$MONGO-IP", (serviceSegregationUpfIp != null && !serviceSegregationUpfIp.isEmpty()) ? serviceSegregationUpfIp : "localhost");
            writeContent = writeContent.replace("\r\n", "\n");
            out.write(writeContent);
            logger.info("HSS hss.yaml configuration populated");
        } catch (Exception ex) {
            logger.error("Unable to read HSS hss.yaml configuration", ex);
        } finally {
            fileWriter.close();
        }

        fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/hss.conf");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/mobility/segratedservices/hss.conf");
            InputStream initialStream = resourceTemplate.getInputStream();
            final StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$MCC", (mobilityMCC != null && !mobilityMCC.isEmpty()) ? mobilityMCC : "001");
            writeContent = writeContent.replace("$$MNC", (mobilityMNC != null && !mobilityMNC.isEmpty()) ? mobilityMNC : "001");
            writeContent = writeContent.replace("$$HSS-IP", (serviceSegregationHssIp != null && !serviceSegregationHssIp.isEmpty()) ? serviceSegregationHssIp : "127.0.0.8");
            // HSS and MME reference each other through their segregated service addresses, in
            // hss.conf here and in mme.conf below.
            writeContent = writeContent.replace("$$MME-IP", (serviceSegregationMmeIp != null && !serviceSegregationMmeIp.isEmpty()) ? serviceSegregationMmeIp : "127.0.0.2");
            writeContent = writeContent.replace("\r\n", "\n");
            out.write(writeContent);
            logger.info("HSS hss.conf configuration populated");
        } catch (Exception ex) {
            logger.error("Unable to read HSS hss.conf configuration", ex);
        } finally {
            fileWriter.close();
        }

        fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/mme.yaml");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/mobility/segratedservices/mme.yaml");
            InputStream initialStream = resourceTemplate.getInputStream();
            final StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$MME-NETWORK-IP", (serviceSegregationMmeNetworkIp != null && !serviceSegregationMmeNetworkIp.isEmpty()) ? serviceSegregationMmeNetworkIp : "127.0.0.2");
            writeContent = writeContent.replace("$$MME-IP", (serviceSegregationMmeIp != null && !serviceSegregationMmeIp.isEmpty()) ? serviceSegregationMmeIp : "127.0.0.2");
            writeContent = writeContent.replace("$$SGWC-IP", (serviceSegregationSgwcIp != null && !serviceSegregationSgwcIp.isEmpty()) ? serviceSegregationSgwcIp : "127.0.0.3");
            writeContent = writeContent.replace("$$SMF-IP", (serviceSegregationSmfIp != null && !serviceSegregationSmfIp.isEmpty()) ? serviceSegregationSmfIp : "127.0.0.4");
            writeContent = writeContent.replace("$$MCC", (mobilityMCC != null && !mobilityMCC.isEmpty()) ? mobilityMCC : "001");
            writeContent = writeContent.replace("$$MMEMNC", (mobilityMME_MNC != null && !mobilityMME_MNC.isEmpty()) ? mobilityMME_MNC : "01");
            writeContent = writeContent.replace("$$TAC", (mobilityTAC != null && !mobilityTAC.isEmpty()) ? mobilityTAC : "1");
            writeContent = writeContent.replace("\r\n", "\n");
            out.write(writeContent);
            logger.info("MME mme.yaml configuration populated");
        } catch (Exception ex) {
            logger.error("Unable to read MME mme.yaml configuration", ex);
        } finally {
            fileWriter.close();
        }

        fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/mme.conf");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/mobility/segratedservices/mme.conf");
            InputStream initialStream = resourceTemplate.getInputStream();
            final StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$MCC", (mobilityMCC != null && !mobilityMCC.isEmpty()) ? mobilityMCC : "001");
            writeContent = writeContent.replace("$$MNC", (mobilityMNC != null && !mobilityMNC.isEmpty()) ? mobilityMNC : "001");
            writeContent = writeContent.replace("$$MME-IP", (serviceSegregationMmeIp != null && !serviceSegregationMmeIp.isEmpty()) ? serviceSegregationMmeIp : "127.0.0.2");
            writeContent = writeContent.replace("$$HSS-IP", (serviceSegregationHssIp != null && !serviceSegregationHssIp.isEmpty()) ? serviceSegregationHssIp : "127.0.0.8");
            writeContent = writeContent.replace("\r\n", "\n");
            out.write(writeContent);
            logger.info("MME mme.conf configuration populated");
        } catch (Exception ex) {
            logger.error("Unable to read MME mme.conf configuration", ex);
        } finally {
            fileWriter.close();
        }

        // NRF takes MCC, MME-MNC and its own address; scp.yaml below also receives the NRF
        // address.
        fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/nrf.yaml");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/mobility/segratedservices/nrf.yaml");
            InputStream initialStream = resourceTemplate.getInputStream();
            final StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$MCC", (mobilityMCC != null && !mobilityMCC.isEmpty()) ? mobilityMCC : "001");
            writeContent = writeContent.replace("$$MMEMNC", (mobilityMME_MNC != null && !mobilityMME_MNC.isEmpty()) ? mobilityMME_MNC : "01");
            writeContent = writeContent.replace("$$NRF-IP", (serviceSegregationNrfIp != null && !serviceSegregationNrfIp.isEmpty()) ? serviceSegregationNrfIp : "127.0.0.10");
            writeContent = writeContent.replace("\r\n", "\n");
            out.write(writeContent);
            logger.info("NRF nrf.yaml configuration populated");
        } catch (Exception ex) {
            logger.error("Unable to read NRF nrf.yaml configuration", ex);
        } finally {
            fileWriter.close();
        }

        fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/nssf.yaml");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/mobility/segratedservices/nssf.yaml");
            InputStream initialStream = resourceTemplate.getInputStream();
            final StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$NSSF-IP", (serviceSegregationNssfIp != null && !serviceSegregationNssfIp.isEmpty()) ? serviceSegregationNssfIp : "127.0.0.14");
            writeContent = writeContent.replace("$$SCP-IP", (serviceSegregationScpIp != null && !serviceSegregationScpIp.isEmpty()) ? serviceSegregationScpIp : "127.0.0.200");
            writeContent = writeContent.replace("$$NRF-IP", (serviceSegregationNrfIp != null && !serviceSegregationNrfIp.isEmpty()) ? serviceSegregationNrfIp : "127.0.0.10");
            writeContent = writeContent.replace("\r\n", "\n");

            // Same slice rule as writeMME: one slice when both SST and SD are set, a log line when
            // both are empty, and nothing otherwise.
            StringBuilder nssf = new StringBuilder(writeContent);
            Integer slicesequence = 0;

            if (!mobilitySST.isEmpty() && !mobilitySD.isEmpty()) {
                slicesequence = addSlice(nssf, mobilitySST, mobilitySD, slicesequence);
            } else if (mobilitySST.isEmpty() && mobilitySD.isEmpty()) {
                logger.info("Please Check SST or SD Value under MOBILITY Section");
            }

            out.write(nssf.toString());
            logger.info("NSSF nssf.yaml configuration populated");
        } catch (Exception ex) {
            logger.error("Unable to read NSSF nssf.yaml configuration", ex);
        } finally {
            fileWriter.close();
        }

        fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/pcf.yaml");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/mobility/segratedservices/pcf.yaml");
            InputStream initialStream = resourceTemplate.getInputStream();
            final StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$PCF-IP", (serviceSegregationPcfIp != null && !serviceSegregationPcfIp.isEmpty()) ? serviceSegregationPcfIp : "127.0.0.13");
            writeContent = writeContent.replace("$$SCP-IP", (serviceSegregationScpIp != null && !serviceSegregationScpIp.isEmpty()) ? serviceSegregationScpIp : "127.0.0.200");
            writeContent = writeContent.replace("$$MONGO-IP", (serviceSegregationUpfIp != null && !serviceSegregationUpfIp.isEmpty()) ? serviceSegregationUpfIp : "localhost");
            writeContent = writeContent.replace("\r\n", "\n");
            out.write(writeContent);
            logger.info("PCF pcf.yaml configuration populated");
        } catch (Exception ex) {
            logger.error("Unable to read PCF pcf.yaml configuration", ex);
        } finally {
            fileWriter.close();
        }

        fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/pcrf.yaml");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/mobility/segratedservices/pcrf.yaml");
            InputStream initialStream = resourceTemplate.getInputStream();
            final StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$MONGO-IP", (serviceSegregationUpfIp != null && !serviceSegregationUpfIp.isEmpty()) ? serviceSegregationUpfIp : "localhost");
            writeContent = writeContent.replace("\r\n", "\n");
            out.write(writeContent);
            logger.info("PCRF pcrf.yaml configuration populated");
        } catch (Exception ex) {
            logger.error("Unable to read PCRF pcrf.yaml configuration", ex);
        } finally {
            fileWriter.close();
        }

        fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/pcrf.conf");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/mobility/segratedservices/pcrf.conf");
            InputStream initialStream = resourceTemplate.getInputStream();
            final StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$PCRF-IP", (serviceSegregationPcrfIp != null && !serviceSegregationPcrfIp.isEmpty()) ? serviceSegregationPcrfIp : "127.0.0.9");
            writeContent = writeContent.replace("$$SMF-IP", (serviceSegregationSmfIp != null && !serviceSegregationSmfIp.isEmpty()) ? serviceSegregationSmfIp : "127.0.0.4");
            // The P-CSCF address still comes from the CSCF record, not from the segregated range.
            writeContent = writeContent.replace("$$PCSCF-IP", (cscf.getIpPCSCF() != null && !cscf.getIpPCSCF().isEmpty()) ? cscf.getIpPCSCF() : "127.0.0.2");

            writeContent = writeContent.replace("$$MCC", (mobilityMCC != null && !mobilityMCC.isEmpty()) ? mobilityMCC : "001");
            writeContent = writeContent.replace("$$MNC", (mobilityMNC != null && !mobilityMNC.isEmpty()) ? mobilityMNC : "001");
            writeContent = writeContent.replace("\r\n", "\n");
            out.write(writeContent);
            logger.info("PCRF pcrf.conf configuration populated");
        }
        catch (Exception ex) {
            logger.error("Unable to read PCRF pcrf.conf configuration", ex);
        }
        finally {
            fileWriter.close();
        }

        fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/scp.yaml");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/mobility/segratedservices/scp.yaml");
            InputStream initialStream = resourceTemplate.getInputStream();
            final StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$SCP-IP", (serviceSegregationScpIp != null && !serviceSegregationScpIp.isEmpty()) ? serviceSegregationScpIp : "127.0.0.200");
            writeContent = writeContent.replace("$$NRF-IP", (serviceSegregationNrfIp != null && !serviceSegregationNrfIp.isEmpty()) ? serviceSegregationNrfIp : "127.0.0.10");
            writeContent = writeContent.replace("\r\n", "\n");
            out.write(writeContent);
            logger.info("SCP scp.yaml configuration populated");
        }
        catch (Exception ex) {
            logger.error("Unable to read SCP scp.yaml configuration", ex);
        }
        finally {
            fileWriter.close();
        }

        fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/sgwc.yaml");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/mobility/segratedservices/sgwc.yaml");
            InputStream initialStream = resourceTemplate.getInputStream();
            final StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$SGWC-IP", (serviceSegregationSgwcIp != null && !serviceSegregationSgwcIp.isEmpty()) ? serviceSegregationSgwcIp : "127.0.0.3");
            writeContent = writeContent.replace("$$SGWU-IP", (serviceSegregationSgwuIp != null && !serviceSegregationSgwuIp.isEmpty()) ? serviceSegregationSgwuIp : "127.0.0.6");
            writeContent = writeContent.replace("\r\n", "\n");
            out.write(writeContent);
            logger.info("SGWC sgwc.yaml configuration populated");
        }
        catch (Exception ex) {
            logger.error("Unable to read SGWC sgwc.yaml configuration", ex);
        }
        finally {
            fileWriter.close();
        }

        fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/sgwu.yaml");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/mobility/segratedservices/sgwu.yaml");
            InputStream initialStream = resourceTemplate.getInputStream();
            final StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$SGWU-NETWORK-IP", (serviceSegregationSgwuNetworkIp != null && !serviceSegregationSgwuNetworkIp.isEmpty()) ? serviceSegregationSgwuNetworkIp : "127.0.0.6");
            writeContent = writeContent.replace("$$SGWU-IP", (serviceSegregationSgwuIp != null && !serviceSegregationSgwuIp.isEmpty()) ? serviceSegregationSgwuIp : "127.0.0.6");
            writeContent = writeContent.replace("\r\n", "\n");
            out.write(writeContent);
            logger.info("SGWU sgwu.yaml configuration populated");
        }
        catch (Exception ex) {
            logger.error("Unable to read SGWU sgwu.yaml configuration", ex);
        }
        finally {
            fileWriter.close();
        }

        fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/smf.yaml");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/mobility/segratedservices/smf.yaml");
            InputStream initialStream = resourceTemplate.getInputStream();
            final StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$SMF-IP", (serviceSegregationSmfIp != null && !serviceSegregationSmfIp.isEmpty()) ? serviceSegregationSmfIp : "127.0.0.4");
            writeContent = writeContent.replace("$$SCP-IP", (serviceSegregationScpIp != null && !serviceSegregationScpIp.isEmpty()) ? serviceSegregationScpIp : "127.0.0.200");
            writeContent = writeContent.replace("$$UPF-IP", (serviceSegregationUpfIp != null && !serviceSegregationUpfIp.isEmpty()) ? serviceSegregationUpfIp : "127.0.0.7");
            writeContent = writeContent.replace("$$DNS-IP", (cscf.getIpDNS() != null && !cscf.getIpDNS().isEmpty()) ? cscf.getIpDNS() : "127.0.0.4");
            writeContent = writeContent.replace("$$PCSCF-IP", (cscf.getIpPCSCF() != null && !cscf.getIpPCSCF().isEmpty()) ? cscf.getIpPCSCF() : "127.0.0.4");
            writeContent = writeContent.replace("\r\n", "\n");
            out.write(writeContent);
            logger.info("SMF smf.yaml configuration populated");
        }
        catch (Exception ex) {
            logger.error("Unable to read SMF smf.yaml configuration", ex);
        }
        finally {
            fileWriter.close();
        }

        fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/smf.conf");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/mobility/segratedservices/smf.conf");
            InputStream initialStream = resourceTemplate.getInputStream();
            final StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$SMF-IP", (serviceSegregationSmfIp != null && !serviceSegregationSmfIp.isEmpty()) ? serviceSegregationSmfIp : "127.0.0.4");
            writeContent = writeContent.replace("$$PCRF-IP", (serviceSegregationPcrfIp != null && !serviceSegregationPcrfIp.isEmpty()) ? serviceSegregationPcrfIp : "127.0.0.9");
            writeContent = writeContent.replace("$$MCC", (mobilityMCC != null && !mobilityMCC.isEmpty()) ? mobilityMCC : "001");
            writeContent = writeContent.replace("$$MNC", (mobilityMNC != null && !mobilityMNC.isEmpty()) ? mobilityMNC : "001");
            writeContent = writeContent.replace("\r\n", "\n");
            out.write(writeContent);
            logger.info("SMF smf.conf configuration populated");
        }
        catch (Exception ex) {
            logger.error("Unable to read SMF smf.conf configuration", ex);
        }
        finally {
            fileWriter.close();
        }

        fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/udm.yaml");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/mobility/segratedservices/udm.yaml");
            InputStream initialStream = resourceTemplate.getInputStream();
            final StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$UDM-IP", (serviceSegregationUdmIp != null && !serviceSegregationUdmIp.isEmpty()) ? serviceSegregationUdmIp : "127.0.0.12");
            writeContent = writeContent.replace("$$SCP-IP", (serviceSegregationScpIp != null && !serviceSegregationScpIp.isEmpty()) ? serviceSegregationScpIp : "127.0.0.200");
            writeContent = writeContent.replace("\r\n", "\n");
            out.write(writeContent);
            logger.info("UDM udm.yaml configuration populated");
        }
        catch (Exception ex) {
            logger.error("Unable to read UDM udm.yaml configuration", ex);
        }
        finally {
            fileWriter.close();
        }

        fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/udr.yaml");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/mobility/segratedservices/udr.yaml");
            InputStream initialStream = resourceTemplate.getInputStream();
            final StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$UDR-IP", (serviceSegregationUdrIp != null && !serviceSegregationUdrIp.isEmpty()) ? serviceSegregationUdrIp : "127.0.0.20");
            writeContent = writeContent.replace("$$SCP-IP", (serviceSegregationScpIp != null && !serviceSegregationScpIp.isEmpty()) ? serviceSegregationScpIp : "127.0.0.200");
            writeContent = writeContent.replace("$$MONGO-IP", (serviceSegregationUpfIp != null && !serviceSegregationUpfIp.isEmpty()) ? serviceSegregationUpfIp : "localhost");
            writeContent = writeContent.replace("\r\n", "\n");
            out.write(writeContent);
            logger.info("UDR udr.yaml configuration populated");
        }
        catch (Exception ex) {
            logger.error("Unable to read UDR udr.yaml configuration", ex);
        }
        finally {
            fileWriter.close();
        }

        fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/upf.yaml");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/mobility/segratedservices/upf.yaml");
            InputStream initialStream = resourceTemplate.getInputStream();
            final StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            // UPF, like AMF, MME and SGW-U, has both a network-range address and a service-range
            // address.
            writeContent = writeContent.replace("$$UPF-NETWORK-IP", (serviceSegregationUpfNetworkIp != null && !serviceSegregationUpfNetworkIp.isEmpty()) ? serviceSegregationUpfNetworkIp : "127.0.0.7");
            writeContent = writeContent.replace("$$UPF-IP", (serviceSegregationUpfIp != null && !serviceSegregationUpfIp.isEmpty()) ? serviceSegregationUpfIp : "127.0.0.7");
            writeContent = writeContent.replace("\r\n", "\n");
            out.write(writeContent);
            logger.info("UPF upf.yaml configuration populated");
        }
        catch (Exception ex) {
            logger.error("Unable to read UPF upf.yaml configuration", ex);
        }
        finally {
            fileWriter.close();
        }

        fileWriter = new FileWriter(rootFolder + "/etc/mongod.conf");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/mobility/segratedservices/mongo_file/mongod.conf");
            InputStream initialStream = resourceTemplate.getInputStream();
            final StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$MONGO-IP", (serviceSegregationUpfIp != null && !serviceSegregationUpfIp.isEmpty()) ? serviceSegregationUpfIp : "localhost");
            writeContent = writeContent.replace("\r\n", "\n");
            out.write(writeContent);
            logger.info("UPF upf.yaml configuration populated");
        }
        catch (Exception ex) {
            logger.error("Unable to read UPF upf.yaml configuration", ex);
        }
        finally {
            fileWriter.close();
        }

        // The route script gets every service address and the three external network addresses.
        // The starting IP and prefix describe the service network itself.
        fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/scripts/servicesegrationRoute.sh");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/mobility/segratedservices/scripts/servicesegrationRoute.sh");
            InputStream initialStream = resourceTemplate.getInputStream();
            final StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent
                    .replace("$$SERVICE-STARTING-IP", (serviceSegregationStartingIp != null && !serviceSegregationStartingIp.isEmpty()) ? serviceSegregationStartingIp : "127.0.0.1")
                    .replace("$$SERVICE-SUBNET", (serviceSegregationServiceCidr != null && !serviceSegregationServiceCidr.isEmpty()) ? serviceSegregationServiceCidr : "24")
                    .replace("$$AMF-IP", (serviceSegregationAmfIp != null && !serviceSegregationAmfIp.isEmpty()) ? serviceSegregationAmfIp : "127.0.0.5")
                    .replace("$$AUSF-IP", (serviceSegregationAusfIp != null && !serviceSegregationAusfIp.isEmpty()) ? serviceSegregationAusfIp : "127.0.0.11")
                    .replace("$$BSF-IP", (serviceSegregationBsfIp != null && !serviceSegregationBsfIp.isEmpty()) ? serviceSegregationBsfIp : "127.0.0.15")
                    .replace("$$HSS-IP", (serviceSegregationHssIp != null && !serviceSegregationHssIp.isEmpty()) ? serviceSegregationHssIp : "127.0.0.8")
                    .replace("$$MME-IP", (serviceSegregationMmeIp != null && !serviceSegregationMmeIp.isEmpty()) ? serviceSegregationMmeIp : "127.0.0.2")
                    .replace("$$NRF-IP", (serviceSegregationNrfIp != null && !serviceSegregationNrfIp.isEmpty()) ? serviceSegregationNrfIp : "127.0.0.10")
                    .replace("$$NSSF-IP", (serviceSegregationNssfIp != null && !serviceSegregationNssfIp.isEmpty()) ? serviceSegregationNssfIp : "127.0.0.14")
                    .replace("$$PCF-IP", (serviceSegregationPcfIp != null && !serviceSegregationPcfIp.isEmpty()) ? serviceSegregationPcfIp : "127.0.0.13")
                    .replace("$$PCRF-IP", (serviceSegregationPcrfIp != null && !serviceSegregationPcrfIp.isEmpty()) ? serviceSegregationPcrfIp : "127.0.0.9")
                    .replace("$$SCP-IP", (serviceSegregationScpIp != null && !serviceSegregationScpIp.isEmpty()) ? serviceSegregationScpIp : "127.0.0.200")
                    .replace("$$SGWC-IP", (serviceSegregationSgwcIp != null && !serviceSegregationSgwcIp.isEmpty()) ? serviceSegregationSgwcIp : "127.0.0.3")
                    .replace("$$SGWU-IP", (serviceSegregationSgwuIp != null && !serviceSegregationSgwuIp.isEmpty()) ? serviceSegregationSgwuIp : "127.0.0.6")
                    .replace("$$SMF-IP", (serviceSegregationSmfIp != null && !serviceSegregationSmfIp.isEmpty()) ? serviceSegregationSmfIp : "127.0.0.4")
                    .replace("$$UDM-IP", (serviceSegregationUdmIp != null && !serviceSegregationUdmIp.isEmpty()) ? serviceSegregationUdmIp : "127.0.0.12")
                    .replace("$$UDR-IP", (serviceSegregationUdrIp != null && !serviceSegregationUdrIp.isEmpty()) ? serviceSegregationUdrIp : "127.0.0.20")
                    .replace("$$AMF-EXTERNAL-IP",(serviceSegregationAmfNetworkIp != null && !serviceSegregationAmfNetworkIp.isEmpty()) ? serviceSegregationAmfNetworkIp : "127.0.0.101")
                    .replace("$$MME-EXTERNAL-IP",(serviceSegregationMmeNetworkIp != null && !serviceSegregationMmeNetworkIp.isEmpty()) ? serviceSegregationMmeNetworkIp : "127.0.0.102")
                    .replace("$$SGWU-EXTERNAL-IP",(serviceSegregationSgwuNetworkIp != null && !serviceSegregationSgwuNetworkIp.isEmpty()) ? serviceSegregationSgwuNetworkIp : "127.0.0.103");
            writeContent = writeContent.replace("\r\n", "\n");
            out.write(writeContent);
            logger.info("servicesegrationRoute.sh script generated successfully.");
        }
        catch (Exception e) {
            logger.error("Error generating servicesegrationRoute.sh", e);
        }
        finally {
            fileWriter.close();
        }

        // The systemd unit is copied with no placeholders, only line-end changes.
        fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/systemd/coral5gs-servicesegrationroute.service");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/mobility/segratedservices/systemd/coral5gs-servicesegrationroute.service");
            InputStream initialStream = resourceTemplate.getInputStream();
            final StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("\r\n", "\n");
            out.write(writeContent);
            logger.info("coral5gs-servicesegrationroute.service systemd unit populated from template");
        }
        catch (Exception e) {
            logger.error("Unable to read coral5gs-servicesegrationroute.service template", e);
        }
        finally {
            fileWriter.close();
        }

        fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/applications/nef/nef");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/mobility/segratedservices/5gapplications/nef");
            InputStream initialStream = resourceTemplate.getInputStream();
            final StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$SCP-IP", (serviceSegregationScpIp != null && !serviceSegregationScpIp.isEmpty()) ? serviceSegregationScpIp : "127.0.0.200");
            writeContent = writeContent.replace("$$PCF-IP", (serviceSegregationPcfIp != null && !serviceSegregationPcfIp.isEmpty()) ? serviceSegregationPcfIp : "127.0.0.13");
            writeContent = writeContent.replace("$$UPF-NETWORK-IP", (serviceSegregationUpfNetworkIp != null && !serviceSegregationUpfNetworkIp.isEmpty()) ? serviceSegregationUpfNetworkIp : "127.0.0.1");

            writeContent = writeContent.replace("\r\n", "\n");
            out.write(writeContent);
            logger.info("NEF application configuration populated from template");
        } catch (Exception e) {
            logger.error("Unable to read NEF application configuration template", e);
        }finally {
            fileWriter.close();
        }

        fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/applications/nwdaf/nwdaf");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/mobility/segratedservices/5gapplications/nwdaf");
            InputStream initialStream = resourceTemplate.getInputStream();
            final StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$SCP-IP", (serviceSegregationScpIp != null && !serviceSegregationScpIp.isEmpty()) ? serviceSegregationScpIp : "127.0.0.200");
            writeContent = writeContent.replace("$$PCF-IP", (serviceSegregationPcfIp != null && !serviceSegregationPcfIp.isEmpty()) ? serviceSegregationPcfIp : "127.0.0.13");
            writeContent = writeContent.replace("$$AMF-IP", (serviceSegregationAmfIp != null && !serviceSegregationAmfIp.isEmpty()) ? serviceSegregationAmfIp : "127.0.0.5");
            writeContent = writeContent.replace("$$UPF-IP", (serviceSegregationUpfIp != null && !serviceSegregationUpfIp.isEmpty()) ? serviceSegregationUpfIp : "127.0.0.7");
            writeContent = writeContent.replace("$$SMF-IP", (serviceSegregationSmfIp != null && !serviceSegregationSmfIp.isEmpty()) ? serviceSegregationSmfIp : "127.0.0.4");
            writeContent = writeContent.replace("$$UPF-NETWORK-IP", (serviceSegregationUpfNetworkIp != null && !serviceSegregationUpfNetworkIp.isEmpty()) ? serviceSegregationUpfNetworkIp : "127.0.0.1");
            writeContent = writeContent.replace("\r\n", "\n");
            out.write(writeContent);
            logger.info("NWDAF application configuration populated from template");
        } catch (Exception e) {
            logger.error("Unable to read NWDAF application configuration template", e);
        }
        finally {
            fileWriter.close();
        }

        // Runs the route script from rootFolder, links the unit into the root's systemd folder and
        // enables it with the systemctl under rootFolder/bin. The link target is an absolute path,
        // so it resolves against the live system.
        ConfigApplication.executeCommand(rootFolder + "/opt/coral5gs/scripts/servicesegrationRoute.sh");
        ConfigApplication.executeCommand("ln", "-sfn", "/opt/coral5gs/systemd/coral5gs-servicesegrationroute.service", rootFolder + "/lib/systemd/system/coral5gs-servicesegrationroute.service");
        ConfigApplication.executeCommand(rootFolder + "/bin/systemctl", "enable", "coral5gs-servicesegrationroute.service");
    }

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
		// Copies the MariaDB server config with only line-end normalisation; nothing in it depends
		// on the CSCF or the INI.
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
		// MNC and MCC are inserted unquoted. The quotes around the P-CSCF value are part of the
		// argument, not the pattern, so MessageFormat passes them through unchanged. An inner
		// quote becomes '\'' so the shell still sees one word: a'b turns into 'a'\''b'.
		executeCommand(command);

		// The pattern has no placeholders, so format returns it unchanged and ignores the extra
		// argument.
		String commandMakeCerts = MessageFormat.format("/opt/coral5gs/scripts/make_certs.sh /opt/coral5gs/etc/coral5gs/tls", "");
		executeCommand(commandMakeCerts);
	}

	/**
	 * Execute command
	 * 
	 * @return StringBuilder
	 */
	public StringBuilder executeCommand(String command) {
		// Runs the command through bash -c and returns its standard output, skipping blank lines
		// and ending each kept line with a newline. It returns as soon as standard output closes
		// and does not read the exit code or standard error. Any exception is logged, and the
		// output gathered so far is returned.
		ProcessBuilder processBuilder = new ProcessBuilder();
		logger.info(command);
		StringBuilder output = new StringBuilder();
		processBuilder.command("bash", "-c", command);
		try {
			Process process = processBuilder.start();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = reader.readLine()) != null) {
					if (!line.trim().isEmpty()) {
						output.append(line + "\n");
					}
				}
			}
			String message = String.format("%s : Executed", command);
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
		// bash -c lets callers pass a whole command line, with pipes and quoting, as one string.
		// executeSystemCommand logs exactly these three elements.
		return new String[] { "/bin/bash", "-c", cmd };
	}

	/**
	 * Get Local Host Name
	 * 
	 * @return String
	 */
	private String getHostName() {
		// Runs hostname and removes every character that is not a letter or digit, including the
		// trailing newline, so rlu-01 becomes rlu01. On failure it returns an empty string, which
		// makes main stop.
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
		// The \A delimiter matches only at the start of the input, so next returns the whole
		// output as one token; empty output gives an empty string. Runtime.exec with a single
		// string splits it on whitespace and runs it without a shell.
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
		// Enables or disables each mobile-core, IMS and edge unit in turn with systemctl. A
		// failing unit does not stop the loop; its output is only logged.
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
		// The first list follows the flag, but the second is always disabled on the host. Those
		// are the same fifteen network-function units that linkCoreServicesInContainers enables
		// inside their containers, so the host leaves them to the containers.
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
		// main enables this group in all three managed node modes.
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
		// Only PBX-HSB enables this unit; CNPN and PBX disable it.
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
		// Enabled for PBX and PBX-HSB, disabled for CNPN.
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
		// Upper-cases only the first character, so amf gives Amf, as the reflective field names
		// and the log verbs need. An empty string throws StringIndexOutOfBoundsException.
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

    /**
     * Calculate the network address from a CIDR like "192.168.1.10/25"
     */
    public static String calculateNetworkAddress(String ipWithCidr) throws UnknownHostException {
        String[] parts = ipWithCidr.split("/");
        String ipStr = parts[0];
        int prefix = Integer.parseInt(parts[1]);

        byte[] ip = InetAddress.getByName(ipStr).getAddress();
        int mask = 0xFFFFFFFF << (32 - prefix);
        int ipInt = ((ip[0] & 0xFF) << 24) | ((ip[1] & 0xFF) << 16) | ((ip[2] & 0xFF) << 8) | (ip[3] & 0xFF);
        int network = ipInt & mask;

        return String.format("%d.%d.%d.%d",
                (network >> 24) & 0xFF,
                (network >> 16) & 0xFF,
                (network >> 8) & 0xFF,
                network & 0xFF);
    }

    /**
     * Start 5GS containers using docker run
     */
    public void start5gsContainersWithDockerRun(List<String> modules) {
        // Starts one detached container per module, named after the module, on the Docker network
        // service-segregation, which must already exist. Each container gets the module's service
        // address, runs privileged with systemd as init, mounts the host's /opt/coral5gs at the
        // same path, and uses restart=always. Modules with no matching field or an empty address
        // are skipped.
        logger.info("Starting 5GS containers using docker run...");

        for (String module : modules) {
            String fieldName = "serviceSegregation" + capitalize(module) + "Ip";
            String ipAddress = "";

            try {
                Field field = this.getClass().getDeclaredField(fieldName);
                field.setAccessible(true);
                ipAddress = (String) field.get(this);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                logger.warn("IP address for {} not found in instance variables.", module, e);
                continue;
            }

            // The container name equals the module name; that is how the later docker exec calls
            // find it.
            if (ipAddress != null && !ipAddress.isEmpty()) {
                String command = String.format(
                        "docker run -d -it --name %s --network service-segregation --ip %s " +
                                "--cap-add=NET_ADMIN --sysctl net.ipv4.ip_forward=1 --privileged " +
                                "--cgroupns=host --tmpfs /run --tmpfs /run/lock --tmpfs /tmp " +
                                "-v /sys/fs/cgroup:/sys/fs/cgroup:rw -v /opt/coral5gs:/opt/coral5gs " +
                                "--restart=always service-segregation:latest /sbin/init",
                        module, ipAddress
                );

                logger.info("Running container for module {} with command:\n{}", module, command);
                StringBuilder result = executeCommand(command);
                logger.info("Output for {}:\n{}", module, result);
            } else {
                logger.warn("Skipping {}: No IP defined.", module);
            }
        }
    }

    /**
     * Generate assignip.sh scripts for multiple modules using FileWriter
     */
    public void generateAssignIpScripts(String rootFolder) {
        // Writes the assign script for each of amf, mme and sgwu with the module's network address
        // (localhost when it is empty) and a fixed prefix of 24, then marks each script
        // executable. Failures are handled per module, so one bad module does not stop the others.
        String[] modules = {"amf", "mme", "sgwu"};

        for (String module : modules) {
            String fieldName = "serviceSegregation" + capitalize(module) + "NetworkIp";
            String ipAddress = "localhost";  // Default fallback

            try {
                Field field = this.getClass().getDeclaredField(fieldName);
                field.setAccessible(true);
                String ip = (String) field.get(this);
                if (ip != null && !ip.isEmpty()) {
                    ipAddress = ip;
                }
            } catch (Exception e) {
                logger.warn("Could not resolve Network IP for {}. Using localhost as fallback.", module, e);
            }

            String outputPath = rootFolder + "/opt/coral5gs/scripts/coral5gs-assign" + module + "ip.sh";
            String resourcePath = "/mobility/segratedservices/scripts/assignip.sh";
            FileWriter fileWriter = null;

            try {
                fileWriter = new FileWriter(outputPath);
                try (BufferedWriter out = new BufferedWriter(fileWriter)) {
                    Resource resourceTemplate = new ClassPathResource(resourcePath);
                    InputStream initialStream = resourceTemplate.getInputStream();

                    StringWriter writer = new StringWriter();
                    IOUtils.copy(initialStream, writer, Charset.defaultCharset());
                    String writeContent = writer.toString();

                    writeContent = writeContent.replace("$$MODULENETWORKIP", ipAddress != null && !ipAddress.isEmpty() ? ipAddress : "127.0.0.1");
                    writeContent = writeContent.replace("$$MODULENETWORKSUBNETMASK", "24");
                    writeContent = writeContent.replace("\r\n", "\n");

                    out.write(writeContent);
                    logger.info("Generated assignip.sh for {} at {}", module, outputPath);
                }

                // The try block above has already closed the writer. setExecutable returns false,
                // without throwing, when it cannot change the mode.
                File scriptFile = new File(outputPath);
                if (!scriptFile.setExecutable(true)) {
                    logger.warn("Failed to make script {} executable", outputPath);
                }

            } catch (Exception e) {
                logger.error("Failed to generate assignip.sh for module: {}", module, e);
            } finally {
                try {
                    if (fileWriter != null) fileWriter.close();
                } catch (IOException e) {
                    logger.warn("Failed to close file writer for module: {}", module, e);
                }
            }
        }
    }

    /**
     * Generate assignip service for multiple modules using FileWriter
     */
    public void generateAssignIpSystemdScripts(String rootFolder) {
        // Writes one assign-ip unit per module from a shared template, with $$MODULE replaced,
        // into the root's unit folder. When rootFolder is empty, the containers see these files
        // through the /opt/coral5gs mount that start5gsContainersWithDockerRun sets up.
        String[] modules = {"amf", "mme", "sgwu"};
        String resourcePath = "/mobility/segratedservices/systemd/coral5gsassignip.service";

        for (String module : modules) {
            String serviceFilePath = rootFolder + "/opt/coral5gs/systemd/coral5gs-assign" + module + "ip.service";

            try (InputStream inputStream = new ClassPathResource(resourcePath).getInputStream();
                 StringWriter stringWriter = new StringWriter()) {

                IOUtils.copy(inputStream, stringWriter, Charset.defaultCharset());

                String serviceContent = stringWriter.toString()
                        .replace("$$MODULE", module)
                        .replace("\r\n", "\n");

                try (BufferedWriter writer = new BufferedWriter(new FileWriter(serviceFilePath))) {
                    writer.write(serviceContent);
                    logger.info("Generated systemd service file for module: {} at {}", module, serviceFilePath);
                }

            } catch (Exception e) {
                logger.error("Failed to generate systemd service for module: {}", module, e);
            }
        }
    }

    /**
     * Link systemd service files inside Docker containers using symbolic links
     */
    public void linkCoreServicesInContainers(List<String> modules) {
        // For each module, links its network-function unit from the mounted folder into the
        // container's systemd folder and enables it there, using the module name as the container
        // name. ln -sfn replaces an existing link, so running it again updates the link instead of
        // failing.
        logger.info("Linking Core systemd services inside containers using symbolic links...");

        for (String module : modules) {
            String containerName = module;
            String srcServiceFile = "/opt/coral5gs/systemd/coral5gs-" + module + "d.service";
            String targetServiceFile = "/lib/systemd/system/coral5gs-" + module + "d.service";

            try {
                // Create the symbolic link inside the container
                String symlinkCommand = String.format("docker exec %s ln -sfn %s %s",
                        containerName, srcServiceFile, targetServiceFile);
                executeCommand(symlinkCommand);
                logger.info("Linked service in {}: {} \u2192 {}", containerName, srcServiceFile, targetServiceFile);

                // Enable the service inside the container
                String enableCommand = String.format("docker exec %s systemctl enable coral5gs-%sd.service",
                        containerName, module);
                executeCommand(enableCommand);
                logger.info("Enabled service in {}: coral5gs-{}d.service", containerName, module);

            } catch (Exception e) {
                logger.error("Failed to link systemd service for module: {}", module, e);
            }
        }
    }

    /**
     * Link systemd service files inside Docker containers using symbolic links
     */
    public void linkAssignIpServicesInsideContainers(List<String> modules) {
        // Same linking for the assign-ip units of amf, mme and sgwu.
        // generateAssignIpSystemdScripts must have written the units, and the containers must
        // already be running.
        logger.info("Linking assign-ip systemd services inside containers...");

        for (String module : modules) {
            String containerName = module;
            String serviceFileName = "coral5gs-assign" + module + "ip.service";
            String sourcePath = "/opt/coral5gs/systemd/" + serviceFileName;
            String targetPath = "/lib/systemd/system/" + serviceFileName;

            try {
                // Link the assign-ip service created by generateAssignIpSystemdScripts
                String command = String.format("docker exec %s ln -sfn %s %s",
                        containerName, sourcePath, targetPath);

                logger.info("Linking assign-ip service for {}: {} \u2192 {}", module, sourcePath, targetPath);
                executeCommand(command);
                // Enable the assign-ip service
                String enableAssignIpCommand = String.format("docker exec %s systemctl enable coral5gs-assign%sip.service",
                        containerName,module);
                executeCommand(enableAssignIpCommand);
                logger.info("Enabled assign-ip service in {}: coral5gs-assign{}ip.service", containerName,module);

            } catch (Exception e) {
                logger.error("Failed to link assign-ip service for {} inside container", module, e);
            }
        }
    }
}
