/*
 * Gives access to Route entities through the inherited operations, Specification queries and a
 * findAll that returns a List.
 */
package com.welrozo.repositories;

import com.welrozo.entities.Route;

import java.util.List;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

/**
 * The interface-level annotation wraps each repository call in a transaction.
 */
@Repository
@Transactional
public interface RouteRepository extends CrudRepository<Route, Long>, JpaSpecificationExecutor<Route> {

	 // Fetch all entries
	 
	 @Override
	 List<Route> findAll();
	 
 
	
}
