package ${servicePackage};

import com.bravara.cloud.data.jpa.IBase;
import ${entity.javaPackage}.${entity.className};

/**
 * ${entity.className} 服务类
 */
public interface I${entity.className} extends IBase<${entity.className}, ${idType}> {
}
