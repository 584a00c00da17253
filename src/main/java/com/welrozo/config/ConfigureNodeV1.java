/*
 * Builds one node's configuration from a cluster INI file. `main` resolves the host name, either
 * by an SNMP walk or from an override argument, then reads the file through ini4j as
 * `Preferences`. It then rebuilds node, profile-mapping and RLU tables in a local PostgreSQL
 * database and fills classpath templates by replacing `$$` placeholders, writing the results under
 * a root folder. Most steps pass data through instance fields instead of return values:
 * `initDefaults`, `generateNodes` and `updateHAConfiguration` fill fields that later writers read.
 * Because of this, the call order in `main` must be kept, and values such as `haConfig` or
 * `sbcListen` accumulate across repeated `main` calls on the same bean. The optional CSCF mode-2,
 * single-IP and Docker steps run last and overwrite or extend files that earlier steps wrote.
 */
package com.welrozo.config;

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
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.prefs.Preferences;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ini4j.Ini;
import org.ini4j.IniPreferences;
import org.ini4j.Profile;
import org.snmp4j.CommunityTarget;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.info.BuildProperties;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.stereotype.Component;

@Component
public class ConfigureNodeV1 {

    /**
     * Injected build metadata, used only to print the version in the start and finish log lines.
     * When it is null, `main` prints "Debug" instead.
     */
    @Autowired
    BuildProperties buildProperties;
    /**
     * Section and key names looked up in the INI file. `CLUSTER` holds cluster-wide keys, and each
     * host has its own section named after its host name.
     */
    static final String CLUSTER_STRING = "CLUSTER";
    private final String HOSTIP0_STRING = "HOSTIP0";
    private final String HOSTIP1_STRING = "HOSTIP1";
    private final String RLUVIP_STRING = "RLUVIP";
    private final String ROUTERID_STRING = "ROUTERID";
    private final String DOMAIN_STRING = "DOMAIN";
    private final String BILLING_STRING = "BILLING";
    /**
     * Template tokens replaced with plain `String.replace`, so every occurrence in a template is
     * substituted, not just the first.
     */
    private final String PLACE_HOLDER_HOST0 = "$$HOST0";
    private final String PLACE_HOLDER_VIP = "$$VIP";
    private final String PLACE_HOLDER_DOMAIN = "$$DOMAIN";
    /**
     * Fallback used whenever the CLUSTER section has no DOMAIN value. `writeApacheConfiguration`
     * compares against it to decide whether a single node has a custom domain.
     */
    private final String DEFAULT_DOMAIN = "sbc.voiceswitch.example";

    private final Logger logger = LogManager.getLogger(ConfigureNodeV1.class);
    /**
     * Connection settings are applied in `main`, and `dbCommands` stays null until then. Every
     * method that issues SQL therefore depends on `main` having run first.
     */
    private final DriverManagerDataSource dataSource = new DriverManagerDataSource();
    private JdbcTemplate dbCommands;
    /**
     * Both set in `generateNodes` for this host only. `writePropertyFiles` uses the billing IP to
     * build billing URLs, and the server code becomes the `servercode` property and selects rows
     * in `updateHAConfiguration`.
     */
    private String billingServerIP = "";
    private String hostServerCode = "";
    /**
     * Server code of this host's billing companion row, for example "s11" for Node1. It stays
     * empty when this host has no BILLING=Y flag, and the billing and UC writers insert it as is.
     */
    private String billingServerCode = "";
    /**
     * Newline-separated dmq notification lines for peers in the same GROUP. `generateNodes`
     * appends to it and `writeSBCConfiguration` puts it in place of `$$NODES`.
     */
    private String haConfig = "";
    private String domainName = "";
    /**
     * Port strings with fixed defaults, finalised in `initDefaults` before any template is
     * written.
     */
    private String usersSIPServerPort = "";
    private String usersSIPServerPortTLS = "";
    private String gatewaySIPServerPort = "";
    private String gatewaySIPServerPortTLS = "";
    private String usersSBCPort = "";
    private String usersSBCPortTLS = "";
    /**
     * ETH0 addresses of the other nodes that share this host's RLUVIP, one per line. It becomes
     * `$$ALLNODES` in keepalived.conf.
     */
    private String allNodeIPs = "";
    private String subNet = "";
    /**
     * Number of NodeN entries in the CLUSTER section. Above 1 it enables the HA parts of the SBC
     * template and the command-sync service; exactly 1 triggers the single-IP step.
     */
    private Integer nodeCount = 0;
    /**
     * Sorted virtual IPs of this host, made from RLUVIP, RLUVIPSIPSERVER and EXTRAIP. It drives
     * the keepalived address labels and the SBC listen and media interface lists.
     */
    private String[] allIPS;
    /**
     * Parsed INI kept so `writePropertyFiles` can count the entries of the PUBLICIP section, which
     * the `Preferences` view does not expose directly.
     */
    private Ini ini;
    private String presenceServerIP = "";
    private String presenceServerPort = "";
    private String publishIP = "";
    private String publishPort = "";
    /**
     * Number of CSCF-N sections. Any positive value, together with deployment mode 2, enables the
     * CSCF update steps in `main`.
     */
    private int CSCF = 0;
    /**
     * Filled by `updateHAConfiguration` and written out later. `sbcListen`, `mediaServer` and
     * `rluSIPServer` go to their own files in `updateCSCFConfiguration`, and `virtualHost` goes
     * into the Apache site file.
     */
    private String sbcListen = "";
    private String mediaServer = "";
    private String rluSIPServer = "";
    private String virtualHost = "";
    /**
     * This host's HOSTIP0 and HOSTIP1. The CSCF rtpengine file and the keepalived host-address
     * check choose between them by node type.
     */
    private String hostIPETH0 = "";
    private String hostIPETH1 = "";

    //deployment mode of this server; 2 when not configured.
    private int deploymentMode = 0;
    /**
     * Node type from the host's "Type" key, "PABX" when absent or blank. The value "MSF" switches
     * several templates and address choices.
     */
    private String nodeType = "";
    /**
     * This host's RLU details from its own section, set by `LoadOwnDetails`. `myMsfIP` and
     * `myMsfSGWIP` serve as fallbacks for CSCF sections that leave MSF-IP or MSF-SGW-IP blank.
     */
    private String myRouterId = "";
    private String mySGWIP = "";
    private String myMsfIP = "";
    private String myMsfSGWIP = "";
    private String myRluCode = "";
    /**
     * CLUSTER "Disabled" value. Only 1 stops `main` before any file or database write.
     */
    private int isDisabled = 0;

    //load own [router id, sgw ip, msf ip, msf sgw ip, rlu code] details.
    private void LoadOwnDetails(String hostName, Preferences configuration) {
        // Any exception, for example a non-numeric Nodes or Disabled value, is logged and
        // swallowed. The fields then keep whatever was already set, and `main` goes on.
        try {
            // An empty name returns at once. `main` has already rejected null and empty names, so
            // this guard matters only for other callers.
            if (hostName.isEmpty()) {
                logger.info("Invalid or no host name provided.");
                return;
            }

            // `nodeCount` is set here and set again in `generateNodes` from the same key.
            nodeCount = Integer.parseInt(configuration.node(CLUSTER_STRING).get("Nodes", "0"));
            isDisabled = Integer.parseInt(configuration.node(CLUSTER_STRING).get("Disabled", "0"));
            
            for (int i = 0; i < nodeCount; i++) {
                // Cluster entries are named Node1 to NodeN, so index 0 looks up "Node1". If the
                // host name appears under several keys, the last match overwrites the earlier
                // values.
                String nodeName = configuration.node(CLUSTER_STRING).get(MessageFormat.format("Node{0}", i + 1), "");
                if (nodeName.equals(hostName)) {
                    myRouterId = configuration.node(nodeName).get("ROUTER-ID", "");
                    mySGWIP = configuration.node(nodeName).get("SGW-IP", "");
                    myMsfIP = configuration.node(nodeName).get("MSF-IP", "");
                    myMsfSGWIP = configuration.node(nodeName).get("MSF-SGW-IP", "");
                    // RLU codes are lowercased and trimmed everywhere they are read, so that they
                    // compare equal to the codes stored by `generateNodes` and
                    // `updateNodeConfiguration`.
                    myRluCode = configuration.node(nodeName).get("RLUCODE", "").toLowerCase().trim();
                    
                    String message = MessageFormat.format("My myRouterId : {0}, mySGWIP : {1}, myMsfIP : {2}, myMsfSGWIP : {3}", myRouterId, mySGWIP, myMsfIP, myMsfSGWIP);
                    logger.info(message);
                }
            }
        } catch (Exception ex) {
            String message = MessageFormat.format("Error in LoadOwnDetails(). {0}", ex.getMessage());
            logger.error(message, ex);
        }
    }

    //Entry point for configuring this node.
    public void main(String[] args) {

        // includes configuration related to DB
        dataSource.setDriverClassName("org.postgresql.Driver");
        // Fixed local PostgreSQL database. Everything below that issues SQL, and the pg_dump and
        // psql shell commands, expects this same database on the loopback address.
        dataSource.setUrl("jdbc:postgresql://127.0.0.1:5432/switch");
        dataSource.setUsername("postgres");
        dataSource.setPassword("");

        // The only `JdbcTemplate`, built once per `main` call and shared by every database step.
        dbCommands = new JdbcTemplate(dataSource);

        DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
        String message = String.format("Started %s  ================ %s ==================", buildProperties == null ? "Debug" : buildProperties.getVersion(), LocalDateTime.now().format(dateFormat));
        logger.info(message);

        // Get Configuration File (including Nodes, Billing and Domain Details)
        String clusterConfiguration = args.length >= 1 ? args[0] : "/etc/default/coral";

        // IP address used to look up the host name
        String hostIP = args.length >= 2 ? args[1] : "127.0.0.1";

        // Root folder under which the configuration files are written
        String rootFolder = args.length >= 3 ? args[2] : "";

        // Only the exact value "Y" later runs `createDockerImages`. Any other value, including
        // "y", skips container handling.
        String manageDocker = args.length >= 4 ? args[3] : "Y";

        //Get Host Name
        String hostName = getHostName(hostIP);

        // Host name override
        if (args.length >= 5) {
            // The override also nests output under a folder named after the host. For example,
            // root "/out" and host "n1" give "/out/n1", so several hosts can be generated on one
            // machine.
            hostName = args[4];
            rootFolder = rootFolder + "/" + hostName;
        }

        // `getHostName` returns null when the walk succeeds but lacks the expected OID, and an
        // empty string when the walk throws an `IOException`. Both end the run here.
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
            // A missing or unreadable file raises an `IOException`, which the catch below logs.
            // The run then skips every step and goes straight to the finish log.
            ini = new Ini(new File(clusterConfiguration));

            // Each INI section becomes a child node, and `get` returns the supplied default only
            // when a key is absent. A key that is present but blank returns "".
            Preferences configuration = new IniPreferences(ini);

            //loads necessary values.
            LoadOwnDetails(hostName, configuration);

            // Checked right after `LoadOwnDetails` so that a disabled node changes neither files
            // nor database tables.
            if (isDisabled == 1) {
                logger.error("Disable flag is set, So can not proceed & exiting.");
                return;
            }
            
            // Every later writer depends on HOSTIP0 for this host, so a host without it stops here
            // before any table is truncated.
            if (configuration.node(hostName).get(HOSTIP0_STRING, "").isEmpty()) {
                message = String.format("ETH0 IP Not found in configuration file for host %s", hostName);
                logger.error(message);
                return;
            }

            // Must run before `generateNodes`, which reads `nodeType` to choose the dmq peer
            // address, and before every writer that uses the port and mode fields.
            initDefaults(configuration, hostName);

            //generate node related information's..
            generateNodes(configuration, rootFolder, hostName);

            //populate node related informations basis CSCF configuration.
            if (CSCF > 0 && deploymentMode == 2) {
                updateNodeConfiguration(configuration, rootFolder, hostName);
            }

            //write network settings unless disabled in the cluster configuration.
            if (!configuration.node(CLUSTER_STRING).get("WRITE_NETWORK_SETTINGS", "").equals("N")) {
                writeInterfaceConfiguration(configuration, rootFolder, hostName);
            }

            // `updateHAConfiguration` below opens the same keepalived.conf without append, so in
            // CSCF mode 2 its output replaces this one. It also fills `virtualHost`, which
            // `writeApacheConfiguration` needs later.
            writeHAConfiguration(configuration, rootFolder, hostName);

            if (CSCF > 0 && deploymentMode == 2) {
                updateHAConfiguration(configuration, rootFolder, hostName);
            }

            // The plain writers follow. `writeHostConfiguration` sets `domainName`, so it has to
            // run before the Apache, property, SBC, SIP server and UC writers that insert the
            // domain.
            writeDBConfiguration(configuration, rootFolder, hostName);

            writeHostConfiguration(configuration, rootFolder, hostName);

            writeApacheConfiguration(configuration, rootFolder, hostName);

            // Edits property files that must already exist under the root folder. It uses the
            // server code and billing IP from `generateNodes` and the domain from
            // `writeHostConfiguration`.
            writePropertyFiles(configuration, rootFolder, hostName);

            // Writes sbc-listen.cfg and rtpengine.conf. In CSCF mode 2, `updateCSCFConfiguration`
            // overwrites both files later.
            writeSBCConfiguration(configuration, rootFolder, hostName);

            writeSIPServerConfiguration(configuration, rootFolder, hostName);

            writeSIPGatewayConfigurations(configuration, rootFolder, hostName);

            writeNMSContainerConfiguration(configuration, rootFolder, hostName);

            writeBillingConfiguration(configuration, rootFolder, hostName);

            writeUCConfiguration(configuration, rootFolder, hostName);

            // Update CSCF Configuration.
            if (CSCF > 0 && deploymentMode == 2) {
                // Runs after `writeSBCConfiguration` so that its CSCF listen and rtpengine files
                // are the ones left on disk.
                updateCSCFConfiguration(configuration, rootFolder, hostName);
            }

            // Runs late on purpose. Its media server, RLU SIP server and interfaces files
            // overwrite those written above, and it deletes keepalived.conf.
            if (deploymentMode == 6 || nodeCount == 1) {
                updateSingleIPDeployment(configuration, rootFolder, hostName);
            }

            // Container import and start, route file, and reloading the billing database from the
            // /tmp dumps made by `generateNodes`.
            if (manageDocker.equals("Y")) {
                createDockerImages(configuration, rootFolder, hostName);
            }

            //Manage Services
            ManageServices();

        } catch (IOException e) {
            logger.error("Unable to read/write configuration", e);
        }

        message = String.format("Finished %s ================ %s ==================", buildProperties == null ? "Debug" : buildProperties.getVersion(), LocalDateTime.now().format(dateFormat));
        logger.info(message);
    }

    //Manage Services.
    private void ManageServices() {
        // Enables the command-sync systemd unit only for clusters of more than one node.
        // Single-node runs change no services.
        String message = "In manage Service method.";
        logger.info(message);

        if (nodeCount > 1) {
            message = "Enabling service coral-commandsync.service";
            logger.info(message);

            executeSystemCommand("systemctl enable coral-commandsync.service");
        }
    }

    /**
     * Runs one command line through bash and logs its standard output as a single string. Every
     * failure is logged at info level and none is rethrown, so callers cannot tell success from
     * failure.
     */
    public void executeSystemCommand(String cmd) {
        String line = "";
        StringBuilder output = new StringBuilder();
        String message = "";
        try {
            String[] finalCommand = readFullCommand(cmd);
            // `readFullCommand` always returns exactly three elements, so indexes 0 to 2 are in
            // range.
            message = String.format("Final Command -> %s %s %s", finalCommand[0], finalCommand[1], finalCommand[2]);
            logger.info(message);
            Process process = Runtime.getRuntime().exec(finalCommand);
            // Waits for the command to exit before reading any output.
            process.waitFor();

            BufferedReader buffer = new BufferedReader(new InputStreamReader(process.getInputStream()));

            while ((line = buffer.readLine()) != null) {
                // Lines are joined with no separator. For example, output "a" then "b" logs as
                // "ab".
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
            // Restores the interrupt flag that `waitFor` cleared, so code above can still see the
            // interrupt.
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            message = String.format("Error in executeSystemCommand. %s", ex.getMessage());
            logger.info(message);
        }
    }

    private String[] readFullCommand(String cmd) {
        // Wrapping the command in `bash -c` lets a single string use pipes, redirection and
        // globbing.
        return new String[] { "/bin/bash", "-c", cmd };
    }

    //fills msf_ip and msf_sgwip of an RLU when they are not set yet.
    private void updateMsfAddresses(String routerId, String SGWIP, String msfIP, String msfSGWIP, String rluCode) {
        // Fills only empty columns. `coalesce(x,'') <> ''` treats null and "" alike, so a stored
        // non-empty `msf_ip` or `msf_sgwip` is kept and the argument is used only when the column
        // is null or blank.
        try {
            String sql = String.format("update pbx.m_control_rluserver set msf_ip=case when coalesce(msf_ip,'') <> '' then msf_ip else '%s' end,\r\n"
                    + "msf_sgwip=case when coalesce(msf_sgwip,'') <> '' then msf_sgwip else '%s' end "
                    + "where rlucode='%s'", msfIP, msfSGWIP, rluCode);
            dbCommands.update(sql);
        } catch (Exception ex) {
            String message = MessageFormat.format("Error in LoadOwnDetails(). {0}", ex.getMessage());
            logger.error(message, ex);
        }
    }

    //Initialise defaults from the configuration.
    private void initDefaults(Preferences configuration, String hostName) {

        //port details - initilization
        usersSBCPort = configuration.node(CLUSTER_STRING).get("SBC_USERS_PORT", "5060");
        // Each `get` default applies only when a key is missing, which is why the blank checks
        // further down repeat the same defaults.
        usersSBCPortTLS = configuration.node(CLUSTER_STRING).get("SBC_USERS_PORT_TLS", "5061");

        usersSIPServerPort = configuration.node(CLUSTER_STRING).get("SIPSERVER_USERS_PORT", "5070");
        usersSIPServerPortTLS = configuration.node(CLUSTER_STRING).get("SIPSERVER_USERS_PORT_TLS", "5071");

        gatewaySIPServerPort = configuration.node(CLUSTER_STRING).get("SIPSERVER_GATEWAY_PORT", "5080");
        gatewaySIPServerPortTLS = configuration.node(CLUSTER_STRING).get("SIPSERVER_GATEWAY_PORT_TLS", "5081");

        //subnet
        subNet = configuration.node(CLUSTER_STRING).get("ETH0SUBNET", "24");
        // Parsed without a guard. A non-numeric CSCF value throws `NumberFormatException`, which
        // `main` does not catch.
        CSCF = Integer.parseInt(configuration.node(CLUSTER_STRING).get("CSCF", "0"));

        // Read from the host's own section with default "2". An explicit "0" is turned into 2 at
        // the end of this method.
        deploymentMode = Integer.parseInt(configuration.node(hostName).get("Mode", "2"));
        nodeType = configuration.node(hostName).get("Type", "PABX");
        presenceServerIP = configuration.node(hostName).get("PRESENCE_IP", "");
        presenceServerPort = configuration.node(hostName).get("PRESENCE_PORT", "");

        publishIP = configuration.node(hostName).get("PUBLISH_IP", "");
        publishPort = configuration.node(hostName).get("PUBLISH_PORT", "");

        //checking if port details are kept empty.
        usersSBCPort = usersSBCPort.isEmpty() ? "5060" : usersSBCPort;
        usersSBCPortTLS = usersSBCPortTLS.isEmpty() ? "5061" : usersSBCPortTLS;

        usersSIPServerPort = usersSIPServerPort.isEmpty() ? "5070" : usersSIPServerPort;
        usersSIPServerPortTLS = usersSIPServerPortTLS.isEmpty() ? "5071" : usersSIPServerPortTLS;

        gatewaySIPServerPort = gatewaySIPServerPort.isEmpty() ? "5080" : gatewaySIPServerPort;
        gatewaySIPServerPortTLS = gatewaySIPServerPortTLS.isEmpty() ? "5081" : gatewaySIPServerPortTLS;

        // Presence falls back to this host's ETH0 address and to the SBC users port. That port was
        // made non-blank just above, so the fallback is never empty.
        presenceServerIP = presenceServerIP.isEmpty() ? configuration.node(hostName).get(HOSTIP0_STRING, "") : presenceServerIP;
        presenceServerPort = presenceServerPort.isEmpty() ? usersSBCPort : presenceServerPort;

        // Publish endpoint defaults to the loopback address and port 5085 when either value is
        // unset or blank.
        publishIP = publishIP.isEmpty() ? "127.0.0.1" : publishIP;
        publishPort = publishPort.isEmpty() ? "5085" : publishPort;

        //other details
        subNet = subNet.isEmpty() ? "24" : subNet;
        nodeType = nodeType.isEmpty() ? "PABX" : nodeType;

        //vip details.
        hostIPETH0 = configuration.node(hostName).get(HOSTIP0_STRING, "");
        hostIPETH1 = configuration.node(hostName).get(HOSTIP1_STRING, "");

        // Any other value, including negatives or 6, is kept as configured.
        if (deploymentMode == 0) {
            //mode 2 when not configured.
            deploymentMode = 2;
        }
    }

    /**
     * Rebuilds the node table with one row per NodeN and one extra row per node flagged BILLING=Y.
     * It derives the profile mapping and RLU control tables from the stored RLU codes, then
     * exports the results to /tmp and to keepalived's nodes file. On the way it records this
     * host's server codes and collects the address lists that later writers need.
     */
    private void generateNodes(Preferences configuration, String rootFolder, String hostName) throws IOException {

        // Emptying the table first means a rerun replaces rows instead of duplicating them. The
        // inserts below then see no old rows.
        dbCommands.update("truncate table pbx.m_nodeconfiguration");
        logger.info("Node information cleaned");
        
        // Order is RLUVIP, then RLUVIPSIPSERVER, then EXTRAIP, and EXTRAIP may itself hold a comma
        // list. An empty RLUVIP with other values present leaves an empty first element after the
        // split.
        String ipList = configuration.node(hostName).get(RLUVIP_STRING, "");        
        String ipSIPServer = configuration.node(hostName).get("RLUVIPSIPSERVER", "");
        String ipAdditional = configuration.node(hostName).get("EXTRAIP", "");
        if (!ipSIPServer.isEmpty()) {
            ipList = ipList + "," + ipSIPServer;
        }
        
        if (!ipAdditional.isEmpty()) {
            ipList = ipList + "," + ipAdditional;
        }
        
        // For example, RLUVIP "A", SIP server "B" and EXTRAIP "C,D" give four entries.
        allIPS = ipList.split(",");

        // Sorting is lexical on the strings, not numeric. It fixes the order of the eth0:N labels
        // in keepalived and of the voipN names in the SBC files, so both files number the
        // addresses the same way.
        Arrays.sort(allIPS);

        // With 0 nodes the loop below does nothing, but the mapping, RLU, COPY and dump statements
        // still run against the emptied table.
        nodeCount = Integer.parseInt(configuration.node(CLUSTER_STRING).get("Nodes", "0"));

        if (nodeCount == 0) {
            logger.info("Unable to locate Nodes key under CLUSTER group");
        }

        String hostVirtualIP = configuration.node(hostName).get(RLUVIP_STRING, "");
        String hostNodeGroup = configuration.node(hostName).get("GROUP", "").toLowerCase();

        for (int i = 0; i < nodeCount; i++) {

            // Node ids step by ten (Node1 is 10, Node2 is 20), leaving id+1 free for a billing
            // companion row.
            Integer nodeId = (i + 1) * 10;

            String serverCode = String.format("s%d", nodeId);
            String nodeKey = String.format("Node%d", (i + 1));

            String nodeName = configuration.node(CLUSTER_STRING).get(nodeKey, "");
            String nodeIPV4 = configuration.node(nodeName).get(HOSTIP0_STRING, "");
            String nodeManagementIPV4 = configuration.node(nodeName).get(HOSTIP1_STRING, "");
            String virtualIP = configuration.node(nodeName).get(RLUVIP_STRING, "");
            // Router id comes from the ROUTERID section, keyed by the node's virtual IP, with "0"
            // when absent. A non-numeric value throws and aborts `main`.
            Integer routerId = Integer.parseInt(configuration.node(ROUTERID_STRING).get(virtualIP, "0"));

            String rluCode = configuration.node(nodeName).get("RLUCODE", "").toLowerCase().trim();
            String nodeGroup = configuration.node(nodeName).get("GROUP", "").toLowerCase().trim();

            String message = String.format("Creating Node %d %s %s %s %s %s %s", nodeId, nodeKey, nodeId, nodeName, nodeIPV4, nodeManagementIPV4, routerId);
            logger.info(message);

            // Column mapping to keep in mind: `nodeip` stores HOSTIP1 (management), `ipaddress`
            // stores HOSTIP0, and `hagroup` stores the router id.
            dbCommands.update("Insert into pbx.m_nodeconfiguration(nodeid,nodeip,ipaddress,servercode,nodename,hagroup,vertualip, rlucode) values (?,?,?,?,?,?,?,?)",
                    nodeId, nodeManagementIPV4, nodeIPV4, serverCode, nodeName, routerId, virtualIP, rluCode);

            // Peers are the nodes with the same RLUVIP as this host, excluding this host itself.
            // Their ETH0 addresses build the keepalived peer list one per line.
            if (configuration.node(hostName).get(RLUVIP_STRING, "").equals(virtualIP) && !nodeName.equals(hostName)) {
                allNodeIPs = allNodeIPs + nodeIPV4;
                allNodeIPs = allNodeIPs + "\n";
            }

            if (nodeName.equals(hostName)) {
                // With BILLING=Y the host uses its own BILLINGIP1. Otherwise it uses the CLUSTER
                // VIP, and an empty result is only logged below.
                billingServerIP = configuration.node(nodeName).get(BILLING_STRING, "").equals("Y") ? configuration.node(nodeName).get("BILLINGIP1", "") : configuration.node(CLUSTER_STRING).get("VIP", "");
                hostServerCode = serverCode;

                if (billingServerIP.isEmpty()) {
                    logger.error("Billing server not configured");
                } else {
                    message = String.format("Billing server configured to %s", billingServerIP);
                    logger.info(message);
                }

                // No WHERE clause, so every row of the system config table receives this host's
                // server code and billing IP.
                dbCommands.update("update pbx.m_systemconfigs set servercode = ?, billing_server_ip=?", serverCode, billingServerIP);
            } else {

                // Groups are compared lowercased. Nodes with no GROUP all compare equal to a host
                // with no GROUP, so they are all treated as one group.
                if (hostNodeGroup.equals(nodeGroup)) {
                    // MSF nodes publish dmq on the peer's management address and others on ETH0,
                    // always at port 5065.
                    haConfig = haConfig + String.format("modparam(\"dmq\", \"notification_address\", \"sip:%s:5065\")", nodeType.equals("MSF") ? nodeManagementIPV4 : nodeIPV4);
                    haConfig = haConfig + "\n";
                }
            }

            // For example, Node2 has id 20, and its billing row gets id 21 and code "s21".
            nodeId += 1;

            if (configuration.node(nodeName).get(BILLING_STRING, "").equals("Y")) {
                serverCode = String.format("s%d", nodeId);
                nodeIPV4 = configuration.node(nodeName).get("BILLINGIP0", "");
                nodeManagementIPV4 = configuration.node(nodeName).get("BILLINGIP1", "");
                
                if (nodeName.equals(hostName)) {
                    billingServerCode = serverCode;
                }

                // Re-read so the billing row is named after the NodeN entry with a suffix, for
                // example "node2-billing".
                nodeName = configuration.node(CLUSTER_STRING).get(nodeKey, "");
                nodeName = String.format("%s-%s", nodeName, "billing");

                message = String.format("Creating Billing Node %d %s %s %s %s %s %s", nodeId, nodeKey, nodeId, nodeName, nodeIPV4, nodeManagementIPV4, routerId);
                logger.info(message);

                // No virtual IP or RLU code is stored for billing rows, so they never enter the
                // profile mapping or RLU tables built below.
                dbCommands.update("Insert into pbx.m_nodeconfiguration(nodeid,nodeip,ipaddress,servercode,nodename,hagroup) values (?,?,?,?,?,?)",
                        nodeId, nodeManagementIPV4, nodeIPV4, serverCode, nodeName, routerId);
            }

        }

        //insert into profile mappings
        dbCommands.update("truncate table pbx.m_profilemapping;");
        // One mapping per node with a non-empty RLU code, ordered by the server code string. That
        // order is lexical, so "s100" comes before "s20".
        dbCommands.update("insert into pbx.m_profilemapping(profile_name,servercode) "
                + "select rlucode as profile_name,servercode from pbx.m_nodeconfiguration where coalesce(rlucode,'') <> '' order by servercode;");
        //assign priority from id
        dbCommands.update("Update pbx.m_profilemapping set priority=id");
        logger.info("Profile mapping populated");

        // Stale RLUs are deleted, existing ones are updated and missing ones inserted. Other
        // columns on rows that survive, such as `msf_ip`, keep their values.
        dbCommands.update("delete from pbx.m_control_rluserver where rlucode not in (select distinct rlucode from pbx.m_nodeconfiguration where coalesce(rlucode,'') <> '');");
        dbCommands.update("update  pbx.m_control_rluserver set virtualip=a.virtualip,ipaddress=a.ipaddress from (select distinct rlucode,vertualip as virtualip,vertualip as ipaddress from "
                + "pbx.m_nodeconfiguration where coalesce(rlucode,'') <> '') a where pbx.m_control_rluserver.rlucode=a.rlucode;");
        dbCommands.update("insert into  pbx.m_control_rluserver(rlucode,virtualip,ipaddress) select distinct rlucode,vertualip as virtualip,vertualip as ipaddress "
                + "from pbx.m_nodeconfiguration where coalesce(rlucode,'') <> '' and rlucode not in (select rlucode from pbx.m_control_rluserver);");
        logger.info("RLU Control Server populated");

        // COPY TO writes the file as the database server process, and because the server is local
        // the file lands in this machine's /tmp. Each line is "nodename:nodeip", where nodeip is
        // the management address.
        dbCommands.update("copy (select nodename || ':' || nodeip  from pbx.m_nodeconfiguration) TO '/tmp/nodes';");
        // Data-only INSERT dumps that `createDockerImages` later replays into the billing
        // container's database.
        executeCommand(
                "pg_dump -U postgres -d switch -h 127.0.0.1 --column-inserts --data-only --table=pbx.m_nodeconfiguration  > /tmp/billing-nodes.sql");
        executeCommand(
                "pg_dump -U postgres -d switch -h 127.0.0.1 --column-inserts --data-only --table=pbx.m_profilemapping  > /tmp/billing-profiles.sql");
        executeCommand(
                "pg_dump -U postgres -d switch -h 127.0.0.1 --column-inserts --data-only --table=pbx.m_control_rluserver  > /tmp/billing-rlus.sql");
        Path destinationPath = Paths.get(rootFolder + "/etc/keepalived/nodes");
        Path sourcePath = Paths.get("/tmp/nodes");
        
        // `Files.copy` throws if /tmp/nodes or the keepalived folder is missing. That
        // `IOException` reaches `main` and skips every later step.
        Files.deleteIfExists(destinationPath);
        
        Files.copy(sourcePath, destinationPath, StandardCopyOption.REPLACE_EXISTING);

        // Opened in append mode so the three lines below follow the copied node list instead of
        // replacing it.
        final FileWriter fileWriter = new FileWriter(rootFolder + "/etc/keepalived/nodes", true);

        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            out.append(String.format("virtualip:%s%s", hostVirtualIP, System.lineSeparator()));
            // Keepalived's nodes file also gets this host's management address and the fixed
            // database port.
            out.append(String.format("sipserver_db_ip:%s%s", configuration.node(hostName).get(HOSTIP1_STRING, ""), System.lineSeparator()));
            out.append(String.format("sipserver_db_port:5432%s", System.lineSeparator()));
            logger.info("Virtual IP Added to the nodes");
        } catch (Exception exception) {
            logger.info("Error while writing sbc nodes configuration", exception);
        }
    }

    //Populate node related informations basis CSCF configuration.
    private void updateNodeConfiguration(Preferences configuration, String rootFolder, String hostName) throws IOException {
        // Instead of the RLU codes in the node sections, this step builds the profile mapping and
        // RLU control tables from the CSCF-1 to CSCF-N sections. The nodes file is exported again
        // so it matches the table state at this point.
        dbCommands.update("copy (select nodename || ':' || nodeip  from pbx.m_nodeconfiguration) TO '/tmp/nodes';");
        dbCommands.update("truncate table pbx.m_profilemapping;");
        // After this truncate, the existence check below can only find a row inserted earlier in
        // this same loop, which happens only when two CSCF sections share a NAME. The later
        // section's values then overwrite the row.
        dbCommands.update("truncate table pbx.m_control_rluserver;");

        Path destinationPath = Paths.get(rootFolder + "/etc/keepalived/nodes");
        Path sourcePath = Paths.get("/tmp/nodes");

        Files.deleteIfExists(destinationPath);
        Files.copy(sourcePath, destinationPath, StandardCopyOption.REPLACE_EXISTING);

        final FileWriter fileWriter = new FileWriter(rootFolder + "/etc/keepalived/nodes", true);
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            // Sections are numbered from 1, so CSCF=2 reads CSCF-1 and CSCF-2.
            for (int i = 1; i <= CSCF; i++) {
                //find RLUCODE exists in table or not.
                String sql = "SELECT count(*) FROM pbx.m_control_rluserver WHERE rlucode = ?";
                String rluCode = configuration.node(String.format("CSCF-%d", i)).get("NAME", "").toLowerCase();
                String rluType = configuration.node(String.format("CSCF-%d", i)).get("TYPE", "");
                String routerId = configuration.node(String.format("CSCF-%d", i)).get("ROUTER-ID", "");
                String virtualIP = configuration.node(String.format("CSCF-%d", i)).get("CSCF-IP", "");
                String SGWIP = configuration.node(String.format("CSCF-%d", i)).get("SGW-IP", "");
                String extraIP = configuration.node(String.format("CSCF-%d", i)).get("EXTRA-IP", "");
                String rluSubNet = configuration.node(String.format("CSCF-%d", i)).get("SUBNET", "");
                String rluNodes = configuration.node(String.format("CSCF-%d", i)).get("NODES", "");
                String stickyIP = configuration.node(String.format("CSCF-%d", i)).get("STICKY-IP", "");

                String msfIP = configuration.node(String.format("CSCF-%d", i)).get("MSF-IP", "");
                String msfSGWIP = configuration.node(String.format("CSCF-%d", i)).get("MSF-SGW-IP", "");
                String rluStatusIP = configuration.node(String.format("CSCF-%d", i)).get("RLU-STATUS-IP", "");
                String controlIP = configuration.node(String.format("CSCF-%d", i)).get("MSF-CONTROL-IP", "");

                int count = dbCommands.queryForObject(sql, Integer.class, rluCode);

                if (count == 0) {
                    dbCommands.update(String.format("insert into  pbx.m_control_rluserver(rlucode,virtualip,ipaddress) values('%s','%s','%s')", rluCode, virtualIP, virtualIP));
                }

                // Blank MSF values fall back to this host's own MSF-IP and MSF-SGW-IP from
                // `LoadOwnDetails`.
                msfIP = !msfIP.isEmpty() ? msfIP : myMsfIP;
                msfSGWIP = !msfSGWIP.isEmpty() ? msfSGWIP : myMsfSGWIP;

                // A blank ROUTER-ID is written as SQL null. `preempt` becomes `true` only when
                // STICKY-IP is exactly "N", and `false` otherwise. `updateflag` marks the row to
                // survive the delete at the end.
                sql = String.format("update pbx.m_control_rluserver set ipaddress='%s', virtualip='%s', rlutype='%s',routerid=%s,sgwip='%s',extraip='%s',"
                        + "subnet='%s',preempt=%s,updateflag=true,msf_ip='%s',msf_sgwip='%s',rlu_status_ip='%s' where rlucode='%s'",
                        virtualIP, virtualIP, rluType, routerId.isEmpty() ? "null" : routerId, SGWIP, extraIP, rluSubNet, stickyIP.equals("N"), msfIP, msfSGWIP, rluStatusIP, rluCode);
                dbCommands.update(sql);

                // Priorities count down from 200 in steps of 2, in NODES order. The step comes
                // before the missing-node check, so NODES "a,x,b" with "x" unknown gives a=200 and
                // b=196.
                int priorityCode = 202;
                for (String hostNode : rluNodes.split(",")) {
                    //fetch server code.
                    String nodeSQL = "SELECT servercode FROM pbx.m_nodeconfiguration WHERE nodename = ?";
                    // Node names are trimmed before lookup. Only the first server code returned is
                    // mapped.
                    List<String> serverCodes = dbCommands.queryForList(nodeSQL, String.class, hostNode.trim());
                    priorityCode -= 2;
                    // A node that is not in the node table has no server code to map
                    if (serverCodes.isEmpty()) {
                        continue;
                    }
                    dbCommands.update(String.format("insert into pbx.m_profilemapping(profile_name,servercode,priority) values ('%s','%s',%d)", rluCode, serverCodes.get(0), priorityCode));
                }

                // The nodes file prefers MSF-CONTROL-IP over CSCF-IP. The database row above keeps
                // CSCF-IP.
                virtualIP = controlIP.isEmpty() ? virtualIP : controlIP;
                out.append(String.format("virtualip_%s:%s%n", rluCode, virtualIP));
                out.append(String.format("rlu_status_ip_%s:%s%n", rluCode, rluStatusIP));
            }
        } catch (Exception exception) {
            logger.info(String.format("Error while writing sbc nodes configuration %s", hostName), exception);
        }

        // Drops every RLU row that no update in the loop flagged.
        dbCommands.update("delete from  pbx.m_control_rluserver where updateflag=false");
    }

    //Write SBC Configuration. 
    private void writeSBCConfiguration(Preferences configuration, String rootFolder, String hostName) throws IOException {
        // Each target file is opened, and so emptied, before its template is read. A failing
        // template leaves the file empty. A missing folder makes the `FileWriter` throw outside
        // the try, and that `IOException` ends `main`.
        FileWriter fileWriter = new FileWriter(rootFolder + "/etc/coraltelecom/dmq.cfg");

        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/sbc/dmq.cfg");
            InputStream initialStream = resourceTemplate.getInputStream();
            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();

            //replacement involves.
            writeContent = writeContent.replace("$$NODES", haConfig);

            out.write(writeContent);
            logger.info("SBC nodes configuration populated");
        } catch (Exception exception) {
            logger.info("Error while writing sbc nodes configuration", exception);
        }

        fileWriter = new FileWriter(rootFolder + "/etc/coraltelecom/sbc-listen.cfg");

        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/sbc/sbc-listen.cfg");
            InputStream initialStream = resourceTemplate.getInputStream();

            // The SIP server's own VIP is left out of the SBC listen lines, the media interface
            // list and the multi-IP count.
            String ipSIPServer = configuration.node(hostName).get("RLUVIPSIPSERVER", "");
            Boolean isTLS = configuration.node(CLUSTER_STRING).get("TLS", "").equals("Y");

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            String ips = "";

            //Find the public ip & public name.
            int i = 0;

            // `i` counts only the addresses kept, so the voipN names are 1-based over
            // non-SIP-server IPs. Each address block starts with a blank line.
            for (String ip : allIPS) {
                if (ip.equals(ipSIPServer)) {
                    continue;
                }

                String publicIP = getPublicIP(configuration, ip);
                ips = ips + "\n";
                i++;

                if (publicIP.isEmpty()) {
                    ips = ips + "\n" + String.format("listen=tcp:%s:%s", ip, usersSBCPort);
                    ips = ips + "\n" + String.format("listen=udp:%s:%s", ip, usersSBCPort);

                    if (isTLS) {
                        ips = ips + "\n" + String.format("listen=tls:%s:%s", ip, usersSBCPortTLS);
                    }

                } else {
                    // With a public mapping, a listen line advertises the public address. For
                    // example, sorted IPs [A, B] with SIP server B and PUBLICIP A=P give
                    // "listen=tcp:A:5060 advertise P:5060 name \"voip1\"" at the default port.
                    ips = ips + "\n" + String.format("listen=tcp:%s:%s advertise %s:%s name \"voip%d\"", ip, usersSBCPort, publicIP, usersSBCPort, i);
                    ips = ips + "\n" + String.format("listen=udp:%s:%s advertise %s:%s name \"voip%d\"", ip, usersSBCPort, publicIP, usersSBCPort, i);
                    if (isTLS) {
                        ips = ips + "\n" + String.format("listen=tls:%s:%s advertise %s:%s name \"voip%d\"", ip, usersSBCPortTLS, publicIP, usersSBCPortTLS, i);
                    }
                }
            }

            writeContent = writeContent.replace("$$IPV4", ips);

            out.write(writeContent);
            logger.info("SBC nodes configuration populated");
        } catch (Exception exception) {
            logger.info("Error while writing sbc nodes configuration", exception);
        }

        // Second pass over the same list, with the same exclusion and numbering. The voipN names
        // in rtpengine and in the media interface file therefore match the names in
        // sbc-listen.cfg.
        String withMultiIP = "";

        String ipSIPServer = configuration.node(hostName).get("RLUVIPSIPSERVER", "");
        int i = 0;

        String voipStrings = "";
        String ips = "";

        //builds the media interface list and the $sht(mi=>voipN) public IP entries.
        for (String ip : allIPS) {
            if (ip.equals(ipSIPServer)) {
                continue;
            }

            // Entries are separated by ";". For example, A mapped to P and C unmapped give
            // "voip1/A!P;C".
            if (!ips.isEmpty()) {
                ips = ips + ";";
            }

            String publicIP = getPublicIP(configuration, ip);
            i++;

            if (publicIP.isEmpty()) {
                ips = ips + ip;
            } else {
                //voipN/<ip>!<public ip>
                ips = ips + "voip" + i + "/" + ip + "!" + publicIP;
                voipStrings = voipStrings + String.format("$sht(mi=>voip%d)=\"%s\";%s", i, publicIP, System.lineSeparator());
            }
        }

        // Counts every kept address, mapped or not. Two or more enable the multi-IP option in the
        // SBC defaults file.
        if (i > 1) {
            withMultiIP = "-A WITH_MULTIIP";
        }

        fileWriter = new FileWriter(rootFolder + "/etc/coraltelecom/sbc.default");

        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            // The MSF check comes last, so an MSF node uses the MSF template even in CSCF mode 2.
            Resource resourceTemplate = new ClassPathResource("/sbc/sbc.default");

            if (CSCF > 0 && deploymentMode == 2) {
                resourceTemplate = new ClassPathResource("/sbc/sbc-mode-2.default");
            }

            if (nodeType.equals("MSF")) {
                resourceTemplate = new ClassPathResource("/sbc/sbc-msf.default");
            }

            InputStream initialStream = resourceTemplate.getInputStream();

            Boolean isTLS = configuration.node(CLUSTER_STRING).get("TLS", "").equals("Y");
            String sbcDomain = "";

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();

            // Replacing a toggle placeholder with "" enables the template line and with "#"
            // comments it out. `$$HA` follows the same rule based on node count.
            if (isTLS) {
                writeContent = writeContent.replace("$$TLS", "");
            } else {
                writeContent = writeContent.replace("$$TLS", "#");
            }

            if (nodeCount > 1) {
                writeContent = writeContent.replace("$$HA", "");
            } else {
                writeContent = writeContent.replace("$$HA", "#");
            }

            writeContent = writeContent.replace("$$MULTIIP", withMultiIP);

            writeContent = writeContent.replace(PLACE_HOLDER_VIP, configuration.node(hostName).get(RLUVIP_STRING, ""));
            writeContent = writeContent.replace("$$HOSTIP0", configuration.node(hostName).get(HOSTIP0_STRING, ""));
            writeContent = writeContent.replace("$$HOSTIP1", configuration.node(hostName).get(HOSTIP1_STRING, ""));

            // The longer token is replaced first. If `$$SBC_USERS_PORT` went first, it would also
            // match the start of `$$SBC_USERS_PORT_TLS` and leave "5060_TLS".
            writeContent = writeContent.replace("$$SBC_USERS_PORT_TLS", usersSBCPortTLS);
            writeContent = writeContent.replace("$$SBC_USERS_PORT", usersSBCPort);

            writeContent = writeContent.replace("$$SIPSERVER_USERS_PORT", usersSIPServerPort);

            // With CSCF sections a non-MSF node points this placeholder at its management address,
            // while MSF nodes and non-CSCF clusters use RLUVIPSIPSERVER.
            if (CSCF > 0) {

                if (nodeType.equals("MSF")) {
                    writeContent = writeContent.replace("$$RLUVIPSIPSERVER", configuration.node(hostName).get("RLUVIPSIPSERVER", ""));
                } else {
                    writeContent = writeContent.replace("$$RLUVIPSIPSERVER", configuration.node(hostName).get(HOSTIP1_STRING, ""));
                }
            } else {
                writeContent = writeContent.replace("$$RLUVIPSIPSERVER", configuration.node(hostName).get("RLUVIPSIPSERVER", ""));
            }

            writeContent = writeContent.replace("$$PRESENCEIP", presenceServerIP);
            writeContent = writeContent.replace("$$PRESENCEPORT", presenceServerPort);
            writeContent = writeContent.replace("$$PUBLISHIP", publishIP);
            writeContent = writeContent.replace("$$PUBLISHPORT", publishPort);

            writeContent = writeContent.replace("$$SUBNETIP", configuration.node(hostName).get(HOSTIP0_STRING, ""));
            writeContent = writeContent.replace("$$SUBNETMASK", subNet);

            // `domainName` was set by `writeHostConfiguration`, which never leaves it empty, so
            // the alias option is always produced.
            if (!domainName.isEmpty()) {
                sbcDomain = String.format("domain='--alias=%s'", domainName);
            }

            // Empty only when DOMAIN is present but blank. In that case the token gets this host's
            // RLUVIP, even though `domainName` already holds the default domain.
            String configDomainName = configuration.node(CLUSTER_STRING).get(DOMAIN_STRING, domainName);

            if (configDomainName.isEmpty()) {
                writeContent = writeContent.replace("$$DOMAINANME", configuration.node(hostName).get(RLUVIP_STRING, ""));
            } else {
                writeContent = writeContent.replace("$$DOMAINANME", domainName);
            }

            writeContent = writeContent.replace(PLACE_HOLDER_DOMAIN, sbcDomain);

            String publicIP = configuration.node(CLUSTER_STRING).get("PUBLICIP", "");

            // A single cluster-wide public address, separate from the per-address PUBLICIP
            // section. When set, each token becomes "/P:port", with the TLS port for the S
            // variant.
            if (publicIP.isEmpty()) {
                writeContent = writeContent.replace("$$PUBLICIPT", "");
                writeContent = writeContent.replace("$$PUBLICIPU", "");
                writeContent = writeContent.replace("$$PUBLICIPS", "");
            } else {
                writeContent = writeContent.replace("$$PUBLICIPT", String.format("/%s:%s", publicIP, usersSBCPort));
                writeContent = writeContent.replace("$$PUBLICIPU", String.format("/%s:%s", publicIP, usersSBCPort));
                writeContent = writeContent.replace("$$PUBLICIPS", String.format("/%s:%s", publicIP, usersSBCPortTLS));
            }

            writeContent = writeContent.replace("$$SIPSERVER_GATEWAY_PORT", gatewaySIPServerPort);

            out.write(writeContent);
            logger.info("SBC configuration populated");
        } catch (Exception exception) {
            logger.info("Error while SBC configuration", exception);
        }

        //Make necessary changes in rtpengine configuration.
        fileWriter = new FileWriter(rootFolder + "/etc/rtpengine/rtpengine.conf");

        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/sbc/rtpengine.conf");
            InputStream initialStream = resourceTemplate.getInputStream();

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            // rtpengine gets the interface list built above and listens on loopback.
            writeContent = writeContent.replace("$$IPV4", ips);
            writeContent = writeContent.replace("$$LISTEN-IP", "127.0.0.1");

            out.write(writeContent);
            logger.info("Media server configuration populated");
        } catch (Exception exception) {
            logger.info("Error while Media Server configuration", exception);
        }

        // Written only when at least one address has a public mapping. Otherwise an existing media
        // interface file is left as it is.
        if (!voipStrings.isEmpty()) {
            fileWriter = new FileWriter(rootFolder + "/etc/coraltelecom/mediainterface.cfg");

            try (BufferedWriter out = new BufferedWriter(fileWriter)) {
                out.write(voipStrings);
                logger.info("Media Interface file populated");
            } catch (Exception exception) {
                logger.info("Error while Media Interface configuration", exception);
            }
        }

        //Make necessary changes in redis configuration.
        fileWriter = new FileWriter(rootFolder + "/etc/redis/redis.conf");

        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/sbc/redis.conf");
            InputStream initialStream = resourceTemplate.getInputStream();

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            // Redis is bound to the management address through the template.
            writeContent = writeContent.replace("$$HOSTIP1", configuration.node(hostName).get(HOSTIP1_STRING, ""));

            out.write(writeContent);
            logger.info("Redis server configuration populated");
        } catch (Exception exception) {
            logger.info("Error while Redis Server configuration", exception);
        }

        //Make necessary changes to kamailio RC File.
        fileWriter = new FileWriter(rootFolder + "/etc/kamailio/kamctlrc");

        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/sbc/kamctlrc");
            InputStream initialStream = resourceTemplate.getInputStream();

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();

            writeContent = writeContent.replace(PLACE_HOLDER_VIP, configuration.node(hostName).get(RLUVIP_STRING, ""));
            writeContent = writeContent.replace(PLACE_HOLDER_DOMAIN, domainName);

            out.write(writeContent);
            logger.info("SBC RC File configured");
        } catch (Exception exception) {
            logger.info("Error while SBC RC File configured", exception);
        }
    }

    //Network Configuration
    private void writeInterfaceConfiguration(Preferences configuration, String rootFolder, String hostName) throws IOException {
        final FileWriter fileWriter = new FileWriter(rootFolder + "/etc/network/interfaces");

        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            String IPV4 = configuration.node(hostName).get(HOSTIP0_STRING, "");
            String gateway = configuration.node(hostName).get("GATEWAY", "");
            String managementIPV4 = configuration.node(hostName).get(HOSTIP1_STRING, "");

            Resource resourceTemplate;
            
            if (nodeType.equals("MSF")) {
                resourceTemplate = new ClassPathResource("/network/interfaces-msf");
            } else {
                resourceTemplate = new ClassPathResource("/network/interfaces");
            }
            
            InputStream initialStream = resourceTemplate.getInputStream();

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            // The management token goes first. Otherwise replacing `$$IPV4` would turn
            // `$$IPV4MGMT` into the address followed by "MGMT".
            writeContent = writeContent.replace("$$IPV4MGMT", managementIPV4);
            writeContent = writeContent.replace("$$IPV4GATEWAY", gateway);
            writeContent = writeContent.replace("$$IPV4", IPV4);
            writeContent = writeContent.replace("$$SUBNET", subNet);

            out.write(writeContent);
            logger.info("network configuration populated");
        } catch (Exception exception) {
            logger.error("Unable to read network", exception);
        } finally {
            fileWriter.close();
        }
    }

    /**
     * The file is opened before the VIP and router-id checks, so either early return leaves an
     * empty keepalived.conf.
     */
    private void writeHAConfiguration(Preferences configuration, String rootFolder, String hostName) throws IOException {
        final FileWriter fileWriter = new FileWriter(rootFolder + "/etc/keepalived/keepalived.conf");

        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            String virtualIP = configuration.node(hostName).get(RLUVIP_STRING, "");
            // Router id is looked up in the ROUTERID section keyed by this host's VIP, as in
            // `generateNodes`.
            String routerId = configuration.node(ROUTERID_STRING).get(virtualIP, "");

            // A higher Priority value gives a lower keepalived priority. Priority=10 gives 190,
            // and an absent value gives 200.
            Integer priority = 200 - Integer.parseInt(configuration.node(hostName).get("Priority", "0"));
            String ips = "";

            // Make necessary changes
            if (virtualIP.isEmpty()) {
                logger.error("Virtual IP Not Found exiting the process");
                return;
            }

            if (routerId.isEmpty()) {
                logger.error("Router Id not found");
                return;
            }

            Resource resourceTemplate = new ClassPathResource("/keepalived/keepalived.conf");
            InputStream initialStream = resourceTemplate.getInputStream();

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$RouterId", routerId);
            writeContent = writeContent.replace("$$Priority", Integer.toString(priority));

            int i = 0;
            // Every address in `allIPS` is listed, the SIP server VIP included. For example, [A,
            // B] with subnet 24 gives "A/24 dev eth0 label eth0:0" and "B/24 dev eth0 label
            // eth0:1".
            for (String ip : allIPS) {
                ips = ips + "\n" + String.format("%s/%s dev eth0 label eth0:%s", ip, subNet, Integer.toString(i));
                i++;
            }

            writeContent = writeContent.replace("$$IPV4", ips);
            writeContent = writeContent.replace("$$HOSTIP0", configuration.node(hostName).get(HOSTIP0_STRING, ""));
            writeContent = writeContent.replace("$$ALLNODES", allNodeIPs);

            out.write(writeContent);
            logger.info("Keepalived configuration populated");
        } catch (Exception exception) {
            logger.error("Unable to read keepalived", exception);
        } finally {
            fileWriter.close();
        }
    }

    //Populate CSCF Configuration.
    private void updateCSCFConfiguration(Preferences configuration, String rootFolder, String hostName) throws IOException {
        FileWriter fileWriter = new FileWriter(rootFolder + "/etc/coraltelecom/sbc-listen.cfg");

        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            out.write(sbcListen);
            logger.info("CSCF Listen populated");
        } catch (Exception exception) {
            logger.info("Error while writing sbc nodes configuration", exception);
        }

        fileWriter = new FileWriter(rootFolder + "/etc/coraltelecom/mediaserver.cfg");

        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            out.write(mediaServer);
            logger.info("CSCF Media Server populated");
        } catch (Exception exception) {
            logger.info("Error while writing sbc nodes configuration", exception);
        }

        fileWriter = new FileWriter(rootFolder + "/etc/coraltelecom/rlusipserver.cfg");

        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            out.write(rluSIPServer);
            logger.info("CSCF RLU SIP Server configured");
        } catch (Exception exception) {
            logger.info("Error while writing sbc nodes configuration", exception);
        }

        //Make necessary changes in rtpengine configuration.
        fileWriter = new FileWriter(rootFolder + "/etc/rtpengine/rtpengine.conf");

        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/sbc/rtpengine.conf");
            InputStream initialStream = resourceTemplate.getInputStream();

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();

            // An MSF node exposes rtpengine on its VIP. Other nodes advertise ETH0 and listen on
            // loopback.
            if (nodeType.equals("MSF")) {
                String vip = configuration.node(hostName).get(RLUVIP_STRING, "");
                writeContent = writeContent.replace("$$IPV4", vip);
                writeContent = writeContent.replace("$$LISTEN-IP", vip);
            } else {
                writeContent = writeContent.replace("$$IPV4", hostIPETH0);
                writeContent = writeContent.replace("$$LISTEN-IP", "127.0.0.1");
            }

            out.write(writeContent);
            logger.info("Media server configuration populated");
        } catch (Exception exception) {
            logger.info("Error while Media Server configuration", exception);
        }

        String type;
        String SGWIP;
        String rluCode;
        String CSCFIP;
        String remoteCSCFIP;
        String nodes;

        Boolean isServicingCSCF;
        Boolean isMSF;

        //write SIP server profiles for each CSCF this host belongs to.
        for (int i = 1; i <= CSCF; i++) {
            rluCode = configuration.node(String.format("CSCF-%d", i)).get("NAME", "").toLowerCase();
            SGWIP = configuration.node(String.format("CSCF-%d", i)).get("SGW-IP", "");
            CSCFIP = configuration.node(String.format("CSCF-%d", i)).get("CSCF-IP", "");
            isServicingCSCF = configuration.node(hostName).get("S-CSCF", "").equals("Y");
            isMSF = configuration.node(hostName).get("MSF", "").equals("Y");
            type = configuration.node(String.format("CSCF-%d", i)).get("TYPE", "");
            //commas delimit the node names for the contains check below.
            nodes = "," + configuration.node(String.format("CSCF-%d", i)).get("NODES", "") + ",";
            remoteCSCFIP = configuration.node(String.format("CSCF-%d", i)).get("REMOTE-CSCF-IP", "");

            if (!nodes.contains("," + hostName + ",")) {
                continue;
            }

            // SERVICING sections need the host flag S-CSCF=Y, and MSF sections need MSF=Y. Type
            // names are matched case-sensitively.
            if (isServicingCSCF && type.equals("SERVICING")) {
                updateSIPServerConfiguration(rootFolder, SGWIP, rluCode, type, CSCFIP, remoteCSCFIP);
            }

            if (isMSF && type.equals("MSF")) {
                // The find arguments select the top-level *.xml files in sip_profiles for deletion
                // before each MSF profile is written. Profiles written for earlier sections in
                // this loop are removed too, so the last matching MSF section decides what
                // remains.
                ConfigApplication.executeCommand("find", rootFolder + "/etc/welrozo/sipserver/conf/sip_profiles", "-maxdepth", "1", "-name", "*.xml", "-delete");

                updateSIPServerConfiguration(rootFolder, SGWIP, rluCode, type, CSCFIP, remoteCSCFIP);
            }
        }
    }

    //Populate HA Configuration.
    private void updateHAConfiguration(Preferences configuration, String rootFolder, String hostName) throws IOException {
        final FileWriter fileWriter = new FileWriter(rootFolder + "/etc/keepalived/keepalived.conf");

        String ips;
        String rluIPS[];
        String allRLUIPS;
        String sgwIP;
        String msfIP;
        String preempt;
        String virtualIP;

        Boolean isTLS = configuration.node(CLUSTER_STRING).get("TLS", "").equals("Y");
        Boolean isServicingCSCF = configuration.node(hostName).get("S-CSCF", "").equals("Y");
        Boolean isMSF = configuration.node(hostName).get("MSF", "").equals("Y");
        String gateWayIP = configuration.node(hostName).get("GATEWAY", "");
        String msfVIP = configuration.node(hostName).get("MSF-CONTROL-IP", "");

        // The dummy entry keeps the IN list valid. With neither flag set, the query asks for type
        // '---' and returns no rows, so only the global part is written.
        String servicingTypes = "'---'";

        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplateGlobal = new ClassPathResource(nodeType.equals("MSF") ? "/keepalived/msf.global" : "/keepalived/keepalived.global");
            InputStream initialStreamGlobal = resourceTemplateGlobal.getInputStream();

            StringWriter writerGlobal = new StringWriter();
            IOUtils.copy(initialStreamGlobal, writerGlobal, Charset.defaultCharset());
            String writeContent = writerGlobal.toString();

            out.write(writeContent);

            Resource resourceTemplate = new ClassPathResource(nodeType.equals("MSF") ? "/keepalived/msf.conf" : "/keepalived/cscf-mode-2.conf");
            InputStream initialStream = resourceTemplate.getInputStream();

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String baseWriteContent = writer.toString();

            // Make necessary changes
            //check if database exists in server or not
            int dbCount = dbCommands.queryForObject("SELECT count(*) FROM pg_catalog.pg_database WHERE lower(datname) = lower('nodes');", Integer.class);
            if (dbCount == 0) {
                //create database.
                dbCommands.update("CREATE DATABASE nodes;");
                logger.info("Nodes Database created");
            } else {
                logger.info("Nodes Database already exist");
            }

            if (isServicingCSCF) {
                servicingTypes = servicingTypes + ",'SERVICING'";
            }

            if (isMSF) {
                servicingTypes = servicingTypes + ",'MSF'";
            }

            //find list of CSCF to be serviced.
            String sql = String.format("select b.*,a.priority from pbx.m_profilemapping a inner join pbx.m_control_rluserver b on a.profile_name = b.rlucode where servercode = '%s' and b.rlutype in (%s) order by b.rlucode;", hostServerCode, servicingTypes);

            List<Map<String, Object>> rows = dbCommands.queryForList(sql);

            int currentRow = 0;

            Boolean addedHostIP = false;

            // MSF nodes check membership against their management address, and other nodes against
            // ETH0.
            String hostIP = nodeType.equals("MSF") ? hostIPETH1 : hostIPETH0;

            // Iterate over the results and fill in the template
            for (Map<String, Object> row : rows) {
                writeContent = baseWriteContent;
                currentRow++;

                // Columns are cast to `Integer`, so a row whose `routerid` is null, as stored for
                // a blank ROUTER-ID, throws here. The catch then logs it, and the remaining rows
                // are not written.
                Long routerId = ((Integer) row.get("routerid")).longValue();
                Long priority = ((Integer) row.get("priority")).longValue();

                String rluCode = (String) row.get("rlucode");

                allRLUIPS = row.get("virtualip") + "," + row.get("sgwip") + "," + row.get("extraip");
                virtualIP = (String) row.get("virtualip");

                //Make sure first VIP found for host IP.
                if (!allRLUIPS.contains(hostIP) && !addedHostIP) {
                    allRLUIPS = hostIP + "," + allRLUIPS;
                    addedHostIP = true;
                }

                rluIPS = allRLUIPS.split(",");

                ips = "";
                preempt = "nopreempt";
                sgwIP = ((String) row.get("sgwip")).trim();
                msfIP = ((String) row.get("msf_ip")).trim();

                writeContent = writeContent.replace("$$RouterId", routerId.toString());
                writeContent = writeContent.replace("$$Priority", priority.toString());
                writeContent = writeContent.replace("$$RLU", rluCode);
                writeContent = writeContent.replace("$$Preempt", preempt);
                writeContent = writeContent.replace("$$GATEWAY-IP", gateWayIP);
                writeContent = writeContent.replace("$$MSF-VIP", msfVIP);

                // The first row also gets entries under id 1, so index 1 points at the first RLU.
                // For example, a first row with router id 5 produces both "1 == ..." and "5 ==
                // ..." media server lines.
                if (currentRow == 1) {
                    if (nodeType.equals("MSF")) {
                        mediaServer = mediaServer + "\n" + String.format("modparam(\"rtpengine\", \"rtpengine_sock\",\"%d == udp:%s:2223\")", 1, (virtualIP.isEmpty()) ? "127.0.0.1" : virtualIP);
                    } else {
                        mediaServer = mediaServer + "\n" + String.format("modparam(\"rtpengine\", \"rtpengine_sock\",\"%d == udp:127.0.0.1:2223\")", 1);
                    }

                    rluSIPServer = rluSIPServer + "\n" + String.format("$sht(ri=>%d)=\"%s\";", 1, sgwIP);
                }

                //Media Server & RLU SIP Server
                if (nodeType.equals("MSF")) {
                    mediaServer = mediaServer + "\n" + String.format("modparam(\"rtpengine\", \"rtpengine_sock\",\"%d == udp:%s:2223\")", routerId, (virtualIP.isEmpty()) ? "127.0.0.1" : virtualIP);
                } else {
                    // Non-MSF nodes reach the media server at the RLU's MSF IP, and MSF nodes
                    // reach it at the RLU's VIP. Either falls back to loopback when blank.
                    mediaServer = mediaServer + "\n" + String.format("modparam(\"rtpengine\", \"rtpengine_sock\",\"%d == udp:%s:2223\")", routerId, (msfIP.isEmpty()) ? "127.0.0.1" : msfIP);
                }

                rluSIPServer = rluSIPServer + "\n" + String.format("$sht(ri=>%d)=\"%s\";", routerId, sgwIP);

                //find all the IPS
                for (String ip : rluIPS) {
                    ip = ip.trim();
                    if (ip.isEmpty()) {
                        continue;
                    }

                    // The host's own address is already on the interface, so it is left out of the
                    // keepalived virtual address list. It still gets SBC listens and a redirect
                    // below.
                    if (!ip.equals(hostIP)) {
                        ips = ips + "\n" + String.format("%s/%s", ip, subNet);
                    }

                    // The SGW address gets no SBC listen and no Apache redirect, but it stays in
                    // the keepalived list.
                    if (!ip.equals(sgwIP)) {
                        sbcListen = sbcListen + "\n\n";

                        sbcListen = sbcListen + "\n" + String.format("listen=tcp:%s:%s", ip, usersSBCPort);
                        sbcListen = sbcListen + "\n" + String.format("listen=udp:%s:%s", ip, usersSBCPort);

                        if (isTLS) {
                            sbcListen = sbcListen + "\n" + String.format("listen=tls:%s:%s", ip, usersSBCPortTLS);
                        }

                        virtualHost = virtualHost + "\n\n\n";
                        // Each listening address gets a port-80 virtual host that redirects to
                        // HTTPS at the same address.
                        virtualHost = virtualHost + String.format("<VirtualHost %s:80>%s "
                                + "Redirect permanent / https://%s/  %s"
                                + "</VirtualHost>", ip, System.lineSeparator(), ip, System.lineSeparator());
                    }
                }

                writeContent = writeContent.replace("$$IPV4", ips);

                // Every row writes its own copy of the base template, so the file holds the global
                // part followed by one block per row.
                out.write(writeContent);
            }

            logger.info("Keepalived configuration populated");
        } catch (Exception exception) {
            logger.error("Unable to read keepalived", exception);
        } finally {
            fileWriter.close();
        }
    }

    //Postgresql Database Configuration
    private void writeDBConfiguration(Preferences configuration, String rootFolder, String hostName) throws IOException {
        // PostgreSQL 12 paths. Both files get this host's management address in place of `$$ETH1`.
        final FileWriter fileWriter = new FileWriter(rootFolder + "/etc/postgresql/12/main/postgresql.conf");

        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            String managementIPV4 = configuration.node(hostName).get(HOSTIP1_STRING, "");
            Resource resourceTemplate = new ClassPathResource("/postgres/postgresql.config");
            InputStream initialStream = resourceTemplate.getInputStream();

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$ETH1", managementIPV4);

            out.write(writeContent);
            logger.info("postgresql.conf configuration populated");
        } catch (Exception exception) {
            logger.error("Unable to read postgresql.conf", exception);
        } finally {
            fileWriter.close();
        }

        final FileWriter pgHbaFileWriter = new FileWriter(rootFolder + "/etc/postgresql/12/main/pg_hba.conf");

        try (BufferedWriter out = new BufferedWriter(pgHbaFileWriter)) {
            String managementIPV4 = configuration.node(hostName).get(HOSTIP1_STRING, "");
            Resource resourceTemplate = new ClassPathResource("/postgres/pg_hba.config");
            InputStream initialStream = resourceTemplate.getInputStream();

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$ETH1", managementIPV4);

            out.write(writeContent);
            logger.info("pg_hba.conf configuration populated");
        } catch (Exception exception) {
            logger.error("Unable to read pg_hba.conf", exception);
        } finally {
            pgHbaFileWriter.close();
        }
    }

    //Section - NMS
    private void writeNMSContainerConfiguration(Preferences configuration, String rootFolder, String hostName) throws IOException {
        // The path holds a double slash, which the file system treats as a single one. These files
        // sit under /mnt/conf/container/coralnms, which `createDockerImages` copies into the NMS
        // container.
        final FileWriter fileWriter = new FileWriter(rootFolder + "/mnt/conf/container/coralnms/" + "/etc/postgresql/12/coralnms/postgresql.conf");

        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            String managementIPV4 = configuration.node(hostName).get("NMSIP1", "");
            Resource resourceTemplate = new ClassPathResource("/nms/postgresql.config");
            InputStream initialStream = resourceTemplate.getInputStream();

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$ETH1", managementIPV4);

            out.write(writeContent);
            logger.info("NMS postgresql.conf configuration populated");
        } catch (Exception exception) {
            logger.error("Unable to read NMS postgresql.conf", exception);
        } finally {
            fileWriter.close();
        }

        final FileWriter nmsFileWriter = new FileWriter(rootFolder + "/mnt/conf/container/coralnms/" + "/etc/postgresql/12/coralnms/pg_hba.conf");

        try (BufferedWriter out = new BufferedWriter(nmsFileWriter)) {
            String managementIPV4 = configuration.node(hostName).get("NMSIP1", "");
            Resource resourceTemplate = new ClassPathResource("/nms/pg_hba.config");
            InputStream initialStream = resourceTemplate.getInputStream();

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            // The NMS access file admits both this host's ETH0 and the NMS management address.
            writeContent = writeContent.replace("$$ETH0", configuration.node(hostName).get(HOSTIP0_STRING, ""));
            writeContent = writeContent.replace("$$ETH1", managementIPV4);

            out.write(writeContent);
            logger.info("NMS pg_hba.conf configuration populated");
        } catch (Exception exception) {
            logger.error("NMS Unable to read pg_hba.conf", exception);
        } finally {
            nmsFileWriter.close();
        }
    }

    //Section - Billing
    private void writeBillingConfiguration(Preferences configuration, String rootFolder, String hostName) throws IOException {
        // Six billing container files are written from templates. Their addresses come from this
        // host's BILLINGIP1, and their server code is the billing code from `generateNodes`, which
        // stays empty when the host has no BILLING flag.
        final FileWriter fileWriter = new FileWriter(rootFolder + "/mnt/conf/container/billing/" + "/etc/postgresql/12/billing_service/postgresql.conf");

        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            String managementIPV4 = configuration.node(hostName).get("BILLINGIP1", "");
            Resource resourceTemplate = new ClassPathResource("/billing/postgresql.config");
            InputStream initialStream = resourceTemplate.getInputStream();

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$ETH1", managementIPV4);

            out.write(writeContent);
            logger.info("Billing postgresql.conf configuration populated");
        } catch (Exception exception) {
            logger.error("Unable to read Billing postgresql.conf", exception);
        } finally {
            fileWriter.close();
        }

        final FileWriter billingFileWriter = new FileWriter(rootFolder + "/mnt/conf/container/billing/" + "/etc/postgresql/12/billing_service/pg_hba.conf");

        try (BufferedWriter out = new BufferedWriter(billingFileWriter)) {
            String managementIPV4 = configuration.node(hostName).get("BILLINGIP1", "");
            Resource resourceTemplate = new ClassPathResource("/billing/pg_hba.config");
            InputStream initialStream = resourceTemplate.getInputStream();

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$ETH0", configuration.node(hostName).get(HOSTIP0_STRING, ""));
            writeContent = writeContent.replace("$$ETH1", managementIPV4);

            out.write(writeContent);
            logger.info("Billing pg_hba.conf configuration populated");
        } catch (Exception exception) {
            logger.error("Billing Unable to read pg_hba.conf", exception);
        } finally {
            billingFileWriter.close();
        }

        // Billing app.config
        final FileWriter bAppConfigFileWriter = new FileWriter(rootFolder + "/mnt/conf/container/billing/" + "/etc/welrozo/conf/app.config");

        try (BufferedWriter out = new BufferedWriter(bAppConfigFileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/billing/app.config");
            InputStream initialStream = resourceTemplate.getInputStream();

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$SERVERCODE", billingServerCode);

            out.write(writeContent);
            logger.info("Billing app.config configuration populated");
        } catch (Exception exception) {
            logger.error("Billing Unable to Billing app.config", exception);
        } finally {
            bAppConfigFileWriter.close();
        }

        // callserver.manager.conf
        final FileWriter bCallServerFileWriter = new FileWriter(rootFolder + "/mnt/conf/container/billing/" + "/etc/coraltelecom/callserver.manager.conf");

        try (BufferedWriter out = new BufferedWriter(bCallServerFileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/billing/callserver.manager.conf");
            InputStream initialStream = resourceTemplate.getInputStream();

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$SERVERCODE", billingServerCode);
            writeContent = writeContent.replace("$$HOSTIP0", configuration.node(hostName).get(HOSTIP0_STRING, ""));
            writeContent = writeContent.replace("$$HOST1", configuration.node(hostName).get(HOSTIP1_STRING, ""));
            writeContent = writeContent.replace("$$NMSIP0", configuration.node(hostName).get("NMSIP0", ""));
            writeContent = writeContent.replace("$$NMSIP1", configuration.node(hostName).get("NMSIP1", ""));
            writeContent = writeContent.replace("$$BILLING1", configuration.node(hostName).get("BILLINGIP1", ""));

            out.write(writeContent);
            logger.info("Billing callserver.manager.conf configuration populated");
        } catch (Exception exception) {
            logger.error("Billing Unable to read callserver.manager.conf", exception);
        } finally {
            bCallServerFileWriter.close();
        }

        // NMS app.config
        final FileWriter bNMSAppConfig = new FileWriter(rootFolder + "/mnt/conf/container/billing/" + "/etc/coraltelecom/nmsapp.config");

        try (BufferedWriter out = new BufferedWriter(bNMSAppConfig)) {
            Resource resourceTemplate = new ClassPathResource("/billing/nmsapp.config");
            InputStream initialStream = resourceTemplate.getInputStream();

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$NMSIP1", configuration.node(hostName).get("NMSIP1", ""));
            writeContent = writeContent.replace("$$BILLING1", configuration.node(hostName).get("BILLINGIP1", ""));

            out.write(writeContent);
            logger.info("Billing nmsapp.config configuration populated");
        } catch (Exception exception) {
            logger.error("Billing Unable to nmsapp.config ", exception);
        } finally {
            bNMSAppConfig.close();
        }

        // amq jetty
        final FileWriter bAMQJettyFile = new FileWriter(rootFolder + "/mnt/conf/container/billing/" + "/opt/activemq/conf/jetty.xml");

        try (BufferedWriter out = new BufferedWriter(bAMQJettyFile)) {
            Resource resourceTemplate = new ClassPathResource("/billing/jetty.xml");
            InputStream initialStream = resourceTemplate.getInputStream();

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$BILLINGIP1", configuration.node(hostName).get("BILLINGIP1", ""));

            out.write(writeContent);
            logger.info("Billing jetty.xml configuration populated");
        } catch (Exception exception) {
            logger.error("Billing Unable to read jetty.xml", exception);
        } finally {
            bAMQJettyFile.close();
        }

        // Active MQ Configuration.
        final FileWriter activeMQWfile = new FileWriter(rootFolder + "/mnt/conf/container/billing/" + "/opt/activemq/conf/activemq.xml");

        try (BufferedWriter out = new BufferedWriter(activeMQWfile)) {
            Resource resourceTemplate = new ClassPathResource("/billing/activemq.xml");
            InputStream initialStream = resourceTemplate.getInputStream();

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$BILLINGIP1", configuration.node(hostName).get("BILLINGIP1", ""));

            out.write(writeContent);
            logger.info("Billing activemq.xml configuration populated");
        } catch (Exception exception) {
            logger.error("Billing Unable to read activemq.xml", exception);
        } finally {
            activeMQWfile.close();
        }
    }

    //Section - UC
    private void writeUCConfiguration(Preferences configuration, String rootFolder, String hostName) throws IOException {
        // Three UC container files. The second one also gets the billing server code and the
        // domain set by `writeHostConfiguration`.
        final FileWriter uWelroZoFW = new FileWriter(rootFolder + "/mnt/conf/container/clouduc/" + "/etc/welrozo/conf/app.config");

        try (BufferedWriter out = new BufferedWriter(uWelroZoFW)) {
            Resource resourceTemplate = new ClassPathResource("/uc/app.config.welrozo");
            InputStream initialStream = resourceTemplate.getInputStream();

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$HOSTIP0", configuration.node(hostName).get(HOSTIP0_STRING, ""));

            out.write(writeContent);
            logger.info("Billing app.config.welrozo configuration populated");
        } catch (Exception exception) {
            logger.error("Billing Unable to read app.config.welrozo", exception);
        } finally {
            uWelroZoFW.close();
        }

        final FileWriter uAppConfig = new FileWriter(rootFolder + "/mnt/conf/container/clouduc/" + "/etc/coraltelecom/app.config");

        try (BufferedWriter out = new BufferedWriter(uAppConfig)) {
            Resource resourceTemplate = new ClassPathResource("/uc/app.config");
            InputStream initialStream = resourceTemplate.getInputStream();

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$SERVERCODE", billingServerCode);
            writeContent = writeContent.replace(PLACE_HOLDER_DOMAIN, domainName);
            writeContent = writeContent.replace("$$BILLINGIP1", configuration.node(hostName).get("BILLINGIP1", ""));
            writeContent = writeContent.replace("$$HOSTIP1", configuration.node(hostName).get(HOSTIP1_STRING, ""));
            writeContent = writeContent.replace("$$HOSTIP0", configuration.node(hostName).get(HOSTIP0_STRING, ""));

            out.write(writeContent);
            logger.info("Billing app.config configuration populated");
        } catch (Exception exception) {
            logger.error("Billing Unable to Billing app.config", exception);
        } finally {
            uAppConfig.close();
        }

        final FileWriter uCallserverMgrFW = new FileWriter(rootFolder + "/mnt/conf/container/clouduc/" + "/etc/coraltelecom/callserver.manager.conf");

        try (BufferedWriter out = new BufferedWriter(uCallserverMgrFW)) {
            Resource resourceTemplate = new ClassPathResource("/uc/callserver.manager.conf");
            InputStream initialStream = resourceTemplate.getInputStream();

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$SERVERCODE", billingServerCode);
            writeContent = writeContent.replace("$$HOST1", configuration.node(hostName).get(HOSTIP1_STRING, ""));
            writeContent = writeContent.replace("$$BILLINGIP1", configuration.node(hostName).get("BILLINGIP1", ""));

            out.write(writeContent);
            logger.info("Billing callserver.manager.conf configuration populated");
        } catch (Exception exception) {
            logger.error("Billing Unable to read callserver.manager.conf", exception);
        } finally {
            uCallserverMgrFW.close();
        }
    }

    //Apache Configuration
    private void writeApacheConfiguration(Preferences configuration, String rootFolder, String hostName) throws IOException {
        // A single node with a custom domain fills `$$IP` with that domain. Otherwise
        // `$$VirtualHost` gets the redirect blocks from `updateHAConfiguration`, which are empty
        // unless CSCF mode 2 ran. In each case the other token is left in the file.
        final FileWriter fileWriter = new FileWriter(rootFolder + "/etc/apache2/sites-enabled/000-default.conf");

        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/apache/000-default.conf");
            InputStream initialStream = resourceTemplate.getInputStream();

            StringWriter writer = new StringWriter();

            IOUtils.copy(initialStream, writer, Charset.defaultCharset());

            String writeContent = writer.toString();

            if (nodeCount == 1 && !domainName.equals(DEFAULT_DOMAIN)) {
                writeContent = writeContent.replace("$$IP", domainName);
            } else {
                writeContent = writeContent.replace("$$VirtualHost", virtualHost);
            }

            //configure the file with ips
            writeContent = writeContent.replace("$$BILLINGIP1", configuration.node(hostName).get("BILLINGIP1", ""));
            writeContent = writeContent.replace("$$UCIP1", configuration.node(hostName).get("UCIP1", ""));

            out.write(writeContent);
            logger.info("000-default.conf configuration populated");
        } catch (Exception exception) {
            logger.error("Unable to read 000-default.conf", exception);
        } finally {
            fileWriter.close();
        }
    }

    //Hosts Entry
    private void writeHostConfiguration(Preferences configuration, String rootFolder, String hostName) throws IOException {
        // Besides writing the hosts file, this sets the shared `domainName` field that most later
        // writers insert, so it must run before them.
        final FileWriter fileWriter = new FileWriter(rootFolder + "/etc/hosts");

        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            String IPV4 = configuration.node(hostName).get(HOSTIP0_STRING, "");
            String VIP = configuration.node(hostName).get(RLUVIP_STRING, "");

            domainName = configuration.node(CLUSTER_STRING).get(DOMAIN_STRING, "");
            domainName = domainName.isEmpty() ? DEFAULT_DOMAIN : domainName;

            Resource resourceTemplate = new ClassPathResource("/network/hosts");
            InputStream initialStream = resourceTemplate.getInputStream();

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace(PLACE_HOLDER_DOMAIN, domainName);
            writeContent = writeContent.replace("$$ETH0", IPV4);
            writeContent = writeContent.replace("$$HOSTNAME", hostName);
            writeContent = writeContent.replace(PLACE_HOLDER_VIP, VIP);

            out.write(writeContent);
            logger.info("hosts configuration populated");
        } catch (Exception exception) {
            logger.error("Unable to read hosts", exception);
        } finally {
            fileWriter.close();
        }

        //Write hostname into file
        final FileWriter hostNameFileWriter = new FileWriter(rootFolder + "/var/www/html/hostname");

        try (BufferedWriter out = new BufferedWriter(hostNameFileWriter)) {
            out.write(hostName);
            logger.info("hostname file under /var/www/html folder populated");
        } catch (Exception exception) {
            logger.error("Unable to create /var/www/html", exception);
        } finally {
            hostNameFileWriter.close();
        }
    }

    //Property File Configuration
    private void writePropertyFiles(Preferences configuration, String rootFolder, String hostName) throws IOException {
        // Counts the entries in the PUBLICIP section. More than one sets `hasMultipleIP` to "1".
        Profile.Section section = ini.get("PUBLICIP");

        int publicIPCount = 0;

        if (section != null) {
            publicIPCount = section.size();
        }

        String configurationFile = rootFolder + "/etc/coraltelecom/callserver.manager.conf";
        Properties prop = new Properties();
        FileOutputStream output = null;

        // Both files must already exist under the root folder. A missing file is logged and
        // nothing is created. `Properties.store` rewrites the file, so original comments and key
        // order are lost and a timestamp comment is added.
        try (FileInputStream in = new FileInputStream(configurationFile)) {
            prop.load(in);
            in.close();

            prop.setProperty("servercode", hostServerCode);
            prop.setProperty("ntpserver", configuration.node(CLUSTER_STRING).get("NTP", ""));

            // Only hosts flagged BILLING=Y point their billing database and CDR queue at
            // `billingServerIP`.
            if (configuration.node(hostName).get(BILLING_STRING, "N").equals("Y")) {
                prop.setProperty("billing.jdbc.url", String.format("jdbc:postgresql://%s:5432/switch", billingServerIP));
                prop.setProperty("cdr.amqserverfullurl", String.format("tcp://%s:9890", billingServerIP));
            }

            prop.setProperty("pbxdomain", domainName);
            prop.setProperty("cmd.amqserverfullurl", String.format("tcp://%s:9890", configuration.node(hostName).get(HOSTIP1_STRING, "")));
            // The output is opened only after the load succeeds, so a failed load leaves the
            // original file untouched.
            output = new FileOutputStream(configurationFile);
            prop.store(output, null);
        } catch (Exception exception) {
            logger.error("callserver.manager.conf updated", exception);
        } finally {
            if (output != null) {
                output.close();
            }
        }

        configurationFile = rootFolder + "/etc/welrozo/conf/app.config";
        prop = new Properties();
        output = null;

        try (FileInputStream in = new FileInputStream(configurationFile)) {
            prop.load(in);
            in.close();

            prop.setProperty("servercode", hostServerCode);
            prop.setProperty("voipgateway", "true");
            prop.setProperty("hasMultipleIP", publicIPCount > 1 ? "1" : "0");

            // With CSCF sections the SBC address is this host's ETH0 and multiple profiles are
            // used. Without them it is the RLUVIP and a single profile.
            if (CSCF > 0) {
                prop.setProperty("sbcip", String.format("%s:%s", configuration.node(hostName).get(HOSTIP0_STRING, ""), usersSBCPort));
                prop.setProperty("singleprofile", "0");
            } else {
                prop.setProperty("sbcip", String.format("%s:%s", configuration.node(hostName).get(RLUVIP_STRING, ""), usersSBCPort));
                prop.setProperty("singleprofile", "1");
            }

            // Always port 5080, whatever SIPSERVER_GATEWAY_PORT says.
            prop.setProperty("sipserverinfo", String.format("%s:5080", configuration.node(hostName).get("RLUVIPSIPSERVER", "")));
            prop.setProperty("tunnelport", "5059");
            prop.setProperty("rlumode", "false");
            prop.setProperty("syncSM", "1");

            output = new FileOutputStream(configurationFile);
            prop.store(output, null);
        } catch (Exception exception) {
            logger.error("app.config updated", exception);
        } finally {
            if (output != null) {
                output.close();
            }
        }
    }

    //Write SIP Server Configuration
    private void writeSIPServerConfiguration(Preferences configuration, String rootFolder, String hostName) throws IOException {

        //================ Vars XML ================
        final FileWriter fileWriter = new FileWriter(rootFolder + "/etc/welrozo/sipserver/conf/vars.xml");

        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            String serverIP = configuration.node(hostName).get("RLUVIPSIPSERVER", "");

            Resource resourceTemplate = new ClassPathResource(nodeType.equals("MSF") ? "/sipserver/vars-msf.xml" : "/sipserver/vars.xml");
            InputStream initialStream = resourceTemplate.getInputStream();

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();

            // The public address is looked up by the SIP server VIP in the PUBLICIP section.
            // Without an entry the VIP itself is used.
            String publicIP = configuration.node("PUBLICIP").get(serverIP, "");

            if (publicIP.isEmpty()) {
                publicIP = serverIP;
            }

            // Make necessary changes
            writeContent = writeContent.replace(PLACE_HOLDER_VIP, serverIP);
            writeContent = writeContent.replace("$$PUBLICVIP", publicIP);
            writeContent = writeContent.replace(PLACE_HOLDER_DOMAIN, domainName);
            // TLS tokens go before the plain ones because each plain token is a prefix of its TLS
            // form.
            writeContent = writeContent.replace("$$SBC_USERS_PORT_TLS", usersSBCPortTLS);
            writeContent = writeContent.replace("$$SBC_USERS_PORT", usersSBCPort);
            writeContent = writeContent.replace("$$SIPSERVER_USERS_PORT_TLS", usersSIPServerPortTLS);
            writeContent = writeContent.replace("$$SIPSERVER_USERS_PORT", usersSIPServerPort);
            writeContent = writeContent.replace("$$SIPSERVER_GATEWAY_PORT_TLS", gatewaySIPServerPortTLS);
            writeContent = writeContent.replace("$$SIPSERVER_GATEWAY_PORT", gatewaySIPServerPort);

            out.write(writeContent);
            logger.info("SIP Server configuration populated");
        } catch (Exception exception) {
            logger.error("Unable to read SIP Server configuration", exception);
        } finally {
            fileWriter.close();
        }

        //================ SOFIA Configuration ================
        final FileWriter sofiaFileWriter = new FileWriter(rootFolder + "/etc/welrozo/sipserver/conf/autoload_configs/sofia.conf.xml");

        try (BufferedWriter out = new BufferedWriter(sofiaFileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/sipserver/sofia.conf.xml");
            InputStream initialStream = resourceTemplate.getInputStream();

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();

            out.write(writeContent);
            logger.info("SIP Server Sofia configuration populated");
        } catch (Exception exception) {
            logger.error("Unable to read SIP Server Sofia configuration", exception);
        } finally {
            sofiaFileWriter.close();
        }

        //================ Internal Profile ================
        if (!nodeType.equals("MSF")) {
            final FileWriter fileWriterInternal = new FileWriter(rootFolder + "/etc/welrozo/sipserver/conf/sip_profiles/internal.xml");

            try (BufferedWriter out = new BufferedWriter(fileWriterInternal)) {
                Resource resourceTemplate = new ClassPathResource("/sipserver/internal.xml");
                InputStream initialStream = resourceTemplate.getInputStream();

                StringWriter writer = new StringWriter();
                IOUtils.copy(initialStream, writer, Charset.defaultCharset());
                String writeContent = writer.toString();
                // Generic profiles drop the RLU suffix entirely. The per-RLU copies in
                // `updateSIPServerConfiguration` replace the same token with "_" plus the code.
                writeContent = writeContent.replace("$$RLU", "");

                out.write(writeContent);
                logger.info("SIP Server Internal configuration populated");
            } catch (Exception exception) {
                logger.error("Unable to read SIP Server Internal configuration", exception);
            } finally {
                fileWriterInternal.close();
            }
        }

        //================ External Profile ================
        if (!nodeType.equals("MSF")) {
            final FileWriter fileWriterExternal = new FileWriter(rootFolder + "/etc/welrozo/sipserver/conf/sip_profiles/external.xml");

            try (BufferedWriter out = new BufferedWriter(fileWriterExternal)) {
                Resource resourceTemplate = new ClassPathResource("/sipserver/external.xml");
                InputStream initialStream = resourceTemplate.getInputStream();

                StringWriter writer = new StringWriter();
                IOUtils.copy(initialStream, writer, Charset.defaultCharset());
                String writeContent = writer.toString();
                writeContent = writeContent.replace("$$RLU", "");

                out.write(writeContent);
                logger.info("SIP Server External configuration populated");
            } catch (Exception exception) {
                logger.error("Unable to read SIP Server External configuration", exception);
            } finally {
                fileWriterExternal.close();
            }
        }

        //================ Fork Call Profile ================
        if (!nodeType.equals("MSF")) {
            final FileWriter fileForkCall = new FileWriter(rootFolder + "/etc/welrozo/sipserver/conf/sip_profiles/forkcall.xml");

            try (BufferedWriter out = new BufferedWriter(fileForkCall)) {
                Resource resourceTemplate = new ClassPathResource("/sipserver/forkcall.xml");
                InputStream initialStream = resourceTemplate.getInputStream();

                StringWriter writer = new StringWriter();
                IOUtils.copy(initialStream, writer, Charset.defaultCharset());
                String writeContent = writer.toString();
                writeContent = writeContent.replace("$$RLU", "");

                out.write(writeContent);
                logger.info("SIP Server External configuration populated");
            } catch (Exception exception) {
                logger.error("Unable to read SIP Server External configuration", exception);
            } finally {
                fileForkCall.close();
            }
        }

        //================ XML_RPC Profile ================
        final FileWriter fileXMLRPC = new FileWriter(rootFolder + "/etc/welrozo/sipserver/conf/autoload_configs/xml_rpc.conf.xml");

        try (BufferedWriter out = new BufferedWriter(fileXMLRPC)) {
            Resource resourceTemplate = new ClassPathResource("/sipserver/xml_rpc.conf.xml");
            InputStream initialStream = resourceTemplate.getInputStream();

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();

            out.write(writeContent);
            logger.info("SIP Server External configuration populated");
        } catch (Exception exception) {
            logger.error("Unable to read SIP Server External configuration", exception);
        } finally {
            fileXMLRPC.close();
        }

        //================ MSF XML CURL change ================
        if (nodeType.equals("MSF")) {
            final FileWriter fileXMLCurl = new FileWriter(rootFolder + "/etc/welrozo/sipserver/conf/autoload_configs/xml_curl.conf.xml");

            try (BufferedWriter out = new BufferedWriter(fileXMLCurl)) {
                Resource resourceTemplate = new ClassPathResource("/sipserver/xml_curl.conf-msf.xml");
                InputStream initialStream = resourceTemplate.getInputStream();

                StringWriter writer = new StringWriter();
                IOUtils.copy(initialStream, writer, Charset.defaultCharset());
                String writeContent = writer.toString();

                out.write(writeContent);
                logger.info("SIP Server External configuration populated");
            } catch (Exception exception) {
                logger.error("Unable to read SIP Server External configuration", exception);
            } finally {
                fileXMLCurl.close();
            }
        }
    }

    //S-CSCF. Populate Necessary configuration files.
    private void updateSIPServerConfiguration(String rootFolder, String serverIP, String rluCode, String type,
            String CSCFIP, String remoteCSCFIP) throws IOException {

        if (!type.equals("MSF")) {
            final FileWriter fileWriterInternal = new FileWriter(rootFolder + "/etc/welrozo/sipserver/conf/sip_profiles/internal_" + rluCode + ".xml");

            try (BufferedWriter out = new BufferedWriter(fileWriterInternal)) {
                Resource resourceTemplate = new ClassPathResource(type.equals("MSF") ? "/sipserver/internal-msf.xml" : "/sipserver/internal.xml");
                InputStream initialStream = resourceTemplate.getInputStream();

                StringWriter writer = new StringWriter();
                IOUtils.copy(initialStream, writer, Charset.defaultCharset());
                String writeContent = writer.toString();
                writeContent = writeContent.replace("$$RLU", "_" + rluCode);
                writeContent = writeContent.replace("$${local_ip_v4_internal}", serverIP);

                out.write(writeContent);
                logger.info("SIP Server Internal configuration populated");
            } catch (Exception exception) {
                logger.error("Unable to read SIP Server Internal configuration", exception);
            } finally {
                fileWriterInternal.close();
            }
        }

        //external file.
        final FileWriter fileWriterExternal = new FileWriter(rootFolder + "/etc/welrozo/sipserver/conf/sip_profiles/external_" + rluCode + ".xml");

        try (BufferedWriter out = new BufferedWriter(fileWriterExternal)) {
            Resource resourceTemplate = new ClassPathResource(type.equals("MSF") ? "/sipserver/external-msf.xml" : "/sipserver/external.xml");
            InputStream initialStream = resourceTemplate.getInputStream();

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$RLU", "_" + rluCode);
            writeContent = writeContent.replace("$${local_ip_v4_external}", serverIP);

            out.write(writeContent);
            logger.info("SIP Server External configuration populated");
        } catch (Exception exception) {
            logger.error("Unable to read SIP Server External configuration", exception);
        } finally {
            fileWriterExternal.close();
        }

        //fork call file.
        if (!type.equals("MSF")) {
            final FileWriter fileFork = new FileWriter(rootFolder + "/etc/welrozo/sipserver/conf/sip_profiles/fork_" + rluCode + ".xml");

            try (BufferedWriter out = new BufferedWriter(fileFork)) {
                Resource resourceTemplate = new ClassPathResource("/sipserver/forkcall.xml");
                InputStream initialStream = resourceTemplate.getInputStream();

                StringWriter writer = new StringWriter();
                IOUtils.copy(initialStream, writer, Charset.defaultCharset());
                String writeContent = writer.toString();
                writeContent = writeContent.replace("$$RLU", "_" + rluCode);
                writeContent = writeContent.replace("$${local_ip_v4_internal}", serverIP);

                out.write(writeContent);
                logger.info("SIP Server External configuration populated");
            } catch (Exception exception) {
                logger.error("Unable to read SIP Server External configuration", exception);
            } finally {
                fileFork.close();
            }
        }

        //MSF, dialplan should be updated.
        if (type.equals("MSF")) {
            // Each MSF call overwrites the one default dialplan, so the last MSF section processed
            // decides it.
            final FileWriter fileDialPlan = new FileWriter(rootFolder + "/etc/welrozo/sipserver/conf/dialplan/default.xml");

            try (BufferedWriter out = new BufferedWriter(fileDialPlan)) {
                Resource resourceTemplate = new ClassPathResource("/sipserver/dialplan-msf.xml");
                InputStream initialStream = resourceTemplate.getInputStream();

                StringWriter writer = new StringWriter();
                IOUtils.copy(initialStream, writer, Charset.defaultCharset());
                String writeContent = writer.toString();
                writeContent = writeContent.replace("$$RLU", rluCode);
                writeContent = writeContent.replace("$$MSF_IP", CSCFIP);
                // Dots are escaped for the regex form, so "a.b.c.d" becomes "a\.b\.c\.d". The
                // regex token is replaced first because the plain token is its prefix.
                writeContent = writeContent.replace("$$REMOTE_CSCF_IP_REGEX", remoteCSCFIP.replace(".", "\\."));
                writeContent = writeContent.replace("$$REMOTE_CSCF_IP", remoteCSCFIP);

                out.write(writeContent);
                logger.info("SIP MSF Dialplan populated");
            } catch (Exception exception) {
                logger.error("Unable to read SIP Server External configuration", exception);
            } finally {
                fileDialPlan.close();
            }
        }
    }

    //Configure SIP Gateway Configurations
    private void writeSIPGatewayConfigurations(Preferences configuration, String rootFolder, String hostName) throws IOException {

        //================ Vars XML ================
        final FileWriter fileWriter = new FileWriter(rootFolder + "/etc/welrozo/trunkgateway/conf/vars.xml");

        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            String serverIP = configuration.node(hostName).get(HOSTIP0_STRING, "");

            // `domainName` is recomputed from the CLUSTER DOMAIN key in each gateway block and
            // gives the same value `writeHostConfiguration` set.
            domainName = configuration.node(CLUSTER_STRING).get(DOMAIN_STRING, "");
            domainName = domainName.isEmpty() ? DEFAULT_DOMAIN : domainName;

            Resource resourceTemplate = new ClassPathResource("/sipgateways/trunkgateway_vars.xml");
            InputStream initialStream = resourceTemplate.getInputStream();

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();

            // Make necessary changes
            writeContent = writeContent.replace(PLACE_HOLDER_HOST0, serverIP);
            writeContent = writeContent.replace(PLACE_HOLDER_DOMAIN, domainName);

            out.write(writeContent);
            logger.info("Trunk gateway configuration populated");
        } catch (Exception exception) {
            logger.error("Unable to read Trunk gateway configuration", exception);
        } finally {
            fileWriter.close();
        }

        //================ Conference gateway ================
        final FileWriter conferenceFW = new FileWriter(rootFolder + "/etc/welrozo/conferencegateway/conf/vars.xml");

        try (BufferedWriter out = new BufferedWriter(conferenceFW)) {
            String serverIP = configuration.node(hostName).get(HOSTIP0_STRING, "");

            domainName = configuration.node(CLUSTER_STRING).get(DOMAIN_STRING, "");
            domainName = domainName.isEmpty() ? DEFAULT_DOMAIN : domainName;

            Resource resourceTemplate = new ClassPathResource("/sipgateways/conferencegateway_vars.xml");
            InputStream initialStream = resourceTemplate.getInputStream();

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();

            // Make necessary changes
            writeContent = writeContent.replace(PLACE_HOLDER_HOST0, serverIP);
            writeContent = writeContent.replace(PLACE_HOLDER_DOMAIN, domainName);

            out.write(writeContent);
            logger.info("Conference gateway configuration populated");
        } catch (Exception exception) {
            logger.error("Unable to read Conference gateway configuration", exception);
        } finally {
            conferenceFW.close();
        }

        //================ Feature gateway ================
        final FileWriter featureFW = new FileWriter(rootFolder + "/etc/welrozo/featuregateway/conf/vars.xml");

        try (BufferedWriter out = new BufferedWriter(featureFW)) {
            String serverIP = configuration.node(hostName).get(HOSTIP0_STRING, "");

            domainName = configuration.node(CLUSTER_STRING).get(DOMAIN_STRING, "");
            domainName = domainName.isEmpty() ? DEFAULT_DOMAIN : domainName;

            Resource resourceTemplate = new ClassPathResource("/sipgateways/featuregateway_vars.xml");
            InputStream initialStream = resourceTemplate.getInputStream();

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();

            // Make necessary changes
            writeContent = writeContent.replace(PLACE_HOLDER_HOST0, serverIP);
            writeContent = writeContent.replace(PLACE_HOLDER_DOMAIN, domainName);

            out.write(writeContent);
            logger.info("Feature gateway configuration populated");
        } catch (Exception exception) {
            logger.error("Unable to read Feature gateway configuration", exception);
        } finally {
            featureFW.close();
        }

        //================ Event Socket ================
        final FileWriter fileEventSocket = new FileWriter(rootFolder + "/etc/welrozo/sipserver/conf/autoload_configs/event_socket.conf.xml");

        try (BufferedWriter out = new BufferedWriter(fileEventSocket)) {
            Resource resourceTemplate = new ClassPathResource("/sipserver/event_socket.conf.xml");
            InputStream initialStream = resourceTemplate.getInputStream();

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            // Both the event socket and the modules templates are bound to loopback.
            writeContent = writeContent.replace("$$IP", "127.0.0.1");

            out.write(writeContent);
            logger.info("SIP Server XML Curl");
        } catch (Exception exception) {
            logger.error("Unable to read SIP Server External configuration", exception);
        } finally {
            fileEventSocket.close();
        }

        //================ Modules ================
        final FileWriter fileModules = new FileWriter(rootFolder + "/etc/welrozo/sipserver/conf/autoload_configs/modules.conf.xml");

        try (BufferedWriter out = new BufferedWriter(fileModules)) {
            Resource resourceTemplate = new ClassPathResource("/sipserver/modules.conf.xml");
            InputStream initialStream = resourceTemplate.getInputStream();

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$IP", "127.0.0.1");

            out.write(writeContent);
            logger.info("SIP Server XML Curl");
        } catch (Exception exception) {
            logger.error("Unable to read SIP Server External configuration", exception);
        } finally {
            fileModules.close();
        }

        //================ CDR PG CSV ================
        final FileWriter cdrPGCSVWriter = new FileWriter(rootFolder + "/etc/welrozo/sipserver/conf/autoload_configs/cdr_pg_csv.conf.xml");

        try (BufferedWriter out = new BufferedWriter(cdrPGCSVWriter)) {
            Resource resourceTemplate = new ClassPathResource("/sipserver/cdr_pg_csv.conf.xml");
            InputStream initialStream = resourceTemplate.getInputStream();

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();

            out.write(writeContent);
            logger.info("SIP Server PG CSV.");
        } catch (Exception exception) {
            logger.error("Unable to read PG CSV configuration", exception);
        } finally {
            cdrPGCSVWriter.close();
        }

        //================ Lua Conf ================
        final FileWriter fileLuaConf = new FileWriter(rootFolder + "/etc/welrozo/sipserver/conf/autoload_configs/lua.conf.xml");

        try (BufferedWriter out = new BufferedWriter(fileLuaConf)) {
            Resource resourceTemplate = new ClassPathResource("/sipserver/lua.conf.xml");
            InputStream initialStream = resourceTemplate.getInputStream();

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();

            out.write(writeContent);
            logger.info("SIP Server Lua Conf.");
        } catch (Exception exception) {
            logger.error("Unable to read lua conf configuration", exception);
        } finally {
            fileLuaConf.close();
        }

        //================ Log File Conf ================
        final FileWriter fileLogFileConf = new FileWriter(rootFolder + "/etc/welrozo/sipserver/conf/autoload_configs/logfile.conf.xml");

        try (BufferedWriter out = new BufferedWriter(fileLogFileConf)) {
            Resource resourceTemplate = new ClassPathResource("/sipserver/logfile.conf.xml");
            InputStream initialStream = resourceTemplate.getInputStream();

            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();

            out.write(writeContent);
            logger.info("SIP Server LogFile Conf.");
        } catch (Exception exception) {
            logger.error("Unable to read logfile conf configuration", exception);
        } finally {
            fileLogFileConf.close();
        }
    }

    //Create Docker Images
    private void createDockerImages(Preferences configuration, String rootFolder, String hostName) throws IOException {
        String message = "";
        String command = "";
        String response = "";
        Boolean dockerCreated = false;
        Boolean createBillingContainer = false;
        Boolean createNMSContainer = false;
        Boolean createUCContainer = false;

        //Import Docker Image, if necessary files are available on disk.
        if (configuration.node(hostName).get(BILLING_STRING, "N").equals("Y")) {
            if (Files.exists(Paths.get("/mnt/virtual-machines/billing.tar"))) {
                createBillingContainer = true;
                dockerCreated = true;
                logger.info("Billing Docker to be imported");
                response = executeCommand("docker images | grep -i billing").toString();

                // Existence checks are substring matches on the grep output. NMS checks for "nms",
                // which "coralnms" contains.
                if (response.contains("billing")) {
                    logger.info("Billing Image already imported");
                } else {
                    logger.info("Importing billing image");
                    // Imports the tar as a filesystem image tagged v1, the tag used by the run
                    // commands below.
                    command = "cat /mnt/virtual-machines/billing.tar | docker import - billing:v1";
                    logger.info(command);
                    message = executeCommand(command).toString();
                    logger.info(message);
                }
            } else {
                logger.info("======================================================================");
                logger.info("Billing Container image not found at /mnt/virtual-machines/billing.tar");
                logger.info("======================================================================");
            }
        }

        if (configuration.node(hostName).get("NMS", "N").equals("Y")) {
            if (Files.exists(Paths.get("/mnt/virtual-machines/coralnms.tar"))) {
                createNMSContainer = true;
                dockerCreated = true;
                logger.info("NMS Docker to be imported");
                response = executeCommand("docker images | grep -i coralnms").toString();

                if (response.contains("nms")) {
                    logger.info("NMS Image already imported");
                } else {
                    logger.info("Importing NMS image");
                    command = "cat /mnt/virtual-machines/coralnms.tar | docker import - coralnms:v1";
                    logger.info(command);
                    message = executeCommand(command).toString();
                    logger.info(message);
                }
            } else {
                logger.info("======================================================================");
                logger.info("NMS Container image not found at /mnt/virtual-machines/coralnms.tar");
                logger.info("======================================================================");
            }
        }

        if (configuration.node(hostName).get("UC", "N").equals("Y")) {
            if (Files.exists(Paths.get("/mnt/virtual-machines/clouduc.tar"))) {
                createUCContainer = true;
                dockerCreated = true;
                logger.info("UC Docker to be imported");
                response = executeCommand("docker images | grep -i clouduc").toString();

                if (response.contains("clouduc")) {
                    logger.info("UC Image already imported");
                } else {
                    logger.info("Importing UC image");
                    command = "cat /mnt/virtual-machines/clouduc.tar | docker import - clouduc:v1";
                    logger.info(command);
                    message = executeCommand(command).toString();
                    logger.info(message);
                }
            } else {
                logger.info("======================================================================");
                logger.info("UC Container image not found at /mnt/virtual-machines/clouduc.tar");
                logger.info("======================================================================");
            }
        }

        //localnet
        if (dockerCreated) {
            logger.info("Dockers created. Creating mac vlan");
            response = executeCommand("docker network ls | grep -i localnet").toString();

            if (response.contains("localnet")) {
                logger.info("localnet vlan already created");
            } else {
                logger.info("Creating localnet mac vlan");
                // The subnet is built from this host's ETH0 address and prefix length, for example
                // "X/24", with the host's GATEWAY as gateway, on parent interface eth0.
                command = String.format("docker network create --driver macvlan --subnet %s/%s --gateway  %s -o parent=eth0  localnet", configuration.node(hostName).get(HOSTIP0_STRING, ""), subNet, configuration.node(hostName).get("GATEWAY", ""));
                logger.info(command);
                message = executeCommand(command).toString();
                logger.info(message);
            }

            //management
            response = executeCommand("docker network ls | grep -i management").toString();

            if (response.contains("management")) {
                logger.info("management mac vlan already created");
            } else {
                logger.info("Creating management mac vlan");
                command = String.format("docker network create --driver macvlan --subnet %s/24 --gateway  %s -o parent=eth1  management", configuration.node(hostName).get(HOSTIP1_STRING, ""), "192.168.254.254");
                logger.info(command);
                message = executeCommand(command).toString();
                logger.info(message);
            }
        }

        // A container is started only when this run found its tar. An existing container with the
        // same name is left untouched.
        if (configuration.node(hostName).get(BILLING_STRING, "N").equals("Y") && createBillingContainer) {
            logger.info("Billing Container to be created");
            response = executeCommand("docker ps | grep -i billing").toString();

            if (response.contains("billing")) {
                logger.info("Billing container already created");
            } else {
                //Container Creation for Billing.
                logger.info("Creating billing container");
                // Each container gets a fixed name, a hostname of "<host>-billing", and a static
                // address on the local network. It is then attached to the management network with
                // its second address.
                command = String.format("docker container run -d --name billing --hostname %s-billing --network localnet --ip %s --restart always --privileged=true --publish-all=true -v /sys/fs/cgroup:/sys/fs/cgroup:ro -v /mnt/:/mnt/ -v /home/coralswitch/:/home/coralswitch/ billing:v1 /sbin/init", hostName, configuration.node(hostName).get("BILLINGIP0", ""));
                logger.info(command);
                message = executeCommand(command).toString();
                logger.info(message);

                command = String.format("docker network connect management billing --ip %s ", configuration.node(hostName).get("BILLINGIP1", ""));
                logger.info(command);
                message = executeCommand(command).toString();
                logger.info(message);
            }
        }

        if (configuration.node(hostName).get("NMS", "N").equals("Y") && createNMSContainer) {
            logger.info("NMS Container to be created");
            response = executeCommand("docker ps | grep -i coralnms").toString();

            if (response.contains("coralnms")) {
                logger.info("NMS container already created");
            } else {
                //Container Creation for NMS.
                logger.info("Creating NMS container");
                command = String.format("docker container run -d --name coralnms --hostname %s-coralnms --network localnet --ip %s --restart always --privileged=true --publish-all=true -v /sys/fs/cgroup:/sys/fs/cgroup:ro -v /mnt/:/mnt/ coralnms:v1 /sbin/init", hostName, configuration.node(hostName).get("NMSIP0", ""));
                logger.info(command);
                message = executeCommand(command).toString();
                logger.info(message);

                command = String.format("docker network connect management coralnms --ip %s ", configuration.node(hostName).get("NMSIP1", ""));
                logger.info(command);
                message = executeCommand(command).toString();
                logger.info(message);
            }
        }

        if (configuration.node(hostName).get("UC", "N").equals("Y") && createUCContainer) {
            logger.info("UC Container to be created");
            response = executeCommand("docker ps | grep -i clouduc").toString();

            if (response.contains("clouduc")) {
                logger.info("UC container already created");
            } else {
                //Container Creation for UC.
                logger.info("Creating UC container");
                command = String.format("docker container run -d --name clouduc --hostname %s-clouduc --network localnet --ip %s --restart always --privileged=true --publish-all=true -v /sys/fs/cgroup:/sys/fs/cgroup:ro -v /mnt/:/mnt/ clouduc:v1 /sbin/init", hostName, configuration.node(hostName).get("UCIP0", ""));

                logger.info(command);
                message = executeCommand(command).toString();
                logger.info(message);

                command = String.format("docker network connect management clouduc --ip %s ", configuration.node(hostName).get("UCIP1", ""));
                logger.info(command);
                message = executeCommand(command).toString();
                logger.info(message);
            }
        }

        // The route template receives "ip route add" lines for the veth interfaces of each enabled
        // service. Disabled services have their tokens removed.
        if (dockerCreated) {
            final FileWriter fileWriter = new FileWriter(rootFolder + "/etc/network/if-up.d/routes");

            try (BufferedWriter out = new BufferedWriter(fileWriter)) {
                Resource resourceTemplate = new ClassPathResource("/network/routes");
                InputStream initialStream = resourceTemplate.getInputStream();

                StringWriter writer = new StringWriter();

                IOUtils.copy(initialStream, writer, Charset.defaultCharset());

                String writeContent = writer.toString();
                // This branch depends only on the BILLING flag and `dockerCreated`. It also runs
                // when the container already existed or when only another service's tar was found.
                if (configuration.node(hostName).get(BILLING_STRING, "N").equals("Y")) {
                    logger.info("Adding routes for billing");
                    //BILLING
                    writeContent = writeContent.replace("$$BILLING0", String.format("ip route add %s  dev veth0", configuration.node(hostName).get("BILLINGIP0", "")));
                    writeContent = writeContent.replace("$$BILLING1", String.format("ip route add %s  dev veth1", configuration.node(hostName).get("BILLINGIP1", "")));

                    // Containers mount the host's /mnt, so the files written under rootFolder +
                    // "/mnt/conf/container/billing" appear here only when the root folder is
                    // empty.
                    executeCommand("docker container exec -i billing cp -r /mnt/conf/container/billing/etc /");
                    executeCommand("docker container exec -i billing cp -r /mnt/conf/container/billing/opt /");

                    // PostgreSQL inside the container is restarted so that the copied
                    // configuration files take effect.
                    executeCommand("docker container exec -i billing  /etc/init.d/postgresql stop");
                    executeCommand("docker container exec -i billing  /etc/init.d/postgresql start");

                    // The billing database is reached at BILLINGIP1. Each table is truncated and
                    // refilled from the dumps made by `generateNodes`, and then its system config
                    // gets the billing server code.
                    executeCommand("psql -U postgres -d switch -h " + configuration.node(hostName).get("BILLINGIP1", "") + " -c 'truncate table pbx.m_nodeconfiguration'");
                    executeCommand("psql -U postgres -d switch -h " + configuration.node(hostName).get("BILLINGIP1", "") + " -f /tmp/billing-nodes.sql");

                    executeCommand("psql -U postgres -d switch -h " + configuration.node(hostName).get("BILLINGIP1", "") + " -c 'truncate table pbx.m_profilemapping'");
                    executeCommand("psql -U postgres -d switch -h " + configuration.node(hostName).get("BILLINGIP1", "") + " -f /tmp/billing-profiles.sql");

                    executeCommand("psql -U postgres -d switch -h " + configuration.node(hostName).get("BILLINGIP1", "") + " -c 'truncate table pbx.m_control_rluserver'");
                    executeCommand("psql -U postgres -d switch -h " + configuration.node(hostName).get("BILLINGIP1", "") + " -f /tmp/billing-rlus.sql");

                    executeCommand("psql -U postgres -d switch -h " + configuration.node(hostName).get("BILLINGIP1", "") + " -c \"update pbx.m_systemconfigs set servercode='" + billingServerCode + "' \"");
                } else {
                    logger.info("Removing routes for billing");
                    writeContent = writeContent.replace("$$BILLING0", "");
                    writeContent = writeContent.replace("$$BILLING1", "");
                }

                if (configuration.node(hostName).get("NMS", "N").equals("Y")) {
                    logger.info("Adding routes for NMS");
                    //NMS
                    writeContent = writeContent.replace("$$NMS0", String.format("ip route add %s  dev veth0", configuration.node(hostName).get("NMSIP0", "")));
                    writeContent = writeContent.replace("$$NMS1", String.format("ip route add %s  dev veth1", configuration.node(hostName).get("NMSIP1", "")));

                    executeCommand("docker container exec -i coralnms cp -r /mnt/conf/container/coralnms/etc /");
                    executeCommand("docker container exec -i coralnms  /etc/init.d/postgresql stop");
                    executeCommand("docker container exec -i coralnms  /etc/init.d/postgresql start");
                } else {
                    logger.info("Removing routes for NMS");
                    writeContent = writeContent.replace("$$NMS0", "");
                    writeContent = writeContent.replace("$$NMS1", "");
                }

                if (configuration.node(hostName).get("UC", "N").equals("Y")) {
                    logger.info("Adding routes for UC");
                    //UC
                    writeContent = writeContent.replace("$$UC0", String.format("ip route add %s  dev veth0", configuration.node(hostName).get("UCIP0", "")));
                    writeContent = writeContent.replace("$$UC1", String.format("ip route add %s  dev veth1", configuration.node(hostName).get("UCIP1", "")));
                    executeCommand("docker container exec -i clouduc cp -r /mnt/conf/container/clouduc/etc /");
                } else {
                    logger.info("Removing routes for NMS");
                    writeContent = writeContent.replace("$$UC0", "");
                    writeContent = writeContent.replace("$$UC1", "");
                }

                //file update.
                command = "chmod +x " + rootFolder + "/etc/network/if-up.d/routes";
                logger.info(command);
                ConfigApplication.executeCommand("chmod", "+x", rootFolder + "/etc/network/if-up.d/routes");

                out.write(writeContent);
                logger.info("Route configuration populated");
            } catch (Exception exception) {
                logger.error("Unable to read network", exception);
            } finally {
                fileWriter.close();
            }
        } else {
            // Without containers, the route script is replaced with a blank template so that
            // routes from an earlier run are dropped.
            final FileWriter fileWriter = new FileWriter(rootFolder + "/etc/network/if-up.d/routes");

            try (BufferedWriter out = new BufferedWriter(fileWriter)) {
                Resource resourceTemplate = new ClassPathResource("/network/blank-routes");
                InputStream initialStream = resourceTemplate.getInputStream();

                StringWriter writer = new StringWriter();

                IOUtils.copy(initialStream, writer, Charset.defaultCharset());

                String writeContent = writer.toString();

                out.write(writeContent);
                logger.info("Route configuration populated");
                //file update.
                command = "chmod +x " + rootFolder + "/etc/network/if-up.d/routes";
                logger.info(command);
                ConfigApplication.executeCommand("chmod", "+x", rootFolder + "/etc/network/if-up.d/routes");
            } catch (Exception exception) {
                logger.error("Unable to read blank Route", exception);
            } finally {
                fileWriter.close();
            }
        }
    }

    //Single IP deployment: media server and RLU SIP server links, network settings, no keepalived.
    private void updateSingleIPDeployment(Preferences configuration, String rootFolder, String hostName) throws IOException {

        // Single-IP mode points every link at this host. Every RLU gets router id 1, rtpengine is
        // reached on loopback, and id 1 maps to the SIP server VIP.
        String ipSIPServer = configuration.node(hostName).get("RLUVIPSIPSERVER", "");

        // Sets the routerid of all RLUs to 1.
        dbCommands.update("update pbx.m_control_rluserver set routerid = 1");

        //Media server link.
        final FileWriter fileWriterMediaServer = new FileWriter(rootFolder + "/etc/coraltelecom/mediaserver.cfg");

        try (BufferedWriter out = new BufferedWriter(fileWriterMediaServer)) {
            // Overwrites any media server file written earlier, including the one from
            // `updateCSCFConfiguration`.
            out.write("modparam(\"rtpengine\", \"rtpengine_sock\",\"1 == udp:127.0.0.1:2223\")");
            logger.info("Single IP Media Server - SBC Link Setup");
        } catch (Exception exception) {
            logger.info("Error while writing sbc nodes configuration", exception);
        }

        //RLU SIP server link.
        final FileWriter fileWriterRLUSIP = new FileWriter(rootFolder + "/etc/coraltelecom/rlusipserver.cfg");

        try (BufferedWriter out = new BufferedWriter(fileWriterRLUSIP)) {
            out.write(String.format("$sht(ri=>1)=\"%s\";", ipSIPServer));
            logger.info("Single IP Media Server - SBC Link Setup");
        } catch (Exception exception) {
            logger.info("Error while writing sbc nodes configuration", exception);
        }

        //Network Configuration
        if (!configuration.node(CLUSTER_STRING).get("WRITE_NETWORK_SETTINGS", "").equals("N")) {
            final FileWriter fileWriter = new FileWriter(rootFolder + "/etc/network/interfaces");

            try (BufferedWriter out = new BufferedWriter(fileWriter)) {
                String IPV4 = configuration.node(hostName).get(HOSTIP0_STRING, "");
                String gateway = configuration.node(hostName).get("GATEWAY", "");
                String managementIPV4 = configuration.node(hostName).get(HOSTIP1_STRING, "");

                // Uses a separate interfaces template that also takes the SIP server address.
                Resource resourceTemplate = new ClassPathResource("/network/interfaces-6");

                InputStream initialStream = resourceTemplate.getInputStream();

                StringWriter writer = new StringWriter();
                IOUtils.copy(initialStream, writer, Charset.defaultCharset());
                String writeContent = writer.toString();
                writeContent = writeContent.replace("$$IPV4MGMT", managementIPV4);
                writeContent = writeContent.replace("$$IPV4GATEWAY", gateway);
                writeContent = writeContent.replace("$$SIPSERVER", ipSIPServer);
                writeContent = writeContent.replace("$$IPV4", IPV4);
                writeContent = writeContent.replace("$$SUBNET", subNet);

                out.write(writeContent);
                logger.info("network configuration populated");
            } catch (Exception exception) {
                logger.error("Unable to read network", exception);
            } finally {
                fileWriter.close();
            }
        }

        // The keepalived configuration written earlier is removed, so single-IP deployments run
        // without VRRP.
        ConfigApplication.executeCommand("rm", rootFolder + "/etc/keepalived/keepalived.conf");
    }

    /**
     * Runs a command through bash and returns its non-blank standard-output lines, each followed
     * by "\n". Standard error is not read and the exit status is not checked. On failure the
     * partial or empty buffer is returned after logging, so callers treat an empty result as "not
     * found".
     */
    private StringBuilder executeCommand(String command) {
        ProcessBuilder processBuilder = new ProcessBuilder();

        StringBuilder output = new StringBuilder();

        processBuilder.command("bash", "-c", command);

        try {
            Process process = processBuilder.start();

            try (BufferedReader reader
                    = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                // Reading continues until the process closes its output. For example, output "a",
                // "", "b" returns "a\nb\n".
                while ((line = reader.readLine()) != null) {
                    if (line.trim().isEmpty()) {
                        continue;
                    }
                    output.append(line + "\n");
                }
            }

            String message = String.format("%s : Executed", command);
            logger.info(message);

        } catch (Exception exception) {
            logger.error("Error while executing command", exception);
            exception.printStackTrace();
        }

        return output;
    }

    /**
     * Looks the host name up over SNMP at UDP port 161 of the given IP, using community "public",
     * 2 retries and a 1.5-second timeout. The protocol version is set to 1.
     */
    private String getHostName(String hostIP) {
        String hostName = "";

        CommunityTarget target = new CommunityTarget();

        target.setCommunity(new OctetString("public"));
        target.setAddress(GenericAddress.parse(String.format("udp:%s/161", hostIP)));
        target.setRetries(2);
        target.setTimeout(1500L);
        target.setVersion(1);

        try {
            // Walks the whole subtree and then picks one key. The map keys carry a leading dot
            // because `doWalk` adds one. A missing key yields null, and an `IOException` leaves
            // the empty string.
            Map<String, String> result = doWalk("1.3.6.1.2.1.1", target);
            hostName = result.get(".1.3.6.1.2.1.1.5.0");
        } catch (IOException exception) {
            logger.info(String.format("Unable to fetch hostname for : %s", hostIP), exception);
        }

        return hostName;
    }

    //Public IP configured for the given IP, or empty.
    private String getPublicIP(Preferences configuration, String ip) {
        // Public address mapped to an internal IP in the PUBLICIP section, or "" when there is
        // none.
        return configuration.node("PUBLICIP").get(ip, "");
    }

    /**
     * Opens a fresh UDP transport, walks the subtree under `tableOid` with SNMP4J's `TreeUtils`,
     * and collects every OID and value as strings. The result is sorted by OID string. Events with
     * errors are logged and skipped, so a partial walk still returns what it read.
     */
    public Map<String, String> doWalk(String tableOid, Target target) throws IOException {
        Map<String, String> result = new TreeMap<>();

        TransportMapping<? extends Address> transport = new DefaultUdpTransportMapping();
        Snmp snmp = new Snmp(transport);
        transport.listen();

        TreeUtils treeUtils = new TreeUtils(snmp, new DefaultPDUFactory());
        List<TreeEvent> events = treeUtils.getSubtree(target, new OID(tableOid));

        // No events means no reply at all. The session is closed and an empty map returned, which
        // `getHostName` turns into null.
        if (events == null || events.isEmpty()) {
            logger.info("Unable to read data from SNMP Table");
            snmp.close();
            return result;
        }

        for (TreeEvent event : events) {
            if (event == null) {
                continue;
            }

            if (event.isError()) {
                String message = String.format("Error: table OID [%s] ", event.getErrorMessage());
                logger.info(message);
                continue;
            }

            VariableBinding[] varBindings = event.getVariableBindings();

            if (varBindings == null || varBindings.length == 0) {
                continue;
            }

            for (VariableBinding varBinding : varBindings) {
                if (varBinding == null) {
                    continue;
                }

                // The dot is prefixed so that keys look like ".1.3.6.1.2.1.1.5.0", the form
                // `getHostName` asks for.
                result.put('.' + varBinding.getOid().toString(), varBinding.getVariable().toString());
            }
        }

        snmp.close();
        return result;
    }
}
