/*
 * Stores an OAuth2 access token as a JSON string column and rebuilds it on load, using the
 * project's JSON kit in both directions.
 */
package com.bravara.cloud.domain.oauth2.converters;

import com.bravara.cloud.kit.json.JSON;

import javax.persistence.AttributeConverter;

import org.springframework.security.oauth2.common.OAuth2AccessToken;

/**
 * 参考 {@link org.springframework.security.oauth2.common.DefaultOAuth2AccessToken}
 */
public class OAuth2AccessTokenPersistenceConverters implements AttributeConverter<OAuth2AccessToken, String> {
    @Override
    public String convertToDatabaseColumn(OAuth2AccessToken attribute) {
        return JSON.obj2json(attribute);
    }

    @Override
    public OAuth2AccessToken convertToEntityAttribute(String data) {
        // Reads back against the interface type OAuth2AccessToken, unlike the refresh-token
        // converter, which names a concrete class.
        return JSON.json2pojo(data, OAuth2AccessToken.class);
    }
}
