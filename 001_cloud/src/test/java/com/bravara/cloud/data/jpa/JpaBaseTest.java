/*
 * Runs the item service and repository in the Spring Boot test application against a database.
 * Before each test the table is emptied and four items are saved. Under the root parent "-1" go
 * alpha (code 001, amount 10), beta (002, 20) and gamma (003, 40), and alpha-child (001001, 30)
 * goes under alpha. The tests cover updates by property, paged queries built from Condition chains
 * and request parameters, duplicate checks, code generation, batch writes, and JPQL and native
 * queries. The names helper sorts by amount ascending, which fixes the order of the expected
 * names.
 */
package com.bravara.cloud.data.jpa;

import com.bravara.cloud.data.bean.OrderSort;
import com.bravara.cloud.data.bean.Page;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.testapp.TestApplication;
import com.bravara.cloud.testapp.domain.demo.Item;
import com.bravara.cloud.testapp.repository.ItemRepository;
import com.bravara.cloud.testapp.service.ItemService;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Sort;
import org.springframework.mock.web.MockHttpServletRequest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * BaseService, SqlService and MyRepositoryImpl on MariaDB.
 */
@SpringBootTest(classes = TestApplication.class)
class JpaBaseTest {
    @Resource
    private ItemService service;
    @Resource
    private ItemRepository repository;
    /**
     * Kept so tests can use the generated ids of the seeded rows.
     */
    private Item alpha;
    private Item beta;

    @BeforeEach
    void seed() {
        // Empties the table first so each test starts from exactly the four seeded rows.
        repository.deleteAllInBatch();
        alpha = service.save(new Item().setCode("001").setName("alpha").setParentId("-1").setAmount(10));
        beta = service.save(new Item().setCode("002").setName("beta").setParentId("-1").setAmount(20));
        service.save(new Item().setCode("001001").setName("alpha-child").setParentId(alpha.getId()).setAmount(30));
        service.save(new Item().setCode("003").setName("gamma").setParentId("-1").setAmount(40));
    }

    @Test
    void saveUpdateByPropertyAndFind() {
        service.updateByProperty(alpha.getId(), "amount", 11);
        // Rows named beta get amount 21; the check below expects the name unchanged, so the like
        // entry is not applied as an assignment.
        service.updateByProperty(Condition.build().eq("name", "beta"), Condition.build().eq("amount", 21).like("name", "x"));
        assertThat(service.findById(alpha.getId()).getAmount()).isEqualTo(11);
        assertThat(service.findById(beta.getId())).extracting(Item::getAmount, Item::getName).containsExactly(21, "beta");
    }

    @Test
    void findByPageWithConditionsAndSorting() {
        assertThat(names(Condition.build().like("name", "alpha").eq("parentId", "-1"))).containsExactly("alpha");
        // or() joins the two preceding name tests, so either name matches.
        assertThat(names(Condition.build().eq("name", "beta").eq("name", "gamma").or())).containsExactly("beta", "gamma");
        // (alpha or beta) and amount > 15, then and amount < 100
        assertThat(names(Condition.build().eq("name", "alpha").eq("name", "beta").or().gt("amount", 15).and().AND()
                .lt("amount", 100))).containsExactly("beta");

        Page<Item> page = service.findByPage(Condition.build().in("code", Arrays.asList("001", "002", "003")),
                new Page<Item>().setPageSize(2).setOrderField("amount").setOrderDirection(Page.ORDER_DESC));
        // Sorted by amount descending with two rows a page, gamma 40 and beta 20 form the first
        // page and alpha 10 is left for the second.
        assertThat(page.getContent()).extracting(Item::getName).containsExactly("gamma", "beta");
        assertThat(page.getTotalElements()).isEqualTo(3);
        // Three matches at two a page: ceil(3 / 2) = 2.
        assertThat(page.getTotalPages()).isEqualTo(2);

        MockHttpServletRequest request = new MockHttpServletRequest();
        // This parameter tests name or code against 002 and matches beta by its code; the next
        // keeps amounts of at least 20, and beta's 20 passes.
        request.addParameter("search_EQ_name_code_OR", "002");
        request.addParameter("search_GTE_amount", "20");
        assertThat(names(Condition.build(request))).containsExactly("beta");

        // a repeated parameter arrives as String[]
        MockHttpServletRequest repeated = new MockHttpServletRequest();
        repeated.addParameter("search_IN_code", "001", "002");
        assertThat(names(Condition.build(repeated))).containsExactly("alpha", "beta");
    }

    @Test
    void descendingSortKeepsTheField() {
        assertThat(Page.createSort(new OrderSort().setOrderField("name").setOrderDirection(Page.ORDER_DESC)))
                .isEqualTo(Sort.by(Sort.Direction.DESC, "name"));
    }

    @Test
    void checkRepeatRefusesAnotherRowWithTheSameValue() {
        // A new item named beta clashes with the seeded row, and the message quotes the value.
        assertThatThrownBy(() -> service.saveChecked(new Item().setName("beta")))
                .isInstanceOf(IllegalStateException.class).hasMessage("\"beta\"已存在");
        // Saving beta itself passes, because the only row with that name is the one being saved.
        assertThat(service.saveChecked(beta.setAmount(25)).getAmount()).isEqualTo(25);
    }

    @Test
    void codesFollowTheLargestSibling() {
        // Root siblings hold 001 to 003, so the next is 004; alpha's one child is 001001, giving
        // 001002; beta has no children, so 001 is appended to its code.
        assertThat(service.nextCode("-1")).isEqualTo("004");
        assertThat(service.nextCode(alpha.getId())).isEqualTo("001002");
        assertThat(service.nextCode(beta.getId())).isEqualTo("002001");

        // numeric order: 001001 is the largest all-digit code, and its width is kept
        assertThat(repository.generateCode("code", 3)).isEqualTo("001002");
        service.save(new Item().setCode("IT0007").setName("prefixed").setParentId("x"));
        // The largest IT code is IT0007, so the next is IT0008 at four digits; no NO code exists,
        // so numbering starts at NO0001.
        assertThat(repository.generateCode("code", 4, "IT")).isEqualTo("IT0008");
        assertThat(repository.generateCode("code", 4, "NO")).isEqualTo("NO0001");

        // a null parent finds its siblings by parentId is null
        service.save(new Item().setCode("001").setName("root"));
        // The only item with a null parent has code 001, so the next is 002.
        assertThat(service.nextCode(null)).isEqualTo("002");
    }

    @Test
    void batchWritesAndSqlQueries() {
        List<Item> batch = Arrays.asList(new Item().setName("n1").setParentId("batch"),
                new Item().setName("n2").setParentId("batch"), new Item().setName("n3").setParentId("batch"));
        service.batchInsert(batch);
        // count takes JPQL with positional parameters; countBySql below takes native SQL over
        // table and column names.
        assertThat(service.count("select count(i) from Item i where i.parentId = ?1", "batch")).isEqualTo(3);
        batch.forEach(item -> item.setAmount(7));
        service.batchUpdate(batch);
        assertThat(service.countBySql("select count(*) from t_item where parent_id = ?1 and amount = ?2", "batch", 7)).isEqualTo(3);

        // The batch items hold 7 at this point, so only the seeded amounts 30 and 40 pass > 25.
        assertThat(service.findAll("from Item i where i.amount > ?1 order by i.amount", 25)).extracting(Item::getName)
                .containsExactly("alpha-child", "gamma");
        assertThat(service.findOne("from Item i where i.code = ?1", "002").getName()).isEqualTo("beta");
        // Matches alpha and alpha-child.
        assertThat(service.findAllBySql("select * from t_item where name like ?1", "alpha%")).hasSize(2);
        service.execute("update Item i set i.amount = ?1 where i.parentId = ?2", 5, "batch");
        // Only the three batch items were set to 5; no seeded amount is 5.
        assertThat(service.count(Condition.build().eq("amount", 5))).isEqualTo(3L);
    }

    private List<String> names(Condition condition) {
        Page<Item> page = new Page<Item>().setOrderField("amount").setOrderDirection(Page.ORDER_ASC);
        return service.findByPage(condition, page).getContent().stream().map(Item::getName).collect(Collectors.toList());
    }
}
