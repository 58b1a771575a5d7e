/*
 * Models a saved favorite product as both a SQLite row and an ItemImage. createSQL builds the
 * table whose columns match the COLUMN_ constants, and the getters and setters carry each column
 * between the database and the object. A favorite is usually built from an Item, which supplies
 * its model code, sex and display fields. The local image location is derived from the remote top
 * image URL and the brand code, so brandCd must be set before setProductImgPathTop is called for
 * the two-letter folder to apply. toString lists every getter reflectively for logging.
 */
package com.lanretix.au.android.brandgarden.model;

import com.lanretix.au.android.brandgarden.utils.DigestUtils;
import com.lanretix.au.android.brandgarden.utils.ImageFileUtil;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Method;

public class Favorite implements Serializable, ItemImage {

    public static final String TABLE_NANE = "favorite";

    public static final String COLUMN_ID = "id";

    public static final String COLUMN_MODEL_CD = "model_cd";

    public static final String COLUMN_SEX = "sex";

    public static final String COLUMN_PRODUCT_NAME = "product_name";

    public static final String COLUMN_BRAND_CD = "brand_cd";

    public static final String COLUMN_BRAND_NAME = "brand_name";

    public static final String COLUMN_CATEGORY_L_CD = "category_l_cd";

    public static final String COLUMN_CATEGORY_L_NAME = "category_l_name";

    public static final String COLUMN_CATEGORY_M_CD = "category_m_cd";

    public static final String COLUMN_CATEGORY_M_NAME = "category_m_name";

    public static final String COLUMN_DELETED = "deleted";

    public static final String COLUMN_IMAGE_PATH = "image_path";

    public static final String COLUMN_PRODUCT_IMG_PATH_TOP = "product_img_path_top";

    public static final String COLUMN_CONFIRMED_AT = "confirmed_at";

    public static final String COLUMN_CREATED_AT = "created_at";

    public static final int MAXIMUM_SIZE = 1000;

    private static final long serialVersionUID = 1015965474982410120L;

    /**
     * Returns the create statement: model_cd is unique, so each model code has at most one row.
     * The deleted flag defaults to 0, meaning false, and both timestamps are stored as text.
     */
    public static String createSQL() {

        StringBuilder builder = new StringBuilder();
        builder.append(" create table ");
        builder.append(TABLE_NANE);
        builder.append(" ( ");
        builder.append("id integer primary key autoincrement not null, ");
        builder.append("model_cd text not null unique, ");
        builder.append("sex text not null, ");
        builder.append("product_name text, ");
        builder.append("brand_cd text, ");
        builder.append("brand_name text, ");
        builder.append("category_l_cd text, ");
        builder.append("category_l_name text, ");
        builder.append("category_m_cd text, ");
        builder.append("category_m_name text, ");
        builder.append("deleted integer not null default 0, ");
        builder.append("image_path text, ");
        builder.append("product_img_path_top text, ");
        builder.append("confirmed_at text, ");
        builder.append("created_at text ");
        builder.append(" ) ");
        return builder.toString();
    }

    private Long id;

    private String modelCd;

    private String sex;

    private String productName;

    private String brandCd;

    private String brandName;

    private String categoryLCd;

    private String categoryLName;

    private String categoryMCd;

    private String categoryMName;

    /**
     * Held as a boolean here but stored as the integer 0 or 1; getDeleted and setDeleted(int)
     * convert between the two forms.
     */
    private boolean deleted;

    /**
     * Holds the path as built by setProductImgPathTop; every read passes it through
     * ImageFileUtil.getFavoriteDir.
     */
    private String imagePath;

    private String productImgPathTop;

    private String confirmedAt;

    private String createdAt;

    public Favorite() {
    }

    /**
     * Takes the model code and sex from the item. A null sex is left null, which the table's
     * not-null sex column will not accept on insert. The remaining fields come from setItem.
     */
    public Favorite(Item item) {
        this.modelCd = item.getModelCd();
        if (item.getSex() != null) {
            this.sex = item.getSex().toString();
        }
        setItem(item);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getModelCd() {
        return modelCd;
    }

    public void setModelCd(String modelCd) {
        this.modelCd = modelCd;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getBrandCd() {
        return brandCd;
    }

    public void setBrandCd(String brandCd) {
        this.brandCd = brandCd;
    }

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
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

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Maps the flag to the integer form used by the deleted column: true gives 1 and false gives
     * 0.
     */
    public Integer getDeleted() {
        return isDeleted() ? 1 : 0;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Only exactly 1 counts as deleted; 0, 2 or -1 all give false.
     */
    public void setDeleted(int deleted) {
        this.deleted = deleted == 1;
    }

    @Override
    public String getImagePath() {
        // A null path stays null rather than being passed to ImageFileUtil.
        return imagePath != null ? ImageFileUtil.getFavoriteDir(imagePath) : null;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    @Override
    public String getProductImgPathTop() {
        return productImgPathTop;
    }

    public void setProductImgPathTop(String productImgPathTop) {
        this.productImgPathTop = productImgPathTop;

        // The image file name is the digest of the remote URL, so the same URL always maps to the
        // same file name.
        String imageName = DigestUtils.md5Hex(productImgPathTop);
        // Used when the brand code is null or shorter than two characters. For example, brandCd
        // "AB12" gives folder "AB", while brandCd "A" gives "00".
        String dir = "00";
        if (brandCd != null && brandCd.length() > 1) {
            dir = brandCd.substring(0, 2);
        }
        // getAbsolutePath resolves a relative File against the process working directory, so the
        // stored path is absolute, such as <cwd>/AB/<digest>.
        File file = new File(dir, imageName);
        setImagePath(file.getAbsolutePath());
    }

    public String getConfirmedAt() {
        return confirmedAt;
    }

    public void setConfirmedAt(String confirmedAt) {
        this.confirmedAt = confirmedAt;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Refreshes the display fields from the item without touching the id, model code, sex, deleted
     * flag or timestamps. productImgPathTop is assigned directly, so unlike setProductImgPathTop
     * it leaves imagePath as it was.
     */
    public void setItem(Item item) {
        this.productName = item.getProductName();
        this.brandCd = item.getBrandCd();
        this.brandName = item.getBrandName();
        this.categoryLCd = item.getCategoryLCd();
        this.categoryLName = item.getCategoryLName();
        this.categoryMCd = item.getCategoryMCd();
        this.categoryMName = item.getCategoryMName();
        this.productImgPathTop = item.getProductImgPathTop();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // getMethods returns public methods, inherited ones included, in no fixed order. As a
        // result getClass also appears as Class=>, and the order of entries can vary between runs.
        Method[] methods = this.getClass().getMethods();
        for (Method m : methods) {
            String name = m.getName();
            if (name.startsWith("get")) {
                builder.append(name.replaceFirst("get", ""));
                builder.append("=>");
                try {
                    builder.append(m.invoke(this));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                builder.append(" ");
            }
        }
        return builder.toString();
    }
}
