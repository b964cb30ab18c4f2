/*
 * Extension helpers over coupon detail and batch records cover status checks, validity rules, date
 * arithmetic, Redis counts, JSON conversion and spreadsheet rows. A coupon reaches its batch
 * through BatchCache, and the batch fields drive its validity: issueType picks either a fixed
 * window or a period counted from the fetch time, ref2 marks activation and ref1 holds the period
 * in days. The Redis counts build an example coupon from a batch name and a status code, then take
 * the size of the returned list. One shared Jackson mapper does all JSON conversion.
 */
package com.github.elrarel.coupon

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.github.elrarel.coupon.pojo.Wxcouponcollect
import com.github.elrarel.coupon.pojo.Wxcoupondetails
import org.apache.poi.hssf.usermodel.HSSFRow
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

//-- 优惠券状态---
fun Wxcoupondetails.isStocked(): Boolean = status?.let { 0 == it } ?: false

/**
 * Status codes are 0 stocked, 99 blocked, 1 consumed and 2 expired, and a null status makes every
 * one of these checks false.
 */
fun Wxcoupondetails.isBlocked(): Boolean = status?.let { 99 == it } ?: false

fun Wxcoupondetails.isConsumed(): Boolean = status?.let { 1 == it } ?: false

fun Wxcoupondetails.isExpired(): Boolean = status?.let { 2 == it } ?: false

/**
 * Throws if any coupon lacks an id.
 */
fun List<Wxcoupondetails>.getCouponIds(): List<String> = this.map { it.couponId!! }

//--- 用户信息
fun Wxcoupondetails.hasUser(): Boolean = openId?.isNotEmpty() ?: false

/**
 * Throws when sourceDate is null.
 */
fun Wxcoupondetails.userFetchTime(): Date = sourceDate!!


//--- 批次信息---
fun Wxcoupondetails.isFixedDuration(): Boolean = batch().isFixedDuration()

fun Wxcoupondetails.isIntervalDuration(): Boolean = batch().isIntervalDuration()

fun Wxcoupondetails.isActivated(): Boolean = batch().isActivated()

fun Wxcoupondetails.intervalInDays(): Int = batch().intervalInDays()


//--- 有效期计算 ---
fun Wxcoupondetails.deadLine(): Date = intervalInDays().daysAfter(this.sourceDate!!)


/**
 * The checks run in order: the nullBatch sentinel and inactive batches are never stale, interval
 * coupons go stale once sourceDate plus ref1 days has passed (ref1 "7" means stale seven days
 * after fetching), and fixed coupons go stale outside the batch window; any other issueType
 * throws.
 */
fun Wxcoupondetails.isStaled(): Boolean {
    return when {
        this.batch() == nullBatch -> false
        !this.isActivated() -> false
        this.isIntervalDuration() -> this.deadLine().earlierThan(now())
        this.isFixedDuration() -> this.batch().isFixedDurationStaled()
        else -> throw IllegalArgumentException("issue type is not supported")
    }
}

//--- 批次信息 --
fun Wxcoupondetails.batch() = BatchCache.getBatch(this)


/// --- 批次信息 ---


//-- 有效期 --
fun Wxcouponcollect.isActivated() = "1" == this.ref2!!

fun Wxcouponcollect.isFixedDurationStaled(): Boolean {
    // The comparisons are strict, so the exact start or end instant counts as stale.
    return !(now().after(startDate) and now().before(endDate))
}

fun Wxcouponcollect.isFixedDuration() = this.issueType!!.let { 0 == it }

fun Wxcouponcollect.isIntervalDuration() = this.issueType!!.let {
    1 == it
}

//-- 有效期基于领取时间 --
fun Wxcouponcollect.intervalInDays(): Int = ref1!!.toInt()

//-- 领取时间在某段时间 之间--
fun Date.between(period: Pair<java.sql.Date, java.sql.Date>): Boolean {
    // Both bounds are exclusive.
    return (this.after(period.first) and this.before(period.second))
}

fun Date.earlierThan(date: Date): Boolean = this.before(date)

/**
 * Counts from the current moment and keeps its time of day.
 */
fun plusDays(days: Int): Date {
    val cal = Calendar.getInstance()
    cal.add(Calendar.DATE, days)
    return cal.time
}

fun now() = Date()

private val dateFormatter = SimpleDateFormat("yyyy-MM-dd")

fun Date.formattedString() = dateFormatter.format(this)

/**
 * Adds the receiver as calendar days to date and keeps the time of day.
 */
fun Int.daysAfter(date: Date): Date {
    val cal = Calendar.getInstance()
    cal.time = date
    cal.add(Calendar.DATE, this)
    return cal.time
}

fun RedisDaoSupport.getInventoryByBatchName(batchName: String): List<Wxcoupondetails> {
    return this.selectCoupon(Wxcoupondetails(couponBatch = batchName, status = 0))
}

fun RedisDaoSupport.allBatches() = this.selectBatch(Wxcouponcollect())


fun RedisDaoSupport.totalInventory(batchName: String) = this.selectCoupon(Wxcoupondetails(couponBatch = batchName, status = 0)).size

//-- 消耗量 --
fun RedisDaoSupport.totalConsumed(batchName: String) = this.selectCoupon(Wxcoupondetails(couponBatch = batchName, status = 1)).size

//-- 已发放 ---
fun RedisDaoSupport.totalDelivered(batchName: String) = this.selectCoupon(Wxcoupondetails(couponBatch = batchName, status = 99)).size

/**
 * Sets no status, unlike the counts above.
 */
fun RedisDaoSupport.totalNum(batchName: String) = this.selectCoupon(Wxcoupondetails(couponBatch = batchName)).size
/// end extension


// auxiliaries

private val mapper: ObjectMapper = jacksonObjectMapper()

fun getMapper() = mapper

fun Any.toJson(): String = mapper.writeValueAsString(this)

fun String.toCoupon(): Wxcoupondetails {
    return mapper.readValue(this, Wxcoupondetails::class.java)
}

fun String.toBatch(): Wxcouponcollect {
    return mapper.readValue(this, Wxcouponcollect::class.java)
}

// 写一行
fun HSSFRow.writeValues(vararg values: String) {
    // Cells fill from index 0 in argument order.
    values.forEachIndexed { idx, value ->
        this.createCell(idx).setCellValue(value)
    }
}
