/*
 * Number helpers: arithmetic and rounding done through BigDecimal, parsers that either throw or
 * fall back to a default, and Chinese unit formatting. Operands enter BigDecimal through
 * Float.toString or Double.toString, so the short decimal text is used rather than the exact
 * binary value. getTwoFloat chains getRoundDown, the shared df format and addFloat to round to two
 * decimals, sending a third digit of exactly 5 to the even neighbour.
 */
package com.velteren.common.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Random;

/**
 * 
 * @作用： 数字格式化、运算工具类。
 */
public class MathTool {

    /**
     * getTwoFloat reads the character three places after '.', so this pattern must keep at least
     * three fraction digits.
     */
    public static DecimalFormat df;
    static {
        // Three decimals with a '.' in every locale, so getTwoFloat can read the third digit.
        df = new DecimalFormat("0.000", DecimalFormatSymbols.getInstance(Locale.US));
    }

    /**
     * A new Random is created on each call; range must be positive or nextInt throws, and the
     * result lies in 0 to range - 1.
     */
    public static int getRandom(int range) {
        Random rd = new Random();

        return rd.nextInt(range);

    }

    /**
     * Going through Double.toString makes 2.675 with retain 2 give 2.68; new BigDecimal(2.675)
     * would hold 2.67499... and give 2.67.
     */
    public static double getRoundHalfup(double value, int retain) {
        BigDecimal b = new BigDecimal(Double.toString(value));
        return b.setScale(retain, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
    /**
     * 向下截取数字到指定小数位
     */
    public static float getRoundDown(float value, int retain) {
        // ROUND_DOWN truncates toward zero on both signs, for example -1.2399 with retain 2 gives
        // -1.23.
        BigDecimal b = new BigDecimal(Float.toString(value));
        return b.setScale(retain, BigDecimal.ROUND_DOWN).floatValue();
    }
    
    /**
     * float型保留两位小数,奇进偶不进 如： 2.335 -> 2.34 2.325 -> 2.32
     */
    public static float getTwoFloat(float f) {
        // Digits after the third decimal are cut off first, so 2.3359 is treated exactly like
        // 2.335; for 1.2371 the text is "1.237", the third digit 7 is above 5, and the result is
        // 1.23 + 0.01 = 1.24.
        String temp = df.format(getRoundDown(f,3));
        int p_index = temp.indexOf(".");
        int temp_num = Integer.parseInt(String.valueOf(temp.charAt(p_index
                + 3)));

        float result = Float.parseFloat(temp.substring(0, p_index + 3));
        // For negatives the step is -0.01, so rounding moves away from zero: -1.237 becomes -1.23
        // - 0.01 = -1.24.
        if (temp_num < 5) {
            // 小于5 舍去，保留之前的数值
            return result;
        } else if (temp_num > 5) {
            // 大于5 进位
            return addFloat(result, f < 0 ? -0.01f : 0.01f);
        } else {
            // 等于5 奇进偶不进
            int num_2 = Integer.parseInt(String.valueOf(temp
                    .charAt(p_index + 2)));
            // On a tie the second decimal decides: even keeps the truncated value, odd adds one
            // step.
            if (num_2 % 2 == 0) {
                return result;
            } else {
                return addFloat(result, f < 0 ? -0.01f : 0.01f);
            }
        }
    }

    /**
     * 两个float型数相乘
     */
    public static float mulFloat(float a, float b) {
        BigDecimal b1 = new BigDecimal(Float.toString(a));
        BigDecimal b2 = new BigDecimal(Float.toString(b));
        // The product is exact in BigDecimal, but floatValue can lose digits when converting back.
        return b1.multiply(b2).floatValue();
    }
    /**
     * 两个float类型相乘  返回 double类型
     */
    public static double mulFloatToDouble(float a,float b){
        BigDecimal b1 = new BigDecimal(Float.toString(a));
        BigDecimal b2 = new BigDecimal(Float.toString(b));
        return b1.multiply(b2).doubleValue();
    }

    /**
     * 两个float型数相加
     */
    public static float addFloat(float a, float b) {
        BigDecimal b1 = new BigDecimal(Float.toString(a));
        BigDecimal b2 = new BigDecimal(Float.toString(b));
        return b1.add(b2).floatValue();
    }

    public static int parseInt(String value) throws Exception {
        return Integer.parseInt(value);
    }

    public static int parseIntSafely(String value) {
        return parseIntSafely(value, 0);
    }

    /**
     * Any exception, including a null or non-numeric value, leaves defaultValue in place.
     */
    public static int parseIntSafely(String value, int defaultValue) {
        int result = defaultValue;
        try {
            result = Integer.parseInt(value);
        } catch (Exception e) {
            // ignore, use defaultValue
        }
        return result;

    }

    public static float parseFloat(String value) throws Exception {
        return Float.parseFloat(value);
    }

    public static double parseDouble(String value) throws Exception {
        return Double.parseDouble(value);
    }

    public static Long parseLong(String value) throws Exception {
        return Long.parseLong(value);
    }

    /**
     * The unit is picked by digit count: up to 4 digits prints the plain number, up to 8 prints
     * whole 万 (123456 gives "12万", the rest dropped), and longer values print 亿 followed by 万 only
     * when that part is non-zero.
     */
    public static String parseNumToChinese(long value) {
        String numStr = "" + value;
        String returnStr = "";
        int length = numStr.length();
        if (length <= 4) {
            return value + "";
        } else if (length <= 8) {
            return value / 10000 + "万";
        } else {

            long yi, wan;

            yi = value / 100000000;
            // For 1234567890, yi is 12 and wan is 34567890 / 10000 = 3456, giving "12亿3456万"; for
            // 100000000, wan is 0 and only "1亿" is returned.
            wan = value % 100000000 / 10000;

            returnStr = yi + "亿";
            if (wan > 0) {
                returnStr += "" + wan + "万";
            }
            return returnStr;
        }
    }
}
