/*
 * Defines a JPA entity for one row holding a name, a trunk name, free-form params text, a local
 * address, port, gateway, CIDR value, codecs, network interface, proxy address and a multi-node
 * flag, with plain accessors for every field.
 */
package com.welrozo.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table
public class ISP {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String name;
	private String trunkName;
	/**
	 * TEXT makes this an unbounded text column rather than a length-limited default string column,
	 * so long params values fit.
	 */
	@Column(columnDefinition = "TEXT")
	private String params;
	private String localIP;
	private String gateway;
	/**
	 * Integer rather than int, so CIDR and localPort can be null when unset, and callers that
	 * unbox them must check first.
	 */
	private Integer CIDR;
	private Integer localPort;
	private String codecs;
	private String networkInterface;
	/**
	 * A primitive boolean is false until set. Because JPA reads the field, the column follows the
	 * field name isOnMultipleNodes, not the isOnMultipleNodes()/setOnMultipleNodes accessor pair.
	 */
	private boolean isOnMultipleNodes;
	private String proxyIP;

	public String getName() {
		return name;
	}

	public String getProxyIP() {
		return proxyIP;
	}

	public void setProxyIP(String proxyIP) {
		this.proxyIP = proxyIP;
	}

	public boolean isOnMultipleNodes() {
		return isOnMultipleNodes;
	}

	public void setOnMultipleNodes(boolean isOnMultipleNodes) {
		this.isOnMultipleNodes = isOnMultipleNodes;
	}

	public String getNetworkInterface() {
		return networkInterface;
	}

	public void setNetworkInterface(String networkInterface) {
		this.networkInterface = networkInterface;
	}

	public String getCodecs() {
		return codecs;
	}

	public void setCodecs(String codecs) {
		this.codecs = codecs;
	}

	public Integer getLocalPort() {
		return localPort;
	}

	public void setLocalPort(Integer localPort) {
		this.localPort = localPort;
	}

	public Integer getCIDR() {
		return CIDR;
	}

	public void setCIDR(Integer cIDR) {
		CIDR = cIDR;
	}

	public String getGateway() {
		return gateway;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public String getLocalIP() {
		return localIP;
	}

	public void setLocalIP(String localIP) {
		this.localIP = localIP;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getParams() {
		return params;
	}

	public String getTrunkName() {
		return trunkName;
	}

	public void setTrunkName(String trunkName) {
		this.trunkName = trunkName;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setParams(String params) {
		this.params = params;
	}

}
