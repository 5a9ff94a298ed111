/*
 * Checks ClassKit's package scanning, class lookup by name and mapping of method parameter names
 * to arguments, using the fixture classes in ScanFixtures' package. A scan lists each class in
 * that package, including nested ones such as Mark, Marked and Plain, and a package with no
 * classes gives an empty result rather than an error.
 */
package com.bravara.cloud.kit;

import com.bravara.cloud.kit.fixture.ScanFixtures;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class ClassKitTest {
    /**
     * Taken from the fixture class itself, so the scanned package follows the fixtures wherever
     * they live.
     */
    private static final String PACKAGE = ScanFixtures.class.getPackage().getName();

    @Test
    void scansPackageForClassesAndAnnotatedClasses() {
        assertThat(ClassKit.getClassesByAnnotation(PACKAGE, ScanFixtures.Mark.class)).containsExactly(ScanFixtures.Marked.class);
        assertThat(ClassKit.getClasses(PACKAGE))
                .containsExactlyInAnyOrder(ScanFixtures.class, ScanFixtures.Mark.class, ScanFixtures.Marked.class, ScanFixtures.Plain.class);
        assertThat(ClassKit.getClasses(PACKAGE + ".none")).isEmpty();
        assertThat(ClassKit.isExist("com.bravara.cloud.kit.ClassKit")).isTrue();
        // A name that cannot be loaded gives false rather than an exception; the test needs
        // HibernateProxy to be absent from the test classpath.
        assertThat(ClassKit.isExist("org.hibernate.proxy.HibernateProxy")).isFalse();
    }

    @Test
    void mapsParameterNamesToArguments() throws Throwable {
        // Parameter names of Plain.save are paired with the arguments in declaration order, so "7"
        // goes to id and 3 to qty.
        Map<String, Object> params = ClassKit.getFieldMap(ClassKitTest.class, ScanFixtures.Plain.class.getName(), "save", new Object[]{"7", 3});
        assertThat(params).containsExactly(org.assertj.core.api.Assertions.entry("id", "7"), org.assertj.core.api.Assertions.entry("qty", 3));
        // An argument array that fits no save signature ends in NoSuchMethodException instead of a
        // partial map.
        assertThatThrownBy(() -> ClassKit.getFieldMap(ClassKitTest.class, ScanFixtures.Plain.class.getName(), "save", new Object[]{"7"}))
                .isInstanceOf(NoSuchMethodException.class);
    }
}
