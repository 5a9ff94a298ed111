/*
 * Page of results that also carries one Api and two string sets, orderApis and selectedApis, which
 * start empty rather than null. Lombok adds chained setters and equality that includes the Page
 * fields.
 */
package com.bravara.cloud.admin.dto.api;

import com.bravara.cloud.admin.domain.apis.Api;
import com.bravara.cloud.data.bean.Page;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.util.HashSet;
import java.util.Set;

@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
@ToString
public class ApiPageDTO<T> extends Page<T> {
    private static final long serialVersionUID = 1830240918044889528L;

    private Api api;
    private Set<String> orderApis = new HashSet<>();
    private Set<String> selectedApis = new HashSet<>();
}
