/*
 * Defines the generic_value table, which holds free-form string values tagged by an integer type
 * code, and the row object mapped to it. The type constants name account, hashtag and bad-word
 * categories. DEFAULT_VALUES and DEFAULT_TYPES together supply the seed rows.
 */
package com.lanretix.au.android.brandgarden.model;

import java.io.Serializable;

public class GenericValue implements Serializable {

    public static final String TABLE_NAME = "generic_value";

    public static final String COLUMN_ID = "id";

    public static final String COLUMN_TYPE = "type";

    public static final String COLUMN_VALUE = "value";

    public static Integer TYPE_TICKER_TWITTER_ACCOUNT = 0;
    
    public static Integer TYPE_NEWS_TWITTER_ACCOUNT = 1;
    
    public static Integer TYPE_ITEM_DETAIL_TWITTER_ACCOUNT = 2;
    
    public static Integer TYPE_BAD_WORD = 3;

    public static Integer TYPE_TICKER_TWITTER_HASHTAG = 4;
    
    public static Integer TYPE_NEWS_TWITTER_HASHTAG = 5;
    
    public static Integer TYPE_ITEM_DETAIL_TWITTER_HASHTAG = 6;
    
    /**
     * Parallel to DEFAULT_TYPES: the value at index i is stored with the type at the same index,
     * so both arrays must keep the same length and order.
     */
    public static String[] DEFAULT_VALUES = new String[]{
        "sampleshop",
        "sampleshop",
        "samplehelp",
        "sampleprogram",
        "rk_IS0_1",
        "sp_no_item",
        "#aubg_top",
        "#aubg_news",
        "#aubg_item_",
    };
    
    /**
     * A type may repeat. Indexes 2 and 3 both pair with TYPE_ITEM_DETAIL_TWITTER_ACCOUNT, and
     * indexes 4 and 5 with TYPE_BAD_WORD, giving two rows for each of those types.
     */
    public static Integer[] DEFAULT_TYPES = new Integer[]{
        TYPE_TICKER_TWITTER_ACCOUNT,
        TYPE_NEWS_TWITTER_ACCOUNT,
        TYPE_ITEM_DETAIL_TWITTER_ACCOUNT,
        TYPE_ITEM_DETAIL_TWITTER_ACCOUNT,
        TYPE_BAD_WORD,
        TYPE_BAD_WORD,
        TYPE_TICKER_TWITTER_HASHTAG,
        TYPE_NEWS_TWITTER_HASHTAG,
        TYPE_ITEM_DETAIL_TWITTER_HASHTAG,
    };

    private static final long serialVersionUID = -7014001993554759281L;

    /**
     * No unique constraint is placed on type, so one type can have many value rows, as the
     * defaults require.
     */
    public static String createSQL() {
        StringBuilder builder = new StringBuilder();
        builder.append(" create table ");
        builder.append(TABLE_NAME);
        builder.append(" ( ");
        builder.append("id integer primary key autoincrement not null, ");
        builder.append("type integer not null, ");
        builder.append("value text not null ");
        builder.append(") ");
        return builder.toString();
    }

    private Long id;

    private Integer type;

    private String value;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
