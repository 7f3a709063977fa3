package com.gc.client.entity

/**
 * 键词
 */
class KeywordEntity(
    val text: String,
    val start: Int,
    val end: Int
)
