package com.galbedex.rcsdk.common.payload

/**
 * SD 卡容量: free and total space, both 0 without a card.
 */
data class SDCardCapacity(val empty: Int, val total: Int)
