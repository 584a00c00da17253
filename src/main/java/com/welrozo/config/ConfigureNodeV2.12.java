package com.welrozo.config;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

@Component
public class ConfigureNodeV2 {

    private final Logger logger = LogManager.getLogger(ConfigureNodeV2.class);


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
