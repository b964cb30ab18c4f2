/*
 * Wraps a JedisPool so subclasses borrow one connection per operation, run MULTI/EXEC transactions
 * on it, and serialize work through a spin lock stored under a Redis key. sync and queryWithLock
 * take the lock with lock, run the operation, then release it with unlock in a finally block.
 */
package com.github.elrarel.coupon

import redis.clients.jedis.Jedis
import redis.clients.jedis.JedisPool
import redis.clients.jedis.Transaction
import java.util.UUID

open class Redis(protected val pool: JedisPool) {

    // open API

    protected fun withConn(op: Jedis.() -> Unit) = pool.resource.use {
        op(it)
    }

    protected fun <T> queryWithConn(query: Jedis.() -> T) = pool.resource.use {
        query(it)
    }

    protected fun withTx(operation: Transaction.() -> Unit) = withConn {
        multi().use { tx ->
            operation(tx)
            // exec runs only after operation returns; if operation throws, exec is skipped and use
            // closes the transaction.
            tx.exec()
        }
    }

    protected fun withTxAndHelper(operation: (Transaction, Jedis) -> Unit) = withConn {
        withTx {
            // The Jedis passed alongside the transaction is the same connection that opened MULTI.
            operation(this, this@withConn)
        }
    }

    protected fun sync(key: String, timeInSec: Int = 2, op: Jedis.() -> Unit) = withConn {
        val lockId = lock(key, timeInSec)
        if (lockId != null) {
            try {
                op(this)
            } finally {
                unlock(lockKey(key), lockId)
            }
        } else {
            throw RuntimeException("lock failed $key")
        }

    }

    protected fun <T> queryWithLock(key: String, timeInSec: Int = 2, op: Jedis.() -> T) = run {
        // The result is captured here because withConn returns Unit; the !! throws if op returned
        // null.
        var result: T? = null
        withConn {
            val lockId = lock(key, timeInSec)
            if (lockId != null) {
                try {
                    result = op(this)
                } finally {
                    unlock(lockKey(key), lockId)
                }
            } else {
                throw RuntimeException("lock failed $key")
            }
        }
        result!!
    }

    // utils
    protected fun Jedis.lock(key: String, timeInSec: Int = 2): String? {
        val start = System.currentTimeMillis()
        val lockId = UUID.randomUUID().toString()
        // Retries setnx with no pause until timeInSec elapses, e.g. timeInSec 2 allows 2000 ms.
        while (System.currentTimeMillis() - start < timeInSec * 1000 ) {
            val lockResult = setnx(lockKey(key), lockId)
            if (lockResult == 1L) return lockId
        }
        return null
    }

    protected fun Jedis.unlock(lockKey: String, lockId: String) {
        watch(lockKey)
        // Deletes only when the stored value equals this caller's lockId, so a lock held under
        // another id stays.
        if (get(lockKey) == lockId) del(lockKey)
        unwatch()
    }


}
