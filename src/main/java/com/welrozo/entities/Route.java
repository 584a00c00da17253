/*
 * Defines a JPA entity for one route row: an address, gateway, network interface, a nodes string
 * and a CIDR value, with a database-generated id.
 */
package com.welrozo.entities;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table
public class Route {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String IP;
	private String gateway;
	private String networkInterface;
	/**
	 * Like the nodes field in CSCF, this is a single stored String that this class does not parse.
	 */
	private String nodes;
	/**
	 * An int, so a route saved without calling setCIDR stores 0.
	 */
	private int CIDR;

	public Long getId() {
		return id;
	}

	public int getCIDR() {
		return CIDR;
	}

	public void setCIDR(int cIDR) {
		CIDR = cIDR;
	}

	public String getNodes() {
		return nodes;
	}

	public void setNodes(String nodes) {
		this.nodes = nodes;
	}

	public String getNetworkInterface() {
		return networkInterface;
	}

	public void setNetworkInterface(String networkInterface) {
		this.networkInterface = networkInterface;
	}

	public String getGateway() {
		return gateway;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public String getIP() {
		return IP;
	}

	public void setIP(String iP) {
		IP = iP;
	}

	public void setId(Long id) {
		this.id = id;
	}

}
