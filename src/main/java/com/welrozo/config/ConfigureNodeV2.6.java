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

	private String callCenterVersion = "";
	private String maxSessions = "";
	private String sessionsPerSecond = "";

	private void writeGenericFile(String rootFolder, String fileType, String fileName, String resourcePath) throws IOException
	{
		FileWriter fileWriter = null;
		String fileNameToOpen = rootFolder + fileName;
		fileWriter = new FileWriter(fileNameToOpen);
		try (BufferedWriter out = new BufferedWriter(fileWriter))
		{
			Resource resourceTemplate = new ClassPathResource(resourcePath);
			InputStream initialStream = resourceTemplate.getInputStream();
			// Read the resource template into a string
			StringWriter w = new StringWriter();
			IOUtils.copy(initialStream, w, Charset.defaultCharset());
			String writeContent = w.toString();
			out.write(writeContent);
			logger.info(fileType + " configuration populated");
        }catch (Exception ex){
			logger.error("Unable to populate " + fileType + " configuration",ex);
		}
		finally {
            fileWriter.close();
        }
	}


	private void writeTrunkAutoLoads(String rootFolder, Node node, CSCF cscf) throws IOException
	{
		FileWriter fileWriter = null;
		fileWriter = new FileWriter(rootFolder + "/etc/welrozo/trunkgateway/conf/autoload_configs/cdr_pg_csv.conf.xml");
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
}
