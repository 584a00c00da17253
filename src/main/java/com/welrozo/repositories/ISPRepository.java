/*
 * Reads and writes ISP entities, with queries derived by Spring Data and filters passed as
 * Specifications.
 */
package com.welrozo.repositories;

import com.welrozo.entities.ISP;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.CrudRepository;

public interface ISPRepository extends CrudRepository<ISP, Long>, JpaSpecificationExecutor<ISP> {

	 /**
	  * Narrows the inherited Iterable return type to a List.
	  */
	 @Override
	 List<ISP> findAll();
	 
	 Optional<ISP> findByName(String name);
}
