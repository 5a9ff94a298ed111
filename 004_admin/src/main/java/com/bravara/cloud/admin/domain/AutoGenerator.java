/*
 * Command-line entry point that lists the classes in its own package through ClassKit and runs the
 * JPA Generator on each one, writing sources under bravara-admin/src/main/java.
 */
package com.bravara.cloud.admin.domain;

import com.bravara.cloud.data.jpa.generator.Generator;
import com.bravara.cloud.kit.ClassKit;

public class AutoGenerator extends Generator {
    public static void main(String[] args) {
        ClassKit.getClasses(AutoGenerator.class.getPackage().getName())
                .forEach(clazz -> Generator.getInstance()
                        .clazz(clazz)
                        .sourcesDir("bravara-admin/src/main/java")
                        .generate());
    }
}
