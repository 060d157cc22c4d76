/* Stand-in for SAL's TransactionCallback: work run inside a transaction. */
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T> {
    T doInTransaction();
}
