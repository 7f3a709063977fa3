package com.gc.client.entity

/**
 * 消息卡片
 */
class CardEntity {
}
