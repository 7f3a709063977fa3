/*
 * Holds one doctor from a department's list, plus schedule lists and a flag for showing them, and
 * derives an avatar URL and a formatted fee label.
 */
package com.gc.client.main.entity

import com.gc.client.entity.ScheduleEntity

/**
 * 分科内医生信息
 */
class DoctorEntity {

    /**
     * id : 12662
     * department_id : 92
     * pym : GZJT
     * title :
     * skills : 擅长：综合皮肤科常见病的诊治，擅长临床各科药物皮疹和对症治疗，色素性皮肤病、过敏性疾病、结缔组织病、大疱性皮病、性病、湿疹、银屑病、白癜风、雀斑、黄褐斑、黑变病等各种生美容皮肤病治疗。
     * open_mode : 0
     * fee : 46
     */

    var id: String = "0"
    var department_id: String = "0"
    var pym: String = ""
    var name: String = ""
    var imgsrc: String = ""
    var square_image: String = ""
    var title: String = ""
    var skills: String = ""
    var open_mode: String = ""
    var fee: String = ""

    var showScheduleView: Boolean = false
    /**
     * Ordinary and fast schedule lists; both stay null until something outside this class assigns
     * them.
     */
    var scheduleList: List<ScheduleEntity>? = null
    var fastList: List<ScheduleEntity>? = null

    /**
     * Built from imgsrc, not square_image, by prefixing "https:".
     */
    val avatarUrl: String get() {
        return "https:$imgsrc";
    }


    /**
     * 返回挂号费
     */
    val feeMsg: String get() {
        // Cuts a trailing ".00" first, then removes only the first comma: "1,234.00" gives "1234",
        // and "1,234,567" gives "1234,567".
        var feeMsg = fee
        //如果是以.00结尾的数据，则去除掉00和小数点
        if (feeMsg.endsWith(".00")) {
            feeMsg = feeMsg.substring(0, feeMsg.length - 3)
        }
        // 去除第一个逗号
        if (feeMsg.indexOf(",") != -1) {
            val index = feeMsg.indexOf(",")
            val front = feeMsg.substring(0, index)
            val behind = feeMsg.substring(index + 1, feeMsg.length)
            feeMsg = front + behind
        }
        return "参考挂号费：￥$feeMsg"
    }

}
