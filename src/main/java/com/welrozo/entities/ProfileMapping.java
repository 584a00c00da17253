/*
 * Defines a JPA entity that stores one row pairing a nameCSCF string with a nameNode string and an
 * int priority.
 */
package com.welrozo.entities;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table
public class ProfileMapping {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * These are plain strings, not JPA relations, so the database does not check that a matching
	 * CSCF or Node row exists.
	 */
	private String nameCSCF;
	private String nameNode;
	private int priority;

	public Long getId() {
		return id;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getNameNode() {
		return nameNode;
	}

	public void setNameNode(String nameNode) {
		this.nameNode = nameNode;
	}

	public String getNameCSCF() {
		return nameCSCF;
	}

	public void setNameCSCF(String nameCSCF) {
		this.nameCSCF = nameCSCF;
	}

	public void setId(Long id) {
		this.id = id;
	}

}
