package com.lanretix.au.android.brandgarden.model;

import android.content.Context;

import com.lanretix.au.android.brandgarden.dao.BrandDao;
import com.lanretix.au.android.brandgarden.dao.CategoryLDao;
import com.lanretix.au.android.brandgarden.dao.CategoryMDao;
import com.lanretix.au.android.brandgarden.utils.StringUtil;

/**
 * Banner ENTITY (table banner). A banner opens a URL, an item or a search
 * ("app"), or the sale brand list.
 */
public class Banner implements Cloneable {

    /**
     * Command: open the URL in the browser
     */
    private static final String COMMAND_BROWSER = "browser";

    /**
     * Command: open an item or a search result in the app
     */
    private static final String COMMAND_APP = "app";

    /**
     * Command: open the sale brand list
     */
    private static final String COMMAND_SALE_BRAND = "sale_brand";

    /**
     * Flag value for "on"
     */
    private static final String FLG_ON = "1";

    /**
     * ID
     */
    private Long id;

    /**
     * Device name (Build.MODEL) or "default"
     */
    private String name;

    /**
     * Position ("left", "right")
     */
    private String position;

    /**
     * Who sees the banner (<multibanner sex>)
     */
    private String gender;

    /**
     * Action on tap: "browser", "app" or "sale_brand"
     */
    private String command;

    /**
     * Start of the period ("yyyy-MM-dd HH:mm:ss")
     */
    private String startAt;

    /**
     * End of the period ("yyyy-MM-dd HH:mm:ss")
     */
    private String endAt;

    /**
     * Banner image URL
     */
    private String imageUrl;

    /**
     * URL opened by "browser"
     */
    private String url;

    /**
     * Item model code opened by "app"
     */
    private String modelCd;

    /**
     * Search condition: free word
     */
    private String searchWord;

    /**
     * Search condition: sex (<m_sex value>)
     */
    private String sex;

    /**
     * Search condition: brand category code
     */
    private String brandCategoryCd;

    /**
     * Search condition: brand code
     */
    private String brandCd;

    /**
     * Search condition: L category code
     */
    private String categoryLCd;

    /**
     * Search condition: M category code
     */
    private String categoryMCd;

    /**
     * Search condition: lowest price
     */
    private String selledPriceFrom;

    /**
     * Search condition: highest price
     */
    private String selledPriceTo;

    /**
     * Search condition: discount rate
     */
    private String discountRate;

    /**
     * Search condition: new items ("1")
     */
    private String newFlg;

    /**
     * Search condition: sale items ("1")
     */
    private String saleFlg;

    /**
     * Search condition: re-arrived items ("1")
     */
    private String arrivalFlg;

    /**
     * Search condition: reservable items ("1")
     */
    private String reserveFlg;

    /**
     * Search condition: sort index
     */
    private String sort;

    public Banner() {
    }

    /**
     * Copies every value but the id.
     */
    public Banner(Banner src) {
        // A field-by-field copy, so any field added to Banner must be added here too. Unlike
        // clone, this leaves the id out.
        this.name = src.name;
        this.position = src.position;
        this.gender = src.gender;
        this.command = src.command;
        this.startAt = src.startAt;
        this.endAt = src.endAt;
        this.imageUrl = src.imageUrl;
        this.url = src.url;
        this.modelCd = src.modelCd;
        this.searchWord = src.searchWord;
        this.sex = src.sex;
        this.brandCategoryCd = src.brandCategoryCd;
        this.brandCd = src.brandCd;
        this.categoryLCd = src.categoryLCd;
        this.categoryMCd = src.categoryMCd;
        this.selledPriceFrom = src.selledPriceFrom;
        this.selledPriceTo = src.selledPriceTo;
        this.discountRate = src.discountRate;
        this.newFlg = src.newFlg;
        this.saleFlg = src.saleFlg;
        this.arrivalFlg = src.arrivalFlg;
        this.reserveFlg = src.reserveFlg;
        this.sort = src.sort;
    }

    /**
     * All other fields stay null, so getSellStatus gives null and getSortIndex gives the ranking
     * default.
     */
    public Banner(String command, String imageUrl, String url) {
        this.command = command;
        this.imageUrl = imageUrl;
        this.url = url;
    }

    // -------------------------------------------------
    // Create table SQL
    // -------------------------------------------------
    /**
     * Column order is read by index in BannerDao.getEntity.
     *
     * @return SQL
     */
    public static String createSQL() {
        // Columns match the fields one to one and in the same order: 24 columns, with index 0 for
        // id and 23 for sort. Every value except id is text, so flags and sort come back as
        // strings. A new column must also be read at its index in BannerDao.getEntity.
        return "create table banner ("
                + "id integer primary key autoincrement not null, "
                + "name text, "
                + "position text, "
                + "gender text, "
                + "command text, "
                + "start_at text, "
                + "end_at text, "
                + "image_url text, "
                + "url text, "
                + "model_cd text, "
                + "search_word text, "
                + "sex text, "
                + "brand_category_cd text, "
                + "brand_cd text, "
                + "category_l_cd text, "
                + "category_m_cd text, "
                + "selled_price_from text, "
                + "selled_price_to text, "
                + "discount_rate text, "
                + "new_flg text, "
                + "sale_flg text, "
                + "arrival_flg text, "
                + "reserve_flg text, "
                + "sort text)";
    }

    @Override
    public Banner clone() {
        try {
            // A shallow copy that includes the id. Every field is a String or a Long, so nothing
            // mutable is shared.
            return (Banner) super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen, because Banner implements Cloneable.
            throw new AssertionError(e);
        }
    }

    public boolean isBrowser() {
        // The constant comes first, so a null command makes all three checks false.
        return COMMAND_BROWSER.equals(command);
    }

    public boolean isApp() {
        return COMMAND_APP.equals(command);
    }

    public boolean isSaleBrand() {
        return COMMAND_SALE_BRAND.equals(command);
    }

    /**
     * @return the brand of brandCd, or null
     */
    public Brand getBrand(Context context) {
        // Only null is skipped. An empty code still goes to the DAO, and its result is returned as
        // is.
        if (brandCd == null) {
            return null;
        }
        // A new lookup runs on each call; nothing is cached in the banner.
        return new BrandDao(context).findByBrandCd(brandCd);
    }

    /**
     * @return the L category of categoryLCd, or null
     */
    public CategoryL getCategoryL(Context context) {
        if (categoryLCd == null) {
            return null;
        }
        return new CategoryLDao(context).findByCategoryLCd(categoryLCd);
    }

    /**
     * @return the M category of categoryLCd and categoryMCd, or null unless both are set
     */
    public CategoryM getCategoryM(Context context) {
        // The M category is looked up by the pair of codes, so both codes must be set.
        if (categoryLCd == null || categoryMCd == null) {
            return null;
        }
        return new CategoryMDao(context).findByCategoryCd(categoryLCd, categoryMCd);
    }

    /**
     * @return the first set flag as Query.SELL_STATUS_*_ID (new, sale, re-arrival, reserve), or null
     */
    public Integer getSellStatus() {
        // Only an exact "1" counts. The flags are checked in a fixed order and the first match
        // wins: with sale and reserve both "1", the result is SELL_STATUS_SALE_ID.
        if (FLG_ON.equals(newFlg)) {
            return Query.SELL_STATUS_NEW_ID;
        }
        if (FLG_ON.equals(saleFlg)) {
            return Query.SELL_STATUS_SALE_ID;
        }
        if (FLG_ON.equals(arrivalFlg)) {
            return Query.SELL_STATUS_REARRIVE_ID;
        }
        if (FLG_ON.equals(reserveFlg)) {
            return Query.SELL_STATUS_RESERVE_ID;
        }
        return null;
    }

    /**
     * @return the sort index, Query.SORT_RANKKING_ID when not set
     */
    public Integer getSortIndex() {
        if (StringUtil.isEmpty(sort)) {
            return Query.SORT_RANKKING_ID;
        }
        // Any other value must be plain decimal text: "3" gives 3, while "3a" or " 3" throw
        // NumberFormatException.
        return Integer.valueOf(sort);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getStartAt() {
        return startAt;
    }

    public void setStartAt(String startAt) {
        this.startAt = startAt;
    }

    public String getEndAt() {
        return endAt;
    }

    public void setEndAt(String endAt) {
        this.endAt = endAt;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getModelCd() {
        return modelCd;
    }

    public void setModelCd(String modelCd) {
        this.modelCd = modelCd;
    }

    public String getSearchWord() {
        return searchWord;
    }

    public void setSearchWord(String searchWord) {
        this.searchWord = searchWord;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getBrandCategoryCd() {
        return brandCategoryCd;
    }

    public void setBrandCategoryCd(String brandCategoryCd) {
        this.brandCategoryCd = brandCategoryCd;
    }

    public String getBrandCd() {
        return brandCd;
    }

    public void setBrandCd(String brandCd) {
        this.brandCd = brandCd;
    }

    public String getCategoryLCd() {
        return categoryLCd;
    }

    public void setCategoryLCd(String categoryLCd) {
        this.categoryLCd = categoryLCd;
    }

    public String getCategoryMCd() {
        return categoryMCd;
    }

    public void setCategoryMCd(String categoryMCd) {
        this.categoryMCd = categoryMCd;
    }

    public String getSelledPriceFrom() {
        return selledPriceFrom;
    }

    public void setSelledPriceFrom(String selledPriceFrom) {
        this.selledPriceFrom = selledPriceFrom;
    }

    public String getSelledPriceTo() {
        return selledPriceTo;
    }

    public void setSelledPriceTo(String selledPriceTo) {
        this.selledPriceTo = selledPriceTo;
    }

    public String getDiscountRate() {
        return discountRate;
    }

    public void setDiscountRate(String discountRate) {
        this.discountRate = discountRate;
    }

    public String getNewFlg() {
        return newFlg;
    }

    public void setNewFlg(String newFlg) {
        this.newFlg = newFlg;
    }

    public String getSaleFlg() {
        return saleFlg;
    }

    public void setSaleFlg(String saleFlg) {
        this.saleFlg = saleFlg;
    }

    public String getArrivalFlg() {
        return arrivalFlg;
    }

    public void setArrivalFlg(String arrivalFlg) {
        this.arrivalFlg = arrivalFlg;
    }

    public String getReserveFlg() {
        return reserveFlg;
    }

    public void setReserveFlg(String reserveFlg) {
        this.reserveFlg = reserveFlg;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }
}
