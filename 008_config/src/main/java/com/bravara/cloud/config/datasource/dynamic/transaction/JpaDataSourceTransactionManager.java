package com.bravara.cloud.config.datasource.dynamic.transaction;

import com.bravara.cloud.config.datasource.dynamic.support.DataSourceContext;

import org.springframework.lang.NonNull;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.transaction.TransactionDefinition;

/**
 * 读写分离 JPA 事务管理器: 只读事务轮询使用从库(slave-*)
 */
public class JpaDataSourceTransactionManager extends JpaTransactionManager {
    private static final long serialVersionUID = 7312415938722340245L;

    @Override
    protected void doBegin(@NonNull Object transaction, @NonNull TransactionDefinition definition) {
        // The key is set before the transaction takes its connection from the routing source. A
        // pool already chosen with @DataSource is kept.
        if (definition.isReadOnly() && DataSourceContext.PRIMARY.equals(DataSourceContext.getDbType())) {
            DataSourceContext.setReadOnlyDataSource();
        }
        super.doBegin(transaction, definition);
    }

    @Override
    protected void doCleanupAfterCompletion(@NonNull Object transaction) {
        super.doCleanupAfterCompletion(transaction);
        // Only the replica chosen for a read-only transaction is released here.
        if (DataSourceContext.getDbType().startsWith(DataSourceContext.SLAVE_PREFIX)) {
            DataSourceContext.removeDbType();
        }
    }
}
