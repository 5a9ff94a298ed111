/*
 * Contract for a handler that receives one message as a plain Object.
 */
package com.bravara.cloud.core.handler;

public interface IBaseHandler {

    void handle(Object message);
}
