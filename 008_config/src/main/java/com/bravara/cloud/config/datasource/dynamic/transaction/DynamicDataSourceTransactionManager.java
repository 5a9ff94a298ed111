/*
 * Wraps the JDBC transaction manager so that DataSourceContext learns whether each transaction is
 * read-only. The context is opened before the transaction begins and closed after its cleanup.
 */
package com.bravara.cloud.config.datasource.dynamic.transaction;

import com.bravara.cloud.config.datasource.dynamic.support.DataSourceContext;

import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.lang.NonNull;
import org.springframework.transaction.TransactionDefinition;

/**
 * 读写分离 JDBC 事务管理器: 只读事务轮询使用从库(slave-*)
 */
public class DynamicDataSourceTransactionManager extends DataSourceTransactionManager {
    private static final long serialVersionUID = -2178930145632873321L;

    @Override
    protected void doBegin(@NonNull Object transaction, @NonNull TransactionDefinition definition) {
        // The key is set before the transaction takes its connection from the routing source.
        DataSourceContext.beginTransaction(definition.isReadOnly());
        try {
            super.doBegin(transaction, definition);
        } catch (RuntimeException | Error ex) {
            // Ends the context before rethrowing, so a begin that fails leaves no routing key
            // behind; each beginTransaction stays matched by one endTransaction.
            DataSourceContext.endTransaction();
            throw ex;
        }
    }

    @Override
    protected void doCleanupAfterCompletion(@NonNull Object transaction) {
        super.doCleanupAfterCompletion(transaction);
        // Runs after super has released the connection, so the key stays set for the whole
        // transaction, cleanup included.
        DataSourceContext.endTransaction();
    }
}
