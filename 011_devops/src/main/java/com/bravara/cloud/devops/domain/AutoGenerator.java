/*
 * A command-line entry point that runs the JPA code generator once for each class ClassKit finds
 * in this package, writing the output under the given sources directory.
 */
package com.bravara.cloud.devops.domain;

import com.bravara.cloud.data.jpa.generator.Generator;
import com.bravara.cloud.kit.ClassKit;

public class AutoGenerator extends Generator {

    public static void main(String[] args) {
        // 代码生成数据库表映射对象
        ClassKit.getClasses(AutoGenerator.class.getPackage().getName())
                .forEach(clazz -> new Generator()
                        .clazz(clazz)
                        .sourcesDir("bravara-devops/src/main/java")
                        .generate()
                );
    }
}
