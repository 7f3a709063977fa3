package com.gc.client.entity

/**
 * 消息
 */
class MessageEntity {
}
