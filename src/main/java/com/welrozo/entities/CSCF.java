/*
 * Defines a JPA entity whose rows hold a name and group code, a router id, Boolean switches and
 * addresses for several services, three pairs of media port bounds, a nodes string and network
 * settings such as a gateway and CIDR value. JPA reads and writes the fields directly because the
 * @Id sits on a field, so the public getters and setters serve only other code. Each accessor only
 * returns or assigns its field, with no checks or conversions.
 */
package com.welrozo.entities;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table
public class CSCF {
	public String getName() {
		return name;
	}

	public String getIpStateMachine() {
		return ipStateMachine;
	}

	public void setIpStateMachine(String ipStateMachine) {
		this.ipStateMachine = ipStateMachine;
	}

	public Boolean getEnableTrunkGatewayInService() {
		return enableTrunkGatewayInService;
	}

	public void setEnableTrunkGatewayInService(Boolean enableTrunkGatewayInService) {
		this.enableTrunkGatewayInService = enableTrunkGatewayInService;
	}

	public String getIpAdditional() {
		return ipAdditional;
	}

	public void setIpAdditional(String ipAdditional) {
		this.ipAdditional = ipAdditional;
	}

	public int getCIDR() {
		return CIDR;
	}

	/**
	 * The parameter differs from the field only in letter case, so the bare assignment writes the
	 * field; setIP works the same way.
	 */
	public void setCIDR(int cIDR) {
		CIDR = cIDR;
	}

	public String getIP() {
		return IP;
	}

	public void setIP(String iP) {
		IP = iP;
	}

	public String getNodes() {
		return nodes;
	}

	public void setNodes(String nodes) {
		this.nodes = nodes;
	}

	/**
	 * IDENTITY leaves the key to the database, which assigns it on insert. The class has no getter
	 * or setter for id, so other code cannot read the key through it.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	/**
	 * Field names become column names under the mapping, so renaming a field detaches it from data
	 * already stored.
	 */
	private String name;
	private String groupCode;
	/**
	 * Primitive ints such as this one cannot hold null and start at 0 on a new object, while the
	 * Boolean and String fields stay null until set.
	 */
	private int routerId;
	/**
	 * These Boolean wrappers have three states: true, false, and null when never set. Code that
	 * unboxes one into a boolean needs a value first, or it throws NullPointerException.
	 */
	private Boolean enableServicingCSCF;
	private Boolean enableProxyCSCF;
	private Boolean enableFeatureServer;
	private Boolean enableTrunkGateway;
	private Boolean enableTrunkGatewayProxy;
	private Boolean enableMediaProxy;
	private Boolean enableTrunkGatewayInService;
	/**
	 * This address is kept apart from the per-service ip* fields below. Each address is its own
	 * column, and this class keeps no relation between them.
	 */
	private String IP;
	private String ipServicingCSCF;
	private String ipProxyCSCF;
	private String ipFeatureServer;
	private String ipTrunkGateway;
	private String ipTrunkGatewayProxy;
	private String ipMediaProxy;
	private String ipStateMachine;
	private String ipMME;
	private String ipAMF;
	private String ipDNS;
	private String ipPCSCF;
	private String gateway;
	private Boolean stickyIP;
	/**
	 * Each start and end pair is stored exactly as given; nothing in this class checks that start
	 * is below end or that either is a valid port.
	 */
	private int mediaProxyPortsStart;
	private int mediaProxyPortsEnd;
	private int featureMediaPortsStart;
	private int featureMediaPortsEnd;
	private int trunkMediaPortsStart;
	private int trunkMediaPortsEnd;
	/**
	 * This is a single String stored as one column, and this class does not split or parse it.
	 */
	private String nodes;
	/**
	 * An int, so it reads 0 when never set, whereas ISP's Integer CIDR can be null.
	 */
	private int CIDR;
	private String ipAdditional;
	private String cscfGateway;
	private String ipPPDRServer;

	public String getCscfGateway() {
		return cscfGateway;
	}

	public void setCscfGateway(String cscfGateway) {
		this.cscfGateway = cscfGateway;
	}

	public int getMediaProxyPortsEnd() {
		return mediaProxyPortsEnd;
	}

	public void setMediaProxyPortsEnd(int mediaProxyPortsEnd) {
		this.mediaProxyPortsEnd = mediaProxyPortsEnd;
	}

	public int getMediaProxyPortsStart() {
		return mediaProxyPortsStart;
	}

	public void setMediaProxyPortsStart(int mediaProxyPortsStart) {
		this.mediaProxyPortsStart = mediaProxyPortsStart;
	}

	public String getGroupCode() {
		return groupCode;
	}

	public void setGroupCode(String groupCode) {
		this.groupCode = groupCode;
	}

	public int getTrunkMediaPortsEnd() {
		return trunkMediaPortsEnd;
	}

	public void setTrunkMediaPortsEnd(int trunkMediaPortsEnd) {
		this.trunkMediaPortsEnd = trunkMediaPortsEnd;
	}

	public int getTrunkMediaPortsStart() {
		return trunkMediaPortsStart;
	}

	public void setTrunkMediaPortsStart(int trunkMediaPortsStart) {
		this.trunkMediaPortsStart = trunkMediaPortsStart;
	}

	public int getFeatureMediaPortsEnd() {
		return featureMediaPortsEnd;
	}

	public void setFeatureMediaPortsEnd(int featureMediaPortsEnd) {
		this.featureMediaPortsEnd = featureMediaPortsEnd;
	}

	public int getFeatureMediaPortsStart() {
		return featureMediaPortsStart;
	}

	public void setFeatureMediaPortsStart(int featureMediaPortsStart) {
		this.featureMediaPortsStart = featureMediaPortsStart;
	}

	public Boolean getStickyIP() {
		return stickyIP;
	}

	public void setStickyIP(Boolean stickyIP) {
		this.stickyIP = stickyIP;
	}

	public String getGateway() {
		return gateway;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public String getIpMediaProxy() {
		return ipMediaProxy;
	}

	public void setIpMediaProxy(String ipMediaProxy) {
		this.ipMediaProxy = ipMediaProxy;
	}

	public String getIpTrunkGatewayProxy() {
		return ipTrunkGatewayProxy;
	}

	public void setIpTrunkGatewayProxy(String ipTrunkGatewayProxy) {
		this.ipTrunkGatewayProxy = ipTrunkGatewayProxy;
	}

	public String getIpTrunkGateway() {
		return ipTrunkGateway;
	}

	public void setIpTrunkGateway(String ipTrunkGateway) {
		this.ipTrunkGateway = ipTrunkGateway;
	}

	public String getIpFeatureServer() {
		return ipFeatureServer;
	}

	public void setIpFeatureServer(String ipFeatureServer) {
		this.ipFeatureServer = ipFeatureServer;
	}

	public String getIpProxyCSCF() {
		return ipProxyCSCF;
	}

	public void setIpProxyCSCF(String ipProxyCSCF) {
		this.ipProxyCSCF = ipProxyCSCF;
	}

	public String getIpServicingCSCF() {
		return ipServicingCSCF;
	}

	public void setIpServicingCSCF(String ipServicingCSCF) {
		this.ipServicingCSCF = ipServicingCSCF;
	}

	public Boolean getEnableMediaProxy() {
		return enableMediaProxy;
	}

	public void setEnableMediaProxy(Boolean enableMediaProxy) {
		this.enableMediaProxy = enableMediaProxy;
	}

	public Boolean getEnableTrunkGatewayProxy() {
		return enableTrunkGatewayProxy;
	}

	public void setEnableTrunkGatewayProxy(Boolean enableTrunkGatewayProxy) {
		this.enableTrunkGatewayProxy = enableTrunkGatewayProxy;
	}

	public Boolean getEnableTrunkGateway() {
		return enableTrunkGateway;
	}

	public void setEnableTrunkGateway(Boolean enableTrunkGateway) {
		this.enableTrunkGateway = enableTrunkGateway;
	}

	public Boolean getEnableFeatureServer() {
		return enableFeatureServer;
	}

	public void setEnableFeatureServer(Boolean enableFeatureServer) {
		this.enableFeatureServer = enableFeatureServer;
	}

	public Boolean getEnableProxyCSCF() {
		return enableProxyCSCF;
	}

	public void setEnableProxyCSCF(Boolean enableProxyCSCF) {
		this.enableProxyCSCF = enableProxyCSCF;
	}

	public Boolean getEnableServicingCSCF() {
		return enableServicingCSCF;
	}

	public void setEnableServicingCSCF(Boolean enableServicingCSCF) {
		this.enableServicingCSCF = enableServicingCSCF;
	}

	public int getRouterId() {
		return routerId;
	}

	public void setRouterId(int routerId) {
		this.routerId = routerId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setIpMME(String ipMME) {
		this.ipMME = ipMME;
	}

	public String getIpMME() {
		return ipMME;
	}

	public void setIpAMF(String ipAMF) {
		this.ipAMF = ipAMF;
	}

	public String getIpAMF() {
		return ipAMF;
	}

	public void setIpDNS(String ipDNS) {
		this.ipDNS = ipDNS;
	}

	public String getIpDNS() {
		return ipDNS;
	}

	public void setIpPCSCF(String ipPCSCF) {
		this.ipPCSCF = ipPCSCF;
	}

	public String getIpPCSCF() {
		return ipPCSCF;
	}

	public String getIpPPDRServer() {
		return ipPPDRServer;
	}

	public void setIpPPDRServer(String ipPPDRServer) {
		this.ipPPDRServer = ipPPDRServer;
	}

}
