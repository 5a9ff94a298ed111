/*
 * Tests bean copying with BeanConvertKit, generic type lookup and field access through
 * superclasses with ReflectionKit, and deep cloning and map conversion with ObjectKit. The
 * fixtures are Lombok beans with chained setters: Source and Target share property names, Wrong
 * has a qty of another type, and Child fixes Base's two type arguments.
 */
package com.bravara.cloud.kit.reflection;

import com.bravara.cloud.kit.ObjectKit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.FatalBeanException;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * BeanConvertKit, ReflectionKit and ObjectKit copies.
 */
class BeanKitTest {
    @Data
    @Accessors(chain = true)
    public static class Source {
        private String name;
        private Integer qty;
        private String note;
        /**
         * Starts as an empty list, so tags is never among the null properties.
         */
        private List<String> tags = new ArrayList<>();
    }

    @Data
    @Accessors(chain = true)
    public static class Target {
        private String name;
        /**
         * Defaults to 1, which shows that a null qty in the source leaves the target's value in
         * place.
         */
        private Integer qty = 1;
        private String note;
        private List<String> tags;
    }

    @Data
    public static class Wrong {
        private Long qty;
    }

    public static class Base<T, ID> {
        /**
         * Private in Base with no accessors, so only field reflection through the superclass
         * reaches it.
         */
        private String code = "001";
    }

    @EqualsAndHashCode(callSuper = false)
    public static class Child extends Base<Target, String> {
    }

    @Test
    void convertCopiesNonNullPropertiesExceptIgnored() {
        Source source = new Source().setName("a").setNote("n").setTags(Arrays.asList("x"));
        // note is set in the source but named as ignored, so the target's note stays null.
        Target target = BeanConvertKit.convert(source, Target.class, "note");
        // qty is null in the source, so the target keeps its own value.
        assertThat(target).isEqualTo(new Target().setName("a").setQty(1).setTags(Arrays.asList("x")));
        // Null elements of the list stay null in place rather than being dropped.
        assertThat(BeanConvertKit.convert(Arrays.asList(source, null), Target.class)).extracting(t -> t == null ? null : t.getName())
                .containsExactly("a", null);
        assertThat(BeanConvertKit.convert((Object) null, Target.class)).isNull();
        // Names of the properties that are null: qty and note, but not tags, which starts as an
        // empty list.
        assertThat(BeanConvertKit.getNullPropertys(new Source().setName("a"))).containsExactlyInAnyOrder("qty", "note");

        Target existing = new Target().setName("old").setNote("keep");
        // Only non-null values are copied, so name and qty change while note keeps "keep".
        BeanConvertKit.copyProperties(new Source().setName("new").setQty(5), existing);
        assertThat(existing.getName()).isEqualTo("new");
        assertThat(existing.getQty()).isEqualTo(5);
        assertThat(existing.getNote()).isEqualTo("keep");

        // Same name, other type: the write fails.
        assertThatThrownBy(() -> BeanConvertKit.copyProperties(new Source().setQty(2), new Wrong()))
                .isInstanceOf(FatalBeanException.class);
    }

    @Test
    void readsAndWritesFieldsThroughSuperclasses() {
        // The first type argument is used when no index is given; index 1 gives String, and a
        // class without a generic superclass gives Object.
        assertThat(ReflectionKit.<Target>getClassGenricType(Child.class)).isEqualTo(Target.class);
        assertThat(ReflectionKit.<String>getClassGenricType(Child.class, 1)).isEqualTo(String.class);
        assertThat(ReflectionKit.getClassGenricType(Target.class)).isEqualTo(Object.class);

        Child child = new Child();
        assertThat(ReflectionKit.getFieldValue(child, "code")).isEqualTo("001");
        ReflectionKit.setFieldValue(child, "code", "002");
        assertThat(ReflectionKit.getFieldValue(child, "code")).isEqualTo("002");
        // Reading a missing field gives null, while writing one throws IllegalArgumentException.
        assertThat(ReflectionKit.getFieldValue(child, "missing")).isNull();
        assertThatThrownBy(() -> ReflectionKit.setFieldValue(child, "missing", 1)).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void cloneCopiesDeepAndConvertsMaps() {
        Source source = new Source().setName("a").setTags(new ArrayList<>(Arrays.asList("x")));
        // The copy is deep: adding to its tags leaves the source's list as it was.
        Source copy = (Source) ObjectKit.clone(source);
        assertThat(copy).isEqualTo(source).isNotSameAs(source);
        copy.getTags().add("y");
        assertThat(source.getTags()).containsExactly("x");

        Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", "m");
        map.put("qty", "4");
        // The map is converted into the target type, with the string "4" becoming the Integer 4.
        Target target = ObjectKit.clone(map, Target.class);
        assertThat(target.getName()).isEqualTo("m");
        assertThat(target.getQty()).isEqualTo(4);
        // A null object clones to null.
        assertThat(ObjectKit.clone(null)).isNull();
    }
}
