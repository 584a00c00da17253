package com.welrozo.config;

import com.welrozo.entities.CSCF;
import com.welrozo.entities.Node;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

@Component
public class ConfigureNodeV2 {
    private final Logger logger = LogManager.getLogger(ConfigureNodeV2.class);

    private String domainName = "";
    private String usersSBCPort = "";
    private String usersSBCPortTLS = "";
    private String usersFeaturePort = "";
    private String usersFeaturePortTLS = "";
    private String usersFeatureHuntingPort = "";
    private String usersFeatureHuntingPortTLS = "";
    private String callCenterVersion = "";
    private String maxSessions = "";
    private String sessionsPerSecond = "";
    private String mobilityMCC = "";
    private String mobilityMNC = "";
    private String currentNodeHostName = "";
    private String currentNodeServerCode = "";

    private void writeSIPServerAutoLoads(String rootFolder, String serverIP, Node node, CSCF cscf) throws IOException {

        FileWriter fileWriter = new FileWriter( rootFolder +"/etc/voxnode/sipserver/conf/vars.xml");
        try (BufferedWriter out = new BufferedWriter( fileWriter )) {
            Resource resourceTemplate = new ClassPathResource("/sipserver/vars.xml");
            InputStream initialStream = resourceTemplate.getInputStream();
            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();

            String publicIP = "";
            if(publicIP.isEmpty())
                publicIP = serverIP;

            writeContent = writeContent.replace("$$VIP", serverIP );
            writeContent = writeContent.replace("$$PUBLICVIP", publicIP );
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

            fileWriter = new FileWriter(rootFolder + "/etc/voxnode/sipserver/conf/autoload_configs/sofia.conf.xml");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/sipserver/sofia.conf.xml");
            InputStream initialStream = resourceTemplate.getInputStream();
            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();

            writeContent = writeContent.replace("$$IP", cscf.getIpStateMachine().isEmpty() ? node.getInterfaceAddress() : cscf.getIpStateMachine());

            out.write(writeContent);
            logger.info("SIP Server Sofia configuration populated");
        } catch (Exception E) {
            logger.error("Unable to read SIP Server Sofia configuration", E );
        } finally {
            fileWriter.close();
        }

            fileWriter = new FileWriter(rootFolder + "/etc/voxnode/sipserver/conf/autoload_configs/xml_rpc.conf.xml");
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

            fileWriter = new FileWriter(rootFolder + "/etc/voxnode/sipserver/conf/autoload_configs/cdr_pg_csv.conf.xml");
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

            fileWriter = new FileWriter(rootFolder + "/etc/voxnode/sipserver/conf/autoload_configs/event_socket.conf.xml");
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

            fileWriter = new FileWriter(rootFolder + "/etc/voxnode/sipserver/conf/autoload_configs/db.conf.xml");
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

            fileWriter = new FileWriter(rootFolder + "/etc/voxnode/sipserver/conf/autoload_configs/xml_rpc.conf.xml");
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

            fileWriter = new FileWriter(rootFolder + "/etc/voxnode/sipserver/conf/autoload_configs/modules.conf.xml");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/sipserver/modules.conf.xml");
            InputStream initialStream = resourceTemplate.getInputStream();
            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();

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

            fileWriter = new FileWriter(rootFolder + "/etc/voxnode/sipserver/conf/autoload_configs/switch.conf.xml");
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

            fileWriter = new FileWriter(rootFolder + "/etc/voxnode/sipserver/conf/autoload_configs/lua.conf.xml");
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

                fileWriter = new FileWriter(rootFolder + "/etc/voxnode/sipserver/conf/autoload_configs/voicemail.conf.xml");
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/sipserver/voicemail.conf.xml");
            InputStream initialStream = resourceTemplate.getInputStream();
            StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();

 writeContent = writeContent.replace("$$SERVERCODE", currentNodeServerCode);
 writeContent = writeContent.replace("$$HOSTNAME", currentNodeHostName);

            out.write(writeContent);
            logger.info("SIP Server voicemail.Conf configuration populated");
        } catch (Exception E) {
            logger.error("Unable to read SIP Server voicemail.Conf configuration", E );
        } finally {
            fileWriter.close();
        }

                fileWriter = new FileWriter(rootFolder + "/etc/voxnode/sipserver/conf/autoload_configs/logfile.conf.xml");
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
}
