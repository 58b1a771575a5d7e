/*
 * Models one middle-category row together with the code and name of its large category, for the
 * category_m table. It supplies the column names, a CREATE TABLE builder and plain accessors, with
 * no other behavior.
 */
package com.lanretix.au.android.brandgarden.model;

import java.io.Serializable;

/**
 * カテゴリー中カテゴリー
 */
public class CategoryM implements Serializable {

    private static final long serialVersionUID = 171027445738624118L;

    /**
     * ID
     */
    public final static String COLUMN_ID = "id";
    /**
     * カテゴリー中カテゴリーCD
     */
    public final static String COLUMN_M_CD = "category_m_cd";
    /**
     * カテゴリー中カテゴリー名前
     */
    public final static String COLUMN_M_NAME = "category_m_name";
    /**
     * カテゴリー大CD
     */
    public final static String COLUMN_L_CD = "category_l_cd";
    /**
     * カテゴリー大名前
     */
    public final static String COLUMN_L_NAME = "category_l_name";
    /**
     * カテゴリー大数
     */
    public final static String COLUMN_COUNT = "count";
    /**
     * 対象性別
     */
    public final static String COLUMN_SEX = "sex";
    /**
     * テーブル名
     */
    public final static String TABLE_NANE = "category_m";

    /**
     * ID
     */
    private Long id;

    /**
     * カテゴリー中カテゴリーCD
     */
    private String categoryMCd;

    /**
     * カテゴリー中カテゴリー名前
     */
    private String categoryMName;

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
     * @return SQL
     */
    public static String getCreateSQL(){

        // Table and column names are literals that must stay equal to TABLE_NANE and the COLUMN_
        // constants. Every column except id is not null, so an insert must supply both category
        // codes and names, count and sex.
        StringBuffer buf = new StringBuffer();

        buf.append(" create table ");
        buf.append("category_m (").append(" ");
        buf.append("id integer primary key autoincrement not null, ");
        // Column order in the statement differs from field order, so only the column names link
        // table columns to fields.
        buf.append("category_l_cd text not null, ");
        buf.append("category_l_name text not null, ");
        buf.append("category_m_cd text not null, ");
        buf.append("category_m_name text not null, ");
        buf.append("count integer not null, ");
        buf.append("sex integer not null ");
        buf.append(" )").append(" ");

        return buf.toString();
    }




    // -------------------------------------------------
    // ゲットセット
    // -------------------------------------------------
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCategoryMCd() {
        return categoryMCd;
    }

    public void setCategoryMCd(String categoryMCd) {
        this.categoryMCd = categoryMCd;
    }

    public String getCategoryMName() {
        return categoryMName;
    }

    public void setCategoryMName(String categoryMName) {
        this.categoryMName = categoryMName;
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

    /**
     * Maps to the column named count, whereas CategoryL stores its count as category_l_count, so
     * the two tables do not share a count column name.
     */
    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    /**
     * sex is an Integer here, while BrandCategory keeps sex as text and derives an Integer sexFlg
     * from it.
     */
    public Integer getSex() {
        return sex;
    }

    public void setSex(Integer sex) {
        this.sex = sex;
    }


}
