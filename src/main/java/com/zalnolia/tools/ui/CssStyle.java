/*
 * Turns a style-sheet string into a table of CssStyle objects keyed by class name. parseStyle
 * splits it into rules and class selectors, and parseRule splits each rule into name:value
 * declarations. parseRule records them in a property map and a name list and fills typed fields
 * for filters, borders, font family and position. A later rule for a selector already in the table
 * merges into the same object, and earlier values win. When prompting is on, validateProperty
 * alerts on bad values, and components read values with getProperty and getPropertyIndex or take a
 * copy to change.
 */
package com.zalnolia.tools.ui;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;

import com.zalnolia.tools.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 
 *<p>
 * CSS属性解析
 * </p>
 */
public class CssStyle implements Cloneable {

    /** 属性之关键字 */
    public static final String LEFT = "left";
    public static final String RIGHT = "right";
    public static final String TOP = "top";
    public static final String BOTTOM = "bottom";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String FONTSIZE = "font-size";
    public static final String COLOR = "color";
    public static final String FONTWEIGHT = "font-weight";
    public static final String ENABLE = "enable";
    public static final String DISPLAY = "display";
    public static final String ALIGN = "align";
    public static final String BACKGROUNDCOLOR = "background-color";
    public static final String ALPHA = "alpha";
    public static final String FILTER = "filter";
    public static final String BGIMAGEURL = "background-image";

    public static final String TEXTALIGN = "text-align";
    public static final String TEXT_CENTER = "center";
    public static final String MARGINTOP = "margin-top"; // 上边距离：上边线到该元素顶端的的距离（不是自己）
    public static HashMap STYLEHASH;// style样式哈希表;
    /**
     * 边
     */
    static int borderWidthIndex = 0;// 边宽
    static int borderColorIndex = 1;// 边颜色
    static int BORDER_LEFT = 0;
    static int BORDER_TOP = 1;
    static int BORDER_RIGHT = 2;
    static int BORDER_BOTTOM = 3;
    /**
     * -1 means no border shorthand was parsed.
     */
    public int borderWidth_ = -1;// 边线宽
    /**
     * Integer.MIN_VALUE means no border shorthand color was parsed.
     */
    public int borderColor_ = Integer.MIN_VALUE;// 边线颜色值
    public String position_;
    /**
     * Per-side widths indexed by the BORDER_ constants, created by initBorderColors with every
     * side at -1.
     */
    int[] borderWidths;
    /**
     * Per-side colors with the same indexes, created by initBorderWidths as four zeros.
     */
    int[] borderColors;
    String fontFamily = null;// 字体类型

    /**
     * 渐变背景效果
     */
    public int gradientType = 0;
    /**
     * Set together with gradientType and alpha only when a filter declaration parses; otherwise
     * all stay 0.
     */
    public int startColorStr = 0;
    public int endColorStr = 0;

    /**
     * 半透明效果
     */
    public float alpha = 0f;

    /**
     * Grows with each declaration parsed or set, including those from later rules merged into the
     * same style.
     */
    public String cssText = ""; // css样式的完全文本;
    private HashMap properties = new HashMap(); // Stores properties
    /**
     * Names in parse order with duplicates allowed, so getPropertyIndex can find the last
     * occurrence.
     */
    private List propertyNames = new ArrayList(); // Stores property names;

    CssStyle() {
    }

    /**
     * 解析单个样式规则
     * 
     * @param selectorName 样式的名称
     * @param content 样式的内容
     */
    private static final CssStyle parseRule(String selectorName , String content , HashMap saveStyleHash , Activity activity) {
        // Returns null for empty content, an empty selector or a null table. Otherwise it returns
        // the style already stored under the selector, or a new one, with this rule's declarations
        // merged in, and parseStyle puts the result back in the table.
        CssStyle style = null;

        if (content == null || content.trim().equals("") || TextUtils.isEmpty(selectorName) || saveStyleHash == null) {
            return style;
        }
        // 以分号为标记进行分割；
        String[] styleArray = Utils.string2Array(content , ";");
        if (styleArray != null) {
            int styleArrayLen = styleArray.length;
            // Reusing the stored style makes a later rule for the same class extend the earlier
            // one instead of replacing it.
            CssStyle oldStyle = (saveStyleHash.containsKey(selectorName)
                    && saveStyleHash.get(selectorName) instanceof CssStyle) ? (CssStyle) saveStyleHash.get(selectorName)
                    : null;

            HashMap tempProperties = new HashMap();
            List tempPropertyNames = new ArrayList();
            String name;
            String value;
            boolean isExistInHash;
            style = oldStyle == null ? new CssStyle() : oldStyle;
            for (int i = 0; i < styleArrayLen; i++) {
                // Pieces without a colon are skipped; for 'color: #ff0000' the name is color and
                // the value #ff0000 after trimming.
                int index = styleArray[i].indexOf(':');
                if (index != -1) {
                    try {
                        name = styleArray[i].substring(0 , index).trim();
                        value = styleArray[i].substring(index + 1).trim();
                        /** 样式校验 */
                        validateProperty(selectorName , name , value , false , activity);
                        // 屏蔽与此相同的样式
                        isExistInHash = (style.properties != null && style.properties.containsKey(name)) ? true
                                : false;
                        // style.properties holds only names from earlier rules, so the first rule
                        // to set a name wins. A name repeated within this rule overwrites the
                        // pending value and is listed twice.
                        if (isExistInHash) {
                            continue;
                        }
                        // Every accepted declaration is stored raw first; among the branches
                        // below, only background-image changes the stored text.
                        tempProperties.put(name , value);
                        tempPropertyNames.add(name);
                        /** css内容 */
                        style.cssText += name + ":" + value + ";";
                        /** 设置属性具体的值 */
                        if (name == null || name.equals("")) {
                            continue;
                        }
                        try {
                            String result;
                            if (name.equalsIgnoreCase(FILTER)) {
                                // Drops the first seven characters and the last one, e.g. a
                                // leading progid: and the closing parenthesis.
                                result = value.substring(7 , value.length() - 1);
                                Object[] filter = parseFilter(result);
                                // 初始化样式
                                if (filter == null || filter.length != 4) {
                                    continue;
                                }
                                // The casts match the Integer, Integer, Integer, Float boxes that
                                // parseFilter returns in this order.
                                style.gradientType = (Integer) filter[0];// 渐变类型;
                                style.startColorStr = (Integer) filter[1];// 渐变颜色开始值;
                                style.endColorStr = (Integer) filter[2];// 渐变颜色结束值;
                                style.alpha = (Float) filter[3];// 透明度
                            } else if (name.equalsIgnoreCase(BGIMAGEURL)) {
                                // Keeps the text between the first four characters and the last,
                                // e.g. url(bg.png) becomes bg.png.
                                tempProperties.put(name , value.substring(4 , value.length() - 1));
                            } else if (name.equalsIgnoreCase(COLOR)) {
                                tempProperties.put(name , value);
                            } else if (name.equalsIgnoreCase("border")) {
                                // A value parseBorder cannot split leaves borderWidth_ and
                                // borderColor_ at their unset markers.
                                int[] result2 = parseBorder(value);
                                if (result2 != null && result2.length == 2) {
                                    style.borderWidth_ = result2[0];
                                    style.borderColor_ = result2[1];
                                }
                            } else if (name.equalsIgnoreCase("border-left")) {
                                int[] result2 = parseBorder(value);
                                // result2[0] is the width and lands in borderWidths through
                                // setBorderColor, while result2[1], the color, lands in
                                // borderColors through setBorderWidth.
                                if (result2 != null && result2.length == 2) {
                                    // 创建边缘宽度数组并写入宽度；
                                    initBorderColors(style);
                                    setBorderColor(style , result2[0] , BORDER_LEFT);
                                    // 创建边缘颜色数组并写入颜色；
                                    initBorderWidths(style);
                                    setBorderWidth(style , result2[1] , BORDER_LEFT);
                                }

                            } else if (name.equalsIgnoreCase("border-top")) {
                                int[] result2 = parseBorder(value);
                                if (result2 != null && result2.length == 2) {
                                    initBorderColors(style);
                                    setBorderColor(style , result2[0] , BORDER_TOP);
                                    initBorderWidths(style);
                                    setBorderWidth(style , result2[1] , BORDER_TOP);
                                }
                            } else if (name.equalsIgnoreCase("border-right")) {
                                int[] result2 = parseBorder(value);
                                if (result2 != null && result2.length == 2) {
                                    initBorderColors(style);
                                    setBorderColor(style , result2[0] , BORDER_RIGHT);
                                    initBorderWidths(style);
                                    setBorderWidth(style , result2[1] , BORDER_RIGHT);
                                }
                            } else if (name.equalsIgnoreCase("border-bottom")) {
                                int[] result2 = parseBorder(value);
                                if (result2 != null && result2.length == 2) {
                                    initBorderColors(style);
                                    setBorderColor(style , result2[0] , BORDER_BOTTOM);
                                    initBorderWidths(style);
                                    setBorderWidth(style , result2[1] , BORDER_BOTTOM);
                                }
                            } else if (name.equalsIgnoreCase("font-family")) {
                                style.fontFamily = value;// 字体类型
                            } else if (name.equalsIgnoreCase("position")) {
                                style.position_ = value;
                            } else if (name.equalsIgnoreCase(MARGINTOP)) {
                                result = value.substring(0 , value.length());
                                tempProperties.put(name , result);
                            } else if (name.equalsIgnoreCase(BACKGROUNDCOLOR)) {
                                tempProperties.put(name , value);
                            } else if (name.equalsIgnoreCase(ALIGN)) {
                                tempProperties.put(name , value);
                            }
                        } catch (Exception ex) {
                            // A failing conversion, such as a border width shorter than two
                            // characters, reruns validation with the exception flag set, so an
                            // alert shows when prompting is on; the raw value stays stored.
                            ex.printStackTrace();
                            // 捕获属性异常
                            try {
                                validateProperty(selectorName , name , value , true , activity);
                            } catch (Exception ex2) {
                                ex2.printStackTrace();
                            }
                        }
                    } catch (Exception ex) {
                        // Errors from the first validation, or any others not caught above, skip
                        // just this declaration.
                        Utils.printException(ex);
                        continue;
                    }
                }
            }// 遍历属性结束

            style.putProperties(tempProperties);
            style.addPropertyNames(tempPropertyNames);
        }

        return style;
    }

    /** 创建边线颜色数组 */
    private static void initBorderWidths(CssStyle style) {
        // Creates borderColors as four zeros only when it is absent, so sides set by earlier
        // declarations survive.
        if (style.borderColors == null) {
            style.borderColors = new int[4];
        }
    }

    /** 设置边线颜色 */
    private static void setBorderWidth(CssStyle style , int result2 , int brorderIndex) {
        try {
            // Writes the color into borderColors; an exception here is ignored without logging.
            style.borderColors[brorderIndex] = result2;
        } catch (Exception ex11) {
        }
    }

    /**
     * 验证属性值
     * 
     * @param styleName：样式的名称；
     * @param propertyName：属性名称
     * @param propertyVal：属性的值
     * @param isExcectionActor：是否是执行触发异常捕获的动作
     * @throws Exception
     */
    private static void validateProperty(String styleName , String propertyName , String propertyVal ,
            boolean isExcectionActor , Activity activity) throws Exception {
        // Does nothing unless prompting is on. isAlert starts from isExcectionActor, so the call
        // from parseRule's catch always alerts.
        if (Utils.isAlertPrompt()) {
            boolean isAlert = isExcectionActor;
            if (propertyName.equalsIgnoreCase(LEFT) || propertyName.equalsIgnoreCase(RIGHT)
                    || propertyName.equalsIgnoreCase(TOP) || propertyName.equalsIgnoreCase(BOTTOM)
                    || propertyName.equalsIgnoreCase(WIDTH) || propertyName.equalsIgnoreCase(HEIGHT)
                    || propertyName.equalsIgnoreCase(FONTSIZE)) {
                // 数值类属性，比如说是width，height，top等的值不是数字，那么警告
                try {
                    // Numeric properties pass when the fixedPX result parses as an int, so width
                    // abc alerts. Exceptions other than NumberFormatException propagate to
                    // parseRule.
                    String fixPXStr = Component.fixedPX(propertyVal);
                    int temp = Integer.parseInt(fixPXStr);
                } catch (NumberFormatException ex) {
                    isAlert = true;
                }
            } else if (propertyName.equalsIgnoreCase(COLOR)) {
                // 颜色的值不是正确的16进制数字的话；
                if ((propertyVal.length() != 7) && (propertyVal.length() != 9)) {
                    isAlert = true;
                } else {
                    try {
                        Color.parseColor(propertyVal);
                    } catch (Exception exx) {
                        isAlert = true;
                    }
                }
            } else if (propertyName.equalsIgnoreCase(FONTWEIGHT)) {
                // 字体粗细不是bold或normal
                if ((!propertyVal.equals("bold")) && (!propertyVal.equals("normal"))) {
                    isAlert = true;
                }
            } else if (propertyName.equalsIgnoreCase(DISPLAY)) {
                // 隐藏显示不是none或block
                if (!propertyVal.equals("none") && !propertyVal.equals("block")) {
                    isAlert = true;
                }
            } else if (propertyName.equalsIgnoreCase(ALIGN)) {
                // Align accepts only left, right, top or bottom, compared case-sensitively like
                // font-weight and display, so Bold or Left alerts.
                if (!propertyVal.equals("left") && !propertyVal.equals("right") && !propertyVal.equals("top")
                        && !propertyVal.equals("bottom")) {
                    isAlert = true;
                }
            }
            // 显示异常
            if (isAlert) {
                StringBuffer errmsg = new StringBuffer();
                errmsg.append(styleName).append("样式错误，").append(propertyName).append("的值不正确。").append("[")
                        .append(propertyVal).append("]");
                new LPAlert().infoAlert(activity , "CSS样式错误" , errmsg);
            }
        }
    }

    /**
     * 每个组件单独保存自己的属性及对应的值
     * 
     * @param props 属性和对应的值
     */
    private void putProperties(HashMap props) {
        if (this.properties == null) {
            this.properties = new HashMap();
        }
        // putAll replaces any existing value stored under the same name.
        this.properties.putAll(props);
    }

    /** 每个组件单独保存自己的属性 */
    private void addPropertyNames(List propertyNames) {
        if (this.propertyNames == null) {
            this.propertyNames = new ArrayList();
        }
        // addAll appends without removing names already present.
        this.propertyNames.addAll(propertyNames);
    }

    /**
     * 解析边框
     * 
     * @param propertyValue
     * @return
     */
    private static int[] parseBorder(String propertyValue) throws Exception {
        // Expects width, space, color, space, rest. For '2px #ff0000 solid' the first space is at
        // 3, substring(0, 1) passes 2 to fixedPX, and the color is #ff0000. Without a space after
        // the color, as in '2px #ff0000', the result is null.
        int[] result = null;
        int blankIndex = propertyValue.indexOf(' ');
        if (blankIndex != -1) {
            // 边宽度 [0]
            String propertyVal11 = propertyValue.substring(0 , blankIndex - 2);
            String temp100 = Component.fixedPX(propertyVal11);// 创建边的宽度
            int borderWidth = Integer.parseInt(temp100);
            // 边线颜色 [1]
            String borderColor = propertyValue.substring(blankIndex + 1).trim();
            int colorIndex = borderColor.indexOf(' ');
            if (colorIndex != -1) {
                int color = Utils.getColorValue(borderColor.substring(0 , colorIndex));
                result = new int[] { borderWidth , color };
            }
        }
        return result;
    }

    /**
     * 解析filter属性
     * 
     * @param propertyValue
     * @return
     */
    private static Object[] parseFilter(String propertyValue) {
        // Copies the comma pieces into four fixed slots; unused slots stay null and are skipped.
        // More than four pieces make arraycopy throw, and parseRule's catch handles that.
        String[] temp = propertyValue.split(",");
        String[] style = new String[4];
        System.arraycopy(temp , 0 , style , 0 , temp.length);
        /** progid:DXImageTransform.Microsoft.gradient(startColorstr=#FF000066,endColorstr=#FF00CCCC,gradienttype=1); */
        int gradientType = 0;// 渐变类型;
        int startColorStr = 0;// 渐变颜色开始值;
        int endColorStr = 0;// 渐变颜色结束值;
        float alpha = 0;// 透明度
        int len = style.length;
        for (int j = 0; j < len; j++) {
            if (style[j] == null || len > 4) {
                continue;
            }
            style[j] = style[j].trim();
            style[j] = style[j].toLowerCase();
            // Cutting a piece back to start removes the gradient( prefix from the first argument,
            // so that piece is read as a start color rather than as the gradient type.
            int startIndex = style[j].indexOf("start");
            if (startIndex > 0) {
                style[j] = style[j].substring(startIndex);
            }
            if (style[j].indexOf("gradient") != -1) {// 渐变类型；
                try {
                    int mathIndex = style[j].indexOf("=");
                    String angle = style[j].substring(mathIndex + 1);
                    gradientType = Integer.parseInt(angle);
                } catch (Exception ex) {
                    Utils.printException(ex);
                    gradientType = 0;
                }
            } else if (style[j].indexOf("start") != -1) {// 开始颜色;
                // Index 15 lies past startcolorstr= and one more character, and the last character
                // is dropped, so startColorstr='#FF000066' yields #ff000066; empty quotes become
                // #00000000.
                String colorVal = style[j].substring(15 , style[j].length() - 1);
                if (colorVal != null) {
                    if (colorVal.equals("")) {
                        colorVal = "#00000000";
                    }
                    startColorStr = Utils.getColorValue(colorVal);
                }
            } else if (style[j].indexOf("end") != -1) {// 结束颜色;
                // Same pattern with index 13, past endcolorstr= and one more character, e.g.
                // endColorstr='#FF00CCCC' yields #ff00cccc.
                String colorVal = style[j].substring(13 , style[j].length() - 1);
                if (colorVal != null) {
                    if (colorVal.equals("")) {
                        colorVal = "#00000000";
                    }
                    endColorStr = Utils.getColorValue(colorVal);
                }
            } else {// 透明度
                // Any other piece is read as a float from index 7 up to its last character;
                // failure gives 0.
                try {
                    String alphaVal = style[j].substring(7 , style[j].length() - 1);
                    // 透明度0为全透明，1为不透明
                    alpha = Float.parseFloat(alphaVal);
                } catch (Exception ex) {
                    Utils.printException(ex);
                    alpha = 0;
                }
            }
        }// end for;
        return new Object[] { gradientType , startColorStr , endColorStr , alpha };
    }

    /** 创建边线宽度数组，默认值为-1 */
    private static void initBorderColors(CssStyle style) {
        // Created only when absent, so widths from sides set earlier survive.
        if (style.borderWidths == null) {
            style.borderWidths = new int[4];
            style.borderWidths[BORDER_LEFT] = -1;
            style.borderWidths[BORDER_TOP] = -1;
            style.borderWidths[BORDER_RIGHT] = -1;
            style.borderWidths[BORDER_BOTTOM] = -1;
        }
    }

    /** 设置边线宽度 */
    private static void setBorderColor(CssStyle style , int result , int brorderIndex) {
        try {
            // Writes the width into borderWidths; an exception is logged and ignored.
            style.borderWidths[brorderIndex] = result;
        } catch (Exception ex11) {
            Utils.printException(ex11);
        }
    }

    /** 把所有样式规则解析出来 */
    public static final HashMap parseStyle(String content , Activity activity) {
        // Returns null for null or blank content; otherwise it returns a map, possibly empty, from
        // class name without its dot to CssStyle.
        HashMap ruleHashMap = null;
        HashMap currentRuleHashMap = new HashMap();

        if (content == null || content.trim().equals("")) {
            return ruleHashMap;
        }
        // 以}标记分割，遍历所有的样式组；
        String[] styleGroup = Utils.string2Array(content , "}");
        String[] styleContentGroup;
        if (styleGroup != null) {
            int styleGroupLen = styleGroup.length;
            for (int j = 0; j < styleGroupLen; j++) {
                // 过滤掉其中的回车和换行标记；
                if (styleGroup[j].contains("\r")) {
                    styleGroup[j] = styleGroup[j].replaceAll("\r" , "");
                }
                if (styleGroup[j].contains("\n")) {
                    styleGroup[j] = styleGroup[j].replaceAll("\n" , "");
                }
                // 把样式规则和内容分割解析，注意这里{不能用点来分割；
                styleContentGroup = Utils.string2Array(styleGroup[j] , "{");
                // Only groups that split into exactly a selector part and a body are parsed;
                // others alert when prompting is on and the group is not empty.
                if (styleContentGroup.length == 2) {
                    /**
                     * 多选择符；
                     */
                    String[] multiSelectors = Utils.string2Array(styleContentGroup[0] , ",");// 多选择符的样式都是一样的；
                    if (multiSelectors != null) {
                        int multiSelectorsLen = multiSelectors.length;
                        for (int a = 0; a < multiSelectorsLen; a++) {
                            // 防止空格干扰类样式
                            multiSelectors[a] = multiSelectors[a].trim();
                            // 处理类选择符；
                            if (multiSelectors[a].startsWith(".")) {
                                multiSelectors[a] = multiSelectors[a].substring(1);
                                // 解析单个css样式规则；
                                CssStyle style = parseRule(multiSelectors[a] , styleContentGroup[1] , currentRuleHashMap ,
                                        activity);
                                // 添加样式
                                if (style != null) {
                                    // Because the same map is passed to parseRule, a class
                                    // repeated in a later rule merges into its stored style.
                                    currentRuleHashMap.put(multiSelectors[a] , style);
                                }
                            }
                        }
                    }
                    // end selector transaction
                } else {// 样式组分割后不是两部分且内容不为空时，提示格式错误；
                    if (Utils.isAlertPrompt() && (!styleGroup[j].equals(""))) {
                        StringBuffer errmsg = new StringBuffer();
                        errmsg.append(styleContentGroup[0]).append("的样式格式不正确。\n").append(styleGroup[j]).append("}");
                        new LPAlert().infoAlert(activity , "CSS样式错误" , errmsg);
                    }
                }
            }
            ruleHashMap = currentRuleHashMap;
        }

        return ruleHashMap;
    }

    /**
     * A copy with its own properties, so that what is set on one component's style does not reach the
     * style table or the other components of the same class.
     */
    CssStyle copy() {
        try {
            CssStyle c = (CssStyle) clone();
            // clone copies fields by reference, so only the map and the list are duplicated; the
            // border arrays stay shared with the original.
            c.properties = properties == null ? null : new HashMap(properties);
            c.propertyNames = propertyNames == null ? null : new ArrayList(propertyNames);
            return c;
        } catch (CloneNotSupportedException e) {
            return this;
        }
    }

    public String getProperty(String name) {
        // Returns "" after releaseResource, but null for a name that was never set.
        return (properties == null) ? "" : (String) properties.get(name);
    }

    /** 逆序查找属性（有些CSS样式顺序重要） */
    public int getPropertyIndex(String property) {
        // Returns 0 after release and -1 when the name is absent; with names [color, border,
        // color], color gives 2.
        return propertyNames == null ? 0 : propertyNames.lastIndexOf(property);
    }

    public void releaseResource() {
        // Afterwards getProperty returns "" and getPropertyIndex returns 0 until setProperty
        // recreates the collections.
        if (properties != null && !properties.isEmpty()) {
            properties.clear();
        }
        properties = null;
        if (propertyNames != null && !propertyNames.isEmpty()) {
            propertyNames.clear();
        }
        propertyNames = null;
    }

    public void setProperty(String name , String value) {
        if (this.properties == null) {
            properties = new HashMap();
        }

        // The map is created even when the call is then ignored because the name or value is null.
        if (name == null || value == null) {
            return;
        }
        // The map key and value are trimmed, but the name list and cssText receive the name as
        // passed, and this method lists a name only once.
        this.properties.put(name.trim() , value.trim());
        if (propertyNames == null) {
            propertyNames = new ArrayList();
        }
        if (!propertyNames.contains(name)) {
            propertyNames.add(name);
        }

        // This is a substring test, so a name already contained in the text, such as color inside
        // background-color, is not appended.
        if (cssText.indexOf(name) == -1) {
            cssText += name + ":" + value + ";";
        }
    }
}
