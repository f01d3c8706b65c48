package com.calnefen.smsgateway

/**
 * One row of the sales table as read by DatabaseHelper; localId is its primary key (0 when not read).
 */
data class SaleRecord(
    val phone: String,
    val amount: Double,
    val plan: String,
    val ticketCode: String,
    val omReference: String,
    val vendorName: String,
    val timestamp: Long,
    val smsStatus: String,
    val localId: Long = 0
)
