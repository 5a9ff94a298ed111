package com.bravara.cloud.kit.json;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import lombok.SneakyThrows;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.util.StringUtils;

/**
 * JSON格式工具箱
 */
@SuppressWarnings("all")
public class JSON {
    private final JSONObjectMapper objectMapper;
    private static volatile JSON instance;
    private final XmlMapper xmlMapper;

    /**
     * Each new JSON has its own mappers, but the static helpers always use the singleton.
     */
    public JSON() {
        objectMapper = new JSONObjectMapper();
        xmlMapper = new XmlMapper();
    }

    /**
     * the instance of JSON
     *
     * @return isinstance
     */
    public static JSON getInstance() {
        if (instance == null) {
            synchronized (JSON.class) {
                if (instance == null) {
                    instance = new JSON();
                }
            }
        }
        return instance;
    }

    /**
     * Exclude the given properties when serializing beans annotated with
     * {@code @JsonFilter(filterName)}, sample code follow:
     * <pre class="code">
     * // String json = JSON.getInstance().filter("foo", "comment").obj2json(pojo);
     * &#64;JsonFilter("foo")
     * private class Foo {
     *     private Integer id;
     *     private String comment;
     * }
     * </pre>
     *
     * @param filterName filter name
     * @param properties filter property
     * @return JSON
     */
    public JSON filter(String filterName, String... properties) {
        FilterProvider filterProvider = new SimpleFilterProvider()
                .addFilter(filterName, SimpleBeanPropertyFilter.serializeAllExcept(properties));
        // Changes the mapper shared by every caller of the singleton and replaces any filter
        // provider set earlier.
        objectMapper.setFilterProvider(filterProvider);
        return this;
    }

    /**
     * Creates ObjectNode
     *
     * @return JSON Object
     */
    public static ObjectNode JSONObject() {
        return getInstance().objectMapper.createObjectNode();
    }

    /**
     * Creates ArrayNode
     *
     * @return JSON Array
     */
    public static ArrayNode JSONArray() {
        return getInstance().objectMapper.createArrayNode();
    }

    /**
     * Read JSON String
     *
     * @param string JSONString
     * @return JsonNode
     */
    @SneakyThrows
    public static JsonNode read(String string) {
        // Blank input yields an empty ObjectNode rather than an error or null.
        return StringUtils.hasText(string) ? getInstance().objectMapper.readTree(string) : JSONObject();
    }

    /**
     * Read XML String
     *
     * @param string XMLString
     * @return JsonNode
     */
    @SneakyThrows
    public static JsonNode readXml(String string) {
        return StringUtils.hasText(string) ? getInstance().xmlMapper.readTree(string) : JSONObject();
    }

    /**
     * Read Byte Array
     *
     * @param bytes JSONBytes
     * @return JsonNode
     */
    @SneakyThrows
    public static JsonNode read(byte[] bytes) {
        // Unlike read(String), there is no empty check here; what comes back depends on Jackson's
        // handling of the given bytes.
        return getInstance().objectMapper.readTree(bytes);
    }

    /**
     * Read input stream
     *
     * @param stream JSON InputStream
     * @return JsonNode
     */
    @SneakyThrows
    public static JsonNode read(InputStream stream) {
        return getInstance().objectMapper.readTree(stream);
    }

    /**
     * JSON string to XML string
     *
     * @param string JSONString
     * @return JSONString
     */
    @SneakyThrows
    public static String json2xml(String string) {
        return StringUtils.hasText(string) ? getInstance().xmlMapper.writeValueAsString(read(string)) : "";
    }

    /**
     * Object to JSON String
     *
     * @param obj Object or pojo
     * @return JSON String
     */
    @SneakyThrows
    public static String obj2json(Object obj) {
        return (null != obj) ? getInstance().objectMapper.writeValueAsString(obj) : "";
    }

    /**
     * JSON String to pojo
     *
     * @param string JSONString
     * @param clazz  Class type
     * @param <T>    Generic type
     * @return Object type
     */
    @SneakyThrows
    public static <T> T json2pojo(String string, Class<T> clazz) {
        return StringUtils.hasText(string) ? getInstance().objectMapper.readValue(string, clazz) : null;
    }

    /**
     * JSON string to Map
     *
     * @param string JSONString
     * @param clazz  Class type
     * @param <T>    Generic type
     * @return Map<String, T>
     */
    @SneakyThrows
    public static <T> Map<String, T> json2map(String string, Class<T> clazz) {
        // There is no blank check here, so blank input fails in Jackson. Each value is then
        // converted to clazz, and the HashMap result does not keep key order.
        Map<String, T> map = getInstance().objectMapper.readValue(string, new TypeReference<Map<String, T>>() {
        });
        Map<String, T> result = new HashMap<>();
        map.forEach((k, v) -> result.put(k, object2pojo(v, clazz)));
        return result;
    }

    /**
     * JSONString to List
     *
     * @param string JSONString
     * @param clazz  Class type
     * @param <T>    Generic type
     * @return List<T>
     */
    @SneakyThrows
    public static <T> List<T> json2list(String string, Class<T> clazz) {
        return StringUtils.hasText(string) ? getInstance().objectMapper.readValue(string, getCollectionType(clazz)) : new ArrayList<>();
    }

    /**
     * Object to pojo
     *
     * @param object Object
     * @param clazz  Class type
     * @param <T>    Generic type
     * @return object
     */
    public static <T> T object2pojo(Object object, Class<T> clazz) {
        return null != object ? getInstance().objectMapper.convertValue(object, clazz) : null;
    }

    /**
     * Object to map
     *
     * @param object Object
     * @param <k>    key Generic type
     * @param <v>    value Generic type
     * @return Map<k, v>
     */
    public static <k, v> Map<k, v> object2Map(Object object) {
        // A non-null object gives an ordered LinkedHashMap, while null gives an empty HashMap.
        return null != object ? getInstance().objectMapper.convertValue(object, new TypeReference<LinkedHashMap<k, v>>() {
        }) : new HashMap<>();
    }

    /**
     * Object to List
     *
     * @param object Object
     * @param clazz  list type
     * @param <T>    Generic type
     * @return List<T>
     */
    public static <T> List<T> object2list(Object object, Class<T> clazz) {
        // The object must convert to a list of JSON objects, because each element is read as a map
        // before it becomes clazz.
        return null != object ? getInstance().objectMapper.convertValue(object, new TypeReference<List<LinkedHashMap<?, ?>>>() {
        }).stream().map(x -> object2pojo(x, clazz)).collect(Collectors.toList()) : new ArrayList<>();
    }

    /**
     * Formatted-pretty JSONString
     *
     * @param object Object or pojo
     * @param <T>    Generic type
     * @return Formatted JSONString
     */
    @SneakyThrows
    public static <T> String format(T object) {
        return null != object ? getInstance().objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(object) : "";
    }

    /**
     * Reduce JSONString List to JSONString
     *
     * @param nodes List<JsonNode>
     * @return Formatted JSONString
     */
    public static String reduce(List<JsonNode> nodes) {
        // Merges fields shallowly from left to right, so later nodes win on duplicate keys. For
        // example, {"a":1,"b":2} and {"b":3} give {"a":1,"b":3}. An empty list gives "{}", and a
        // single node is returned as it stands.
        return nodes.stream().reduce((l, r) -> {
            ObjectNode objNode = JSONObject();
            l.fields().forEachRemaining(x -> objNode.set(x.getKey(), x.getValue()));
            r.fields().forEachRemaining(x -> objNode.set(x.getKey(), x.getValue()));
            return objNode;
        }).orElse(JSONObject()).toString();
    }

    /**
     * Getting collection JavaType
     *
     * @param elementClasses Class type
     * @return JavaType
     */
    private static JavaType getCollectionType(Class<?>... elementClasses) {
        // Builds ArrayList<elementClasses> so Jackson knows the element type, which a plain
        // List.class would lose to erasure.
        return getInstance().objectMapper.getTypeFactory().constructParametricType(ArrayList.class, elementClasses);
    }
}
