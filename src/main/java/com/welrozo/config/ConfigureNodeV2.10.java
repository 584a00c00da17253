package com.welrozo.config;

import com.welrozo.entities.CSCF;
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

    // Mobility
    private String mobilityMCC = "";
    private String mobilityMNC = "";
    private String mobilityMME_MNC = "";
    private String mobilityTAC = "";
    private String mobilitySD = "";
    private String mobilitySST = "";

    // Service Segregation
    private String serviceSegregationStartingIp = "";
    private String serviceSegregationServiceCidr = "";
    private String serviceSegregationAmfNetworkIp = "";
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

    public void writeServiceSegregationMME(CSCF cscf, String rootFolder) throws IOException {

        FileWriter fileWriter = new FileWriter((rootFolder + "/opt/coral5gs/etc/coral5gs/amf.yaml"));
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/mobility/segratedservices/amf.yaml");
            InputStream initialStream = resourceTemplate.getInputStream();
            final StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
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

        fileWriter = new FileWriter((rootFolder + "/opt/coral5gs/etc/coral5gs/ausf.yaml"));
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

        fileWriter = new FileWriter((rootFolder + "/opt/coral5gs/etc/coral5gs/bsf.yaml"));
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

        fileWriter = new FileWriter((rootFolder + "/opt/coral5gs/etc/coral5gs/hss.yaml"));
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/mobility/segratedservices/hss.yaml");
            InputStream initialStream = resourceTemplate.getInputStream();
            final StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$MONGO-IP", (serviceSegregationUpfIp != null && !serviceSegregationUpfIp.isEmpty()) ? serviceSegregationUpfIp : "localhost");
            writeContent = writeContent.replace("\r\n", "\n");
            out.write(writeContent);
            logger.info("HSS hss.yaml configuration populated");
        } catch (Exception ex) {
            logger.error("Unable to read HSS hss.yaml configuration", ex);
        } finally {
            fileWriter.close();
        }

        fileWriter = new FileWriter((rootFolder + "/opt/coral5gs/etc/coral5gs/hss.conf"));
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/mobility/segratedservices/hss.conf");
            InputStream initialStream = resourceTemplate.getInputStream();
            final StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$MCC", (mobilityMCC != null && !mobilityMCC.isEmpty()) ? mobilityMCC : "001");
            writeContent = writeContent.replace("$$MNC", (mobilityMNC != null && !mobilityMNC.isEmpty()) ? mobilityMNC : "001");
            writeContent = writeContent.replace("$$HSS-IP", (serviceSegregationHssIp != null && !serviceSegregationHssIp.isEmpty()) ? serviceSegregationHssIp : "127.0.0.8");
            writeContent = writeContent.replace("$$MME-IP", (serviceSegregationMmeIp != null && !serviceSegregationMmeIp.isEmpty()) ? serviceSegregationMmeIp : "127.0.0.2");
            writeContent = writeContent.replace("\r\n", "\n");
            out.write(writeContent);
            logger.info("HSS hss.conf configuration populated");
        } catch (Exception ex) {
            logger.error("Unable to read HSS hss.conf configuration", ex);
        } finally {
            fileWriter.close();
        }

        fileWriter = new FileWriter((rootFolder + "/opt/coral5gs/etc/coral5gs/mme.yaml"));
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

        fileWriter = new FileWriter((rootFolder + "/opt/coral5gs/etc/coral5gs/mme.conf"));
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

        fileWriter = new FileWriter((rootFolder + "/opt/coral5gs/etc/coral5gs/nrf.yaml"));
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

        fileWriter = new FileWriter((rootFolder + "/opt/coral5gs/etc/coral5gs/nssf.yaml"));
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/mobility/segratedservices/nssf.yaml");
            InputStream initialStream = resourceTemplate.getInputStream();
            final StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$NSSF-IP", (serviceSegregationNssfIp != null && !serviceSegregationNssfIp.isEmpty()) ? serviceSegregationNssfIp : "127.0.0.14");
            writeContent = writeContent.replace("$$SCP-IP", (serviceSegregationScpIp != null && !serviceSegregationScpIp.isEmpty()) ? serviceSegregationScpIp : "127.0.0.200");
            writeContent = writeContent.replace("$$NRF-IP", (serviceSegregationNrfIp != null && !serviceSegregationNrfIp.isEmpty()) ? serviceSegregationNrfIp : "127.0.0.10");

            StringBuilder nssf = new StringBuilder(writeContent);
            Integer slicesequence = 0;

            if (!mobilitySST.isEmpty() && !mobilitySD.isEmpty()) {
                slicesequence = addSlice(nssf, mobilitySST, mobilitySD, slicesequence);
            } else if (mobilitySST.isEmpty() && mobilitySD.isEmpty()) {
                logger.info("Please Check SST or SD Value under MOBILITY Section");
            }

            writeContent = writeContent.replace("\r\n", "\n");
            out.write(nssf.toString());
            logger.info("NSSF nssf.yaml configuration populated");
        } catch (Exception ex) {
            logger.error("Unable to read NSSF nssf.yaml configuration", ex);
        } finally {
            fileWriter.close();
        }

        fileWriter = new FileWriter((rootFolder + "/opt/coral5gs/etc/coral5gs/pcf.yaml"));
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

        fileWriter = new FileWriter((rootFolder + "/opt/coral5gs/etc/coral5gs/pcrf.yaml"));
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

        fileWriter = new FileWriter((rootFolder + "/opt/coral5gs/etc/coral5gs/pcrf.conf"));
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/mobility/segratedservices/pcrf.conf");
            InputStream initialStream = resourceTemplate.getInputStream();
            final StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
            writeContent = writeContent.replace("$$PCRF-IP", (serviceSegregationPcrfIp != null && !serviceSegregationPcrfIp.isEmpty()) ? serviceSegregationPcrfIp : "127.0.0.9");
            writeContent = writeContent.replace("$$SMF-IP", (serviceSegregationSmfIp != null && !serviceSegregationSmfIp.isEmpty()) ? serviceSegregationSmfIp : "127.0.0.4");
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

        fileWriter = new FileWriter((rootFolder + "/opt/coral5gs/etc/coral5gs/scp.yaml"));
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

        fileWriter = new FileWriter((rootFolder + "/opt/coral5gs/etc/coral5gs/sgwc.yaml"));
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

        fileWriter = new FileWriter((rootFolder + "/opt/coral5gs/etc/coral5gs/sgwu.yaml"));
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

        fileWriter = new FileWriter((rootFolder + "/opt/coral5gs/etc/coral5gs/smf.yaml"));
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

        fileWriter = new FileWriter((rootFolder + "/opt/coral5gs/etc/coral5gs/smf.conf"));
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

        fileWriter = new FileWriter((rootFolder + "/opt/coral5gs/etc/coral5gs/udm.yaml"));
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

        fileWriter = new FileWriter((rootFolder + "/opt/coral5gs/etc/coral5gs/udr.yaml"));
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

        fileWriter = new FileWriter((rootFolder + "/opt/coral5gs/etc/coral5gs/upf.yaml"));
        try (BufferedWriter out = new BufferedWriter(fileWriter)) {
            Resource resourceTemplate = new ClassPathResource("/mobility/segratedservices/upf.yaml");
            InputStream initialStream = resourceTemplate.getInputStream();
            final StringWriter writer = new StringWriter();
            IOUtils.copy(initialStream, writer, Charset.defaultCharset());
            String writeContent = writer.toString();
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

        fileWriter = new FileWriter((rootFolder + "/etc/mongod.conf"));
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

        fileWriter = new FileWriter((rootFolder + "/opt/coral5gs/scripts/servicesegrationRoute.sh"));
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

        fileWriter = new FileWriter((rootFolder + "/opt/coral5gs/systemd/coral5gs-servicesegrationroute.service"));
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

        fileWriter = new FileWriter((rootFolder + "/opt/coral5gs/applications/nef/nef"));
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

        fileWriter = new FileWriter((rootFolder + "/opt/coral5gs/applications/nwdaf/nwdaf"));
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

        executeCommand(rootFolder + "/opt/coral5gs/scripts/servicesegrationRoute.sh");
        executeCommand(rootFolder + "ln -sfn /opt/coral5gs/systemd/coral5gs-servicesegrationroute.service /lib/systemd/system/coral5gs-servicesegrationroute.service");
        executeCommand(rootFolder + "/bin/systemctl enable coral5gs-servicesegrationroute.service");
    }

}
