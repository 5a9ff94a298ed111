package com.bravara.cloud.kit.json;

import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.datatype.hibernate5.Hibernate5Module;

/**
 * Optional Jackson modules. Loaded only when their classes are present (see JSONObjectMapper).
 */
public class RegisterModule {
    public static Module hibernateModule() {
        Hibernate5Module hibernate5Module = new Hibernate5Module();
        // With this feature disabled, fields marked @Transient are not dropped by this module.
        hibernate5Module.disable(Hibernate5Module.Feature.USE_TRANSIENT_ANNOTATION);
        // An unloaded lazy association is written as its identifier, not forced to load.
        hibernate5Module.enable(Hibernate5Module.Feature.SERIALIZE_IDENTIFIER_FOR_LAZY_NOT_LOADED_OBJECTS);
        return hibernate5Module;
    }
}
