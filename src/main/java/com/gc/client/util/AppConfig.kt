/*
 * String ids used to request each protocol or explanatory text, numbered one to six, with the
 * inline comments naming each text.
 */
package com.gc.client.util

object AppConfig {
    const val PROTOCOL_ID_PRIVACY: String = "1"//隐私权
    const val PROTOCOL_ID_AGREEMENT: String = "2"//用户协议
    const val PROTOCOL_ID_APPOINTMENT: String = "3"//预约挂号协议
    const val PROTOCOL_ID_COOPERATION_COMPANY: String = "4"//合作单位信息
    const val PROTOCOL_ID_MEMBER: String = "5"//会员介绍
    const val PROTOCOL_ID_APPOINTMENT_TIME: String = "6"//接通时间说明
}
