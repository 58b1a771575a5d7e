/*
 * Holds one brand row with its code, name, count and target sex. It also supplies the column names
 * and CREATE TABLE statements for two identically shaped tables, brand and sale_brand.
 * getTableName picks between the two tables by a sale flag, so the same entity and column
 * constants serve both.
 */
package com.lanretix.au.android.brandgarden.model;

import java.io.Serializable;

/**
 * ブランドENTITY
 */
public class Brand implements Serializable {

    private static final long serialVersionUID = 4903976505841468383L;

    /**
     * ID
     */
    public final static String COLUMN_ID = "id";

    /**
     * ブランドID
     */
    public final static String COLUMN_CD = "brand_cd";

    /**
     * ブランド名前
     */
    public final static String COLUMN_NAME = "brand_name";

    /**
     * ブランド数
     */
    public final static String COLUMN_COUNT = "count";

    /**
     * 対象性別
     */
    public final static String COLUMN_SEX = "sex";

    /**
     * テーブル名
     */
    public final static String TABLE_NANE = "brand";

    /**
     * セールブランドテーブル名
     */
    public final static String TABLE_NANE_SALE = "sale_brand";

    /**
     * ID
     */
    private Long id;

    /**
     * ブランドID
     */
    private Integer brandCd;

    /**
     * ブランド名前
     */
    private String brandName;

    /**
     * ブランド数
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
     *
     * @return SQL
     */
    public static String createSQL() {
        // Column and table names are written as literals here, so they must match the COLUMN_
        // constants and TABLE_NANE by hand. Every column except id is not null, so an insert must
        // supply brand_cd, brand_name, count and sex.
        StringBuffer buf = new StringBuffer();
        buf.append(" create table ");
        buf.append("brand (").append(" ");
        buf.append("id integer primary key autoincrement not null, ");
        buf.append("brand_cd integer not null, ");
        buf.append("brand_name text not null, ");
        buf.append("count integer not null, ");
        buf.append("sex integer not null ");
        buf.append(" )").append(" ");
        return buf.toString();
    }

    /**
     * セールテーブルSQL作成
     *
     * @return SQL
     */
    public static String createSaleTableSQL() {
        // Same columns as createSQL, differing only in the table name, so a column change must be
        // made in both builders.
        StringBuffer buf = new StringBuffer();
        buf.append(" create table ");
        buf.append("sale_brand (").append(" ");
        buf.append("id integer primary key autoincrement not null, ");
        buf.append("brand_cd integer not null, ");
        buf.append("brand_name text not null, ");
        buf.append("count integer not null, ");
        buf.append("sex integer not null ");
        buf.append(" )").append(" ");
        return buf.toString();
    }

    /**
     * テーブル名取得
     *
     * @param isSale セールテーブルFLG
     * @return テーブル名
     */
    public static String getTableName(boolean isSale) {
        // Example: getTableName(true) gives sale_brand and getTableName(false) gives brand.
        if (isSale) {
            return TABLE_NANE_SALE;
        } else {
            return TABLE_NANE;
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getBrandCd() {
        return brandCd;
    }

    public void setBrandCd(Integer brandCd) {
        this.brandCd = brandCd;
    }

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Integer getSex() {
        return sex;
    }

    public void setSex(Integer sex) {
        this.sex = sex;
    }

}
