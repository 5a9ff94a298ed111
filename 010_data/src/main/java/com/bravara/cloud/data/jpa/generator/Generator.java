/*
 * Builds an Entity model from a JPA entity class by reflection and renders three FreeMarker
 * templates from the /generator classpath folder into Java source files. Callers set clazz and
 * sourcesDir through the chained setters, then call generate(). generate() checks the class, finds
 * the primary key, derives the target packages and calls write once per template. write resolves
 * the file path, skips files that already exist and streams the template output as UTF-8.
 */
package com.bravara.cloud.data.jpa.generator;

import com.bravara.cloud.data.jpa.generator.model.Entity;
import com.bravara.cloud.data.jpa.generator.model.Property;
import com.bravara.cloud.data.jpa.generator.model.PropertyType;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.File;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.persistence.Id;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 代码生成: 为 JPA 实体生成 Repository、服务接口与服务实现
 * <p>
 * For an entity in {@code <base>.domain<sub>}, e.g. {@code com.example.domain.lf.Chart}, it writes
 * {@code <base>.repository<sub>.ChartRepository}, {@code <base>.service<sub>.IChart} and
 * {@code <base>.service<sub>.impl.ChartService} under sourcesDir. Existing files are kept, and
 * classes that are not entities or have no {@code @Id} field are skipped.
 */
public class Generator {
    private static final Logger log = LoggerFactory.getLogger(Generator.class);
    /**
     * The package segment that splits an entity package into base and sub-package; lastIndexOf is
     * used, so the last occurrence decides.
     */
    private static final String DOMAIN = ".domain";

    private Class<?> clazz;
    private String sourcesDir;

    /**
     * Returns a fresh instance on each call, so builder state is never shared between callers.
     */
    public static Generator getInstance() {
        return new Generator();
    }

    public Generator clazz(Class<?> clazz) {
        this.clazz = clazz;
        return this;
    }

    public Generator sourcesDir(String sourcesDir) {
        this.sourcesDir = sourcesDir;
        return this;
    }

    @SneakyThrows
    public void generate() {
        // clazz must have been set first; a null clazz fails here with a NullPointerException.
        if (!clazz.isAnnotationPresent(javax.persistence.Entity.class)) {
            return;
        }
        Entity entity = toEntity(clazz);
        // Fields are collected from the class upward through its superclasses, so an @Id declared
        // on the class itself is found before an inherited one.
        Optional<Property> pk = entity.getProperties().stream().filter(Property::isPk).findFirst();
        if (!pk.isPresent()) {
            log.warn("Entity [{}] has no @Id field, nothing generated", clazz.getName());
            return;
        }

        // <base>.domain<sub> gives <base> and <sub>; without a domain segment both layers sit
        // below the target package.
        String javaPackage = entity.getTargetPackage();
        // e.g. com.example.domain.lf gives index 11, base com.example and sub .lf, hence
        // com.example.repository.lf and com.example.service.lf; com.example.model keeps the whole
        // package as base, with an empty sub.
        int index = javaPackage.lastIndexOf(DOMAIN);
        String base = index < 0 ? javaPackage : javaPackage.substring(0, index);
        String sub = index < 0 ? "" : javaPackage.substring(index + DOMAIN.length());

        Map<String, Object> model = new HashMap<>();
        model.put("entity", entity);
        // The id type is the Java name of the primary key field's type, e.g. an int or Integer id
        // gives Integer.
        model.put("idType", javaType(pk.get().getPropertyType()));
        model.put("repositoryPackage", base + ".repository" + sub);
        model.put("servicePackage", base + ".service" + sub);

        write("repository.ftl", base + ".repository" + sub, entity.getClassName() + "Repository", model);
        write("service.ftl", base + ".service" + sub, "I" + entity.getClassName(), model);
        // The implementation goes one package deeper, e.g.
        // com.example.service.lf.impl.ChartService.
        write("serviceImpl.ftl", base + ".service" + sub + ".impl", entity.getClassName() + "Service", model);
    }

    private void write(String templateName, String javaPackage, String className, Map<String, Object> model) throws Exception {
        // e.g. sourcesDir/com/example/repository/lf/ChartRepository.java, built with the platform
        // path separator.
        File file = new File(sourcesDir, javaPackage.replace('.', File.separatorChar) + File.separator + className + ".java");
        // Existing files are left as they are, so a rerun does not overwrite edited sources;
        // delete a file to generate it again.
        if (file.exists()) {
            log.info("Skip existing {}", file.getPath());
            return;
        }
        // Creates any missing package directories; directories that already exist are left as they
        // are.
        file.getParentFile().mkdirs();
        Template template = configuration().getTemplate(templateName);
        // try-with-resources closes the file even when template processing fails; the file already
        // exists by then, so a partial file is skipped by later runs.
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            template.process(model, writer);
        }
        log.info("Generated {}", file.getPath());
    }

    private static Configuration configuration() {
        // A new Configuration is built for every write, so each generate() builds three;
        // "/generator" is resolved from the classpath root.
        Configuration configuration = new Configuration(Configuration.VERSION_2_3_28);
        configuration.setClassForTemplateLoading(Generator.class, "/generator");
        configuration.setDefaultEncoding(StandardCharsets.UTF_8.name());
        return configuration;
    }

    /**
     * 实体模型: fields of the class and its superclasses with a simple type, the @Id one as pk
     */
    private static Entity toEntity(Class<?> clazz) {
        List<Property> properties = new ArrayList<>();
        // Stops at Object or at null, so Object's own fields are never inspected; fields of the
        // class come first in the list, then those of its superclasses.
        for (Class<?> type = clazz; type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                PropertyType propertyType = propertyType(field.getType());
                // Static fields are left out, and so are fields of unmapped types such as
                // collections, enums or other entities.
                if (propertyType != null && !Modifier.isStatic(field.getModifiers())) {
                    properties.add(new Property().setPk(field.isAnnotationPresent(Id.class))
                            .setPropertyName(field.getName()).setPropertyType(propertyType));
                }
            }
        }
        // For an entity with no declared superclass this is Object, giving superPackage java.lang.
        Class<?> superclass = clazz.getSuperclass();
        return new Entity().setJavaPackage(clazz.getPackage().getName())
                .setClassName(clazz.getSimpleName())
                .setSuperPackage(superclass.getPackage().getName())
                .setSuperclass(superclass.getSimpleName())
                .setProperties(properties);
    }

    private static PropertyType propertyType(Class<?> type) {
        if (type == byte.class || type == Byte.class) return PropertyType.Byte;
        if (type == short.class || type == Short.class) return PropertyType.Short;
        if (type == int.class || type == Integer.class) return PropertyType.Int;
        if (type == long.class || type == Long.class) return PropertyType.Long;
        if (type == boolean.class || type == Boolean.class) return PropertyType.Boolean;
        if (type == float.class || type == Float.class) return PropertyType.Float;
        if (type == double.class || type == Double.class) return PropertyType.Double;
        if (type == String.class) return PropertyType.String;
        if (type == byte[].class) return PropertyType.ByteArray;
        // Any Date subclass, e.g. java.sql.Timestamp, maps to Date; a primitive and its wrapper
        // share one type.
        if (Date.class.isAssignableFrom(type)) return PropertyType.Date;
        return null;
    }

    private static String javaType(PropertyType propertyType) {
        // Only names that differ from the enum constant need a case; the rest, e.g. Long or
        // String, use name() directly.
        switch (propertyType) {
            case Int:
                return "Integer";
            case ByteArray:
                return "byte[]";
            case Date:
                return "java.util.Date";
            default:
                return propertyType.name();
        }
    }
}
