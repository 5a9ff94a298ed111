/*
 * Runs the source generator on the Item entity into a temporary directory and checks the three
 * files it writes. They are a repository interface, a service interface and a service class, each
 * in a package derived from the entity's package. The first test also compiles them with the
 * system Java compiler on the test class path. The second checks that an existing file is kept and
 * that a class that is not an entity produces nothing.
 */
package com.bravara.cloud.data.jpa.generator;

import com.bravara.cloud.testapp.domain.demo.Item;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;

class GeneratorTest {
    private static final String REPOSITORY = "com/bravara/cloud/testapp/repository/demo/ItemRepository.java";
    private static final String SERVICE = "com/bravara/cloud/testapp/service/demo/IItem.java";
    private static final String SERVICE_IMPL = "com/bravara/cloud/testapp/service/demo/impl/ItemService.java";

    @Test
    void writesCompilableRepositoryAndServicesForAnEntity(@TempDir Path dir) throws IOException {
        // Output goes under the sources directory by package: the entity's domain.demo gives
        // repository.demo, service.demo and service.demo.impl.
        Generator.getInstance().clazz(Item.class).sourcesDir(dir.toString()).generate();

        assertThat(read(dir, REPOSITORY)).contains("package com.bravara.cloud.testapp.repository.demo;",
                "public interface ItemRepository extends MyRepository<Item, String>");
        assertThat(read(dir, SERVICE)).contains("public interface IItem extends IBase<Item, String>");
        assertThat(read(dir, SERVICE_IMPL)).contains("public class ItemService extends BaseService<Item, String> implements IItem");
        // The compiler returns 0 on success; classes go to a separate folder, and the class path
        // lets the generated code resolve MyRepository, BaseService and Item.
        int result = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.resolve("classes").toString(),
                "-cp", System.getProperty("java.class.path"),
                dir.resolve(REPOSITORY).toString(), dir.resolve(SERVICE).toString(), dir.resolve(SERVICE_IMPL).toString());
        assertThat(result).isZero();
    }

    @Test
    void keepsExistingFilesAndSkipsClassesThatAreNotEntities(@TempDir Path dir) throws IOException {
        File repository = dir.resolve(REPOSITORY).toFile();
        repository.getParentFile().mkdirs();
        // A file already at the repository path must come through generation untouched.
        Files.write(repository.toPath(), "// mine".getBytes(StandardCharsets.UTF_8));
        new Generator().clazz(Item.class).sourcesDir(dir.toString()).generate();
        assertThat(read(dir, REPOSITORY)).isEqualTo("// mine");
        // The other files are still written when one of them already exists.
        assertThat(dir.resolve(SERVICE)).exists();

        Path other = dir.resolve("other");
        new Generator().clazz(GeneratorTest.class).sourcesDir(other.toString()).generate();
        // A class that is not an entity causes no directory to be created at all.
        assertThat(other).doesNotExist();
    }

    private static String read(Path dir, String file) throws IOException {
        return new String(Files.readAllBytes(dir.resolve(file)), StandardCharsets.UTF_8);
    }
}
