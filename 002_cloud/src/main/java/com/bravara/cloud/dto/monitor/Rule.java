/*
 * Describes one monitoring rule condition. A rule names a property, says how to reduce its value
 * (GetValue), and compares the result to a string threshold with an Operator. It can also hold
 * nested RuleGroup lists, so rules form a tree. Both enums write their constant name to JSON and
 * read it back ignoring case.
 */
package com.bravara.cloud.dto.monitor;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * With chain = true, each Lombok setter returns this, so calls can be chained, e.g. new
 * Rule().setProperty(p).setOp(op).
 */
@Data
@Accessors(chain = true)
public class Rule implements Serializable {
    private static final long serialVersionUID = 4761866288675060103L;


    /**
     * 事件属性
     */
    private String property;
    private String propertyLabel;
    /**
     * 取值方式
     */
    private Rule.GetValue element;
    private String elementLabel;
    /**
     * 运算符
     */
    private Rule.Operator op;
    private String opLabel;
    /**
     * 阈值
     */
    private String threshold;
    /**
     * 参数
     */
    private String remark;
    /**
     * 子规则组
     */
    private List<RuleGroup> groups = new ArrayList<>();

    /**
     * Comparison operators. ISEMPTY, ISNOTEMPTY, ISTRUE and ISFALSE are unary forms that do not
     * need the threshold.
     */
    public enum Operator {
        // 等于
        EQ,
        // 不等于
        NEQ,
        // 左模糊
        SLIKE,
        // 右模糊
        ELIKE,
        // 模糊匹配
        LIKE,
        // 大于
        GT,
        // 小于
        LT,
        // 大于等于
        GTE,
        // 小于等于
        LTE,
        // 在列表中
        IN,
        // 不在列表中
        NIN,
        // 为空
        ISEMPTY,
        // 非空
        ISNOTEMPTY,
        // 为真
        ISTRUE,
        // 为假
        ISFALSE;

        @JsonValue
        public String getName(){
            return name();
        }

        /**
         * Used by Jackson when reading JSON. For example, "gte" maps to GTE, while an unknown text
         * such as "between", or null, yields null instead of an error.
         */
        @JsonCreator
        public static Operator setName(String op){
            for (Operator item: Operator.values()) {
                if(item.name().equalsIgnoreCase(op)) return item;
            }
            return null;
        }
    }

    /**
     * Ways to turn the property into the value that is compared. SIZE applies to List, Set and
     * Map.
     */
    public enum GetValue {
        // 值
        VALUE,
        // 值长度
        LENGTH,
        // 集合大小（List、Set、Map）
        SIZE,
        // 求和
        SUM,
        // 平均值
        AVG,
        // 最大值
        MAX,
        // 最小值
        MIN;

        @JsonValue
        public String getName(){
            return name();
        }

        /**
         * Same lenient lookup as Operator.setName: the match ignores case, and an unmatched input
         * returns null.
         */
        @JsonCreator
        public static GetValue setName(String op){
            for (GetValue item: GetValue.values()) {
                if(item.name().equalsIgnoreCase(op)) return item;
            }
            return null;
        }
    }
}
