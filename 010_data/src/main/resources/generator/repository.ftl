package ${repositoryPackage};

import com.bravara.cloud.data.jpa.repository.MyRepository;
import ${entity.javaPackage}.${entity.className};

/**
 * ${entity.className} Repository
 */
public interface ${entity.className}Repository extends MyRepository<${entity.className}, ${idType}> {
}
