/*
 * Gives database access to CSCF entities, with Spring Data building each query from its method
 * name.
 */
package com.welrozo.repositories;

import com.welrozo.entities.CSCF;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.CrudRepository;

public interface CSCFRepository extends CrudRepository<CSCF, Long>, JpaSpecificationExecutor<CSCF> {

	 @Override
	 List<CSCF> findAll();
	 
	 /**
	  * Empty when no name matches; Spring Data throws if more than one matches.
	  */
	 Optional<CSCF> findByName(String name);
}
