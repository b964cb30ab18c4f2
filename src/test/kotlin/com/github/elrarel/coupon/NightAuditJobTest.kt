/*
 * Tests the nightly report and batch expiry against the shared module, Redis and DAO. Each test
 * first registers its own batches through refreshBatch and adds coupons to the DAO. It then runs
 * NightAuditJob or expireStaled and checks the spreadsheet, Redis, the DAO and BatchCache.
 */
package com.github.elrarel.coupon

import com.github.elrarel.coupon.Shared.dao
import com.github.elrarel.coupon.Shared.jedis
import com.github.elrarel.coupon.Shared.module
import com.github.elrarel.coupon.Shared.run
import com.github.elrarel.coupon.pojo.Wxcouponcollect
import com.github.elrarel.coupon.pojo.Wxcoupondetails
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.junit.jupiter.api.Assertions.assertDoesNotThrow
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File
import java.time.LocalDate
import java.util.Date

class NightAuditJobTest {
    /**
     * An activated fixed-window batch whose window runs from start to end days relative to today.
     */
    private fun fixedBatch(name: String, start: Int, end: Int) = Wxcouponcollect(couponBatch = "$name-$run", issueType = 0,
            startDate = plusDays(start), endDate = plusDays(end), ref2 = "1")

    private fun statuses(batch: Wxcouponcollect) = dao.selectCoupon(Wxcoupondetails(couponBatch = batch.couponBatch)).map { it.status }

    @Test
    fun `report writes yesterday's sheet with a row per batch and clears the receipts`() {
        val batch = fixedBatch("report", -1, 5)
        module.refreshBatch(batch)
        // This gives two consumed coupons, one delivered and one stocked, so the expected row is
        // total_consumed 2, total_delivered 1, inventory 1 and total 4.
        dao.coupons += listOf(1, 1, 99, 0).mapIndexed { i, status ->
            Wxcoupondetails(couponId = "${batch.couponBatch}-$i", couponBatch = batch.couponBatch, status = status)
        }
        // a receipt whose coupon has no row fails that night's report, and the job still returns to its scheduler
        jedis { del(receiptKey()); hset(receiptKey(), "missing-$run", "u") }
        assertDoesNotThrow { NightAuditJob(Shared.redis).execute() }
        // Only the coupon ending in -0 has a receipt, which gives total_consumed_today 1.
        jedis { del(receiptKey()); hset(receiptKey(), "${batch.couponBatch}-0", "u") }
        val date = LocalDate.now().minusDays(1)
        // The file is named after the year and month enum name (e.g. 2024-MARCH) and is deleted
        // first, so the sheet read back comes from this run.
        val file = File("report/${date.year}-${date.month}").apply { delete() }
        // The batch count is taken beforehand; the sheet must hold a header plus one row per
        // cached batch.
        val batches = BatchCache.getBatches().size

        NightAuditJob(Shared.redis).execute()

        val sheet = HSSFWorkbook(file.inputStream()).getSheet("${date.month}-${date.dayOfMonth}")
        // Cells are read as strings, so the counts are compared as text.
        val rows = sheet.map { row -> row.map { it.stringCellValue } }
        assertEquals(listOf("batch", "total_consumed_today", "total_consumed", "total_delivered", "inventory", "total"), rows[0])
        assertEquals(batches + 1, rows.size)
        assertEquals(listOf(batch.couponBatch, "1", "2", "1", "1", "4"), rows.single { it[0] == batch.couponBatch })
        // The report clears the receipt hash once it has been written.
        assertFalse(jedis { exists(receiptKey()) })
    }

    @Test
    fun `expiry drops a fixed batch past its end with its stock and delivered coupons`() {
        // This batch's window ended yesterday, so expiry must drop it.
        val ended = fixedBatch("ended", -10, -1)
        // These must survive: a fixed batch still inside its window and an interval batch, which
        // expiry does not drop.
        val untouched = listOf(fixedBatch("active", -1, 5),
                Wxcouponcollect(couponBatch = "interval-$run", issueType = 1, ref1 = "1", ref2 = "1"))
        for (batch in untouched + ended) {
            module.refreshBatch(batch)
            dao.coupons += (1..2).map { Wxcoupondetails(couponId = "${batch.couponBatch}-$it", couponBatch = batch.couponBatch, status = 0) }
            // The stock list is rebuilt from the DAO, so each batch starts with two stocked
            // coupons.
            module.refreshStockByBatch(batch.couponBatch!!)
        }
        val user = "expiry-$run"
        val held = module.deliverCoupons(Delivery(user, ended.couponBatch!!, 1) {
            it.copy(openId = user, status = 99, sourceDate = Date())
        })[0]
        // Waiting until the DAO shows 99 ensures expiry sees a delivered coupon, not only stock.
        waitFor("the deliver worker") { statuses(ended).contains(99) }

        Shared.redis.expireStaled()

        // The stock list, the user's set entry and both coupon hash entries must be gone.
        // Consuming then fails, both DAO rows become status 2 and the batch leaves the cache.
        assertFalse(jedis { exists(stockKey(ended.couponBatch!!)) || sismember(userKey(user), held.couponId) })
        assertEquals(listOf(null, null), jedis { hmget(couponKey(), "${ended.couponBatch}-1", "${ended.couponBatch}-2") })
        assertThrows<CouponValidException> { module.consumeCoupon(user, held) }
        assertEquals(listOf(2, 2), statuses(ended))
        assertFalse(BatchCache.getBatchNames().contains(ended.couponBatch))
        for (batch in untouched) {
            assertTrue(BatchCache.getBatchNames().contains(batch.couponBatch))
            assertEquals(2, jedis { llen(stockKey(batch.couponBatch!!)) })
            assertEquals(listOf(0, 0), statuses(batch))
        }
    }
}
