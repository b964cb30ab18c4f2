/*
 * Mirrors coupon batches and coupons from the DAO into Redis and serves delivery, consumption,
 * expiry and a daily Excel report from that copy. Construction rebuilds the batch hash and
 * BatchCache, deletes every user set, then reloads unconsumed coupons into the coupon hash,
 * per-batch stock lists and per-user sets. Deliveries pop coupon ids off a batch's stock list,
 * store the updated coupon JSON and add the ids to the user's set. Consumption validates a coupon,
 * records it in the receipt hash and drops it from the user set and the coupon hash. excelReport
 * later counts those receipts per batch and then deletes them.
 */
package com.github.elrarel.coupon

import com.github.elrarel.coupon.pojo.Wxcouponcollect
import com.github.elrarel.coupon.pojo.Wxcoupondetails
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.time.LocalDate
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import redis.clients.jedis.Jedis
import redis.clients.jedis.JedisPool
import redis.clients.jedis.Response
import redis.clients.jedis.Transaction

class CouponRedis(pool: JedisPool, private val dao: RedisDaoSupport): Redis(pool) {

    private val logger: Logger = LoggerFactory.getLogger(this::class.java)

    /**
     * User sets must be cleared before refreshCoupons, because refreshCoupons refills them from
     * blocked coupons; in the opposite order the refilled sets would be deleted.
     */
    init {
        refreshBatches()
        removeUsers()
        refreshCoupons()
    }

    fun excelReport() {
        val date = LocalDate.now().minusDays(1)
        // The name is the year plus the Month enum name, with no extension, so each month gets one
        // workbook and each day adds a sheet to it.
        val fileName = "./report/${date.year}-${date.month}"
        val excel = File(fileName)
        lateinit var workBook: HSSFWorkbook
        var fis: FileInputStream? = null
        if (!excel.exists()) {
            File("report").mkdir()
            workBook = HSSFWorkbook()
        } else {
            // An existing workbook is read in first so the new sheet is added beside earlier days;
            // the input stream is closed only after the file has been rewritten.
            fis = FileInputStream(excel)
            workBook = HSSFWorkbook(fis)
        }
        report(workBook, date)
        FileOutputStream(excel).use {
            workBook.write(it)
        }
        fis?.close()

        // receipts are counted per day, so they are cleared once reported
        withConn { del(receiptKey()) }
    }

    private fun report(workbook: HSSFWorkbook, date: LocalDate) {
        val todayConsumedCount = batchConsumptionCount()

        // The sheet name is the month name and the day of month of the reported day, which is
        // yesterday.
        val sheet = workbook.createSheet("${date.month}-${date.dayOfMonth}")
        val row = sheet.createRow(0)
        row.writeValues("batch", "total_consumed_today", "total_consumed",  "total_delivered", "inventory", "total")

        var rowNum = 1
        for (batch in BatchCache.getBatches()) {
            val batchName = batch.couponBatch!!
            val row = sheet.createRow(rowNum++)
            // A batch with no receipt falls back to 0 for today; the other columns come from the
            // DAO totals.
            row.writeValues(batchName,
                (todayConsumedCount[batchName] ?: 0).toString(),
                dao.totalConsumed(batchName).toString(),
                dao.totalDelivered(batchName).toString(),
                dao.totalInventory(batchName).toString(),
                dao.totalNum(batchName).toString()

            )
        }
    }

    /**
     * Each receipt maps couponId to openId; each coupon is looked up in the DAO and counted by its
     * batch, so receipts for coupons a1 and a2 of batch A and b1 of batch B give {A=2, B=1}.
     */
    private fun batchConsumptionCount(): Map<String, Int> {
        return queryWithConn {
            hgetAll(receiptKey()).entries.map { (couponId, openId) ->
                dao.selectCoupon(Wxcoupondetails(couponId = couponId))[0].couponBatch!!
            }.groupingBy { it }.eachCount()
        }
    }

    fun expireStaled() {
        val staledBatchNames = BatchCache.getBatches()
            .asSequence()
            .filter { CouponUtils.isFixedDurationBatchStaled(it) }
            .map { it.couponBatch!! }
            .toList()

        // For each stale batch, every coupon id still in its stock list is removed from the coupon
        // hash before the list itself is deleted.
        withConn {
            staledBatchNames.forEach {
                val stocked = lrange(stockKey(it), 0, -1)
                withTx { stocked.forEach { couponId -> hdel(couponKey(), couponId) } }
                del(stockKey(it))
            }
        }

        // Delivered coupons (status 99) of stale batches are taken out of their users' sets and out
        // of the coupon hash.
        val cps = staledBatchNames
            .map { dao.selectCoupon(Wxcoupondetails(couponBatch = it, status = 99)) }
            .flatten()
        for (cp in cps) {
            withTx {
                srem(userKey(cp.openId!!), cp.couponId!!)
                hdel(couponKey(), cp.couponId!!)
            }
        }

        withTx {
            for (it in staledBatchNames) {
                del(stockKey(it))
            }
        }

        // The DAO status is set to 2 only after the Redis data of those batches has been removed.
        for (it in staledBatchNames) {
            dao.updateCoupon(Wxcoupondetails(couponBatch = it, status = 2))
        }
        // Batches leave BatchCache last, since getBatches() above chose which batches to expire.
        for (it in staledBatchNames) {
            BatchCache.removeBatch(it)
        }
    }

    private fun refreshBatches() {
        logger.info("Refreshing Batch data...")
        // BatchCache.cacheBatch runs at once, while the hash writes are queued in the transaction
        // behind the delete of the batch hash.
        withTx {
            removeBatches(this)
            dao.allBatches().forEach { saveAndCacheBatch(this, it) }
        }
    }

    /**
     * Overwrites or adds one batch entry and leaves all other batches untouched.
     */
    fun refreshBatch(batch: Wxcouponcollect) {
        sync(batchKey()) {
            withTx {
                saveAndCacheBatch(this, batch)
            }
        }
    }

    private fun refreshCoupons() {
        logger.info("Refreshing Coupon data...")
        // A coupon that is neither stocked nor blocked makes categoryCoupon throw, which stops the
        // reload.
        withTx {
            removeCoupons(this)
            removeStocks(this)
            for (cp in dao.notConsumedCoupons()) {
                saveCoupon(this, cp)
                categoryCoupon(this, cp)
            }
        }
    }

    /**
     * Rebuilds one batch's stock list in the DAO's order; coupon hash entries are overwritten, not
     * removed.
     */
    fun refreshStockByBatch(batchName: String) {
        withTx {
            del(stockKey(batchName))
            for (cp in dao.getInventoryByBatchName(batchName)) {
                saveCoupon(this, cp)
                addInventory(this, cp)
            }
        }
    }

    /**
     * The popped coupons pass through delivery.couponUpdate, and those updated copies are what is
     * stored, added to the user's set and returned.
     */
    fun deliverCoupons(delivery: Delivery): List<Wxcoupondetails> {
        val inventory = getInventory(delivery.batchName, delivery.quantity)
            .map(delivery.couponUpdate)
        logger.info("delivery ${delivery.openId} <- $inventory")
        withTx {
            inventory.asSequence()
                .map { saveCoupon(this, it); it.couponId }
                .forEach { sadd(userKey(delivery.openId), it) }
        }

        return inventory
    }

    /**
     * couponUpdate affects only the returned value; validation and the Redis writes use the coupon
     * as given.
     */
    fun consumeCoupon(openId: String, coupon: Wxcoupondetails,
                      couponUpdate: (Wxcoupondetails) -> Wxcoupondetails = { it }): Wxcoupondetails {
        logger.info("consumption user($openId) couponId(${coupon.couponId})...")
        val updated = couponUpdate.invoke(coupon)
        sync(receiptKey()) {
            // Validation throws before any write, so a rejected coupon leaves the receipt hash,
            // user set and coupon hash unchanged.
            validCoupon(this, openId, coupon)
            hset(receiptKey(), coupon.couponId, openId)
            srem(userKey(openId), coupon.couponId)
            hdel(couponKey(), coupon.couponId)
        }
        return updated
    }

    /**
     * Checks run in order: staleness, an existing receipt, then membership in the user's set; the
     * first failure decides the message.
     */
    private fun validCoupon(jedis: Jedis, openId: String, coupon: Wxcoupondetails) {
        if (coupon.isStaled()) throw CouponValidException("staled coupon ${coupon.couponId}")
        if (isCouponConsumed(jedis, coupon.couponId!!)) throw CouponValidException("${coupon.couponId} is already consumed")
        if (!userHasCoupon(jedis, openId, coupon.couponId!!)) throw CouponValidException("coupon ${coupon.couponId} is not in user's hand")
    }

    private fun isCouponConsumed(jedis: Jedis, couponId: String): Boolean {
        return jedis.hexists(receiptKey(), couponId)
    }

    private fun userHasCoupon(jedis: Jedis, openId: String, couponId: String): Boolean {
        return jedis.sismember(userKey(openId), couponId)
    }

    private fun couponsOfUser(openId: String): List<Wxcoupondetails> {
        return queryWithConn {
            smembers(userKey(openId)).map { queryCoupon(this, it) }
        }
    }

    /**
     * The cache is updated immediately, even though the hash write only takes effect when the
     * transaction runs.
     */
    private fun saveAndCacheBatch(transaction: Transaction, batch: Wxcouponcollect) {
        BatchCache.cacheBatch(batch)
        transaction.hset(batchKey(), batch.couponBatch, batch.toJson())
        logger.info("loading Batch(${batch.couponBatch}), $batch")
    }

    private fun saveCoupon(transaction: Transaction, cp: Wxcoupondetails) {
        logger.info("loading Coupon(${cp.couponId}), $cp")
        transaction.hset(couponKey(), cp.couponId!!, cp.toJson())
    }

    private fun categoryCoupon(transaction: Transaction, cp: Wxcoupondetails) {
        when {
            cp.isStocked() -> addInventory(transaction, cp)
            cp.isBlocked() -> addCouponToUser(transaction, cp)
            else -> throw IllegalArgumentException("invalid status ${cp.status}")
        }
    }

    /**
     * rpush appends at the tail and getInventory pops from the head, so stock is handed out in
     * load order.
     */
    private fun addInventory(transaction: Transaction, cp: Wxcoupondetails): Response<Long> {
        return transaction.rpush(stockKey(cp.couponBatch!!), cp.couponId!!)
    }

    private fun addCouponToUser(transaction: Transaction, cp: Wxcoupondetails): Response<Long> {
        return transaction.sadd(userKey(cp.openId!!), cp.couponId!!)
    }

    private fun removeBatches(transaction: Transaction) {
        logger.info("clearing batches data...")
        transaction.del(batchKey())
    }

    private fun removeUsers() {
        logger.info("clearing users data...")
        withTx {
            removeAllKeys(this, ::userKey)
        }
    }

    private fun removeCoupons(transaction: Transaction) {
        logger.info("clearing coupon data...")
        transaction.del(couponKey())
    }

    private fun removeStocks(transaction: Transaction) {
        logger.info("clearing stock data...")
        removeAllKeys(transaction, ::stockKey)
    }

    /**
     * Keys are listed now on a separate connection, while the deletes are only queued in the
     * transaction.
     */
    private fun removeAllKeys(transaction: Transaction, getKeyFun: (String) -> String) {
        allKeys(getKeyFun).forEach { transaction.del(it) }
    }

    /**
     * Builds a KEYS pattern by passing "*" to the key function, so userKey matches every user set.
     */
    private fun allKeys(getKeyFun: (String) -> String): Set<String> {
        return queryWithConn { keys(getKeyFun("*")) }
    }

    private fun queryCoupon(jedis: Jedis, couponId: String): Wxcoupondetails {
        return jedis.hget(couponKey(), couponId).toCoupon()
    }

    private fun getInventory(batchName: String, quantity: Int): List<Wxcoupondetails> {
        val stock = stockKey(batchName)
        // With 3 coupons in stock and quantity 5, ensureInventory throws
        // NoEnoughInventoryException before anything is popped; quantity 0 gives an empty list.
        return queryWithLock(stock) {
            ensureInventory(this, batchName, quantity)
            (1..quantity).map { queryCoupon(this, lpop(stock)) }
        }
    }

    private fun hasInventory(jedis: Jedis, batchName: String, quantity: Int): Boolean {
        return jedis.llen(stockKey(batchName)) >= quantity
    }

    private fun ensureInventory(jedis: Jedis, batchName: String, quantity: Int) {
        if (!hasInventory(jedis, batchName, quantity)) {
            logger.error("batch $batchName has no enough inventory ($quantity)")
            throw NoEnoughInventoryException("batch $batchName has no enough inventory ($quantity)")
        }
    }
}
