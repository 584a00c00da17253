package com.welrozo.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * JPA entity for one WAN entry: the local address of a CSCF and the public and remote addresses
 * that it is reached by.
 */
@Entity
@Table
public class WAN {

	/**
	 * The id has no generator, so callers must set it with setId before saving.
	 */
	@Id
	private Long id;
	/**
	 * KEY is a reserved word in H2, so the column takes another name.
	 */
	@Column(name = "wan_key")
	private String key;
	private String name;
	private String ipLocal;
	private String ipPublic;
	private String ipRemote;

	public void setId(Long id) {
		this.id = id;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setIpLocal(String ipLocal) {
		this.ipLocal = ipLocal;
	}

	public String getIpPublic() {
		return ipPublic;
	}

	public void setIpPublic(String ipPublic) {
		this.ipPublic = ipPublic;
	}

	public void setIpRemote(String ipRemote) {
		this.ipRemote = ipRemote;
	}

}
