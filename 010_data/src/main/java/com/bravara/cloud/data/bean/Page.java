/*
 * Carries both a paging request and its result. The caller sets a one-based pageNumber, a pageSize
 * and a sort, and createPageable turns these into a zero-based Spring Data Pageable. After the
 * query runs, injectPageProperties copies the totals and content back onto the same object. Unlike
 * OrderSort, it sorts descending on "id" by default. get() instead recomputes totalPages from
 * totalElements and pageSize and clamps pageNumber.
 */
package com.bravara.cloud.data.bean;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.util.StringUtils;

@Data
@Accessors(chain = true)
public class Page<T> implements Serializable {
    public static final String ORDER_ASC = "ASC";
    public static final String ORDER_DESC = "DESC";
    private static final long serialVersionUID = -4600780441241037273L;
    private int pageNumber = 1;                 // 当前页面
    private int pageSize = 20;                  // 翻页大小
    private String orderField = "id";           // 搜索字段
    private String orderDirection = ORDER_DESC; // 搜索顺序 ASC升序 desc降序
    private long totalElements;
    private int totalPages;
    private List<T> content = new ArrayList<>();

    public boolean hasPrevious() {
        // Pages are one-based, so page 1 has no predecessor; 0 counts as first too, which get()
        // produces for an empty result.
        return pageNumber != 1 && pageNumber != 0;
    }

    public boolean hasNext() {
        // Needs totalPages already filled in; pageNumber 3 of 3 pages gives false.
        return pageNumber + 1 <= totalPages;
    }

    /**
     * jpa分页参数生成
     *
     * @param page Page对象
     * @return org.springframework.data.domain.Pageable
     */
    public static <T> Pageable createPageable(Page<T> page) {
        // Subtracts one because PageRequest is zero-based, so pageNumber must be at least 1 or
        // PageRequest rejects the negative index. Any direction other than a case-insensitive
        // "ASC" sorts descending, and a blank orderField yields an unsorted request. For example,
        // page 3 at size 20 starts at offset 40.
        return Optional.ofNullable(page.getOrderField()).filter(StringUtils::hasText).map(field -> PageRequest.of(page.getPageNumber() - 1, page.getPageSize(),
                Optional.of(page.getOrderDirection()).filter(order -> order.equalsIgnoreCase(Page.ORDER_ASC)).map(order -> Sort.Direction.ASC).orElse(Sort.Direction.DESC), page.getOrderField()))
                .orElseGet(() -> PageRequest.of(page.getPageNumber() - 1, page.getPageSize()));
    }

    /**
     * jpa排序参数生成
     *
     * @param orderSort OrderSort对象
     * @return org.springframework.data.domain.Sort
     */
    public static Sort createSort(OrderSort orderSort) {
        // An ascending request sorts ascending on orderField. Any other direction sorts descending
        // on orderField, or on "id" when orderSort is null or orderField is blank.
        return Optional.ofNullable(orderSort).map(OrderSort::getOrderDirection)
                .filter(order -> order.equalsIgnoreCase(Page.ORDER_ASC))
                .map(order -> Sort.by(Sort.Direction.ASC, orderSort.getOrderField()))
                .orElse(Sort.by(Sort.Direction.DESC, Optional.ofNullable(orderSort).map(OrderSort::getOrderField)
                        .filter(StringUtils::hasText).orElse(OrderSort.DEFAULT_ORDER_FIELD)));
    }

    /**
     * 注入分页结果
     *
     * @param page 翻页对象
     * @param data spring data pagination结果
     */
    public static <T> void injectPageProperties(Page<T> page, org.springframework.data.domain.Page<T> data) {
        // Uses the chained setters from @Accessors and replaces content wholesale with the result
        // list.
        page.setTotalElements(data.getTotalElements())
                .setTotalPages(data.getTotalPages())
                .setContent(data.getContent());
    }

    /**
     * Ceiling division: 45 elements at size 20 gives 2 with remainder 5, so 3 pages. pageSize must
     * be nonzero. An empty result gives 0 pages and pulls pageNumber down to 0.
     */
    public Page<T> get() {
        // 总页数
        totalPages = (int) this.totalElements / pageSize;
        if (totalElements % this.pageSize != 0) {
            totalPages++;
        }
        if (pageNumber > totalPages) {
            pageNumber = totalPages;
        }
        return this;
    }
}
