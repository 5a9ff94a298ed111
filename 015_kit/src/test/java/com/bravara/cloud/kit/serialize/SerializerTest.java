/*
 * Checks each Serializer.Type against one contract. A bean with fluent accessors, a Date, a Class
 * array, a list and a map must survive a serialize and deserialize round trip equal to the
 * original. A decoded Map, a boxed primitive and null must be converted to the requested class.
 * Type.match must pick a type only by its exact name and otherwise return the given default.
 */
package com.bravara.cloud.kit.serialize;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import static org.assertj.core.api.Assertions.assertThat;

class SerializerTest {
    /**
     * Shaped like the RPC beans: fluent accessors, no getX.
     */
    @Data
    @Accessors(fluent = true)
    static class Call implements Serializable {
        private static final long serialVersionUID = 1L;
        private String id;
        private int timeout;
        private Date createdDate;
        private Class<?>[] parameterTypes;
        private List<String> names;
        private Map<String, String> context;
    }

    /**
     * Builds a fresh bean on each call, so the round trip can compare the copy against a new
     * instance by value.
     */
    private static Call call() {
        Map<String, String> context = new LinkedHashMap<>();
        context.put("tx", "42");
        // The Date is fixed at 1000 ms rather than taken from the current time, so two calls build
        // equal beans.
        return new Call().id("r1").timeout(3000).createdDate(new Date(1_000L))
                .parameterTypes(new Class<?>[]{String.class, int.class})
                .names(Arrays.asList("a", "b")).context(context);
    }

    @ParameterizedTest
    @EnumSource(Serializer.Type.class)
    void roundTripsABean(Serializer.Type type) {
        Serializer serializer = type.serializer;
        Object copy = serializer.deserialize(serializer.serialize(call()), Call.class);
        assertThat(copy).isInstanceOf(Call.class).isEqualTo(call());
    }

    @ParameterizedTest
    @EnumSource(Serializer.Type.class)
    void convertsDecodedValuesToTheDeclaredType(Serializer.Type type) {
        Map<String, Object> decoded = new LinkedHashMap<>();
        decoded.put("id", "r2");
        decoded.put("timeout", 10);
        decoded.put("names", Arrays.asList("x"));
        Call call = (Call) type.serializer.deserialize(decoded, Call.class);
        assertThat(call.id()).isEqualTo("r2");
        assertThat(call.timeout()).isEqualTo(10);
        assertThat(call.names()).containsExactly("x");

        // A primitive target class is accepted too: a boxed 7 comes back equal to 7. A null input
        // yields null, not an empty bean.
        assertThat(type.serializer.deserialize((Object) 7, int.class)).isEqualTo(7);
        assertThat(type.serializer.deserialize((Object) null, Call.class)).isNull();
    }

    @Test
    void matchesTypeByExactName() {
        assertThat(Serializer.Type.match("PROTOSTUFF", Serializer.Type.JSON)).isEqualTo(Serializer.Type.PROTOSTUFF);
        // Lower-case "hessian" is not an exact constant name, so the JSON default passed in comes
        // back.
        assertThat(Serializer.Type.match("hessian", Serializer.Type.JSON)).isEqualTo(Serializer.Type.JSON);
    }
}
