package com.bravara.cloud.config.web;

import org.springframework.web.client.DefaultResponseErrorHandler;

/**
 * RestTemplate 响应错误处理: 4xx 抛出 HttpClientErrorException, 5xx 抛出 HttpServerErrorException,
 * 由 DefaultHandlerExceptionResolver 转为错误响应
 */
public class RestResponseErrorHandler extends DefaultResponseErrorHandler {
}
