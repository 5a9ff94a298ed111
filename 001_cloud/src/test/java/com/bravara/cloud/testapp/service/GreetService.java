/*
 * Spring service that prefixes a name with hello or bye, e.g. x gives "hello x".
 */
package com.bravara.cloud.testapp.service;

import org.springframework.stereotype.Service;

@Service
public class GreetService {
    public String hello(String name) {
        return "hello " + name;
    }

    public String bye(String name) {
        return "bye " + name;
    }
}
