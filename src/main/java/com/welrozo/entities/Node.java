/*
 * Defines a JPA entity for one node row: a name, interface address and gateway, server code,
 * management and billing addresses, a CIDR value, a billing switch and a remote recording server
 * address.
 */
package com.welrozo.entities;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table
public class Node {

	public Long getId() {
		return id;
	}

	public Boolean getIsBillingEnabled() {
		return isBillingEnabled;
	}

	public void setIsBillingEnabled(Boolean isBillingEnabled) {
		this.isBillingEnabled = isBillingEnabled;
	}

	public String getIpBilling() {
		return ipBilling;
	}

	public void setIpBilling(String ipBilling) {
		this.ipBilling = ipBilling;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * No generator is declared, so the database does not make this key; it must be set with setId
	 * before the row is saved.
	 */
	@Id
	private Long id;
	private String name;
	private String interfaceAddress;
	private String interfaceGateway;
	private String serverCode;
	private String managementIP;
	private String ipBilling;
	/**
	 * An int, so 0 when unset. isBillingEnabled is a Boolean that stays null until set, so
	 * getIsBillingEnabled can return null.
	 */
	private int CIDR;
	private Boolean isBillingEnabled;
	private String remoteRecordingServerIP;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getInterfaceAddress() {
		return interfaceAddress;
	}

	public void setInterfaceAddress(String interfaceAddress) {
		this.interfaceAddress = interfaceAddress;
	}

	public String getInterfaceGateway() {
		return interfaceGateway;
	}

	public void setInterfaceGateway(String interfaceGateway) {
		this.interfaceGateway = interfaceGateway;
	}

	public String getServerCode() {
		return serverCode;
	}

	public void setServerCode(String serverCode) {
		this.serverCode = serverCode;
	}

	public String getManagementIP() {
		return managementIP;
	}

	public void setManagementIP(String managementIP) {
		this.managementIP = managementIP;
	}

	public int getCIDR() {
		return CIDR;
	}

	public void setCIDR(int cIDR) {
		CIDR = cIDR;
	}

	public String getRemoteRecordingServerIP() {
		return remoteRecordingServerIP;
	}

	public void setRemoteRecordingServerIP(String remoteRecordingServerIP) {
		this.remoteRecordingServerIP = remoteRecordingServerIP;
	}

}
