/*
 * Holds the data for one appointment booking and turns it into display strings. The date fields
 * feed commitDate and dateMsg, the type and timeframe feed timeMsg, and the attached doctor
 * entities feed feeMsg. Each derived property reads the fields when it is accessed, so it reflects
 * the values set most recently.
 */
package com.gc.client.main.entity

import com.gc.client.mine.entity.UserEntity

class OrderInfoEntity {

    companion object {
        const val TYPE_NORMAL = 0
        const val TYPE_DEMAND = 2

        const val CATEGORY_DOCTOR = 0
        const val CATEGORY_SERVER = 1
    }

    var category=CATEGORY_DOCTOR
    var date = ""

    var doctorId = "" // 医生编号
    var departmentId = "" // 科室编号
    //服务编号
    var serviceId = ""
    //子类型编号
    var serviceSubsetId = ""

    var timeframeId = 0 //时段编号
    var timeframe = "" //时段，以两位小时开头，如 08:00-12:00

    var doctorEntity: DoctorEntity? = null

    var doctorDetailEntity: DoctorDetailEntity? = null
    var departmentEntity: DepartmentDetailEntity? = null

    var year = 0
    var month = 0
    var day = 0

    var userInfo: UserEntity? = null

    var type: Int = TYPE_DEMAND //挂号类型 TYPE_NORMAL 或 TYPE_DEMAND，默认为 TYPE_DEMAND
    var verificationCode = "" //验证码
    var regular: Int = -1 //是否規律就診，-1表示未填写

    var week = 0
    var weekStr = ""

    /**
     * Numbers are joined without padding, so month 3 and day 5 appear as 3 and 5.
     */
    val commitDate: String
        get() = "$year-$month-$day"

    val dateMsg: String
        get() = "${year}年${month}月${day}日 $weekMsg"

    /**
     * A non-empty weekStr takes priority; otherwise week 1 through 7 maps to Monday through
     * Sunday, and any other value gives an empty string.
     */
    private val weekMsg: String
        get() {
            if (weekStr.length > 0) {
                return weekStr
            } else {
                return when (week) {
                    1 -> "星期一"
                    2 -> "星期二"
                    3 -> "星期三"
                    4 -> "星期四"
                    5 -> "星期五"
                    6 -> "星期六"
                    7 -> "星期天"
                    else -> ""
                }
            }
        }

    val timeMsg: String
        get() {
            return if (type == TYPE_DEMAND) {
                "$timeframe(时间待确定)"
            } else {
                // The first two characters are read as the hour, so timeframe must start with two
                // digits or this throws. For example, "08:00-12:00" gives 8, which is below 12 and
                // selects the morning label.
                val str = timeframe.substring(0, 2)
                if (str.toInt() < 12) {
                    "上午${timeframe}"
                } else {
                    "下午${timeframe}"
                }
            }
        }

    val feeMsg: String
        get() {
            // The fee from doctorEntity is used first, then the one from doctorDetailEntity, and
            // then an empty string.
            var fee = doctorEntity?.fee ?: doctorDetailEntity?.fee ?: ""
            // For example, "1,200.00" becomes "1,200" here and "1200" after the comma step. Only
            // the first comma is removed.
            if (fee.endsWith(".00")) {
                fee = fee.substring(0, fee.length - 3)
            }
            // 去掉第一个千分位逗号
            val index = fee.indexOf(",")
            if (index != -1) {
                fee = fee.substring(0, index) + fee.substring(index + 1, fee.length)
            }
            if (doctorEntity == null) {
                return "参考挂号费：￥$fee"
            } else {
                return "参考挂号费：￥" + fee
            }
        }
}
