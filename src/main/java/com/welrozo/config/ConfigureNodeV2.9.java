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
	private String mobilityMME_MNC = "";
	private String mobilityTAC = "";
	private String mobilitySD = "";
	private String mobilitySST = "";
	private String mobilityMode = "";

	public void writeMME(CSCF node, String rootFolder) throws IOException {


		FileWriter fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/mme.yaml");
		if (!node.getIpMME().isEmpty() || !node.getIpAMF().isEmpty()) {
			if (mobilityMode.equals("volte") || mobilityMode.equals("vonr") || mobilityMode.equals("nsa")) {		
				//Write amf.yaml
				fileWriter = new FileWriter(rootFolder + "/opt/coral5gs/etc/coral5gs/amf.yaml");
				try (BufferedWriter out = new BufferedWriter(fileWriter)) {
					Resource resourceTemplate = new ClassPathResource("/mobility/" + mobilityMode + "/amf.yaml");
					InputStream initialStream = resourceTemplate.getInputStream();
					StringWriter writer = new StringWriter();
					IOUtils.copy(initialStream, writer, Charset.defaultCharset());
					String writeContent = writer.toString();				
				
					writeContent = writeContent.replace("$$AMF-IP", node.getIpAMF() != null && !node.getIpAMF().isEmpty() ? node.getIpAMF() : "127.0.0.5");
				
					writeContent = writeContent.replace("$$MCC", mobilityMCC !=null && !mobilityMCC.isEmpty() ? mobilityMCC : "001");
					
					writeContent = writeContent.replace("$$MMEMNC", mobilityMME_MNC !=null && !mobilityMME_MNC.isEmpty() ? mobilityMME_MNC : "01");
					
					
					writeContent = writeContent.replace("$$TAC", mobilityTAC !=null && !mobilityTAC.isEmpty() ? mobilityTAC : "1");
										      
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
					
						writeContent = writeContent.replace("$$MME-IP", node.getIpMME() != null && !node.getIpMME().isEmpty() ? node.getIpMME() : "127.0.0.2");
					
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
					// slices are appended to the template content
					StringBuilder nssf = new StringBuilder(writeContent);
					Integer slicesequence = 0;
					if (!mobilitySST.isEmpty() && !mobilitySD.isEmpty()) {
					slicesequence = addSlice(nssf, mobilitySST, mobilitySD, slicesequence);
					} else if (mobilitySST.isEmpty() && mobilitySD.isEmpty()){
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
				
					writeContent = writeContent.replace("$$PCSCF-IP", node.getIpPCSCF() != null && !node.getIpPCSCF().isEmpty() ? node.getIpPCSCF() : "127.0.0.2");
					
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
					
					writeContent = writeContent.replace("$$MME-IP", node.getIpMME() != null && !node.getIpMME().isEmpty() ? node.getIpMME() : "127.0.0.6");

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
					
					writeContent = writeContent.replace("$$DNS-IP", node.getIpDNS() != null && !node.getIpDNS().isEmpty() ? node.getIpDNS() : "127.0.0.4");

					writeContent = writeContent.replace("$$PCSCF-IP", node.getIpPCSCF() != null && !node.getIpPCSCF().isEmpty() ? node.getIpPCSCF() : "127.0.0.4");
					
		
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
					writeContent = writeContent.replace("$$AMF-IP", node.getIpAMF() != null && !node.getIpAMF().isEmpty() ? node.getIpAMF() : "127.0.0.7");
					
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

}
