/*
 * At midnight and noon each day, lists every Elasticsearch index through the transport client and
 * deletes dated indices older than a cutoff seven days before today. System log indices take their
 * date from the third colon-separated segment of the name, and zipkin indices take it from the
 * text after the first hyphen. Both passes fetch the index list separately and send deletes
 * without waiting for them.
 */
package com.bravara.cloud.monitor.quartz;

import com.bravara.cloud.kit.DateKit;

import java.util.Calendar;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.elasticsearch.client.transport.TransportClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class IndicesSchedulerJob {
    private static final Logger log = LoggerFactory.getLogger(IndicesSchedulerJob.class);
    /**
     * Retention window in days, subtracted from today with Calendar.DATE to get the cutoff date.
     */
    private static final int HISTORY_INTERVAL_DATA = 7;
    @Resource
    private TransportClient client;

    /**
     * The six-field cron fires at second 0, minute 0 of hours 0 and 12.
     */
    @Scheduled(cron = "0 0 0,12 * * ?")
    public void fixedRateJob() {
        // 定时删除历史索引数据
        deleteHistory();

        // 定时删除zipkin历史索引数据
        deleteZipkinHistory();
    }

    private void deleteHistory() {
        // The cutoff is today formatted as yyyy-MM-dd, moved back seven days, and kept in the same
        // format so it can be parsed again for comparison.
        String date = DateKit.getBeforeOf(DateKit.now("yyyy-MM-dd"), "yyyy-MM-dd", HISTORY_INTERVAL_DATA, Calendar.DATE);
        // Expects names shaped like system:log:<yyyy-MM-dd>, where split(":")[2] is the date part.
        // Only indices for which compareOfDiff(cutoff, indexDate) is positive are deleted.
        Stream.of(client.admin().indices().prepareGetIndex().execute().actionGet().getIndices())
                .filter(indexName -> indexName.contains("system:log:"))
                .filter(indexName -> DateKit.compareOfDiff(DateKit.parse(date, "yyyy-MM-dd"),
                        DateKit.parse(indexName.split(":")[2], "yyyy-MM-dd")) > 0)
                .forEach(indexName -> {
            log.info("Delete index of {}", indexName);
            // execute() is called without actionGet(), so the loop does not wait for the delete to
            // finish.
            client.admin().indices().prepareDelete(indexName).execute();
        });
    }

    /**
     * zipkin历史数据删除
     */
    private void deleteZipkinHistory() {
        String date = DateKit.getBeforeOf(DateKit.now("yyyy-MM-dd"), "yyyy-MM-dd", HISTORY_INTERVAL_DATA, Calendar.DATE);
        Stream.of(client.admin().indices().prepareGetIndex().execute().actionGet().getIndices())
                .filter(indexName -> indexName.contains("zipkin:"))
                .filter(indexName -> DateKit.compareOfDiff(DateKit.parse(date, "yyyy-MM-dd"),
                        DateKit.parse(indexName.substring(indexName.indexOf("-") + 1), "yyyy-MM-dd")) > 0)
                .forEach(indexName -> {
            log.info("Delete index of {}", indexName);
            client.admin().indices().prepareDelete(indexName).execute();
        });
    }
}
