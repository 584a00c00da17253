/*
 * Queries ProfileMapping entities by node or CSCF name, with the result order fixed by each method
 * name.
 */
package com.welrozo.repositories;

import com.welrozo.entities.ProfileMapping;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.CrudRepository;

public interface ProfileMappingRepository extends CrudRepository<ProfileMapping, Long>, JpaSpecificationExecutor<ProfileMapping> {

	/**
	 * Returns all mappings, grouped by nameCSCF, with the lowest priority first within each group.
	 */
	List<ProfileMapping> findByOrderByNameCSCFAscPriorityAsc();

	 List<ProfileMapping> findByNameNodeOrderByNameCSCF(String nameNode);
	 
	 /**
	  * For the given node, the highest priority comes first.
	  */
	 List<ProfileMapping> findByNameNodeOrderByPriorityDesc(String nameNode);
	 
	 List<ProfileMapping> findByNameCSCF(String nameCSCF);
}
