/*
 * Stores an OAuth2 refresh token as a JSON string column and rebuilds it on load through the
 * project's JSON kit.
 */
package com.bravara.cloud.domain.oauth2.converters;

import com.bravara.cloud.kit.json.JSON;

import javax.persistence.AttributeConverter;

import org.springframework.security.oauth2.common.OAuth2RefreshToken;

/**
 * 参考 {@link org.springframework.security.oauth2.common.DefaultOAuth2RefreshToken}
 */
public class OAuth2RefreshTokenPersistenceConverters implements AttributeConverter<OAuth2RefreshToken, String> {
    @Override
    public String convertToDatabaseColumn(OAuth2RefreshToken attribute) {
        return JSON.obj2json(attribute);
    }

    @Override
    public OAuth2RefreshToken convertToEntityAttribute(String data) {
        // OAuth2RefreshToken is an interface, so loading targets the concrete
        // DefaultOAuth2RefreshToken class.
        return JSON.json2pojo(data, org.springframework.security.oauth2.common.DefaultOAuth2RefreshToken.class);
    }
}
