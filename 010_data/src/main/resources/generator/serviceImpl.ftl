package ${servicePackage}.impl;

import com.bravara.cloud.data.jpa.BaseService;
import ${servicePackage}.I${entity.className};
import ${entity.javaPackage}.${entity.className};

import org.springframework.stereotype.Service;

/**
 * ${entity.className} 服务实现
 */
@Service
public class ${entity.className}Service extends BaseService<${entity.className}, ${idType}> implements I${entity.className} {
}
