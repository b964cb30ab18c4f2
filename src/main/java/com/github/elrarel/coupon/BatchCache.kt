/*
 * Keeps an in-memory map of coupon batches keyed by batch name, guarded by the object's monitor so
 * concurrent callers see consistent contents. Lookups of unknown names return nullBatch, never
 * null.
 */
package com.github.elrarel.coupon

import com.github.elrarel.coupon.pojo.Wxcouponcollect
import com.github.elrarel.coupon.pojo.Wxcoupondetails

object BatchCache {

    private val cache = mutableMapOf<String, Wxcouponcollect>()

    fun getBatch(cp: Wxcoupondetails) = getBatch(cp.couponBatch!!)

    @Synchronized
    fun cacheBatch(batch: Wxcouponcollect) {
        cache[batch.couponBatch!!] = batch
    }

    @Synchronized
    fun removeBatch(batchName: String) {
        cache.remove(batchName)
    }

    @Synchronized
    fun getBatches(): List<Wxcouponcollect> {
        // A copy is returned so callers can iterate without holding the lock.
        return ArrayList(cache.values)
    }

    @Synchronized
    fun getBatchNames() = cache.values.map { it.couponBatch!! }

    // unknown batches resolve to the placeholder batch
    @Synchronized
    private fun getBatch(batchName: String): Wxcouponcollect {
        return cache[batchName] ?: nullBatch
    }
}
