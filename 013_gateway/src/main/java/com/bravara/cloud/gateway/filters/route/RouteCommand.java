/*
 * Contract for a routed call that returns a ClientResponse.
 */
package com.bravara.cloud.gateway.filters.route;

import com.bravara.cloud.kit.http.ClientResponse;

import java.io.IOException;

public interface RouteCommand {
    ClientResponse execute() throws IOException;
}
