/*
 * Checks the static JSON helpers and JSONObjectMapper: lenient reading, leaving out null fields,
 * conversion between beans, maps and lists, blank input, XML in both directions, merging nodes,
 * and two date settings of the mapper.
 */
package com.bravara.cloud.kit.json;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class JSONTest {
    /**
     * Fields only, no getters or setters: the mapper must see fields of any visibility.
     */
    static class Item {
        private String name;
        private Integer qty;
        private List<String> tags;

        /**
         * The no-argument constructor lets the mapper create an Item before filling its fields.
         */
        Item() {
        }

        Item(String name, Integer qty, List<String> tags) {
            this.name = name;
            this.qty = qty;
            this.tags = tags;
        }
    }

    @Test
    void writesAndReadsBeansListsAndMaps() {
        String json = JSON.obj2json(new Item("pen", null, Arrays.asList("a", "b")));
        // NON_NULL leaves qty out.
        assertThat(json).isEqualTo("{\"name\":\"pen\",\"tags\":[\"a\",\"b\"]}");

        // Single quotes, unquoted names, unknown fields and a single value for a list are accepted.
        Item item = JSON.json2pojo("{name:'pen', qty:2, color:'red', tags:'x'}", Item.class);
        assertThat(item.name).isEqualTo("pen");
        assertThat(item.qty).isEqualTo(2);
        assertThat(item.tags).containsExactly("x");

        // An empty string for the Integer qty becomes null instead of failing.
        List<Item> items = JSON.json2list("[{\"name\":\"a\"},{\"name\":\"b\",\"qty\":\"\"}]", Item.class);
        assertThat(items).extracting(it -> it.name).containsExactly("a", "b");
        assertThat(items.get(1).qty).isNull();

        // Each value of the map is converted into an Item under its key.
        Map<String, Item> map = JSON.json2map("{\"x\":{\"name\":\"a\"}}", Item.class);
        assertThat(map.get("x").name).isEqualTo("a");

        // object2Map gives a LinkedHashMap of the fields, with qty kept as the Integer 3.
        Map<String, Object> asMap = JSON.object2Map(new Item("pen", 3, null));
        assertThat(asMap).isInstanceOf(LinkedHashMap.class).containsEntry("name", "pen").containsEntry("qty", 3);
        // The same map converts back into an Item with qty 3.
        assertThat(JSON.object2pojo(asMap, Item.class).qty).isEqualTo(3);
        assertThat(JSON.object2list(Arrays.asList(asMap, asMap), Item.class)).hasSize(2)
                .allSatisfy(it -> assertThat(it.name).isEqualTo("pen"));
    }

    @Test
    void blankInputGivesEmptyValues() {
        // Blank input reads as an empty object node, not null and not an error.
        assertThat(JSON.read("").isObject()).isTrue();
        assertThat(JSON.read("").size()).isZero();
        // Blank text gives null for a bean, an empty list for a list, and null serialises to "".
        assertThat(JSON.json2pojo(" ", Item.class)).isNull();
        assertThat(JSON.json2list("", Item.class)).isEmpty();
        assertThat(JSON.obj2json(null)).isEmpty();
        assertThat(JSON.json2xml("")).isEmpty();
    }

    @Test
    void convertsJsonToXmlAndBack() {
        // Each field becomes an element of the same name; reading the XML back gives the text "2",
        // which asInt turns into 2.
        String xml = JSON.json2xml("{\"name\":\"pen\",\"qty\":2}");
        assertThat(xml).contains("<name>pen</name>").contains("<qty>2</qty>");
        JsonNode node = JSON.readXml(xml);
        assertThat(node.get("name").asText()).isEqualTo("pen");
        assertThat(node.get("qty").asInt()).isEqualTo(2);
    }

    @Test
    void reduceMergesNodesLaterWins() {
        List<JsonNode> nodes = Arrays.asList(JSON.read("{\"a\":1,\"b\":2}"), JSON.read("{\"b\":3}"));
        // Fields are merged left to right, so the later b=3 replaces b=2; an empty list gives
        // "{}".
        assertThat(JSON.reduce(nodes)).isEqualTo("{\"a\":1,\"b\":3}");
        assertThat(JSON.reduce(Arrays.asList())).isEqualTo("{}");
    }

    @Test
    void datePatternsOfTheMapper() throws Exception {
        java.util.Date epoch = new java.util.Date(0);
        // useUTC writes dates as ISO text with milliseconds and a +0000 offset: epoch 0 becomes
        // 1970-01-01T00:00:00.000+0000.
        assertThat(new JSONObjectMapper().useUTC().writeValueAsString(epoch)).isEqualTo("\"1970-01-01T00:00:00.000+0000\"");
        // useDateTime writes in the default time zone, so the expected text is formatted with the
        // same pattern in that zone.
        String local = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(epoch);
        assertThat(new JSONObjectMapper().useDateTime().writeValueAsString(epoch)).isEqualTo("\"" + local + "\"");
    }
}
