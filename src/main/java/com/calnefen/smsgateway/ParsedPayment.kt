/*
 * Result of a parsed payment SMS, with its matched plan.
 */
package com.calnefen.smsgateway

data class ParsedPayment(
    val amount: Double,
    val senderPhone: String,
    val reference: String,
    val planCode: String,
    val planLabel: String
)
