/*
 * Offers two test participants for the coordinator, where PUT confirms and DELETE rolls back, each
 * adjusting an in-memory counter. action1 answers 204 and so counts as confirmed. action2
 * increments its counter and then throws, so its response is not 204 and the coordinator publishes
 * a cancel, which sends DELETE to every participant.
 */
package com.bravara.cloud.tx.web.controller;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * Transaction Test demo: TCC
 * </p>
 */
@RestController
@RequestMapping("/tx")
public class TccController {
    private static final Logger log = LoggerFactory.getLogger(TccController.class);
    /**
     * The counters live only in this bean instance and restart at zero; atomics keep concurrent
     * requests from losing updates.
     */
    private final AtomicInteger counter1 = new AtomicInteger(0);
    private final AtomicInteger counter2 = new AtomicInteger(0);


    /**
     * This is action1 to see if it succeed
     */
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @PutMapping("/action1")
    public void action1() {
        counter1.getAndIncrement();
        log.debug("action1 do something, counter: {}", counter1.get());
    }

    /**
     * Rollback action1
     */
    @DeleteMapping("/action1")
    public void action1Rollback() {
        counter1.getAndDecrement();
        log.debug("action1 transaction rollback, counter: {}", counter1.get());
    }


    /**
     * This is action2 to test exception
     */
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @PutMapping("/action2")
    public void action2() {
        counter2.getAndIncrement();
        // Thrown after the increment, so the counter stays raised until the DELETE rollback
        // decrements it.
        throw new RuntimeException();
    }


    /**
     * Rollback action2
     */
    @DeleteMapping("/action2")
    public void action2Rollback() {
        counter2.getAndDecrement();
        log.debug("action2 transaction rollback, counter: {}", counter2.get());
    }
}
