/*
 * Login frame with four string fields and a type byte. The setters return this, so the TCP codec
 * builds a login with chained calls such as id(...).token(...).
 */
package com.bravara.iot.common.model.custom;

import com.bravara.iot.common.model.enums.MessageType;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Login of a terminal; type is a TermType value.
 */
@Getter
@Setter
@Accessors(fluent = true, chain = true)
public class LoginMessage extends BaseMessage {
    private String id;
    private String token;
    private String username;
    private String password;
    private byte type;

    public LoginMessage() {
        super(MessageType.LOGIN.getValue());
    }
}
