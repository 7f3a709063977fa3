/*
 * Validates and masks identity document numbers. cardNoCheck dispatches on the card type constants
 * from UserEntity: officer numbers must be 7 or 8 digits, passport numbers 5 to 15 letters or
 * digits, and ID cards go to isIdCardNo. isIdCardNo checks an 18-character number against its
 * weighted mod-11 check character. getNewIdCardNo runs that same check before masking, so only
 * valid ID numbers are altered. Any other card type is rejected.
 */
package com.gc.client.util

import android.text.TextUtils
import com.gc.client.mine.entity.UserEntity

class CommonUtils {

    companion object {

        /**
         * 证件号校验
         *
         * @param cardNo 证件号
         * @param cardType 证件类型
         * @return 是否有效
         */
        fun cardNoCheck(cardNo: String, cardType: String): Boolean {

            if (cardType == UserEntity.CARD_OFFICER) {
                if (cardNo.length != 7 && cardNo.length != 8) {
                    return false
                }

                return cardNo.matches(Regex("[0-9]+"))

            } else if (cardType == UserEntity.CARD_PASSPORT) {
                if (cardNo.length < 5 || cardNo.length > 15) {
                    return false
                }

                return cardNo.matches(Regex("[0-9a-zA-Z]+"))

            } else if (cardType == UserEntity.CARD_ID) {
                //身份证
                return isIdCardNo(cardNo)

            } else {
                return false
            }
        }

        /**
         *  用户证件号脱敏
         */
        fun getNewIdCardNo(idCard: String): String {
            if (isIdCardNo(idCard)) {
                val sb = StringBuilder(idCard)
                // Replaces 0-based positions 10 to 13 (the end index is exclusive) with four
                // asterisks; the length stays 18.
                sb.replace(10, 14, "****")
                return sb.toString()
            }

            return idCard
        }

        fun isIdCardNo(idCard: String): Boolean {
            try {
                if (TextUtils.isEmpty(idCard) || idCard.length != 18) {
                    return false
                }

                // Each of the first 17 characters is multiplied by its weight. A non-digit makes
                // Character.digit return -1, which lowers the sum instead of throwing.
                val weight = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
                var sum = 0
                for (i in 0..16) {
                    sum += Character.digit(idCard[i], 10) * weight[i]
                }

                val validate = intArrayOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10)
                // A code above 57 is turned into the character with that code rather than its
                // decimal text, so remainder 2 expects a letter as the last character. For
                // example, remainder 0 expects "1" and remainder 1 expects "0".
                val checkCodes = intArrayOf(1, 0, 88, 9, 8, 7, 6, 5, 4, 3, 2);
                var checkChar = ""
                var k = 0
                // Because validate[k] equals k, the scan amounts to checkCodes[sum % 11]. A
                // negative sum gives a negative remainder that matches nothing, so checkChar stays
                // empty and the check fails.
                while (k < validate.size) {
                    if (validate[k] == sum % 11) {
                        checkChar = checkCodes[k].toString()
                        if (checkCodes[k] > 57) {
                            checkChar = checkCodes[k].toChar().toString()
                        }
                    }
                    k++
                }

                // The comparison is exact, so the last character must match the expected check
                // character in case as well.
                return checkChar == idCard.substring(idCard.length - 1)

            } catch (e: Exception) {
                return false
            }
        }
    }
}
