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
	
	private String mobilityMCC = "";
	private String mobilityMNC = "";
	private String mobilityMode = "";
	
	/**
	 * Renders the CORE-IMS configuration files from classpath templates into the target root folder.
	 */
	public void writeCoreIMS(CSCF cscf, String rootFolder) throws IOException {
		
		FileWriter fileWriter = new FileWriter(rootFolder + "/opt/CoralIMS/etc/coralims_pcscf/coralims_pcscf.cfg");
		
		try (BufferedWriter out = new BufferedWriter(fileWriter)) {
			
			Resource resourceTemplate = new ClassPathResource("/mobility/imscore/common/coralims_pcscf.cfg");
			InputStream initialStream = resourceTemplate.getInputStream();
	        StringWriter writer = new StringWriter();
	        IOUtils.copy(initialStream, writer, Charset.defaultCharset());
			String writeContent = writer.toString();
			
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
		
		nssf.append(System.lineSeparator());
		nssf.append("      nsi:").append(System.lineSeparator());
		nssf.append("        - uri: http://127.0.0.10:7777").append(System.lineSeparator());
		nssf.append("          s_nssai:").append(System.lineSeparator());
		nssf.append("            sst: ").append(SST).append(System.lineSeparator());
		nssf.append("            sd: ").append(SD).append(System.lineSeparator());
		
		return slicesequence;
		
	}
	
}
