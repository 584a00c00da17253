/*
 * Looks up WAN entities, including by local IP, and runs each repository call in a transaction.
 */
package com.welrozo.repositories;

import com.welrozo.entities.WAN;

import java.util.List;
import java.util.Optional;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
@Transactional
public interface WANRepository extends CrudRepository<WAN, Long>, JpaSpecificationExecutor<WAN> {

	 // Fetch all entries
	 
	 @Override
	 List<WAN> findAll();
	 
	 /**
	  * Matches the exact ipLocal string, and an empty Optional means no WAN has it.
	  */
	 Optional<WAN> findByIpLocal(String ipLocal);

	
}
