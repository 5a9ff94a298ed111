/*
 * Writes a JDBC Clob as a single JSON string by reading its whole text, and turns read failures
 * into the IOException that Jackson expects.
 */
package com.bravara.cloud.kit.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.sql.Clob;
import java.sql.SQLException;

public class ClobSerializer extends JsonSerializer<Clob> {
    @Override
    public void serialize(Clob value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        try {
            // Clob positions start at 1, so reading from 1 for length characters returns the full
            // text; a 5-character Clob yields characters 1 through 5.
            gen.writeString(value.getSubString(1, (int) value.length()));
        } catch (SQLException e) {
            throw new IOException("Failed to read CLOB value", e);
        }
    }
}
