/*
 * Declares a Spring Cloud Stream output binding whose channel name is OUTPUT, "logStreamOutput".
 */
package com.bravara.cloud.message;

import org.springframework.cloud.stream.annotation.Output;
import org.springframework.messaging.MessageChannel;

public interface LogStreamClient {
    String OUTPUT = "logStreamOutput";

    @Output(OUTPUT)
    MessageChannel logStreamOutput();
}
