/*
 * Holds one vendor's id, name and PIN as plain values.
 */
package com.calnefen.smsgateway

data class VendorModel(
    val id: Long,
    val name: String,
    val pin: String
)
