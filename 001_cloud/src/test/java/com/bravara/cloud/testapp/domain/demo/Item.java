/*
 * JPA entity for table t_item with a string id that Hibernate fills through its uuid2 generator;
 * Lombok adds accessors, chainable setters, equals, hashCode and toString.
 */
package com.bravara.cloud.testapp.domain.demo;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.experimental.Accessors;
import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "t_item")
@Data
@Accessors(chain = true)
public class Item {
    @Id
    @GeneratedValue(generator = "uuid")
    @GenericGenerator(name = "uuid", strategy = "uuid2")
    private String id;
    private String code;
    private String name;
    private String parentId;
    private Integer amount;
}
