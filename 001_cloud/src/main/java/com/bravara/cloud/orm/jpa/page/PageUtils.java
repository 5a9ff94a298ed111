/*
 * Converts the project's one-based Page request into a Spring Data Pageable, sorted by at most one
 * field, and after the query copies the Spring Data result's totals and content back onto that
 * same Page object. Callers build the Pageable first, run the query, then inject the result.
 */
package com.bravara.cloud.orm.jpa.page;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

public class PageUtils {

    /**
     * 创建分页请求
     *
     * @param page page
     * @return Pageable
     */
    public static Pageable createPageable(Page page) {
        if (StringUtils.isNotBlank(page.getOrderField())) {
            // The direction is compared case-insensitively, and any text other than ASC sorts
            // descending.
            if (page.getOrderDirection().equalsIgnoreCase("ASC")) {
                // ASC
                return PageRequest.of(page.getPageNumber() - 1, page.getPageSize(), Sort.Direction.ASC, page.getOrderField());
            } else {
                // DESC
                return PageRequest.of(page.getPageNumber() - 1, page.getPageSize(), Sort.Direction.DESC, page.getOrderField());
            }
        }
        // Page numbers here start at 1, so page 1 maps to Spring's index 0; a page number of 0 or
        // less gives a negative index, which PageRequest rejects.
        return PageRequest.of(page.getPageNumber() - 1, page.getPageSize());
    }

    /**
     * 注入page属性
     *
     * @param page       myPage
     * @param springPage springPage
     */
    public static void injectPageProperties(Page page, org.springframework.data.domain.Page<?> springPage) {
        page.setTotalElements(springPage.getTotalElements());
        page.setTotalPages(springPage.getTotalPages());
        page.setContent(springPage.getContent());
    }
}
