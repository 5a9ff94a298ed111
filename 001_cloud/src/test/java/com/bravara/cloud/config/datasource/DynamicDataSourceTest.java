/*
 * Boots the application with master-slave routing and three extra pools, report plus two replicas,
 * each on its own database, and checks through DatabaseProbe which database each call reaches; the
 * primary is bravara. The tests expect the named pool to be chosen by annotation, read-only
 * transactions to spread over the replicas, and every routing choice to be undone when the call
 * returns or throws. DirtiesContext drops the context afterwards so later tests get a fresh one.
 */
package com.bravara.cloud.config.datasource;

import com.bravara.cloud.config.datasource.dynamic.support.RoutingDataSource;
import com.bravara.cloud.config.datasource.dynamic.transaction.JpaDataSourceTransactionManager;
import com.bravara.cloud.testapp.TestApplication;
import com.bravara.cloud.testapp.service.DatabaseProbe;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * @EnableDynamicDataSource with a named pool and two replicas, each in its own MariaDB database.
 */
@SpringBootTest(classes = TestApplication.class, properties = {
        "spring.datasource.master-slave.enabled=true",
        "spring.jpa.hibernate.ddl-auto=none",
        "spring.multi-datasource.names=report,slave-a,slave-b",
        "spring.multi-datasource.report.url=jdbc:mysql://127.0.0.1:3306/bravara_report?createDatabaseIfNotExist=true&useSSL=false&serverTimezone=UTC&allowPublicKeyRetrieval=true",
        "spring.multi-datasource.slave-a.url=jdbc:mysql://127.0.0.1:3306/bravara_slave_a?createDatabaseIfNotExist=true&useSSL=false&serverTimezone=UTC&allowPublicKeyRetrieval=true",
        "spring.multi-datasource.slave-b.url=jdbc:mysql://127.0.0.1:3306/bravara_slave_b?createDatabaseIfNotExist=true&useSSL=false&serverTimezone=UTC&allowPublicKeyRetrieval=true"})
@DirtiesContext
class DynamicDataSourceTest {
    @Resource
    private DataSource dataSource;
    @Resource
    private PlatformTransactionManager transactionManager;
    @Resource
    private DatabaseProbe probe;

    @Test
    void routesByAnnotationAndReadOnlyTransactionsToReplicas() {
        // The context must hold the routing data source and its transaction manager rather than
        // the defaults.
        assertThat(dataSource).isInstanceOf(RoutingDataSource.class);
        assertThat(transactionManager).isInstanceOf(JpaDataSourceTransactionManager.class);
        assertThat(probe.database()).isEqualTo("bravara");
        assertThat(probe.reportDatabase()).isEqualTo("bravara_report");
        // Reading the primary again shows the report call did not leave its pool selected.
        assertThat(probe.database()).isEqualTo("bravara");

        TransactionTemplate readOnly = new TransactionTemplate(transactionManager);
        readOnly.setReadOnly(true);
        List<String> replicas = new ArrayList<>();
        // Four read-only transactions over two replicas: both must appear and the first two must
        // differ, so consecutive transactions alternate.
        for (int i = 0; i < 4; i++) {
            replicas.add(readOnly.execute(status -> probe.database()));
        }
        assertThat(replicas).containsOnly("bravara_slave_a", "bravara_slave_b");
        assertThat(replicas.get(0)).isNotEqualTo(replicas.get(1));
        // A transaction that is not read-only reaches the primary, and the default remains the
        // primary after it.
        String written = new TransactionTemplate(transactionManager).execute(status -> probe.database());
        assertThat(written).isEqualTo("bravara");
        assertThat(probe.database()).isEqualTo("bravara");
    }

    @Test
    void unknownNameKeepsPrimaryAndChosenPoolOutranksReplica() {
        // A pool name that is not configured falls back to the primary instead of failing.
        assertThat(probe.unknownDatabase()).isEqualTo("bravara");
        // A method that names a pool and is read-only uses the named pool, not a replica.
        assertThat(probe.reportReadOnly()).isEqualTo("bravara_report");
    }

    @Test
    void throwingMethodLeavesPrimary() {
        assertThatThrownBy(() -> probe.reportAround(() -> {
            throw new IllegalStateException("fails");
        })).isInstanceOf(IllegalStateException.class);
        // The routing reset must happen even when the wrapped call throws.
        assertThat(probe.database()).isEqualTo("bravara");
    }

    @Test
    void nestedCallRestoresOuterPool() {
        // The inner report call sees the report database, and once the outer call ends the primary
        // is current again.
        assertThat(probe.reportAround(probe::reportDatabase)).isEqualTo("bravara_report");
        assertThat(probe.database()).isEqualTo("bravara");
    }
}
