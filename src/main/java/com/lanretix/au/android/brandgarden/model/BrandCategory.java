/*
 * Models one brand_category row, which flattens a category, a brand in it and a label into text
 * columns plus a count and a sex value. newInstance builds a row from an underscore-joined key and
 * a numeric count string, and getCreateSQL defines the matching table. getDisplayList then reduces
 * a list of such rows to one entry per category sort value, in first-seen order. It sets each
 * entry's sexFlg from the sex values of the rows that entry absorbed.
 */
package com.lanretix.au.android.brandgarden.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BrandCategory implements Serializable {

    private static final long serialVersionUID = -6932681351181532184L;

    // データベースのテーブル名を設定する
    public static final String TABLE_NAME = "brand_category";


    public static final String FLG_ON = "1";
    public static final String FLG_OFF = "0";

    // カラム情報を設定する
    public final static String COLUMN_ID = "id";
    public final static String COLUMN_SORT = "brand_category_sort";
    public final static String COLUMN_CD = "brand_category_cd";
    public final static String COLUMN_NAME = "brand_category_name";

    public final static String COLUMN_BRAND_SORT = "brand_sort";
    public final static String COLUMN_BRAND_NAME = "brand_name";
    public final static String COLUMN_BRAND_CD = "brand_cd";
    /**
     * The leading space is part of this constant. In the CREATE statement it is only whitespace,
     * so the column is still named sex.
     */
    public final static String COLUMN_SEX = " sex";
    public final static String COLUMN_LABEL_SORT = "label_sort";
    public final static String COLUMN_LABEL_NAME = "label_name";


    /**
     * Same leading space as COLUMN_SEX, which the SQL reads as whitespace before the column name
     * count.
     */
    public final static String COLUMN_COUNT = " count";

    /**
     * ID
     */
    private Long id;

    /**
     * ブランドカテゴリー名称
     */
    private String brandCategoryName;

    /**
     * ブランドカテゴリー数
     */
    private Integer count;

    /**
     * sex holds the stored text value, while sexFlg is the Integer form that getDisplayList
     * derives from it.
     */
    private String sex;

    private Integer sexFlg;

    /**
     * ブランドカテゴリーCD
     */
    private String brandCategoryCd;


    /**
     * ブランドカテゴリーSort
     */
    private String brandCategorySort;


    private String brandSort;
    private String brandName;
    private String brandCd;
    private String labelSort;
    private String labelName;

    // -------------------------------------------------
    // テーブルSQL作成
    // -------------------------------------------------
    /**
     * テーブルSQL作成
     *
     * @return SQL
     */
    public static final String getCreateSQL() {
        // Besides id, only the sex column is not null. All other text columns and count may be
        // null.
        StringBuffer buf = new StringBuffer();
        buf.append(" create table ");
        buf.append(TABLE_NAME).append(" ( ");
        buf.append(COLUMN_ID).append(" integer primary key autoincrement not null,").append(" ");
        buf.append(COLUMN_SEX).append(" text not null,").append(" ");
        buf.append(COLUMN_SORT).append(" text,").append(" ");
        buf.append(COLUMN_CD).append(" text,").append(" ");
        buf.append(COLUMN_NAME).append(" text,").append(" ");
        buf.append(COLUMN_BRAND_SORT).append(" text,").append(" ");
        buf.append(COLUMN_BRAND_NAME).append(" text,").append(" ");
        buf.append(COLUMN_BRAND_CD).append(" text,").append(" ");
        buf.append(COLUMN_LABEL_SORT).append(" text,").append(" ");
        buf.append(COLUMN_LABEL_NAME).append(" text,").append(" ");

        buf.append(COLUMN_COUNT).append(" integer ").append(" ");
        buf.append(") ");
        return buf.toString();
    }


    public static BrandCategory newInstance(String item, String value){
        // The item must split into exactly eight parts: category sort, category code, category
        // name, brand sort, brand name, brand code, label sort and label name. Example:
        // "1_C01_Tops_2_BrandA_B01_3_LabelA" fills the fields in that order. A part containing an
        // underscore, or a trailing empty part that split drops, changes the count and returns
        // null.
        String[] _array = item.split("_");
        if(_array.length != 8) return null;

        BrandCategory e = new BrandCategory();
        e.setBrandCategorySort(_array[0]);
        e.setBrandCategoryCd(_array[1]);
        e.setBrandCategoryName(_array[2]);
        e.setBrandSort(_array[3]);

        e.setBrandName(_array[4]);
        e.setBrandCd(_array[5]);

        e.setLabelSort(_array[6]);
        e.setLabelName(_array[7]);


        // value must be a decimal integer string, or Integer.valueOf throws NumberFormatException,
        // including for null. sex and id are left unset.
        e.setCount(Integer.valueOf(value));

        return e;
    }

    public static List<BrandCategory> getDisplayList(List<BrandCategory> list){
        // Returns the same instances it was given, with sexFlg mutated in place. Every row must
        // have a non-null sex, since equals is called on it in both branches.
        List<BrandCategory> returnList = new ArrayList<BrandCategory>();
        HashMap<String, BrandCategory> dataMap = new HashMap<String, BrandCategory>();
        List<String> keys  = new ArrayList<String>();

        for(BrandCategory bc : list){
            // A later row with an already seen sort only matters if it is unisex and the kept row
            // is not. In that case the kept row's sexFlg becomes UNISEX while its sex text stays
            // as first seen. Example: rows (sort 1, men), (sort 1, unisex) and (sort 2, women)
            // give two entries, with sort 1 flagged UNISEX and sort 2 flagged SEX_WOMEN.
            if(dataMap.containsKey(bc.getBrandCategorySort())){
                BrandCategory mbc = dataMap.get(bc.getBrandCategorySort());
                if(!mbc.getSex().equals(UserInfo.UNISEX.toString()) && (bc.getSex().equals(UserInfo.UNISEX.toString()))){
                    mbc.setSexFlg(UserInfo.UNISEX);
                }
                continue;
            }else{
                // Compares against the decimal text of the UserInfo sex constants. A value that
                // matches none of them leaves sexFlg as it was.
                if(bc.getSex().equals(UserInfo.SEX_MEN.toString())){
                    bc.setSexFlg(UserInfo.SEX_MEN);
                }else if(bc.getSex().equals(UserInfo.SEX_WOMEN.toString())){
                    bc.setSexFlg(UserInfo.SEX_WOMEN);
                }else if(bc.getSex().equals(UserInfo.UNISEX.toString())){
                    bc.setSexFlg(UserInfo.UNISEX);
                }
            }
            dataMap.put(bc.getBrandCategorySort(), bc);
            // keys records first-seen order, because HashMap iteration order is not defined.
            keys.add(bc.getBrandCategorySort());
        }

        for(String key : keys){
            returnList.add(dataMap.get(key));
        }
        dataMap.clear();
        keys.clear();

        return returnList;
    }


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }


    public String getBrandCategoryName() {
        return brandCategoryName;
    }


    public void setBrandCategoryName(String brandCategoryName) {
        this.brandCategoryName = brandCategoryName;
    }


    public String getBrandCategoryCd() {
        return brandCategoryCd;
    }


    public void setBrandCategoryCd(String brandCategoryCd) {
        this.brandCategoryCd = brandCategoryCd;
    }


    public String getBrandCategorySort() {
        return brandCategorySort;
    }


    public void setBrandCategorySort(String brandCategorySort) {
        this.brandCategorySort = brandCategorySort;
    }


    public String getBrandSort() {
        return brandSort;
    }


    public void setBrandSort(String brandSort) {
        this.brandSort = brandSort;
    }


    public String getBrandName() {
        return brandName;
    }


    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public String getBrandCd() {
        return brandCd;
    }

    public void setBrandCd(String brandCd) {
        this.brandCd = brandCd;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }


    public String getLabelSort() {
        return labelSort;
    }


    public void setLabelSort(String labelSort) {
        this.labelSort = labelSort;
    }


    public String getLabelName() {
        return labelName;
    }


    public void setLabelName(String labelName) {
        this.labelName = labelName;
    }


    public void setCount(int count) {
        this.count = count;
    }


    /**
     * Unboxes count, so calling this before a count is set throws NullPointerException.
     */
    public int getCount() {
        return count;
    }


    public Integer getSexFlg() {
        return sexFlg;
    }


    public void setSexFlg(Integer sexFlg) {
        this.sexFlg = sexFlg;
    }


}
