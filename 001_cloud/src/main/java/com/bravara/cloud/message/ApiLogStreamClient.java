/*
 * Declares a Spring Cloud Stream output binding whose channel name is OUTPUT,
 * "apiLogStreamOutput".
 */
package com.bravara.cloud.message;

import org.springframework.cloud.stream.annotation.Output;
import org.springframework.messaging.MessageChannel;

public interface ApiLogStreamClient {
    String OUTPUT = "apiLogStreamOutput";

    @Output(OUTPUT)
    MessageChannel apiLogStreamOutput();
}
