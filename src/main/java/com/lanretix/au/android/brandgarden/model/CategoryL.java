/*
 * Models one large-category row for the category_l table, with column constants, a CREATE TABLE
 * builder and accessors. getList also builds a fixed in-memory list from the names table,
 * independent of the database. Codes and names come from that table, and counts are assigned by
 * position.
 */
package com.lanretix.au.android.brandgarden.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * カテゴリー大ENTITY
 */
public class CategoryL implements Serializable {

    private static final long serialVersionUID = 6241463358819225053L;

    /**
     * ID
     */
    public final static String COLUMN_ID = "id";

    /**
     * カテゴリー大CD
     */
    public final static String COLUMN_CD = "category_l_cd";

    /**
     * カテゴリー大名前
     */
    public final static String COLUMN_NAME = "category_l_name";

    /**
     * カテゴリー大数
     */
    public final static String COLUMN_COUNT = "category_l_count";

    /**
     * 対象性別
     */
    public final static String COLUMN_SEX = "sex";

    /**
     * テーブル名
     */
    public final static String TABLE_NANE = "category_l";

    /**
     * ID
     */
    private Long id;

    /**
     * カテゴリー大CD
     */
    private String categoryLCd;

    /**
     * カテゴリー大名前
     */
    private String categoryLName;

    /**
     * カテゴリー大数
     */
    private Integer count;

    /**
     * 対象性別
     */
    private Integer sex;


    // -------------------------------------------------
    // テーブルSQL作成
    // -------------------------------------------------
    /**
     * テーブルSQL作成
     * @return
     */
    public static String createSQL(){
        // Unlike Brand and CategoryM, the count column here is category_l_count, matching
        // COLUMN_COUNT. The column literals must be kept in step with the constants by hand, and
        // every column except id is not null.
        StringBuffer buf = new StringBuffer();
        buf.append(" create table ");
        buf.append("category_l (").append(" ");
        buf.append("id integer primary key autoincrement not null, ");
        buf.append("category_l_cd text not null, ");
        buf.append("category_l_name text not null, ");
        buf.append("category_l_count integer not null, ");
        buf.append("sex integer not null ");
        buf.append(" )").append(" ");
        return buf.toString();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCategoryLCd() {
        return categoryLCd;
    }

    public void setCategoryLCd(String categoryLCd) {
        this.categoryLCd = categoryLCd;
    }

    public String getCategoryLName() {
        return categoryLName;
    }

    public void setCategoryLName(String categoryLName) {
        this.categoryLName = categoryLName;
    }

    public Integer getSex() {
        return sex;
    }

    public void setSex(Integer sex) {
        this.sex = sex;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    // --------------------------------------------------
    // プライベート
    // --------------------------------------------------


    private static String[][] names = {
        {"カットソー","0000000013"},
        {"ワンピース","0000000017"},
        {"ファッショングッズ","0000000021"},
        {"バッグ","0000000018"},
        {"シャツ・ブラウス","0000000012"},
        {"ニット","0000000011"},
        {"パンツ","0000000015"},
        {"アクセサリー","0000000020"},
        {"アウター","0000000010"},
        {"シューズ","0000000019"},
    };


    /**
     * Each names row is {name, code}. getList reads index 0 as the name and index 1 as the code,
     * and the list order follows the table.
     */
    public static List<CategoryL> getList(){

        List<CategoryL> list = new ArrayList<CategoryL>();

        for(int i = 0; i < names.length; i++){
            CategoryL l = new CategoryL();
            String name = names[i][0];
            String cd = names[i][1];

            l.setCategoryLCd(cd);
            l.setCategoryLName(name);
            // Counts are i + 10, so the ten entries get 10 through 19 in table order. id and sex
            // stay null.
            l.setCount(i + 10);

            list.add(l);
        }

        return list;
    }

}
