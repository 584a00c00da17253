/*
 * Reads and writes Node entities, and the annotation on the interface runs each repository call
 * inside a transaction.
 */
package com.welrozo.repositories;

import com.welrozo.entities.Node;

import java.util.List;
import java.util.Optional;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
@Transactional
public interface NodeRepository extends CrudRepository<Node, Long>, JpaSpecificationExecutor<Node> {

	 @Override
	 List<Node> findAll();
	 
	 /**
	  * No criteria come before OrderBy, so every node is returned, ascending by serverCode.
	  */
	 List<Node> findByOrderByServerCode();
	 
	 Optional<Node> findByName(String name);
}
